/*
 * Lays out and paints a tree table whose cells come from a grid layout that places XML elements or
 * components at row and column positions, with spans. Mouse presses update row, column and cell
 * selection and can start editing, while other mouse events are forwarded to the lightweight
 * renderer component under the pointer. Painting places the footer panel and the back panels of
 * locked columns, then paints each cell through its renderer, with clipping so scrolled cells stay
 * out of the locked area. Keyboard movement skips over spanned cells and, for grouped selection,
 * over selected rows.
 */
package com.obnonor.client.component.treetable;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.NGridLayout;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Uses the grid layout to turn positions into elements and elements into rows, columns, bounds and
 * renderer contexts.
 */
public class NGridTableView extends NTreeTableView {

    /**
     * Cleared by paintChildren while it sets renderer bounds, so those bound changes do not
     * invalidate this view during a paint; reset in its finally block.
     */
    private boolean _shouldInvalidate = true;

    NGridTableView(ApplicationContext applicationContext, NGridTable gridTable) {
        super(applicationContext, gridTable);
        setLayout(new NGridTableViewLayout(gridTable, this));
    }

    /**
     * With grouped row selection, moves the active row to the nearest showing row in the given
     * direction that is not selected, skipping the selected group. Returns false if the walk
     * reaches the root, runs out of rows or comes back to the start row; otherwise it defers to
     * the tree view.
     */
    protected boolean verticalTraverse(boolean forward, Component currentFocus) {
        NRow activeRow = _table.getActiveRow();
        NRow row = activeRow;

        if (((NGridTable) _table).selectRowsInGroups() && activeRow != null) {
            while (true) {
                row = forward ? row.getNextShowing() : row.getPreviousShowing();
                if (row == null || row == _table.getRootRowData()) {
                    return false;
                }
                if (row == activeRow) {
                    return false;
                }
                // skip over the rows of the selected group
                if (!row.isSelected()) {
                    _table.setActiveRow(row);
                    return true;
                }
            }
        } else {
            return super.verticalTraverse(forward, currentFocus);
        }
    }

	/**
	 * The four methods below route next and previous moves through getShowingRow and
	 * getShowingColumn so spanned cells are stepped over as a whole.
	 */
	protected NRow getNextShowingRow(NRow row, NColumn column) {
		return getShowingRow(row, column, true);
	}

	protected NRow getPreviousShowingRow(NRow row, NColumn column) {
		return getShowingRow(row, column, false);
	}

	protected NColumn getNextShowingColumn(NColumn column, NRow row) {
		return getShowingColumn(column, row, true);
	}

	protected NColumn getPreviousShowingColumn(NColumn column, NRow row) {
		return getShowingColumn(column, row, false);
	}

    /**
     * Skipped while paintChildren has _shouldInvalidate cleared, so moving renderer components
     * during a paint does not mark the view invalid again.
     */
    public void invalidate() {
        if (_shouldInvalidate) {
            super.invalidate();
        }
    }

    /**
     * Repaints after each layout so painting uses the new cell bounds.
     */
    public void doLayout() {
        super.doLayout();
        repaint();
    }

    /**
     * Returns the cached size while the view is still valid, and otherwise asks the grid layout
     * again under the AWT tree lock, as layout code expects.
     */
    public Dimension getPreferredSize() {
        if (_preferredSize != null && isValid()) {
            return _preferredSize;
        }
        synchronized (getTreeLock()) {
            _preferredSize = getLayout().preferredLayoutSize(this);
        }
        return _preferredSize;
    }

    /**
     * Changes the caller's point: p.y becomes relative to the top of the cell found.
     * retargetMouseEvent relies on this when it builds events for the renderer.
     */
    protected NRow pointToRow(Point p) {
        Element elem = getGridLayout().getElement(p);
        if (elem != null) {
            Rectangle rect = getGridLayout().getBounds(elem);
            p.y -= rect.y;
            return getParentRow(elem);
        }
        return null;
    }

    /**
     * Order matters here: row selection first, then the active row and column, then column
     * selection, then cell selection, and last activation and editing. Meta toggles, Ctrl flips
     * one item, Shift extends from the shift root, and a plain click selects only the item
     * clicked. A second click (click count 2) skips selection and only activates or edits.
     */
    protected void rowPressed(MouseEvent me) {
        if (_table.getColumnCount() == 0) return;
        Element e = getGridLayout().getElement(me.getPoint());
        if (e == null) return;

        NRow row = getParentRow(e);
        if (row == null) {
            return;
        }
        if (_draggingRow == null && row.isDraggable()) {
            _draggingRow = row;
        }
        // -1 is checked below, but getColumnIndex returns the last column index when no location
        // is found, not -1.
        int columnIndex = getColumnIndex(e);
        if (columnIndex == -1) return;

        NColumn column = _table.getColumn(columnIndex);
        if (me.getClickCount() != 2) {
            // With Meta held, a click on something already selected leaves that selection alone.
            boolean togglingSelected = (me.getModifiers() & InputEvent.META_MASK) > 0;

            // Even when this block is skipped, the active row and column below are still set.
            if (!togglingSelected || (togglingSelected && !row.isSelected())) {
                // only set the _shiftRootRow and _shiftRootCell if the SHIFT is not pressed
                if ((me.getModifiers() & InputEvent.SHIFT_MASK) == 0) {
                    _table._shiftRootRow = row;
                    _table._shiftRootCell = new NTreeTable.CellLocation(row, column);
                }
                if ((me.getModifiers() & InputEvent.CTRL_MASK) > 0) {
                    row.setSelected(!row.isSelected(), false);
                    _table.fireOnRowSelectionChanged(true);
                } else if ((me.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
                    _table.selectRowRange(_table._shiftRootRow, row);
                    _table.fireOnRowSelectionChanged(true);

                    _table.selectCellRange(
                            _table._shiftRootCell,
                            new NTreeTable.CellLocation(row, column));
                    _table.fireOnColumnSelectionChanged(true);
                } else {
                    // A plain click on a selected row keeps the selection and fires only if the
                    // table asks for an event on every press.
                    if (row.isSelected()) {
                        if (_table._alwaysFireOnStateChangeWhenMousePressed) {
                            _table.fireOnRowSelectionChanged(true);
                        }
                    } else {
                        _table.clearSelectedRows();
                        row.setSelected(true);
                        _table.fireOnRowSelectionChanged(true);
                    }
                }
            }
            _table.setActiveRow(row);
            _table.setActiveColumn(column);
            // Same scheme as for rows, applied to the clicked column; column is null-checked
            // because getColumn may give none.
            if (column != null && (!togglingSelected || (togglingSelected && !column.isSelected()))) {
                if ((me.getModifiers() & InputEvent.CTRL_MASK) > 0) {
                    column.setSelected(!column.isSelected());
                    _table.fireOnColumnSelectionChanged(true);
                } else if ((me.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
                    column.setSelected(true);

                    _table.fireOnColumnSelectionChanged(true);
                } else {
                    if (column.isSelected()) {
                        if (_table._alwaysFireOnStateChangeWhenMousePressed) {
                            _table.fireOnColumnSelectionChanged(true);
                        }
                    } else {
                        _table.clearSelectedColumns();
                        column.setSelected(true);

                        _table.fireOnColumnSelectionChanged(true);
                    }
                }
            }
            // Uses the active row and column that were just set, which are the clicked cell.
            boolean isCellSelected = _table.isCellSelected(
                new NTreeTable.CellLocation(_table.getActiveRow(), _table.getActiveColumn()));

            if (!togglingSelected || (togglingSelected && !isCellSelected)) {
                if ((me.getModifiers() & InputEvent.CTRL_MASK) > 0) {
                    if (isCellSelected) {
                        _table.removeSelectedCell(_table.getActiveRow(), _table.getActiveColumn(), true);
                    } else {
                        _table.addSelectedCell(_table.getActiveRow(), _table.getActiveColumn(), true);
                    }
                    _table.fireOnCellSelectionChanged(true);
                } else if ((me.getModifiers() & InputEvent.SHIFT_MASK) > 0 &&
                            (_table.isSelectionMode(NTreeTable.SELECTION_CELL) ||
                            _table.isSelectionMode(NTreeTable.SELECTION_COLUMN)) &&
                            _table.isSelectionMode(NTreeTable.SELECTION_MULTI) &&
                            _table._shiftRootCell != null) {
                    _table.selectCellRange(_table._shiftRootCell, new NTreeTable.CellLocation(row, column));

                    _table.fireOnCellSelectionChanged(true);
                } else {
                    if (isCellSelected) {
                        if (_table._alwaysFireOnStateChangeWhenMousePressed) {
                            _table.fireOnCellSelectionChanged(true);
                        }
                    } else {
                        _table.clearSelectedCells();
                        _table.addSelectedCell(_table.getActiveRow(), _table.getActiveColumn(), true);

                        // A plain click also resets the shift root cell, so a later Shift click
                        // starts its range here.
                        _table._shiftRootCell = new NTreeTable.CellLocation(row, column);
                        _table.fireOnCellSelectionChanged(true);
                    }
                }
            }
        }
        // Activation fires for a left double click, or for any single click when active tracking
        // is on; row activation comes before cell activation.
        if ((me.getClickCount() == 2 && NPanel.isLeftMouseButton(me)) ||
            (me.getClickCount() == 1 && _table.isActiveTracking())) {
            _table.fireOnActivation(_table.getActiveRow(), true);
            _table.fireOnActivation(
                    new NTreeTable.CellLocation(_table.getActiveRow(), _table.getActiveColumn()), true);
        }
        if (me.getClickCount() == 2 && NPanel.isLeftMouseButton(me) && !_table.isQuickEditMode()) {
            _table.startEditing(row, columnIndex);
        }
        return;
    }


    /**
     * Adds the header widths of the top-level columns that are parent-locked. For example, two
     * locked columns 80 and 40 wide give 120.
     */
    private int getLockedColumnsWidth() {
        NGridTable table = (NGridTable) _table;
        int width = 0;
        for (int i = 0; i < table.getTopLevelColumnCount(); i++) {
            NColumn col = table.getTopLevelColumn(i);
            if (col.isParentLocked()) {
                width += col.getHeader().getBounds().width;
            }
        }
        return width;
    }

    /**
     * Only element keys are placed; other keys leave the editor where it is. Editors in locked
     * columns take the stored _bounds, shifted by the view's x so they stay still when the view
     * scrolls sideways. Other editors are narrowed to fit the unlocked part of the viewport. For
     * example, a 500-wide viewport with 120 locked and a 450-wide cell gives width 380.
     */
    protected void positionEditor(Component comp, NColumn column, Object key) {
        if (key instanceof Element) {
            Element elem = (Element) key;
            Rectangle r = getGridLayout().getBounds(elem);
            if (r != null) {
                if (column.isParentLocked()) {
                    r = new Rectangle(_bounds.x, _bounds.y, _bounds.width, _bounds.height);
                    r.x -= getLocation().x;
                } else {
                    int lockedWidth = getLockedColumnsWidth();
                    if (_table._hasLockedColumns && r.width > _table.getViewport().getWidth() - lockedWidth) {
                        r.width = _table.getViewport().getWidth() - lockedWidth;
                    }
                }
                comp.setBounds(r.x, r.y, r.width, r.height);
            }
        } else {
            return;
        }
    }

    /**
     * Sends mouse events on to the lightweight renderer in the cell under the pointer. Press and
     * move record the target row and column, and release reuses them, so a release goes to the
     * cell that got the press even if the pointer has moved. Returns false when no cell is hit,
     * the point is on a tree icon, or a release comes with no recorded target. Returns true when
     * the event is taken here.
     */
    protected boolean retargetMouseEvent(MouseEvent me) {
        NRow lastRow = _retargetRow;
        NColumn lastColumn = _retargetColumn;
        // A press clears the old target first, so a failed hit test cannot leave a stale target
        // for the release.
        if (me.getID() == MouseEvent.MOUSE_PRESSED) {
            _retargetRow = null;
            _retargetColumn = null;
        } else if (me.getID() == MouseEvent.MOUSE_RELEASED &&
                (_retargetRow == null || _retargetColumn == null)) {
            return false;
        }
        if (_table.getColumnCount() == 0) {
            return false;
        }
        Point p = new Point(me.getX(), me.getY());
        Element cell = getGridLayout().getElement(p);

        if (cell == null) return false;

        // pointToRow makes p.y relative to the cell, so the events built below carry cell-relative
        // y.
        NRow row = pointToRow(p);
        if (row == null) {
            return false;
        }
        int intendedColumnIndex = pointToColumnIndex(p);

        if (isInTreeIcon(me, row, intendedColumnIndex)) {
            return false;
        }

        if (me.getID() == MouseEvent.MOUSE_PRESSED || me.getID() == MouseEvent.MOUSE_MOVED) {
            _retargetRow = row;
            _retargetColumn = _table.getColumn(intendedColumnIndex);
        } else if (me.getID() == MouseEvent.MOUSE_RELEASED) {
            row = _retargetRow;
            intendedColumnIndex = _table.getColumnIndex(_retargetColumn);
        }
        NCellRenderer renderer = _table.getRenderer(cell);
        // Heavyweight renderers are real child components and get their events from AWT directly,
        // so nothing is forwarded to them.
        if (renderer == null) {
            return true;
        } else if (renderer.isHeavyweightRenderer()) {
            return true;
        }
        NCellRendererContext context = new NCellRendererContext(_table, row, _table.getColumn(intendedColumnIndex), cell, false);
        Component rendererComponent = _table.getComponent(renderer, context);
        // The shared lightweight component is moved to this cell's bounds before dispatch, since
        // one component may be reused for many cells.
        if (!renderer.isHeavyweightRenderer()) {
            Rectangle bounds = _table.getCellBounds(context.getRow(), context.getColumn());
            rendererComponent.setLocation(bounds.x, bounds.y);
        }

        // On a move into a different cell than the last recorded one, the renderer first gets a
        // synthetic MOUSE_ENTERED event.
        if (me.getID() == MouseEvent.MOUSE_MOVED) {
            if (rendererComponent.isVisible()) {
                if (lastRow != null && lastColumn != null) {
                    if (lastRow != _retargetRow || lastColumn != _retargetColumn) {
                        MouseEvent mouseEnteredEvent = new MouseEvent(rendererComponent,
                                                MouseEvent.MOUSE_ENTERED,
                                                me.getWhen(),
                                                me.getModifiers(),
                                                p.x, p.y, me.getClickCount(),
                                                me.isPopupTrigger());
                        rendererComponent.dispatchEvent(mouseEnteredEvent);
                    }
                }
            }
        }
        final MouseEvent nme = new MouseEvent(rendererComponent, me.getID(), me.getWhen(), me.getModifiers(), p.x, p.y,
                me.getClickCount(), me.isPopupTrigger());
        if (rendererComponent.isVisible()) {
            rendererComponent.dispatchEvent(nme);
        }

        // if the renderer consumed the retargeted event, consume the original one as well
        if (nme.isConsumed()) {
            me.consume();
        }
        return true;
    }

    /**
     * Lays out before painting if invalid, so cells are never painted with stale bounds.
     */
    public void paint(Graphics g) {
        if (!isValid()) {
            doLayout();
        }
        super.paint(g);
    }

    /**
     * Walks the layout contexts in order, adds each heavyweight renderer component to this view if
     * it is not a child yet, and numbers the tab order in that same order. Only non-null
     * heavyweight components take a number, so the numbers run 0, 1, 2 with no gaps.
     */
    public void fixUpHeavyWeightChildrenTabOrder() {
        int count = getGridLayout().getContextCount();
        int order = 0;
        for (int i = 0; i < count; i++) {
            NCellRendererContext context = getGridLayout().getContext(i);
            NCellRenderer renderer = _table.getRenderer(context._value);
            if (renderer.isHeavyweightRenderer()) {
                Component comp = renderer.getComponent(context);

                if (comp != null) {
                    // add the component to the view if it is not already there
                    if (comp.getParent() != this) {
                        // Footer components are inserted at the footer panel's child index;
                        // locked-column components at the index of the back panel of the topmost
                        // parent column; all others are appended.
                        if (context.getRow() != null && context.getRow() == _table._footerRow) {
                            add(comp, getChildIndex(_footerPanel));
                        } else if (context._column != null && context._column.isParentLocked()) {
                            NColumn column = context._column;
                            while (column.getParentColumn() != null) {
                                column = column.getParentColumn();
                            }
                            add(comp, getChildIndex(column.getBackPanel()));
                        } else {
                            add(comp);
                        }
                    }

                    if (comp instanceof NPanel) {
                        ((NPanel) comp).setTabOrderInternal(order);
                    }

                    order++;
                }
            }
        }
    }

    /**
     * Repaint and invalidation are turned off while renderer components are moved and painted, and
     * the finally block turns them back on even if painting throws.
     */
    protected void paintChildren(Graphics g) {
		setBlockRepaint(true);
        setShouldInvalidate(false);
        Rectangle lockRect = null;
        try {
            Rectangle clip = g.getClipBounds();
            NRow fr = _table.getFooterRow();
            int loc = 0;
            if (fr != null) {
                _footerPanel.setVisible(true);
                int height = _table.getRowHeight(fr);
                Dimension size = _table.getViewport().getSize();
                // Pins the footer to the bottom of the visible viewport by undoing the view's
                // scroll. For example, viewport height 400, footer height 20 and view y -100 give
                // 400 - 20 + 100 + 1 = 481.
                loc = size.height - height - getLocation().y + 1;
                _footerPanel.reshape(0, loc, getSize().width, height);
            }
            NGridTable table = (NGridTable) _table;
            int xLock = 0;
            for (int i = 0; i < table.getTopLevelColumnCount(); i++) {
                NColumn column = table.getTopLevelColumn(i);
                if (column.isParentLocked()) {
                    Rectangle b = column.getHeader().getBounds();
                    column.getBackPanel().setVisible(true);
                    // Each locked top-level column gets its back panel at the header's x and width
                    // across the full view height; xLock totals their widths.
                    column.getBackPanel().setBounds(b.x, 0, b.width, getHeight());
                    xLock += b.width;
                }
            }
            if (xLock > 0) {
                // Unlocked cells are clipped to the area right of the locked columns, adjusted for
                // horizontal scroll and cut to the current clip, so they are not painted under
                // locked columns.
                lockRect = new Rectangle(xLock - getLocation().x, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
                lockRect = lockRect.intersection(clip);
            }
			int count = getCellCount();
            // The footer row's cells are taken to be the last frCount indices; both loops paint
            // from the highest index down.
            int frCount = fr == null ? 0 : fr.getValueCount();

            // paint the non-footer cells
            for (int i = count - frCount - 1; i >= 0; i--) {
                paintCell(i, g, clip, lockRect, false);
            }
            // paint the footer cells
            for (int i = count - 1; i >= 0; i--) {
                if (i < count - frCount) {
                    break;
                }
                paintCell(i, g, clip, lockRect, true);
            }

            // The editor is painted after all cells so it shows on top of them.
            if (_table._currentEditor != null) {
                paintChild(g, (Component) _table._currentEditor);
            }
            paintVerticalLines(g, _table.getVerticalLineColor());

        } finally {
        	setShouldInvalidate(true);
	        setBlockRepaint(false);
		}
	}

    /**
     * y is the sum of the heights of all showing rows before this row up to the root. For example,
     * previous rows 20 and 25 high give y = 45. x is 0 and width is the whole view.
     */
    public Rectangle getRowBounds(NRow row) {
        // get the ascendants first
        Rectangle bounds = new Rectangle(0, 0, 0, 0);
        bounds.height = _table.getRowHeight(row);

        row = row.getPreviousShowing();
        while (row != null && row != _table.getRootRowData()) {
            bounds.y += _table.getRowHeight(row);
            row = row.getPreviousShowing();
        }
	    bounds.x = 0;
	    bounds.width = getWidth();
        return bounds;
    }

    /**
     * Copies the layout bounds so that the changes made here for scrolling do not touch the
     * layout's own rectangles.
     */
    private void paintCell(int index, Graphics g, Rectangle clip, Rectangle lockRect, boolean footerRow) {
        int[] loc = getCellLocation(index);
        Rectangle bounds;
        NCellRendererContext context = getGridLayout().getContext(index);
        if (context._value instanceof Element) {
            Rectangle b = getGridLayout().getBounds((Element) context._value);
            bounds = new Rectangle(b.x, b.y, b.width, b.height);
        } else {
            Rectangle b = getGridLayout().getBounds((Component) context._value);
            bounds = new Rectangle(b.x, b.y, b.width, b.height);
        }

        boolean locked = _table.getColumn(loc[1]).isParentLocked();
        // Locked cells are shifted against the view's x so they stay in place while the view
        // scrolls sideways.
        if (locked) {
            bounds.x -= getLocation().x;
        } else if (lockRect != null) {
            g.setClip(lockRect.x, lockRect.y, lockRect.width, lockRect.height);
        }

        // Footer cells are always painted; others are skipped if outside the clip, and the clip
        // changed above is restored before returning.
        if (!footerRow && !bounds.intersects(g.getClipBounds())) {
            if (!locked && lockRect != null) {
                g.setClip(clip.x, clip.y, clip.width, clip.height);
            }
            return;
        }
        NCellRenderer renderer = _table.getRenderer(context._value);
        Component rendererComponent = _table.getComponent(renderer, context);

        // A y of Integer.MAX_VALUE is taken as the footer row, and the cell is put at the footer
        // panel's y.
        if (bounds.y == Integer.MAX_VALUE) {
            bounds.y = _footerPanel.getLocation().y;
        }
        rendererComponent.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
        // Heavyweight components are validated at once so their children are laid out before
        // paintChild.
        if (renderer.isHeavyweightRenderer()) {
            getApplicationContext().getRepaintManager().validateImmediately(rendererComponent);
        }

        //  don't paint if not visible
        if (rendererComponent.isVisible()) {
            paintChild(g, rendererComponent);
        }

        // draw the horizontal line.
        Color lineColor = _table.getHorizontalLineColor();
        if (lineColor != null) {
            g.setColor(lineColor);

            // A top line is drawn only for cells below the first row (loc[0] > 0); every cell gets
            // a bottom line.
            if (loc[0] > 0) {
                g.drawLine(bounds.x, bounds.y - 1, bounds.x + bounds.width, bounds.y - 1);
            }
            g.drawLine(bounds.x, bounds.y + bounds.height, bounds.x + bounds.width, bounds.y + bounds.height);
        }

        // draw the vertical line
        lineColor = _table.getVerticalLineColor();
        if (lineColor != null) {
            g.setColor(lineColor);
            Object value = getCellValue(loc[0], loc[1]);
            if (value != null) {
                NGridLayout.Constraint cons = getGridLayout().getConstraint(value);
                // No right-edge line for a cell that reaches the last column. For example, with 5
                // columns a cell at column 3 spanning 2 gives 3 < 3, which is false, so no line.
                if (loc[1] < _table.getColumnCount() - cons._colSpan) {
                    g.drawLine(bounds.x + bounds.width, bounds.y - 1, bounds.x + bounds.width, bounds.y + bounds.height);
                }
            }
        }
        if (!locked && lockRect != null) {
            g.setClip(clip.x, clip.y, clip.width, clip.height);
        }
    }

    /**
     * Counts only the root's direct child rows plus the footer, each capped at the column count.
     * For example, 4 columns with rows of 4 and 6 values and a footer of 2 give 4 + 4 + 2 = 10.
     */
    public int getCellCount() {
        int count = 0;
        int colCount = _table.getColumnCount();
        NRow root = _table.getRootRowData();
        for (int i = 0; i < root.getChildCount(); i++) {
            NRow childRow = root.getChild(i);
            count += Math.min(colCount, childRow.getValueCount());
        }

        NRow fr = _table.getFooterRow();
        if (fr != null) {
            count += Math.min(colCount, fr.getValueCount());
        }
        return count;
    }

    /**
     * Index is a layout context index, the same numbering that paintChildren uses.
     */
    public Component getCell(int index) {
        NCellRendererContext context = getGridLayout().getContext(index);
        NCellRenderer renderer = _table.getRenderer(context._value);

        return renderer.getComponent(context);
    }

    /**
     * Gives {rowIndex, columnIndex} as the grid layout reports for the cell's element or
     * component.
     */
    public int[] getCellLocation(int index) {
        return getCellLocation(getGridLayout().getContext(index)._value);
    }

    public int[] getCellLocation(Object key) {
        if (key instanceof Element) {
            return getGridLayout().getRowAndColumnIndex((Element) key);
        }
        return getGridLayout().getRowAndColumnIndex((Component) key);
    }

    protected NGridTableViewLayout getGridLayout() {
        return (NGridTableViewLayout) getLayout();
    }


    /**
     * Only paintChildren changes this; anyone calling it elsewhere must turn it back on, or
     * invalidate stops working.
     */
    protected void setShouldInvalidate(boolean value) {
        _shouldInvalidate = value;
    }


    /**
     * The parent of a cell element is taken as its row: the session's content handler maps it to a
     * tag whose peer is cast to NRow; no handler gives null.
     */
    private NRow getParentRow(Element elem) {
        elem = elem.getParent();
        if (elem != null) {
            AbstractTagImpl peerTag;
            peerTag = getApplicationContext().getSession().getUiContentHandler().getHandlerForElement(elem);
            return peerTag != null ? (NRow) peerTag.getPeer() : null;
        }
        return null;
    }

    /**
     * A null element or one with no grid position maps to the last column, not to -1.
     */
    private int getColumnIndex(Element e) {
        if (e == null) {
            return _table.getColumnCount() - 1;
        }

        int[] loc = getGridLayout().getRowAndColumnIndex(e);

        return loc == null ? _table.getColumnCount() - 1 : loc[1];
    }

    /**
     * The navigation methods below take the same object at neighbouring slots to be one spanned
     * cell.
     */
    public Object getCellValue(int rowIndex, int colIndex) {
        return getGridLayout().getObjectAt(rowIndex, colIndex);
    }

    public Object getCellValue(NRow row, NColumn column) {
        return getCellValue(row.getIndex(), _table.getColumnIndex(column));
    }

    public Object getCellValue(NRow row, int colIndex) {
        return getCellValue(row.getIndex(), colIndex);
    }

    /**
     * In cell mode, a cell spanning several columns is left as a whole: the walk goes on until a
     * column holds a different value object, compared by identity. If it runs past the edge, the
     * superclass answers from the last column reached. Single-span cells and other modes use the
     * superclass directly.
     */
    protected NColumn getShowingColumn(NColumn column, NRow row, boolean next) {
		if (_table.isSelectionMode(NTreeTable.SELECTION_CELL) && row != null && column != null) {
			Object value = getCellValue(row, column);
			NGridLayout.Constraint cons = getGridLayout().getConstraint(value);
			if (cons._colSpan == 1) {
				return next ? super.getNextShowingColumn(column, row) : super.getPreviousShowingColumn(column, row);
			}
			NColumn oldCol = column;
			NColumn lastCol = column;
			while (true) {
				oldCol = next ? super.getNextShowingColumn(oldCol, row) : super.getPreviousShowingColumn(oldCol, row);
				if (oldCol == null) {
					return next ? super.getNextShowingColumn(lastCol, row) : super.getPreviousShowingColumn(lastCol, row);
				}
				lastCol = oldCol;
				Object nextValue = getCellValue(row, oldCol);
				if (nextValue != value) {
					return oldCol;
				}
			}

		} else {
			return next ? super.getNextShowingColumn(column, row) : super.getPreviousShowingColumn(column, row);
		}
    }



	/**
	 * Same as getShowingColumn, but along showing rows and using the row span; reaching the root
	 * or null ends the walk and the superclass answers from the last row visited.
	 */
	protected NRow getShowingRow(NRow row, NColumn column, boolean next) {
		if (_table.isSelectionMode(NTreeTable.SELECTION_CELL) && row != null && column != null) {
			Object value = getCellValue(row, column);
			NGridLayout.Constraint cons = getGridLayout().getConstraint(value);
			if (cons._rowSpan == 1) {
				return next ? super.getNextShowingRow(row, column) : super.getPreviousShowingRow(row, column);
			}
			NRow oldRow = row;
			NRow lastRow = row;
			while (true) {
				oldRow = next ? oldRow.getNextShowing() : oldRow.getPreviousShowing();
				if (oldRow == null || oldRow == _table.getRootRowData()) {
					return next ? super.getNextShowingRow(lastRow, column) : super.getPreviousShowingRow(lastRow, column);
				}
				lastRow = oldRow;
				Object nextValue = getCellValue(oldRow, column);
				if (nextValue != value) {
					return oldRow;
				}
			}

		} else {
			return next ? super.getNextShowingRow(row, column) : super.getPreviousShowingRow(row, column);
		}
	}

    /**
     * Lines go at the right edge of each on-screen column but the last, as a running sum of header
     * widths starting at -1. Locked columns undo the horizontal scroll for their line and add it
     * back afterward. Unlocked lines left of the clip are skipped, the loop stops past the clip's
     * right edge, and lastPaintedPos stops a line from being drawn at or left of one already
     * drawn.
     */
    protected void paintVerticalLines(Graphics g, Color verticalLineColor, Rectangle clip, int sy, int height) {
        if (verticalLineColor == null) {
            return;
        }
        g.setColor(verticalLineColor);
        int x = -1;
        int lastPaintedPos = -1;
        int colCount = _table.getColumnCount();
        for (int col = 0; col < colCount - 1; col++) {
            NColumn column = _table.getColumnOnScreen(col);
            x += column.getHeader().getBounds().width;

            if (column.isLocked()) {
                x -= getLocation().x;
            } else if (x < clip.x) {
                continue;
            }

            if (x > clip.x + clip.width) {
                break;
            }
            if (x > lastPaintedPos) {
                g.drawLine(x, sy, x, height);
                lastPaintedPos = x;
            }
            if (column.isLocked()) {
                x += getLocation().x;
            }
        }
    }
}
