/*
 * Exposes one cell of an NTreeTable to assistive technology as a childless label whose name is the
 * text given at construction. Geometry queries go through the table's getCellBounds and
 * getCellLocationOnScreen for this row and column, and appearance queries go to the table itself.
 * The state set is rebuilt on every call from the table's enabled, showing and selection state and
 * its active row and column. Row and column are matched by object identity.
 */
package com.obnonor.client.component.accessible.treetable;

import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.util.Locale;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleComponent;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;

public class AccessibleTreeTableCell extends AccessibleContext implements Accessible, AccessibleComponent {

    /**
     * Reported by getAccessibleIndexInParent; fixed at construction and never recomputed, so it
     * stays as given when rows move.
     */
    private int index;
    /**
     * Captured once, so later edits to the cell's value do not show in the accessible name until a
     * new context is built.
     */
    private String text;
    private NRow nrow;
    private NColumn ncolumn;
    private NTreeTable ntreetable;

    public AccessibleTreeTableCell(NRow nrow, NColumn ncolumn, int index, String text, NTreeTable treeTable) {
        this.nrow = nrow;
        this.ncolumn = ncolumn;
        this.index = index;
        this.text = text;
        this.ntreetable = treeTable;
        // Registers the table as accessible parent so tools can walk up from the cell to the
        // table.
        this.setAccessibleParent(ntreetable);
    }

    public String getAccessibleName() {
        return text;
    }

    public Color getBackground() {
        return ntreetable.getBackground();
    }

    /**
     * Forwards to the table, so this recolours the whole table, not just this cell; the
     * foreground, cursor and font setters below behave the same way.
     */
    public void setBackground(Color c) {
        ntreetable.setBackground(c);
    }

    public Color getForeground() {
        return ntreetable.getForeground();
    }

    public void setForeground(Color c) {
        ntreetable.setForeground(c);
    }

    public Cursor getCursor() {
        return ntreetable.getCursor();
    }

    public void setCursor(Cursor cursor) {
        ntreetable.setCursor(cursor);
    }

    public Font getFont() {
        return ntreetable.getFont();
    }

    public void setFont(Font f) {
        ntreetable.setFont(f);
    }

    public FontMetrics getFontMetrics(Font f) {
        return ntreetable.getFontMetrics(f);
    }

    public boolean isEnabled() {
        return ntreetable.isEnabled();
    }

    public void setEnabled(boolean b) {
    }

    public boolean isVisible() {
        // True when the cell rectangle overlaps the viewport bounds, so a cell scrolled out of
        // view reports false while isShowing, which asks the table, may still be true.
        Rectangle rect = ntreetable.getCellBounds(nrow, ncolumn);
        return ntreetable.getViewport().getBounds().intersects(rect);
    }

    public void setVisible(boolean flag) {
    }

    public boolean isShowing() {
        return ntreetable.isShowing();
    }

    public boolean contains(Point point) {
        return getBounds().contains(point);
    }

    public Point getLocationOnScreen() {
        return ntreetable.getCellLocationOnScreen(nrow, ncolumn);
    }

    public Point getLocation() {
        return getBounds().getLocation();
    }

    public void setLocation(Point point) {
    }

    public Rectangle getBounds() {
        return ntreetable.getCellBounds(nrow, ncolumn);
    }

    public void setBounds(Rectangle rectangle) {
    }

    public Dimension getSize() {
        return getBounds().getSize();
    }

    public void setSize(Dimension dimension) {
    }

    /**
     * Cells have no children, so every point resolves to the cell itself.
     */
    public Accessible getAccessibleAt(Point point) {
        return this;
    }

    public boolean isFocusTraversable() {
        return false;
    }

    public void requestFocus() {
    }

    public void addFocusListener(FocusListener focuslistener) {
    }

    public void removeFocusListener(FocusListener focuslistener) {
    }

    public AccessibleContext getAccessibleContext() {
        return this;
    }

    public AccessibleRole getAccessibleRole() {
        return AccessibleRole.LABEL;
    }

    /**
     * Nothing is cached; each call reads current table state, so the result follows selection and
     * scrolling changes.
     */
    public AccessibleStateSet getAccessibleStateSet() {
        AccessibleStateSet stateSet = new AccessibleStateSet();
        if (isEnabled()) {
            stateSet.add(AccessibleState.ENABLED);
        }
        if (isFocusTraversable()) {
            stateSet.add(AccessibleState.FOCUSABLE);
        }
        if (isVisible()) {
            stateSet.add(AccessibleState.VISIBLE);
        }
        if (isShowing()) {
            stateSet.add(AccessibleState.SHOWING);
        }
        // SELECTED is added only when both the row and the column are selected, matching
        // isSelected().
        boolean selectedRow = isSelectedRow();
        boolean selectedColumn = isSelectedColumn();
        if (selectedRow && selectedColumn) {
            stateSet.add(AccessibleState.SELECTED);
        }
        // Reference equality: a distinct NRow or NColumn instance that merely equals the active
        // one does not make the cell ACTIVE.
        NRow activeRow = ntreetable.getActiveRow();
        NColumn activeColumn = ntreetable.getActiveColumn();
        if (nrow == activeRow && ncolumn == activeColumn) {
            stateSet.add(AccessibleState.ACTIVE);
        }
        return stateSet;
    }

    public boolean isSelected() {
        if (isSelectedRow() && isSelectedColumn()) return true;
        return false;
    }

    /**
     * Linear scan of the selected rows by identity that keeps going after a match; an empty
     * selection yields false.
     */
    protected boolean isSelectedRow() {
        boolean selected = false;
        Vector rows = ntreetable.getSelectedRows();
        int count = rows.size();
        for (int j = 0; j < count; j++)
            if ((NRow) rows.elementAt(j) == nrow)
                selected = true;

        return selected;
    }

    protected boolean isSelectedColumn() {
        boolean selected = false;
        // Selection mode bit 0x10 selects every column
        if ((ntreetable.getSelectionMode() & 0x10) != 0) {
            selected = true;
            return selected;
        }
        // Reached only when the all-columns bit is clear; columns are compared by identity as in
        // isSelectedRow.
        Vector columns = ntreetable.getSelectedColumns();
        for (int i = 0; i < columns.size(); i++)
            if ((NColumn) columns.elementAt(i) == ncolumn)
                selected = true;
        return selected;
    }

    public int getAccessibleIndexInParent() {
        return index;
    }

    public int getAccessibleChildrenCount() {
        return 0;
    }

    public Accessible getAccessibleChild(int i) {
        return null;
    }

    public Locale getLocale() throws IllegalComponentStateException {
        return ntreetable.getLocale();
    }
}
