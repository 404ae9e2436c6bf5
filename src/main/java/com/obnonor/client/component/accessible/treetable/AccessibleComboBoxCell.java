/*
 * Exposes the first-column cell of one tree-table row to accessibility clients as a read-only
 * label. The constructor stores the row, the table's first column, the row index and the cell
 * text, and makes the table the accessible parent. Afterwards, most component queries are passed
 * on to the owning table. Geometry is recomputed from the table's cell bounds on every call.
 * Selection state comes from comparing this row and column, by identity, with the table's
 * currently selected rows and columns; the color, cursor and font setters change the whole table,
 * not just this cell.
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

public class  AccessibleComboBoxCell
    extends AccessibleContext
    implements Accessible, AccessibleComponent
{
    private int index;
    private String text;
    private NRow nrow; /** entire row of the cell */
    private NColumn ncolumn; /** first column of the table */
    private NTreeTable ntreetable;

  
    public AccessibleComboBoxCell(NRow prow, NTreeTable ptreetable) {
        nrow = prow;
        ncolumn = ptreetable.getColumn(0);
        // The index is read once here and later returned as the index in the parent, so it is not
        // refreshed if rows move afterwards.
        index =  nrow.getIndex();
        ntreetable = ptreetable;
        // The cell text is read only here, so getAccessibleName keeps returning this value even if
        // the cell text later changes.
        text = ntreetable.getCellText(nrow, ncolumn);
      
        // Making the table the parent lets clients walk from the cell up to the table.
        setAccessibleParent(ntreetable);
    }

    public String getAccessibleName() {
    	return text;
    }

    public Color getBackground() {
        return ntreetable.getBackground();
    }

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
        // Visible means the cell rectangle overlaps the viewport bounds; for example, a viewport
        // of (0,0,200,100) and a cell at y=120 with height 20 do not intersect, so the result is
        // false.
        Rectangle rect = ntreetable.getCellBounds(nrow, ncolumn);
        return ntreetable.getViewport().getBounds().intersects(rect);
    }

    public void setVisible(boolean b) {
    }

    public boolean isShowing() {
        return ntreetable.isShowing();
    }

    public boolean contains(Point p) {
    	// The point is tested against the same rectangle getBounds returns, so it must be given in
    	// that rectangle's coordinate space.
    	return getBounds().contains(p);
    }

    public Point getLocationOnScreen() {
        return ntreetable.getCellLocationOnScreen(nrow, ncolumn);
     }

    public Point getLocation() {
    	return getBounds().getLocation();
    }

    public void setLocation(Point p) {
    }

    public Rectangle getBounds() {

        return ntreetable.getCellBounds(nrow, ncolumn);
    }

    public void setBounds(Rectangle r) {
    }

    public Dimension getSize() {
    	return getBounds().getSize();
    }

    public void setSize(Dimension d) {
    }

    public Accessible getAccessibleAt(Point p) {
    	// The cell has no children, so any point resolves to the cell itself.
    	return this;
    }

    public boolean isFocusTraversable() {
    	return false;
    }

    public void requestFocus() {
    }

    public void addFocusListener(FocusListener l) {
    }

    public void removeFocusListener(FocusListener l) {
    }

    // ----------------- from AccessibleContext
    public AccessibleContext getAccessibleContext() {
    	return this;
    }

    public AccessibleRole getAccessibleRole() {
        return AccessibleRole.LABEL;
    }

    /**
    * Get the state set of this object.
    * @return an instance of AccessibleStateSet containing the current state
    * set of the object
    * @see AccessibleState
    */
    public AccessibleStateSet getAccessibleStateSet() {
    	AccessibleStateSet states = new AccessibleStateSet();

        if (isEnabled()) {
        	states.add(AccessibleState.ENABLED);
        }
        // isFocusTraversable always returns false, so FOCUSABLE is never added.
        if (isFocusTraversable()) {
        	states.add(AccessibleState.FOCUSABLE);
        }
        if (isVisible()) {
        	states.add(AccessibleState.VISIBLE);
        }
        if (isShowing()) { /** if can be displayed on screen */

        	states.add(AccessibleState.SHOWING);
        }
        
        boolean selectedRow = isSelectedRow();
        boolean selectedColumn = isSelectedColumn();
        // SELECTED is added when either the row or the column is selected, which is looser than
        // isSelected; a selected row in an unselected column still reports SELECTED here, while
        // isSelected returns false.
        if((selectedRow) || (selectedColumn)) {
        	states.add(AccessibleState.SELECTED);
        }

      	return states;
    }

    public boolean isSelected()
    {
        // Both the row and the column must be selected.
        if(isSelectedRow() && isSelectedColumn())
        {
        	return true;
        }
        else
        {
        	return false;
        }
    }

    /** is the row of this cell selected */
    protected boolean isSelectedRow()
    {
        boolean pflag = false;
        Vector vec =  ntreetable.getSelectedRows();
        int vsize = vec.size();
        
        for(int i=0; i <vsize; ++i)
        {
            NRow vrow =  (NRow)vec.elementAt(i);
            // Rows are matched by reference, and the loop keeps scanning after a match.
            if(vrow == nrow)
            {
            	pflag = true;
            }
        }
        
        return pflag;
    }

    /** is the column of this cell selected */
    protected boolean isSelectedColumn()
    {
        boolean pflag = false;
        
        // When the value 16 bit is set in the selection mode, every column counts as selected, and
        // the selected-column list is not consulted.
        if( (ntreetable.getSelectionMode() & 16) != 0)
        {
            pflag = true;
        }
        else 
        {
        
        	Vector vec = ntreetable.getSelectedColumns();
        
            for(int i=0; i<vec.size(); i++)
            {
                NColumn vcol = (NColumn)vec.elementAt(i);
                // Columns are matched by reference against the first column stored at
                // construction.
                if(vcol == ncolumn)
                {
                	pflag = true;
                }
            }
        }
        
        return pflag;
    }

    public int getAccessibleIndexInParent() {
        return index;
    }

    public int getAccessibleChildrenCount() {
        // A cell is a leaf, so it has no accessible children.
        return 0;
    }

    public Accessible getAccessibleChild(int i) {
        return null;
    }

    public Locale getLocale() throws IllegalComponentStateException {
        return ntreetable.getLocale();
    }


}
