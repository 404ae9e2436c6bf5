/*
 * Turns a tree table into a grid whose cells can span several rows and columns, with the grid view
 * and grid header view supplied by factory overrides. Columns can be nested groups: a group column
 * only places its header in the header view and recurses into its children, while leaf columns are
 * handed to the base table. Spans read from the grid layout or from element attributes drive the
 * rest: sorting is undone or refused when row spans exist, and a cell range selection grows to
 * cover spanning cells. When SELECTION_SPAN is combined with row or column selection, selecting
 * one row or column also selects every row or column linked to it by spans, through property
 * change events. The link search keeps shared visited tables that each search call resets, and the
 * _adding flags stop that propagation from feeding back into itself.
 */
package com.obnonor.client.component.treetable;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.scrollpane.NViewport;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.util.Hashtable;
import java.util.Vector;

public class NGridTable extends NTreeTable
{

    // Selection mode flag: propagate selection through connected (spanning) cells
    public static final int SELECTION_SPAN = 0x20;

    public NGridTable(ApplicationContext context) {
        super(context);
    }

    /**
     * Make sure to unsort if there is a tag that spans more than one row.
     */
    void rowAdded(NRow newRow, NRow parent) {
        // The check runs only while the grid layout reports no row spans and a sort column is set;
        // the first value whose layout constraint spans more than one row unsorts every column
        // before the base class inserts the row, which matches canColumnSort refusing sorts once
        // row spans exist.
        if (!getGridTableView().getGridLayout().hasRowSpans()
            && _lastSortColumn != null) {
            NRow headerRow = null;
            for (int n = 0; n < newRow.getValueCount(); n++) {
                if (getGridTableView().getGridLayout()
                                      .getConstraint(newRow.getValue(n))._rowSpan >
                    1) {
                    unsortAll();
                    break;
                }
            }
        }
        super.rowAdded(newRow, parent);
    }

    /**
     * Make sure to remove row spans for this row.
     */
    void rowRemoved(NRow row) {
        // Each value is released from the grid layout, last to first, while the row still exists,
        // and only then does the base class drop the row.
        for (int n = row.getValueCount() - 1; n >= 0; n--) {
            getGridTableView().getGridLayout()
                              .valueRemoved(row.getValue(n));
        }
        super.rowRemoved(row);
    }

    protected NTreeTableHeaderView createHeaderView(ApplicationContext context) {
        return new NGridTableHeaderView(context, this);
    }

    /**
     * getGridTableView casts _view to NGridTableView, so every grid method depends on this factory
     * returning that type.
     */
    protected NTreeTableView createMainView(ApplicationContext context) {
        return new NGridTableView(context, this);
    }

    protected void resetHeavyweightChildren() {
        ((NGridTableView) _view).fixUpHeavyWeightChildrenTabOrder();
    }

    /**
     * A non-null header is added at child index 0 with the COLUMN_HEADER constraint, and the
     * previous header is removed only when null is passed; either way the table is laid out and
     * painted again.
     */
    public void setColumnHeader(NViewport columnHeader) {
        NViewport old = getColumnHeader();
        _columnHeader = columnHeader;
        if (_columnHeader != null) {
            add(_columnHeader, "COLUMN_HEADER", 0);
        } else if (old != null) {
            remove(old);
        }

        revalidate();
        repaint();
    }

    protected InitialRowSelector createRowSelector() {
        return new GridTableRowSelector();
    }

    protected void invalidateViews() {
        // intentionally does nothing
    }

    /**
     * Grids always refuse column swapping, whatever the base table would allow.
     */
    public boolean getCanSwapColumns() {
        return false;
    }

    /**
     * Holds only parentless columns in the order they were added, and is read by
     * getTopLevelColumnCount and getTopLevelColumn.
     */
    private NColumnList _topLevelColumns = new NColumnList();

    public void addColumn(int index, NColumn column) {
        if (column.getParentColumn() == null) {
            _topLevelColumns.addElement(column);

            // A locked top-level group puts its back panel into the main view and makes it an
            // event delegate, and the table then records that it has locked columns.
            if (column.isLocked() && column.getChildColumnCount() > 0) {
                _view.add(column.getBackPanel());
                _view.addEventDelegate(column.getBackPanel());
                _hasLockedColumns = true;
            }
        }

        // A column with children is a group: only its header goes into the header view, and each
        // child goes through addColumn again, so nested groups are walked down to their leaves.
        if (column.getChildColumnCount() != 0) {
            Component header = column.getHeader();

            // add the group header to the header view
            _headerView.addHeader(header, column, -1);

            // Button headers of groups lose the header view's mouse and motion listeners, so those
            // group headers do not receive the mouse handling given to leaf headers.
            if (header instanceof NButton) {
                header.removeMouseListener(_headerView);
                header.removeMouseMotionListener(_headerView);
            }

            for (int n = 0; n < column.getChildColumnCount(); n++) {
                addColumn(column.getChildColumn(n));
            }
        } else {
            // Leaf columns are appended by the base table at position -1 with false as the third
            // argument, whatever index the caller passed.
            super.addColumn(-1, column, false);
        }
    }

    /**
     * Mirrors addColumn: the top-level list and the header view are cleaned up for groups, and
     * only leaf columns reach the base class.
     */
    public void removeColumn(NColumn column) {
        if (column.getParentColumn() == null) {
            _topLevelColumns.removeElement(column);
        }

        if (column.getChildColumnCount() != 0) {
            NButton header = column.getHeader();
            _headerView.removeHeader(header);
            for (int n = 0; n < column.getChildColumnCount(); n++) {
                removeColumn(column.getChildColumn(n));
            }
        } else {
            super.removeColumn(column, false);
        }
    }

    /**
     * Heights are chosen in order: zero for the root and for hidden rows, then the row's own
     * positive height, then the table's positive row height, and only then the grid layout's
     * height for the row index.
     */
    protected int getRowHeight(NRow row) {
        NRow rootRowData = getRootRowData();
        if (row == rootRowData) {
            return 0;
        }

        if (!row.isVisible()) {
            return 0;
        }

        int rowHeight = row.getHeight();
        if (rowHeight > 0) {
            return rowHeight;
        }

        if (getRowHeight() > 0) {
            return getRowHeight();
        } else {
            // The footer is not a child of the root, so it takes the index one past the last
            // child; with 10 children the layout is asked for the height of row 10.
            int rowIndex = -1;
            if (row == getFooterRow()) {
                rowIndex = rootRowData.getChildCount();
            } else {
                rowIndex = row._index;
            }
            return getGridTableView().getGridLayout()
                                     .getRowHeight(rowIndex);
        }
    }

    public int getColumnIndex(NRow row, Object value) {
        NGridTableView gridView = getGridTableView();

        if (gridView == null) {
            return super.getColumnIndex(row, value);
        }

        // Element 1 of the cell location is the column; a value that is not found forces one
        // layout of the view and a second lookup, and -1 comes back if it is still missing.
        int[] location = gridView.getCellLocation(value);
        if (location == null) {
            gridView.layout();
            location = gridView.getCellLocation(value);
            if (location == null) {
                return -1;
            }
        }
        return location[1];
    }

    /**
     * Both getValue overloads read through the grid view, so a cell value is whatever the grid
     * view holds at that row and column.
     */
    public Object getValue(NRow row, NColumn column) {
        return getGridTableView().getCellValue(row, column);
    }

    public Object getValue(NRow row, int column) {
        return getGridTableView().getCellValue(row, column);
    }

    public void selectCellRange(CellLocation firstLocation,
                                CellLocation lastLocation) {
        // Only selection mode 6 uses the span-aware logic below; every other mode keeps the base
        // table's range selection.
        if (getSelectionMode() != 6) {
            super.selectCellRange(firstLocation, lastLocation);
            return;
        }

        if (firstLocation == null || lastLocation == null) {
            return;
        }

        if (firstLocation._column == null || lastLocation._column == null) {
            return;
        }

        if (firstLocation._column == null || lastLocation._column == null) {
            return;
        }

        // Ends are ordered by on-screen column position and by row index, so dragging up or to the
        // left gives the same rectangle as dragging down or to the right.
        int firstCol = Math.min(getColumnOnScreenIndex(firstLocation._column),
                                getColumnOnScreenIndex(lastLocation._column));
        int lastCol = Math.max(getColumnOnScreenIndex(firstLocation._column),
                               getColumnOnScreenIndex(lastLocation._column));

        int firstRow = Math.min(firstLocation._row.getIndex(),
                                lastLocation._row.getIndex());
        int lastRow = Math.max(firstLocation._row.getIndex(),
                               lastLocation._row.getIndex());

        // Each column pass starts from the row with the smaller index and walks down through
        // getNextShowing, so hidden rows are skipped.
        NRow currentRow = firstRow == firstLocation._row.getIndex() ?
                          firstLocation._row : lastLocation._row;
        for (int col = firstCol; col <= lastCol; col++) {
            NRow startRow = currentRow;
            if (col == firstCol) {
                // The previous cell selection is cleared once, at the start of the first column
                // pass.
                clearSelectedCells();
            }
            int numRowsSelected = 0;
            int rowSelectionSpan = 0;
            for (int row = firstRow; row <= lastRow; row++) {
                // A positive count means lastRow has already been pushed past the dragged range,
                // and each extra row gets cells in every column of the range.
                if (numRowsSelected > 0) {
                    for (int ncol = firstCol; ncol <= lastCol; ncol++) {
                        addSelectedCell(startRow, getColumnOnScreen(ncol),
                                        true);
                    }
                } else {
                    addSelectedCell(startRow, getColumnOnScreen(col), true);

                    // When the range covers more than one row, columns linked to this column by
                    // column spans inside the row range are selected on the current row as well.
                    int selectionSpan = Math.abs(firstRow - lastRow);
                    if (this instanceof NGridTable && selectionSpan > 0) {
                        Vector allConnectedColumns =
                            this.getConnectedColumns(getColumnOnScreen(col),
                                                                    firstRow,
                                                                    lastRow);
                        for (int idx = 0;
                             idx < allConnectedColumns.size(); idx++) {
                            addSelectedCell(startRow,
                                            (NColumn) allConnectedColumns.elementAt(idx),
                                            true);
                        }
                    }
                }

                // Check to see the row spans...
                if (row == lastRow && col == lastCol &&
                    numRowsSelected == 0) {
                    // At the last cell of the range, the widest column span among the row's values
                    // sets how many rows are added. With columns 1 to 2 and rows 2 to 3, a value
                    // in column 1 spanning 3 columns makes totalSpans 2, the loop bound lastCol -
                    // totalSpans drops to 0 and the loop ends; the count becomes 3 - 1 = 2 and
                    // lastRow goes from 3 to 5. When every span is 1, the count ends at 0 and
                    // lastRow stays the same.
                    int totalSpans = 0;
                    for (int n = firstCol;
                         n <= lastCol - totalSpans; n++) {
                        Element value =
                            (Element) startRow.getValue(n);
                        int span =
                            getGridTableView().getGridLayout()
                                              .getGridColumnSpan(value);
                        totalSpans +=
                                getGridTableView().getGridLayout()
                                                  .getGridColumnSpan(value) -
                                    1;
                        if (span > numRowsSelected) {
                            numRowsSelected = span;
                        }
                    }
                    numRowsSelected--;
                    lastRow += numRowsSelected;
                }
                // At the end of a row the walk steps to the next showing row, which the following
                // row index then uses.
                startRow = startRow.getNextShowing();
            }
        }
    }

    /**
     * Sort order 1 is always allowed; any other order is allowed only for leaf columns, and only
     * while the grid layout has no row spans.
     */
    boolean canColumnSort(NColumn column, int nextOrder) {
        if (nextOrder != 1) {
            return column.getChildColumnCount() == 0 &&
                !getGridTableView().getGridLayout().hasRowSpans();
        }
        return true;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        Object source = evt.getSource();
        String propName = evt.getPropertyName();

        // The base class handles the event first; group propagation only runs when the matching
        // grouping mode is on and the event was not itself caused by propagation.
        super.propertyChange(evt);
        if (source instanceof NRow && selectRowsInGroups() &&
            !_addingConnectedRows) {

            NRow row = (NRow) source;
            if (propName.equals("selected")) {
                final boolean selected = ((Boolean) evt.getNewValue()).booleanValue();
                // Events whose new and old values are equal are ignored, so an unchanged selection
                // never spreads to connected rows.
                if (!evt.getNewValue().equals(evt.getOldValue())) {
                    Vector allConnectedRows = getConnectedRows(row);
                    for (int i = 0; i < allConnectedRows.size(); i++) {
                        // The flag is raised around each setSelected, so the event that row fires
                        // skips this branch instead of starting another connected-row search.
                        _addingConnectedRows = true;
                        ((NRow) allConnectedRows.elementAt(i)).setSelected(selected);
                        _addingConnectedRows = false;
                    }
                    // Only selection scrolls: the source row is added to its group, and the view
                    // scrolls so that the whole group shows.
                    if (selected) {
                        allConnectedRows.addElement(source);
                        scrollToRows(allConnectedRows);
                    }
                }
            }
        } else if (source instanceof NColumn && selectColumnsInGroups() &&
            !_addingConnectedColumns) {

            NColumn column = (NColumn) source;
            if (propName.equals("selected")) {
                final boolean selected = ((Boolean) evt.getNewValue()).booleanValue();
                // Columns follow the same pattern as rows, searching all rows for links (-1, -1),
                // and the view does not scroll.
                if (!evt.getNewValue().equals(evt.getOldValue())) {
                    Vector allConnectedColumns = getConnectedColumns(column,
                        -1, -1);
                    for (int i = 0; i < allConnectedColumns.size(); i++) {
                        _addingConnectedColumns = true;
                        ((NColumn) allConnectedColumns.elementAt(i)).
                            setSelected(selected);
                        _addingConnectedColumns = false;
                    }
                }
            }
        }
    }

    /**
     * While connected rows are being selected, an existing active row is kept, so a group
     * selection leaves the activation on the row the user picked; with no active row yet, the
     * change still goes through.
     */
    public void setActiveRow(NRow row) {
        if (_addingConnectedRows && _activeRow != null) {
            return;
        }

        super.setActiveRow(row);
    }

    /**
     * Returns false when column selection is off and true when the column is already selected;
     * otherwise the column is appended to the selection and the table repaints.
     */
    protected boolean addSelectedColumn(NColumn column) {
        if (!isSelectionMode(SELECTION_COLUMN)) {
            return false;
        }

        if (column.isSelected()) {
            return true;
        }

        // In single mode the old selection is cleared, except while a column group is being
        // selected by propagation, since clearing then would drop the group's earlier columns.
        if (isSelectionMode(SELECTION_SINGLE) &&
            (!selectColumnsInGroups() || !_addingConnectedColumns)) {
        	try {
        		// The synchronization state is pushed before the clear and popped in finally, so
        		// it is restored even when clearing throws.
        		ThreadBasedSynchronizer.pushSynchronizationState(true);
        		clearSelectedColumns();
        	}
        	finally {
        		ThreadBasedSynchronizer.popSynchronizationState(true);
        	}
        }

        _selectedColumns.addElement(column);
        repaint();
        return true;
    }

    /**
     * Works like addSelectedColumn for rows, and also fires a row selection change and, when
     * active tracking is on and fireActivate is true, an activation for the row.
     */
    protected boolean addSelectedRow(NRow row, boolean fireActivate) {
        if (!isSelectionMode(SELECTION_ROW)) {
            return false;
        }

        if (row.isSelected()) {
            return true;
        }

        if (isSelectionMode(SELECTION_SINGLE) && (!selectRowsInGroups() ||
                                   !_addingConnectedRows)) {
        	try {
        		ThreadBasedSynchronizer.pushSynchronizationState(true);
        		clearSelectedRows();
        	}
        	finally {
        		ThreadBasedSynchronizer.popSynchronizationState(true);
        	}
        }

        _selectedRows.addElement(row);

        fireOnRowSelectionChanged(false);
        if (isActiveTracking() && fireActivate) {
            fireOnActivation(row, false);
        }

        repaint();
        return true;
    }

    /**
     * True only when the selection is exactly the row's connected group plus the row itself. For a
     * group of rows 1, 2 and 3, a selection of those three rows passes, while rows 1, 2, 3 and 5
     * fail on size and rows 1, 2 and 5 fail on membership.
     */
    protected boolean isRowInOneSelectedRowGroup(NRow row) {
        if (!selectRowsInGroups()) {
            return false;
        }

        Vector allConnectedRows = getConnectedRows(row);
        if (allConnectedRows.indexOf(row) == -1) {
            allConnectedRows.addElement(row);
        }

        if (allConnectedRows.size() != _selectedRows.size()) {
            return false;
        }

        for (int i = 0; i < allConnectedRows.size(); i++) {
            if (_selectedRows.indexOf(allConnectedRows.elementAt(i)) == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Collects rows that need group selection, then selects them again later on the UI update
     * queue; both methods are synchronized on the selector, so rows added during a run wait until
     * it finishes.
     */
    protected class GridTableRowSelector extends InitialRowSelector
    {

        private Vector _rows = new Vector();

        protected GridTableRowSelector() {
            super();
        }

        public synchronized void addSelectedRow(NRow row) {
            if (selectRowsInGroups()) {
                _rows.addElement(row);
                // Because the list is emptied at the end of each run, the next row added
                // afterwards schedules a new run.
                if (_rows.size() == 1) { // first pending row: schedule processing
                    getApplicationContext().getUiUpdateQueue().invokeLater(this);
                }
            } else {
                super.addSelectedRow(row);
            }
        }

        public synchronized void run() {
            Vector selectThese = new Vector();
            for (int i = 0; i < _rows.size(); i++) {
                NRow row = (NRow) _rows.elementAt(i);
                // Rows that were deselected meanwhile, or that no longer belong to a table, are
                // dropped; the rest are turned off before any is turned on again.
                if (row.isSelected() && row.getTreeTable() != null) {
                    row.setSelected(false, true);
                    selectThese.addElement(row);
                }
            }

            // Turning each row back on is a real change from false to true, which is the only kind
            // of selected event that propertyChange passes on to connected rows.
            for (int i = 0; i < selectThese.size(); i++) {
                ((NRow) selectThese.elementAt(i)).setSelected(true, true);
            }
            _rows.removeAllElements();
        }
    }

    /**
     * Valid only because createMainView supplies an NGridTableView.
     */
    public NGridTableView getGridTableView() {
        return (NGridTableView) _view;
    }

    public int getTopLevelColumnCount() {
        return _topLevelColumns.size();
    }

    public NColumn getTopLevelColumn(int col) {
        return (NColumn) _topLevelColumns.elementAt(col);
    }

    /**
     * Should row selection information be propagated through groups of rows
     * that are connected.  Here connected will mean touching in any way.
     */
    public boolean selectRowsInGroups() {
        return isSelectionMode(SELECTION_ROW) &&
            isSelectionMode(SELECTION_SPAN);
    }

    /**
     * Column counterpart of selectRowsInGroups: requires both column selection and SELECTION_SPAN.
     */
    public boolean selectColumnsInGroups() {
        return isSelectionMode(SELECTION_COLUMN) &&
            isSelectionMode(SELECTION_SPAN);
    }

    /**
     * Synchronized because the visited table is a shared field. The loop re-reads the growing
     * result, so rows found later are searched too, and the result holds every row linked through
     * chains of spans. With row 1 spanning 3 rows, starting at row 2 gives rows 1, 2 and 3; the
     * start row appears only when another row reaches it.
     */
    public synchronized Vector getConnectedRows(NRow startRow) {
        _connectedRows = new Hashtable();
        Vector ret = new Vector();
        calculateAboveRows(startRow, ret);
        calculateAttachedRows(startRow, ret);

        for (int i = 0; i < ret.size(); i++) {
            calculateAboveRows((NRow) ret.elementAt(i), ret);
            calculateAttachedRows((NRow) ret.elementAt(i), ret);
        }

        return ret;
    }

    /**
     * Visited set for one getConnectedRows call, mapping each row to itself so that no row is
     * added twice.
     */
    private Hashtable _connectedRows = new Hashtable();

    /**
     * Looks only at top-level rows above the start row; a row at index i with span s reaches the
     * start row when i + s is greater than its index, and then rows i through i + s - 1, limited
     * to the existing rows, are added.
     */
    private void calculateAboveRows(NRow startRow, Vector allConnectedRows) {
        int rowIndex = getRootRowData().getChildren().indexOf(startRow);
        for (int i = 0; i < rowIndex; i++) {
            int maxSpan = getMaxRowSpan(getRootRowData().getChild(i));

            if (maxSpan > 1 && maxSpan + i > rowIndex) {
                for (int j = i; j < maxSpan + i &&
                    j < getRootRowData().getChildren().size(); j++) {
                    NRow connectedRow = getRootRowData().getChild(j);
                    if (_connectedRows.get(connectedRow) == null) {
                        allConnectedRows.addElement(connectedRow);
                        _connectedRows.put(connectedRow, connectedRow);
                    }
                }
            }
        }
    }

    /**
     * Adds the siblings below the row that its widest span covers, within the row's own parent; a
     * span of 1, or a row its parent does not list, adds nothing.
     */
    private void calculateAttachedRows(NRow startRow, Vector allConnectedRows) {
        NRow parent = startRow.getParent();
        int spanRows = getMaxRowSpan(startRow);
        if (spanRows == 1) {
            return;
        }

        int rowIndex = parent.getChildren().indexOf(startRow);
        if (rowIndex == -1) {
            return;
        }
        for (int i = rowIndex + 1; i < parent.getChildren().size() &&
            i < rowIndex + spanRows; i++) {
            NRow connectedRow = parent.getChild(i);
            if (_connectedRows.get(connectedRow) == null) {
                allConnectedRows.addElement(connectedRow);
                _connectedRows.put(connectedRow, connectedRow);
            }
        }
    }

    /**
     * Same transitive search as getConnectedRows, but over columns, with spans read only from rows
     * in the given range; negative bounds mean every row.
     */
    public synchronized Vector getConnectedColumns(NColumn startColumn,
                                                   int firstRow, int lastRow) {
        _connectedColumns = new Hashtable();
        Vector ret = new Vector();
        calculateAboveColumns(startColumn, ret, firstRow, lastRow);
        calculateAttachedColumns(startColumn, ret, firstRow, lastRow);
        for (int i = 0; i < ret.size(); i++) {
            calculateAboveColumns((NColumn) ret.elementAt(i), ret, firstRow,
                                  lastRow);
            calculateAttachedColumns((NColumn) ret.elementAt(i), ret, firstRow,
                                     lastRow);
        }
        return ret;
    }

    /**
     * Visited set for one getConnectedColumns call.
     */
    private Hashtable _connectedColumns = new Hashtable();

    private void calculateAboveColumns(NColumn startColumn,
                                       Vector allConnectedColumns,
                                       int startRow, int endRow) {
        // A column at index i with span s covers this column when i + s is greater than its index,
        // and then columns i through i + s - 1, limited to the column count, are added.
        int columnIndex = getColumnIndex(startColumn);
        for (int i = 0; i < columnIndex; i++) {
            int maxSpan = getMaxColumnSpan(getColumn(i), startRow, endRow);
            if (maxSpan > 1 && maxSpan + i > columnIndex) {
                for (int j = i; j < maxSpan + i && j < getColumnCount();
                     j++) {
                    NColumn connectedColumn = getColumn(j);
                    if (_connectedColumns.get(connectedColumn) == null) {
                        allConnectedColumns.addElement(connectedColumn);
                        _connectedColumns.put(connectedColumn,
                                              connectedColumn);
                    }
                }
            }
        }
    }

    /**
     * Adds the columns to the right that this column's widest colSpan covers; a span of 1 or less,
     * or a column without an index, adds nothing.
     */
    private void calculateAttachedColumns(NColumn startColumn,
                                          Vector allConnectedColumns,
                                          int startRow, int endRow) {
        int spanColumns = getMaxColumnSpan(startColumn, startRow, endRow);
        if (spanColumns <= 1) {
            return;
        }

        int columnIndex = getColumnIndex(startColumn);
        if (columnIndex == -1) {
            return;
        }
        for (int i = columnIndex + 1;
             i < getColumnCount() && i < columnIndex + spanColumns; i++) {
            NColumn connectedColumn = getColumn(i);
            if (_connectedColumns.get(connectedColumn) == null) {
                allConnectedColumns.addElement(connectedColumn);
                _connectedColumns.put(connectedColumn, connectedColumn);
            }
        }
    }

    /**
     * Each value is used directly when it is an Element, or otherwise through the element of its
     * peer's tag handler; values with neither are skipped, and the result is never below 1.
     */
    private int getMaxRowSpan(NRow row) {
        int spanRows = 1;
        for (int i = 0; i < row.getValueCount(); i++) {
            Object val = row.getValue(i);
            Element e = null;
            if (val instanceof Element) {
                e = (Element) val;
            } else {
                AbstractTagImpl impl = getApplicationContext().getSession().getUiContentHandler().getHandlerForPeer(val
                    );
                if (impl != null) {
                    e = impl.getElement();
                }
            }
            if (e != null) {
                // The row span comes from gridRowSpan, or else rowSpan.
                int curSpan = getGridTableView().getGridLayout()
                                                      .getGridRowSpan(e);
                if (curSpan > spanRows) {
                    spanRows = curSpan;
                }
            }
        }
        return spanRows;
    }

    /**
     * Reads colSpan straight from the element attribute, so a value that is not a number throws
     * NumberFormatException.
     */
    private int getMaxColumnSpan(NColumn startColumn, int startRow,
                                 int endRow) {
        int columnIndex = getColumnIndex(startColumn);
        Vector vals = new Vector();
        Vector curVals = new Vector();

        for (int i = 0; i < getRootRowData().getChildCount(); i++) {
            vals.addElement(getGridTableView().getCellValue(i,
                columnIndex));
        }
        // A negative start becomes 0, and an end that is negative or past the last row becomes the
        // row count, so the end works as an exclusive bound.
        if (startRow < 0) {
            startRow = 0;
        }
        if (endRow < 0) {
            endRow = getRootRowData().getChildCount();
        } else if (endRow > getRootRowData().getChildCount()) {
            endRow = getRootRowData().getChildCount();
        }
        // From the second column on, only the range's cells that are a different object from the
        // cell on their left are checked, since a shared object is a span that started further
        // left; column 0 checks every row and ignores the range.
        if (columnIndex > 0) {
            for (int i = startRow; i < endRow; i++) {
                if (getGridTableView().getCellValue(i, columnIndex -
                    1) != vals.elementAt(i)) {
                    curVals.addElement(vals.elementAt(i));
                }
            }
        } else {
            curVals = vals;
        }

        int spanColumns = 1;
        for (int i = 0; i < curVals.size(); i++) {
            Element e = null;
            Object val = curVals.elementAt(i);
            if (val instanceof Element) {
                e = (Element) val;
            } else {
                AbstractTagImpl impl = getApplicationContext().getSession().getUiContentHandler().getHandlerForPeer(val
                    );
                if (impl != null) {
                    e = impl.getElement();
                }
            }
            if (e != null) {
                String attrValue = e.getAttribute("colSpan");
                if (attrValue != null) {
                    int curSpan = Integer.parseInt(attrValue);
                    if (curSpan > spanColumns) {
                        spanColumns = curSpan;
                    }
                }
            }
        }
        return spanColumns;
    }

    /**
     * Recursion clears the sort order of every nested child column as well.
     */
    private void unsortAll(NColumn column) {
        column.setSortOrder(NColumn.SORT_UNSORTED);
        for (int i = 0; i < column.getChildColumnCount(); i++) {
            unsortAll(column.getChildColumn(i));
        }

    }

    /**
     * After the sort orders are cleared, each top-level row's _index is set to its current
     * position, so the current order becomes the new unsorted order, and no sort column is
     * remembered.
     */
    void unsortAll() {
        for (int i = 0; i < getColumnCount(); i++) {
            unsortAll(getColumn(i));
        }

        NRow rootRowData = getRootRowData();
        if (rootRowData != null) {
            for (int i = 0; i < rootRowData.getChildCount(); i++) {
                rootRowData.getChild(i)._index = i;
            }
        }

        _lastSortColumn = null;
    }

    /**
     * Set only around each propagated setSelected call in propertyChange; addSelectedRow,
     * addSelectedColumn and setActiveRow also check them.
     */
    private boolean _addingConnectedRows = false;
    private boolean _addingConnectedColumns = false;

}
