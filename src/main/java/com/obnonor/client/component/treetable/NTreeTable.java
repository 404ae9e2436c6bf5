package com.obnonor.client.component.treetable;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.Sorter;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NCombobox;
import com.obnonor.client.component.NDesktopPane;
import com.obnonor.client.component.NDragOutline;
import com.obnonor.client.component.NEditor;
import com.obnonor.client.component.NFocusEvent;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NScrollbar;
import com.obnonor.client.component.scrollpane.NScrollPane;
import com.obnonor.client.stylesheet.Style;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

public class NTreeTable extends NScrollPane
	implements PropertyChangeListener, XmlTokens, ItemListener {

	public static final int QUICK_SORT = 1;
	public static final int INSERTION_SORT = 2;

	private static final int ROW_INDENT = 20;

	// set when rows are added to the table, so that the rows get
	// resorted the next time the table lays out
	private boolean _needsResort = false;
	NColumn _lastSortColumn = null;

	NRow _footerRow;
	boolean _extendVerticalLines = true;
	protected com.obnonor.client.component.treetable.NTreeTableView _view;
	protected com.obnonor.client.component.treetable.NTreeTableHeaderView _headerView;
	private InitialRowSelector _rowSelector;

	private boolean _isInTableSortListener = false;

	protected NRow _shiftRootRow; // see the related comment in keyPressed()
	protected CellLocation _shiftRootCell; // anchor cell of a shift range

	boolean _wrapHorizontal = true;
	boolean _wrapVertical = true;
	boolean _alwaysFireOnStateChangeWhenMousePressed = false;

	private int _sortMode = QUICK_SORT;

	boolean _hasLockedColumns = false;

	private Vector _columns = new Vector(); // of NColumn
	protected Vector _screenOrderColumns = new Vector(); // of NColumn

	private boolean _columnsResizable = true;

	private Hashtable _columnsToWidths = new Hashtable();

	private NRow _rootRow;
	private boolean _canSwapColumns = true;

	private Vector _expansionListeners = new Vector();
	private Vector _selectionListeners = new Vector();

	private Color _treeLineColor = null;

	private Object _highlightBackgroundPattern;

	private Color _highlightForeground;

	private Color _verticalLineColor;
	private Color _horizontalLineColor;

	protected Vector _selectedRows = new Vector();
	protected Vector _selectedColumns = new Vector();

	Vector _selectedValueObjects = new Vector(); // values are CellLocation objects

	protected NRow _activeRow;
	NColumn _activeColumn;

	private Object _alternateRowBackgroundPattern;
	private Color _alternateRowForeground;

	private boolean _quickEdit = false;

	public static final int QUICK_EDIT_HORIZONTAL_NAV_ARROWS = 1;
	public static final int QUICK_EDIT_HORIZONTAL_NAV_TAB = 2;
	public static final int QUICK_EDIT_HORIZONTAL_NAV_ALL = 3;

	private int _quickEditNavPolicy = QUICK_EDIT_HORIZONTAL_NAV_ARROWS;

	protected boolean _currentEditorIsInQuickEditMode = false;

	private int _matchResetDelay = -1;
	private long _lastKeyPress = 0;
	private String _matchingString = "";

	protected boolean _activeTracking = false; // used to fire onActivation events when mouseMoved

	private Vector _invalidRows = new Vector(); // rows that have changed since the last repaint

	protected NEditor _currentEditor;
	protected CellLocation _editorLocation;

	// foreground/background properties saved to restore after the cell stops editing
	private Color _editorForeground;
	private Object _editorBackground;

	private int _rowHeight = -1;

	private boolean _hasHeavyweights = false;

	public static final int SELECTION_SINGLE = 1;
	public static final int SELECTION_MULTI = 2;
	public static final int SELECTION_CELL = 4;
	public static final int SELECTION_COLUMN = 8;
	public static final int SELECTION_ROW = 16;

	protected int _selectionMode = SELECTION_SINGLE | SELECTION_ROW;

	public NTreeTable(ApplicationContext context) {
		super(context, null, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// set this to true, because when the view is sized to the prefSize,
		// there really will be no vertical scroll bar, but we don't want the
		// table to change size when it gets one
		setLeaveRoomForVerticalScrollBar(true);

		_rootRow = new NRow();
		_rootRow.setTreeTable(this);
		_rootRow.setExpanded(true);

		_view = createMainView(context);
		setViewportView(_view);

		_headerView = createHeaderView(context);
		setColumnHeaderView(_headerView);

		_rowSelector = createRowSelector();

		setFocusable(true);
		addEventDelegate(_view);
	}

	/**
	 * sets the policy for navigating horizontally in quick edit mode.
	 * example, if the policy is set to QUICK_EDIT_HORIZONTAL_NAV_ARROWS,
	 * editing a cell and a right arrow key is hit, the next cell to the right
	 * will become the active cell and become editable
	 */
	public void setQuickEditNavPolicy (int policy) {
		_quickEditNavPolicy = policy;
		resetEditorQuickEditMode();
	}

	/**
	 * whether or not the arrow keys should navigate in quick edit mode
	 */
	public boolean shouldQuickEditNavOnArrows () {
		// Arrow keys move the cell only while the editor's own navigation flag is on. F2 and the
		// mouse button used in the editor switch that flag.
		return _quickEdit 
			&& (_quickEditNavPolicy == QUICK_EDIT_HORIZONTAL_NAV_ARROWS
			|| _quickEditNavPolicy == QUICK_EDIT_HORIZONTAL_NAV_ALL)
			&& _currentEditorIsInQuickEditMode;
	}

	/**
	 * whether or not the tab key should navigate in quick edit mode
	 */
	public boolean shouldQuickEditNavOnTab () {
		return _quickEdit
			&& (_quickEditNavPolicy == QUICK_EDIT_HORIZONTAL_NAV_TAB
			|| _quickEditNavPolicy == QUICK_EDIT_HORIZONTAL_NAV_ALL);
	}

	// The views are the package's NTreeTableView and NTreeTableHeaderView, not the nested
	// classes of the same names further down.
	protected com.obnonor.client.component.treetable.NTreeTableHeaderView createHeaderView(ApplicationContext context) {
		return new com.obnonor.client.component.treetable.NTreeTableHeaderView(context, this);
	}

	protected com.obnonor.client.component.treetable.NTreeTableView createMainView(ApplicationContext context) {
		return new com.obnonor.client.component.treetable.NTreeTableView(context, this);
	}

	protected InitialRowSelector createRowSelector() {
		return new InitialRowSelector();
	}

	/**
	 * resets the editor's quick edit navigation state to the table's
	 * quick edit setting
	 */
	void resetEditorQuickEditMode () {
		setEditorQuickEditMode(_quickEdit);
	}

	/**
	 * arrow key navigation in the editor is only possible if the policy allows arrows
	 */
	void setEditorQuickEditMode (boolean quickEdit) {
		// The editor's flag can be on only under a policy that includes arrow keys.
		quickEdit &= (_quickEditNavPolicy == QUICK_EDIT_HORIZONTAL_NAV_ARROWS
			|| _quickEditNavPolicy == QUICK_EDIT_HORIZONTAL_NAV_ALL);

		_currentEditorIsInQuickEditMode = quickEdit;
	}

	@Override
	public void invalidate() {
		super.invalidate();
		invalidateViews();
	}

	protected void invalidateViews() {
		if (_view != null)
			_view.invalidate();

		if (_headerView != null)
			_headerView.invalidate();
	}

	/**
	 * sets the sorting algorithm, QUICK_SORT or INSERTION_SORT
	 */
	public void setSortMode(int sortMode) {
		_sortMode = sortMode;
	}

	public int getSortMode() {
		return _sortMode;
	}

	public void setQuickEdit(boolean quickEdit) {
		_quickEdit = quickEdit;
		resetEditorQuickEditMode();
	}

	public boolean getQuickEdit() {
		return _quickEdit;
	}

	public void setCanSwapColumns(boolean canSwapColumns) {
		_canSwapColumns = canSwapColumns;
	}

	public boolean getCanSwapColumns() {
		return _canSwapColumns;
	}

	/**
	 * move this column in the header to the specified index
	 */
	public void moveColumn(NColumn column, int newIndex) {
		_screenOrderColumns.removeElement(column);
		_screenOrderColumns.insertElementAt(column, newIndex);
		_headerView.add(column.getHeader(), newIndex);
		fireColumnsReordered(_screenOrderColumns);
		revalidateAll();
		repaint();
	}

	public void setRowHeight(int rowHeight) {
		if (_rowHeight == rowHeight)
			return;
		
		_rowHeight = rowHeight;
		
		revalidateAll();
		repaint();
	}

	public int getRowHeight() {
		return _rowHeight;
	}

	public void setActiveTracking(boolean activeTracking) {
		_activeTracking = activeTracking;
	}

	public boolean isActiveTracking() {
		return _activeTracking;
	}

	/**
	 * used by column headers
	 */
	public void setColumnsResizable(boolean columnsResizable) {
		_columnsResizable = columnsResizable;
	}

	/**
	 * used by column headers
	 */
	public boolean getColumnsResizable() {
		return _columnsResizable;
	}

	public void setVerticalLineColor(Color color) {
		_verticalLineColor = color;
		repaint();
	}
	
	public void setExtendVerticalLines(boolean extendVerticalLines) {
		_extendVerticalLines = extendVerticalLines;
	}

	public Color getVerticalLineColor() {
		return _verticalLineColor;
	}

	public void setHorizontalLineColor(Color color) {
		_horizontalLineColor = color;
		repaint();
	}

	public Color getHorizontalLineColor() {
		return _horizontalLineColor;
	}

	public void setAlternateRowBackgroundPattern(Object pattern) {
		_alternateRowBackgroundPattern = pattern;
		repaint();
	}

	public Object getAlternateRowBackgroundPattern() {
		return _alternateRowBackgroundPattern;
	}

	public void setAlternateRowForeground(Color color) {
		_alternateRowForeground = color;
		repaint();
	}

	public Color getAlternateRowForeground() {
		return _alternateRowForeground;
	}

	public void setSelectionMode(int mode) {
		_selectionMode = mode;
	}

	public int getSelectionMode() {
		return _selectionMode;
	}

	public NRow getRootRowData() {
		return _rootRow;
	}

	public void rowDraggingCancelled() {
		_view.rowDraggingCancelled();
	}

	/**
	 * gets the bounds of the cell, relative to the table view
	 */
	public Rectangle getCellBounds(NRow row, NColumn column) {
		Rectangle rowBounds = _view.getRowBounds(row);
		Rectangle columnBounds = _view.getColumnBounds(column, false);
		columnBounds.y = rowBounds.y;
		columnBounds.height = rowBounds.height;
		return columnBounds;
	}

	/**
	 * gets the bounds of the row, relative to the table view
	 */
	public Rectangle getRowBounds(NRow row) {
		return _view.getRowBounds(row);
	}

	/**
	 * gets the bounds of the column, relative to the table view
	 */
	public Rectangle getColumnBounds(NColumn column) {
		return _view.getColumnBounds(column, false);
	}

	/**
	 * gets the location of the row, relative to the screen
	 */
	public Point getRowLocationOnScreen(NRow row) {
		Rectangle bounds = _view.getRowBounds(row);
		return new Point(
			bounds.x + _view.getLocationOnScreen().x,
			bounds.y + _view.getLocationOnScreen().y);
	}

	public Point getColumnLocationOnScreen(NColumn column) {
		Rectangle bounds = _view.getColumnBounds(column, false);
		return new Point(
			bounds.x + _view.getLocationOnScreen().x,
			bounds.y + _view.getLocationOnScreen().y);
	}

	public Point getCellLocationOnScreen(NRow row, NColumn column) {
		Rectangle bounds = getCellBounds(row, column);
		return new Point(
			bounds.x + _view.getLocationOnScreen().x,
			bounds.y + _view.getLocationOnScreen().y);
	}

	public void setActiveRow(NRow row) {
		_activeRow = row;
		setLastScrolledByUser(false);
		scrollToActiveRow();
	}
	
	void scrollToActiveRow () {
		if (_activeRow != null)
			scrollViewRectToVisible(_view.getRowBounds(_activeRow));
	}

	private void scrollViewRectToVisible(Rectangle bounds) {
		bounds.y -= getViewport().getViewPosition().y;
		// Row bounds are in view coordinates, while scrollRectToVisible is given viewport
		// coordinates. Subtracting the view position converts between them.
		bounds.x -= getViewport().getViewPosition().x;
		scrollRectToVisible(bounds);
	}

	public void setActiveColumn(NColumn column) {
		_activeColumn = column;

		// need to scroll to show active column here
		if (_activeColumn != null) {
			Rectangle colBounds = _view.getColumnBounds(_activeColumn, true);
			colBounds.y -= getViewport().getViewPosition().y;
			colBounds.x -= getViewport().getViewPosition().x;
			scrollRectToVisible(colBounds);
		}
	}

	public NRow getActiveRow() {
		return _activeRow;
	}

	public NColumn getActiveColumn() {
		return _activeColumn;
	}
	
	public int getColumnIndex (NColumn column) {
		return _columns.indexOf(column);
	}

	public void propertyChange(PropertyChangeEvent e) {
		Object source = e.getSource();
		String name = e.getPropertyName();

		if (source instanceof NColumn) {
			NColumn column = (NColumn)source;

			if (name.equals(XmlTokens.SORT) || name.equals(XmlTokens.SORT_PRIORITY)) {
				// Sort order 1 means the column is unsorted, so nothing is done. Changes made
				// while the sort listeners run are skipped so that a listener setting sort
				// properties does not re-enter the sort.
				if (!_isInTableSortListener && column.getSortOrder() != NColumn.SORT_UNSORTED) {
					sortColumns((NColumn)source);
				}
			} else if (name.equals(XmlTokens.WIDTH)) {
				revalidateAll();
				repaint();
			} else if (name.equals(XmlTokens.SELECTED)
				&& ((Boolean)e.getNewValue()).booleanValue()
				&& !e.getNewValue().equals(e.getOldValue())) {
				setActiveColumn((NColumn)source);
			}

		} else if (source instanceof NRow) {
			NRow row = (NRow)source;

			if (name.equals("expanded")) {
				Boolean expanded = (Boolean)e.getNewValue();

				if (expanded.booleanValue() && !row.getHasExpanded())
					fireOnFirstExpand(row);

				if (!expanded.booleanValue()) {
					// collapsed

					fireOnCollapse(row);
					// hide the heavyweight components of the collapsed children
					for (int i = 0; i < row.getChildCount(); i++)
						hideHeavyweights(row.getChild(i));
				} else {
					// expanded

					fireOnExpand(row);
				}

				_view.revalidate();
				repaint();

			} else if (name.equals("visible")) {
				Boolean visible = (Boolean)e.getNewValue();

				if (!visible.booleanValue()) {
					// set all heavyweights in this row and children to be hidden
					hideHeavyweights(row);
				}

				_view.revalidate();
				repaint();
			} else if (name.equals("height")) {
				revalidateAll();
				repaint();
			} else if (name.equals("selected")
				&& ((Boolean)e.getNewValue()).booleanValue()
				&& !e.getNewValue().equals(e.getOldValue())) {
				setActiveRow((NRow)source);
			}
		}
	}

	private void hideHeavyweights (NRow row) {
		for (int i = 0; i < getColumnCount(); i++) {
			Object value = row.getValue(i);
			// A size of 0 by 0 hides a heavyweight without removing it from the view. The next
			// paint gives it real bounds again.
			if (value instanceof Component)
				((Component)value).setSize(0, 0);
		}

		// The search goes into the children only when this row is expanded. A collapsed row's
		// descendants are not reached.
		if (row.isExpanded()) {
			for (int i = 0; i < row.getChildCount(); i++) {
				hideHeavyweights(row.getChild(i));
			}
		}
	}

	void paintRow (Graphics g, NRow row) {
		
		if(shouldRenderTransparent()) {
			_view.setRenderTransparent(true);
		}
		
		_view.paintRowRecursive(g, row, new Point(0,0), row.isAlternateRow(), false, 0);
		
		_view.setRenderTransparent(false);
	}

	/**
	 * revalidate both the header view and the main table view
	 */
	void revalidateAll() {
		_headerView.revalidate();
		_view.revalidate();
	}

	void sortColumns(NColumn columnToSort) {
		_lastSortColumn = columnToSort;
		int columnCount = getColumnCount();
		if (columnCount > 0) {
			// Each entry pairs a sort priority with its column. After the insertion sort, the last
			// entry holds the highest priority. If that entry is -1, no column is sorted and
			// nothing is done.
			Object[][] columns = new Object[columnCount][2]; // sortPriority, column

			for (int i = 0; i < columnCount; i++) {
				NColumn column = getColumn(i);

				// the column being sorted gets the highest priority if it has none
				if (column == columnToSort && column.getSortPriority() == -1)
					columns[i][0] = new Integer(Integer.MAX_VALUE);
				else
					columns[i][0] = new Integer(column.getSortPriority());
					
				columns[i][1] = column;
			}

			Sorter.insertionSort(columns);

			// if there are any with sort orders, sort them
			if (((Integer)columns[columns.length-1][0]).intValue() != -1) {
				// Columns are sorted from the highest priority down to the lowest. Each later pass
				// reorders the rows again, so the final order depends on the sort algorithm
				// keeping equal values in place. Columns with a negative priority get order 1,
				// which means unsorted.
				for (int i = columnCount - 1; i >= 0; i--) {
					if (((Integer)columns[i][0]).intValue() >= 0)
						sortColumn((NColumn)columns[i][1]);
					else
						// make sure all sort orders are indicated properly
						((NColumn)columns[i][1]).setSortOrder(NColumn.SORT_UNSORTED);
				}
				fireAfterSort();
			}
		}
		// The flag is cleared even when there are no columns, so doLayout does not try to resort
		// on every pass.
		_needsResort = false;
	}

	/**
	 * sorts the children of the row along the specified column, recurring on children
	 * sortDepth is the depth to which sorting should go
	 *
	 * -1 signifies infinite sorting depth, 0 sorts the root only, 1 sorts the root and it's children, etc.
	 */
	private void sortChildRows (NRow row, int sortDepth, NColumn column, int columnIndex) {
		// With sortDepth 1, only rows at depth 0 (the root) have their children reordered. With
		// sortDepth 2, rows at depth 1 are reordered too. -1 reorders at every level.
		if (row.getDepth() == sortDepth - 1 || sortDepth == -1) {
			Object[][] toSort = new Object[row.getChildCount()][2]; // value, element

			NCellRendererContext context = new NCellRendererContext(this, null, column, null, false);

			for (int i = 0; i < toSort.length; i++) {
				int index = i;

				// For a descending column under insertion sort, the children are loaded in
				// reverse, so rows with equal sort values come out in their reversed original
				// order.
				if (column.getSortOrder() == NColumn.SORT_ASCENDING
					&& _sortMode == INSERTION_SORT)
					index = toSort.length - 1 - i;

				context._row = row.getChild(i);
				context._value = context.getRow().getValue(columnIndex);

				NCellRenderer renderer = getRenderer(context.getRow(), columnIndex);

				if (renderer == null) {
					toSort[index][0] = null;
					toSort[index][1] = context.getRow();
				} else {
					// IMPORTANT: do NOT use renderer.getText(), as the preferred way to sort
					// is to return a Comparable object
					toSort[index][0] = renderer.getSortValue(context);
					toSort[index][1] = context.getRow();
				}
			}

			if (_sortMode == NTreeTable.QUICK_SORT)
				Sorter.quickSort(toSort, (column.getSortOrder() == NColumn.SORT_ASCENDING));
			else
				Sorter.insertionSort(toSort, (column.getSortOrder() == NColumn.SORT_ASCENDING));

			// now add them back
			Vector children = row.getChildren();

			// The row's own children Vector is emptied and refilled in sorted order, and each
			// child's _index is reset to its new position. Tab orders computed in
			// paintRowRecursive use that _index.
			children.removeAllElements();

			for (int i = 0; i < toSort.length; i++) {
				children.addElement(toSort[i][1]);
				((NRow)toSort[i][1])._index = i;
			}
		}

		if (row.getDepth() < sortDepth - 1 || sortDepth == -1) {
			// recur on children
			for (int i = 0; i < row.getChildCount(); i++) {
				sortChildRows(row.getChild(i), sortDepth, column, columnIndex);
			}
		}
	}

	private void sortColumn(NColumn column) {
		// only sort if the column is sorted at all
		if (column.getSortOrder() == NColumn.SORT_UNSORTED)
			return;

		int sortDepth = column.getSortDepth();

		synchronized (getTreeLock()) {
			int columnIndex = _columns.indexOf(column);
			sortChildRows(_rootRow, sortDepth, column, columnIndex);
		}
		
		resetHeavyweightChildren();
		repaint();
	}

	protected void resetHeavyweightChildren () {
		if (_hasHeavyweights)
			_view.paintRowRecursive(null, _rootRow, new Point(0,0), false, true, 0);
	}

	public void addColumn(NColumn column) {
		addColumn(-1, column);
	}

	/** index -1 appends the column. */
	public void addColumn(int index, NColumn column) {
		addColumn(index, column, true);
	}

	protected void addColumn(int index, NColumn column, boolean layout) {
		column.add11PropertyChangeListener(this);
		_columns.insertElementAt(column, index < 0 ? _columns.size() : index);
		_screenOrderColumns.insertElementAt(column, index < 0 ? _screenOrderColumns.size() : index);
		column.setTreeTable(this);

		NButton columnHeader = column.getHeader();
		if (columnHeader != null)
			_headerView.addHeader(columnHeader, column, index);

		if (_columns.size() == 1)
			setActiveColumn(column);

		if (column.getSortOrder() != NColumn.SORT_UNSORTED)
			_lastSortColumn = column;

		if (column.isLocked()) {
			// when there are locked columns, we'll use the full-size backPanel
			// to paint the column
			_view.add(column.getBackPanel());
			_view.addEventDelegate(column.getBackPanel());
			_hasLockedColumns = true;
		}

		if (layout)
			doLayout();
		revalidateAll();
	}

	void headerChanged(NColumn column) {
		int i = _screenOrderColumns.indexOf(column);
		_headerView.removeHeader(_headerView.getComponent(i));
		_headerView.addHeader(column.getHeader(), column, i);
		revalidateAll();
	}

	public int getColumnCount() {
		return _columns.size();
	}

	public int getColumnsOnScreenCount () {
		return _screenOrderColumns.size();
	}

	public NColumn getColumn(int index) {
		if (index >= 0 && index < _columns.size())
			return (NColumn)_columns.elementAt(index);
		else
			return null;
	}

	public NColumn getColumnOnScreen (int index) {
		if (index >= 0 && index < _screenOrderColumns.size())
			return (NColumn)_screenOrderColumns.elementAt(index);
		else
			return null;
	}

	public int getColumnOnScreenIndex(NColumn column) {
		return _screenOrderColumns.indexOf(column);
	}

	void setColumnPreferredWidth(NColumn column, int width) {
		_columnsToWidths.put(column, new Integer(width));
	}

	int getColumnPreferredWidth(NColumn column) {
		if (!column.isVisible())
			return 0;

		Integer preferred = (Integer)_columnsToWidths.get(column);

		if (preferred == null)
			return 0;
		else
			return preferred.intValue();
	}

	/**
	 * adjustForLastColumn is true if you want to stretch the last column to fill the whole
	 * scroll pane, when we're laying out the columns, this flag comes in as true
	 */
	protected int getColumnWidth(NColumn column, boolean adjustForLastColumn) {
		if (!column.isVisible())
			return 0;

		// column may have a set width, and may have a preferred
		// width calculated from its cells.
		// If column is not last: use setWidth if it's 0 or more,
		// else use preferred
		// If column is last: the column fills at least the rest of the view

		int setWidth = column.getWidth();

		// determine last column
		NColumn lastVisibleColumn = null;

		// get the last visible column
		if (adjustForLastColumn) {
			for (int i = _screenOrderColumns.size() - 1; i >= 0; i--) {
				NColumn candidate = (NColumn)_screenOrderColumns.elementAt(i);
				if (candidate.isVisible()) {
					lastVisibleColumn = candidate;
					break;
				}
			}
		}

		if (adjustForLastColumn && column == lastVisibleColumn) {
			int otherWidth = 0;

			// Widths are summed in screen order up to the column itself, so a column dragged to
			// the end is the one that stretches.
			for (int i = 0; i < getColumnCount(); i++) {
				NColumn otherColumn = getColumnOnScreen(i);

				if (otherColumn == column)
					break;

				otherWidth += getColumnWidth(otherColumn, false);
			}

			int minSize = _view.getSize().width - otherWidth;

			// A set width of 0 is treated as 1 pixel. The last visible column stretches to fill
			// what the earlier screen-order columns leave of the view width.
			if (setWidth >= 0)
				return Math.max(minSize, setWidth == 0 ? 1 : setWidth);
			else
				return Math.max(minSize, getColumnPreferredWidth(column));
		} else {
			if (setWidth >= 0)
				return setWidth == 0 ? 1 : setWidth;
			else {
				int prefWidth = getColumnPreferredWidth(column);
				// The first model column, not the first screen column, carries the tree handle.
				// The extra 1 pixel leaves room for the cell's right edge, since cells are given
				// bounds width minus 1.
				if (_columns.indexOf(column) == 0)
					// need to add the tree handle width for the first column
					return prefWidth + _view._maxTreeHandleSize.width + 1;
				else
					return prefWidth + 1;
			}
		}
	}

	/**
	 * gets the height of row, if root row, returns 0
	 */
	protected int getRowHeight(NRow row) {
		// The root row is never shown, so its 0 height lets y offsets start at the first real row.
		if (row == getRootRowData())
			return 0;

		if (!row.isVisible())
			return 0;

		int height = row.getHeight();

		if ( height > 0)
			return height;

		if (_rowHeight > 0)
			return _rowHeight;

		height = row.getCalculatedHeight();

		// double check to make sure tree handle doesn't cut off
		return (_view._maxTreeHandleSize.height > height)
			? _view._maxTreeHandleSize.height + 1
			: height + 1;
	}

	public void setFooterRow(NRow row) {
		if (_footerRow != null)
			rowRemoved(_footerRow);

		_footerRow = row;

		if (_footerRow != null)
			rowAdded(_footerRow, null);
	}

	public NRow getFooterRow() {
		return _footerRow;
	}

	public void addRow(NRow row, NRow rowToInsertBefore) {
		_rootRow.addChild(row, rowToInsertBefore);
	}

	public void removeRow(NRow row) {
		_rootRow.removeChild(row);
	}

	public void removeColumn(NColumn column) {
		removeColumn(column, true);
	}

	protected void removeColumn(NColumn column, boolean layout) {
		_columns.removeElement(column);
		_columnsToWidths.remove(column);

		if (_lastSortColumn == column)
			_lastSortColumn = null;

		if (_activeColumn == column)
			setActiveColumn(null);

		_screenOrderColumns.removeElement(column);
		_headerView.removeHeader(column.getHeader());

		if (column.isLocked()) {
			_view.remove(column.getBackPanel());
			_view.removeEventDelegate(column.getBackPanel());
		}

		if (layout)
			doLayout();
		revalidateAll(); // revalidate both the header panel and the main table
	}

	public void itemStateChanged(ItemEvent e) {
		if (!isQuickEditMode()) {

			editingFinished((String)e.getItem());
			requestFocus();
		}
	}

	public void startEditing(NRow row, int index) {
		startEditing(row, index, false);
	}

	public void startEditing(NRow row, int index, boolean attributeDriven) {

		if (_currentEditor != null && isQuickEditMode()) {
			Object[] selectedItems = _currentEditor.getSelectedObjects();
			// In quick edit mode, the current editor's selected value is committed before a new
			// cell starts editing. With no selected objects, the edit is cancelled.
			if (selectedItems != null)
				editingFinished((String)selectedItems[0]);
			else
				cancelEditing();
		} else
			cancelEditing(); // this just ensures that no other cell is in edit mode, the user requested an edit on a different cell

		NColumn column = getColumn(index);
		NEditor editor = column.getEditor();

		if (editor == null)
			return;

		NCellRenderer renderer = getRenderer(row, index);

		if (renderer == null)
			return;

		NCellRendererContext rendererContext
			= new NCellRendererContext(this, row, column, row.getValue(index), row.isAlternateRow());

		boolean editable = renderer.isEditable(rendererContext);

		if (!editable)
			return;

		_currentEditor = editor;
		NPanel editorComponent = (NPanel)_currentEditor;

		String text = renderer.getText(rendererContext);
		NPanel cellComponent = (NPanel)renderer.getComponent(rendererContext);

		// give the editor a tab order below the cells
		editorComponent.setTabOrderInternal(TAB_ORDER_NO_TAB);

		_editorLocation = new CellLocation(row, column);

		_currentEditor.addItemListener(this);

		// set the editor's foreground and background to those of the the cell
		_editorForeground = editorComponent.getForegroundAsSet();
		_editorBackground = editorComponent.getBackgroundPatternAsSet();

		// The colors set on the editor are saved so removeEditor can restore them. Only unset
		// values are overridden with the cell's colors.
		if (_editorForeground == null)
			editorComponent.setForeground(cellComponent.getForeground());

		if (_editorBackground == null || _editorBackground == Style.TRANSPARENT_COLOR)
			editorComponent.setBackgroundPattern(cellComponent.getBackgroundPattern());

		if (_currentEditor instanceof NPanel) {
			((NPanel)_currentEditor).addKeyListener(_view);

			// if we're in quick edit mode, we need to capture mouse presses done in the editor's subcomponents
			if (isQuickEditMode()) {
				((NPanel)_currentEditor).addMouseListener(_view);

				if (_currentEditor instanceof NCombobox)
					((NCombobox)_currentEditor).getSelectionComponent().addKeyListener(_view);
			}

			((NPanel)_currentEditor).addActiveListener(this);
		}

		// The editor is added at child index 0, so it lies on top of the cell it covers.
		if (editorComponent.getParent() != _view)
			_view.add(editorComponent, 0);

		editor.beginEditing(text);

		if (editor instanceof NRichLabel)
			((NRichLabel)editor).selectAll();

		editorComponent.requestFocus();
		repaint();

		if (!attributeDriven)
			renderer.setEditingState(true, rendererContext);


		// scroll to the bounds of the cell that is now in edit mode
		Rectangle cellBounds = getCellBounds(rendererContext._row, rendererContext._column);
		cellBounds.y -= getViewport().getViewPosition().y;
		cellBounds.x -= getViewport().getViewPosition().x;
		scrollRectToVisible(cellBounds);
	}

	/**
	 * detaches the current editor from the table and restores its colors
	 */
	private void removeEditor() {

		if (_currentEditor == null)
			return;

		// need to make sure the currentEditor is immediately off for hit testing
		// for the new component that's about to move in
		((NPanel)_currentEditor).setTabOrderInternal(TAB_ORDER_NO_TAB);
		((Component)_currentEditor).setSize(0, 0);

		_currentEditor.removeItemListener(this);

		if (_currentEditor instanceof NPanel) {
			((NPanel)_currentEditor).removeActiveListener(this);
			((NPanel)_currentEditor).removeKeyListener(_view);

			if (isQuickEditMode()) {
				((NPanel)_currentEditor).removeMouseListener(_view);

				// remove key listeners from combobox's component part
				if (_currentEditor instanceof NCombobox)
					((NCombobox)_currentEditor).getSelectionComponent().removeKeyListener(_view);
			}
		}

		// get the renderer and call the setEditingState() method
		int columnIndex = _columns.indexOf(_editorLocation._column);

		NCellRenderer renderer = getRenderer(_editorLocation._row, columnIndex);

		NCellRendererContext cellRendererContext = new NCellRendererContext(this, _editorLocation._row,
				_editorLocation._column, _editorLocation._row.getValue(columnIndex),
				false);

		renderer.setEditingState(false, cellRendererContext);

		// put back the editor's default bg/fg
		((NPanel)_currentEditor).setBackgroundPattern(_editorBackground);
		((NPanel)_currentEditor).setForeground(_editorForeground);

		_currentEditor = null;
		_editorLocation = null;
	}

	public void cancelEditing() {
		removeEditor();
		repaint();
	}

	private void editingFinished(String newText) {
		int columnIndex = _columns.indexOf(_editorLocation._column);
		NCellRenderer renderer = getRenderer(_editorLocation._row, columnIndex);
		NCellRendererContext context = new NCellRendererContext(this,
			_editorLocation._row, _editorLocation._column,
			_editorLocation._row.getValue(columnIndex), false);

		// The value is pushed and the edit event is fired only when the text differs from what the
		// renderer currently shows. A null text just ends editing.
		if (newText != null
			&& !newText.equals(renderer.getText(context))) {
			renderer.setEditedValue(newText, context);
			fireOnCellEdit(_editorLocation, newText);
		}
		cancelEditing();
	}

	/**
	 * overrides NContainer
	 */
	@Override
	public void activeLost(NFocusEvent e) {

		// A rich label editor that loses focus always commits its text, even outside quick edit
		// mode.
		if (e.getComponent() == _currentEditor
			&& _currentEditor instanceof NRichLabel) {

			Object[] selectedItems = _currentEditor.getSelectedObjects();
			editingFinished((String)selectedItems[0]);
		} else {
			if (_currentEditor != null) {
				if (isQuickEditMode()) {
					Object[] selectedItems = _currentEditor.getSelectedObjects();
					if (selectedItems != null)
						editingFinished((String)selectedItems[0]);
					else
						cancelEditing();
				} else
					cancelEditing();
			}
			super.activeLost(e);
		}
	}

	/**
	 * overrides NContainer
	 */
	@Override
	public void activeGained(NFocusEvent e) {
		if (e.getSource() == _currentEditor)
			return;

		if (isQuickEditMode()) {
			int columnIndex = 0;

			// if we don't have an active row, set the active row to
			// the first row

			if (_activeRow == null)
				setActiveRow(_rootRow.getNextShowing());

			// use the active column that we already have, so that
			// when the table passes focus back to the quick edit
			// editor, the previous cell that was in edit mode gets
			// set back into edit mode
			if (_activeColumn != null)
				columnIndex = getColumnIndex(_activeColumn);

			// CELL SELECTION MODE must be enabled for all of this to work
			InputEvent rootCause = e.getRootCause();

			// start editing unless the focus came from a left mouse button press
			if (_activeRow != null && (rootCause == null
				|| (rootCause.getModifiers() & InputEvent.BUTTON1_MASK) == 0))
				startEditing(_activeRow, columnIndex);
		}

		super.activeGained(e);
	}

	/**
	 * adds the row to be invalidated when next calculated
	 */
	void rowInvalidated(NRow row) {
		_invalidRows.addElement(row);
	}

	void rowAdded(NRow row, NRow parentRow) {
		row.setTreeTable(this);
		row.add11PropertyChangeListener(this);
		rowInvalidated(row);

		// Turning the selection off and then on makes the row fire property changes now that the
		// table listens to it. Without this, a row added already selected would be missing from
		// _selectedRows.
		if (row.isSelected()) {
			// if when it was added to the table it was already selected, the table
			// doesn't know about it because it wasn't listening thru the row's
			// propertyChangeListeners, so the row selector toggles it, so it now gets
			// picked up by the table
			_rowSelector.addSelectedRow(row);
		}
		
		if ((_selectionMode & SELECTION_CELL) > 0) {
			// look for attributes and see if the cell is already selected
			for (int i = 0; i < getColumnCount(); i++) {
				Object value = row.getValue(i);

				// Cell selection state is read from the Element attributes, left to right. The
				// scan stops at the first value that is not an Element, so later columns are never
				// checked.
				if (value == null
					|| !(value instanceof Element))
					// stop at the first cell whose value is not an element
					break;

				String selected = ((Element)value).getAttribute("selected");

				if ("true".equals(selected))
					addSelectedCell(row, getColumn(i), false);
			}
		}

		if (row.hasHeavyweights())
			setHasHeavyweights(true);

		if (row.getLeafImage() != null)
			rowImageSet(row.getLeafImage());

		if (row.getCollapsedImage() != null)
			rowImageSet(row.getCollapsedImage());

		if (row.getExpandedImage() != null)
			rowImageSet(row.getExpandedImage());

		for (int i = 0; i < row.getChildCount(); i++)
			rowAdded(row.getChild(i), row);

		// Every addition marks the table for a resort. The next doLayout sorts again by the last
		// sorted column, so new rows take their sorted place.
		_needsResort = true;

		revalidateAll();
		repaint();
	}

	void setHasHeavyweights (boolean hasHeavyweights) {
		_hasHeavyweights = hasHeavyweights;
	}
	
	void rowRemoved(NRow row) {
		row.remove11PropertyChangeListener(this);
		_invalidRows.removeElement(row);

		NCellRendererContext context = new NCellRendererContext(this, row, null, null, false);

		for (int i = 0; i < getColumnCount(); i++) {
			NCellRenderer renderer = getRenderer(row, i);

			if (renderer == null)
				continue;

			if (renderer.isHeavyweightRenderer()) {
				context._column = getColumn(i);
				context._value = row.getValue(i);

				Component component = getComponent(renderer, context);

				_view.remove(component);
			}
		}

		if (row == _activeRow)
			setActiveRow(null);

		for (int i = 0; i < row.getChildCount(); i++) {
			rowRemoved(row.getChild(i));
		}

		revalidateAll(); 
		repaint();
	}

	void rowValueRemoved(NRow row, Object value) {
		if (value instanceof Component) {
			Container parent = ((Component)value).getParent();
			if (parent != null)
				parent.remove((Component)value);
		}
	}

	boolean isSelectionMode(int mask) {
		return (mask & _selectionMode) > 0;
	}

	public void addSelectionListener(NTreeTableListener listener) {
		if (_selectionListeners.contains(listener))
			return;
		_selectionListeners.addElement(listener);
	}

	public void removeSelectionListener(NTreeTableListener listener) {
		_selectionListeners.removeElement(listener);
	}

	protected void fireOnRowSelectionChanged(boolean userInitiated) {
		if ((_selectionMode & SELECTION_ROW) == 0)
			return;

		for (int i = 0; i < _selectionListeners.size(); i++) {
			((NTreeTableListener)_selectionListeners.elementAt(i)).onRowSelectionChanged(this,
				userInitiated);
		}
	}

	protected void fireOnCellSelectionChanged(boolean userInitiated) {
		if ((_selectionMode & SELECTION_CELL) == 0)
			return;

		for (int i = 0; i < _selectionListeners.size(); i++) {
			((NTreeTableListener)_selectionListeners.elementAt(i)).onCellSelectionChanged(this,
				userInitiated);
		}
	}

	protected void fireOnColumnSelectionChanged(boolean userInitiated) {
		if ((_selectionMode & SELECTION_COLUMN) == 0)
			return;

		for (int i = 0; i < _selectionListeners.size(); i++) {
			((NTreeTableListener)_selectionListeners.elementAt(i)).onColumnSelectionChanged(this,
				userInitiated);
		}
	}

	protected void fireOnActivation(NRow row, boolean userInitiated) {
		if (!isSelectionMode(SELECTION_ROW))
			return;

		for (int i = 0; i < _selectionListeners.size(); i++) {
			((NTreeTableListener)_selectionListeners.elementAt(i)).onRowActivated(this, row,
				userInitiated);
		}
	}

	private void fireAfterSort() {
		for (int i = 0; i < _selectionListeners.size(); i++)
			((NTreeTableListener)_selectionListeners.elementAt(i)).onAfterSort(this);
	}

	boolean fireOnSort(NColumn column) {

		// This flag is set while sort listeners run, so the sort property changes they make do not
		// start a sort. A listener that throws leaves it set.
		_isInTableSortListener = true;

		boolean performDefaultSort = true;

		for (int i = 0; i < _selectionListeners.size(); i++)
			if (!((NTreeTableListener)_selectionListeners.elementAt(i)).onColumnSorted(this, column))
				performDefaultSort = false;

		_isInTableSortListener = false;
		return performDefaultSort;
	}

	protected void fireColumnsReordered(Vector columnsInScreenOrder) {
		for (int i = 0; i < _selectionListeners.size(); i++) {
			((NTreeTableListener)_selectionListeners.elementAt(i)).onColumnsReordered(this,
				columnsInScreenOrder);
		}
	}

	protected void fireOnActivation(CellLocation location, boolean userInitiated) {
		if (!isSelectionMode(SELECTION_CELL))
			return;

		for (int i = 0; i < _selectionListeners.size(); i++) {
			((NTreeTableListener)_selectionListeners.elementAt(i)).onCellActivated(this,
				location._row, _columns.indexOf(location._column), userInitiated);
		}
	}

	protected void fireOnCellEdit(CellLocation location, String newText) {
		for (int i = 0; i < _selectionListeners.size(); i++) {
			((NTreeTableListener)_selectionListeners.elementAt(i)).onCellEdited(this, location._row,
					location._column, newText);
		}
	}

	public boolean isCellSelected(CellLocation location) {
		return _selectedValueObjects.contains(location);
	}

	public void removeSelectedCell(NRow row, NColumn column, boolean userInitiated) {
		if (!isSelectionMode(SELECTION_CELL))
			return;

		CellLocation location = new CellLocation(row, column);

		if (!isCellSelected(location))
			return;

		NCellRenderer renderer = getRenderer(row, getColumnIndex(column));

		if (renderer != null && userInitiated)
			renderer.setSelected(false, new NCellRendererContext(
				this, row, column, row.getValue(getColumnIndex(column)), false));

		_selectedValueObjects.removeElement(location);
		repaint();
	}

	public void addSelectedCell (NRow row, NColumn column, boolean userInitiated) {
		if (!isSelectionMode(SELECTION_CELL))
			return;

		CellLocation location = new CellLocation(row, column);

		if (isCellSelected(location))
			return;

		if (isSelectionMode(SELECTION_SINGLE)) {
			clearSelectedCells();

			if (isQuickEditMode())
				startEditing(row, getColumnIndex(column));
			else
				cancelEditing();
		}

		_selectedValueObjects.addElement(location);

		NCellRenderer renderer = getRenderer(row, getColumnIndex(column));

		if (renderer != null && userInitiated)
			renderer.setSelected(true, new NCellRendererContext(
				this, row, column, row.getValue(getColumnIndex(column)), false));

		fireOnCellSelectionChanged(false);
		repaint();
	}

	boolean addSelectedItem(NTableCrossSection item) {
		return addSelectedItem(item, false);
	}

	boolean addSelectedItem(NTableCrossSection item, boolean programmatic) {
		if (item instanceof NRow)
			return addSelectedRow((NRow)item, programmatic);
		else if (item instanceof NColumn)
			return addSelectedColumn((NColumn)item);

		return false;
	}

	void removeSelectedItem(NTableCrossSection item) {
		if (item instanceof NRow)
			removeSelectedRow((NRow)item);
		else if (item instanceof NColumn)
			removeSelectedColumn((NColumn)item);
	}

	private void removeSelectedRow(NRow row) {
		if (!isSelectionMode(SELECTION_ROW))
			return;

		if (!row.isSelected())
			return;

		_selectedRows.removeElement(row);

		if (row == _activeRow)
			setActiveRow(null);

		repaint();
	}

	/**
	 * programmatic is passed in so that a row selected programmatically fires
	 * an activation when active tracking is on
	 */
	protected boolean addSelectedRow(NRow row, boolean programmatic) {
		if (!isSelectionMode(SELECTION_ROW))
			return false;

		if (row.isSelected())
			return true;

		if (isSelectionMode(SELECTION_SINGLE))
			clearSelectedRows();

		_selectedRows.addElement(row);
		fireOnRowSelectionChanged(false);

		if (isActiveTracking() && programmatic)
			fireOnActivation(row, false);

		repaint();
		return true;
	}

	private void removeSelectedColumn(NColumn column) {
		if (!isSelectionMode(SELECTION_COLUMN))
			return;

		if (!column.isSelected())
			return;

		_selectedColumns.removeElement(column);
		repaint();
	}

	public boolean isQuickEditMode() {
		return _quickEdit
			&& isSelectionMode(SELECTION_CELL)
			&& isSelectionMode(SELECTION_SINGLE);
	}

	protected boolean addSelectedColumn(NColumn column) {
		if (!isSelectionMode(SELECTION_COLUMN))
			return false;

		if (column.isSelected())
			return true;

		if (isSelectionMode(SELECTION_SINGLE))
			clearSelectedColumns();

		_selectedColumns.addElement(column);
		repaint();
		return true;
	}

	public Vector getSelectedValueObjects() {
		return _selectedValueObjects;
	}

	public Vector getSelectedRows() {
		return _selectedRows;
	}

	public void clearSelectedRows() {
		for (int i = _selectedRows.size() - 1; i >= 0; i--) {
			NRow selectedRow = (NRow)_selectedRows.elementAt(i);
			selectedRow.setSelected(false);
		}
		repaint();
	}

	public void selectRowRange(NRow startRow, NRow endRow) {
		if (startRow == null) {
			startRow = _rootRow.getNextShowing();

			// A range starting from nothing begins at the first showing row. If the table is
			// empty, nothing is selected.
			if (startRow == null || startRow == _rootRow)
				return;
		}

		if (startRow == endRow) {
			clearSelectedRows();
			startRow.setSelected(true);
			return;
		}

		// If the end row is not found in either direction, the selection is left as it was.
		Vector rowsToSelect = getShowingRowRange(startRow, endRow);
		if (rowsToSelect != null) {
			clearSelectedRows();
			for (int i = 0; i < rowsToSelect.size(); i++) {
				NRow row = (NRow)rowsToSelect.elementAt(i);
				row.setSelected(true);
			}
			repaint();
		}
	}

	/**
	 * The showing rows from startRow to endRow, both included (just startRow when they are the
	 * same): endRow is searched downward first, then upward. Null if it is found in neither
	 * direction.
	 */
	Vector getShowingRowRange(NRow startRow, NRow endRow) {
		// check first at and below startRow
		Vector rows = new Vector();
		rows.addElement(startRow);
		if (startRow == endRow)
			return rows;
		NRow nextRow;

		for (nextRow = startRow.getNextShowing();
			nextRow != endRow && nextRow != null && nextRow != _rootRow;
			nextRow = nextRow.getNextShowing()) {

			rows.addElement(nextRow);
		}

		if (nextRow == endRow) {
			rows.addElement(nextRow);
			return rows;
		}

		// now check from startRow and up
		rows = new Vector();
		rows.addElement(startRow);

		for (nextRow = startRow.getPreviousShowing();
			nextRow != endRow && nextRow != null && nextRow != _rootRow;
			nextRow = nextRow.getPreviousShowing()) {

			rows.addElement(nextRow);
		}

		if (nextRow == endRow) {
			rows.addElement(nextRow);
			return rows;
		}
		return null;
	}

	public void clearSelectedColumns() {
		for (int i = _selectedColumns.size() - 1; i >= 0; i--) {
			NColumn selectedColumn = (NColumn)_selectedColumns.elementAt(i);
			selectedColumn.setSelected(false);
		}
		repaint();
	}

	public void clearSelectedCells() {
		
		if (_selectedValueObjects.size() > 0) {
			NCellRendererContext context = new NCellRendererContext(this, null, null, null, false);

			for (int i = _selectedValueObjects.size() - 1; i >= 0; i--) {
				CellLocation location = (CellLocation)_selectedValueObjects.elementAt(i);
				_selectedValueObjects.removeElementAt(i);
				NCellRenderer renderer = getRenderer(location._row, getColumnIndex(location._column));

				if (renderer != null) {
					context._row = location._row;
					context._column = location._column;
					context._value = location._row.getValue(getColumnIndex(location._column));
	
					renderer.setSelected(false, context);
				}
			}

			repaint();
		}
	}

	public void addExpansionListener(NTreeTableExpansionListener listener) {
		if (_expansionListeners.contains(listener))
			return;
		_expansionListeners.addElement(listener);
	}

	public void removeExpansionListener(NTreeTableExpansionListener listener) {
		_expansionListeners.removeElement(listener);
	}

	private void fireOnExpand(NRow row) {
		for (int i = 0; i < _expansionListeners.size(); i++)
			((NTreeTableExpansionListener)_expansionListeners.elementAt(i)).onExpand(this, row);
	}

	private void fireOnCollapse(NRow row) {
		for (int i = 0; i < _expansionListeners.size(); i++)
			((NTreeTableExpansionListener)_expansionListeners.elementAt(i)).onCollapse(this, row);
	}

	void fireOnFirstExpand(NRow row) {
		for (int i = 0; i < _expansionListeners.size(); i++)
			((NTreeTableExpansionListener)_expansionListeners.elementAt(i)).onFirstExpand(this, row);
	}

	/**
	 * gets the component for the renderer for painting
	 */
	protected Component getComponent(NCellRenderer renderer, NCellRendererContext context) {
		Component component = renderer.getComponent(context);

		if (renderer.isHeavyweightRenderer()
				&& component.getParent() != _view) {

			// A new heavyweight starts at size 0 until it is laid out. It is inserted before the
			// footer panel or the locked column's back panel so that those stay on top.
			component.setSize(0, 0);

			if (context.getRow() == _footerRow) {
				int childIndex = _view.getChildIndex(_view._footerPanel);
				_view.add(component, childIndex);

			} else if (context._column.isLocked()) {
				int childIndex = _view.getChildIndex(context._column.getBackPanel());
				_view.add(component, childIndex);

			} else
				_view.add(component);
		}
		return component;
	}

	/**
	 * if the table has no font of its own yet, use the desktop pane's font
	 */
	public Font getFont() {
		Font returnFont = super.getFont();
		if (returnFont == null) {
			NDesktopPane desktop = getDesktopPane();
			// The desktop font is used only when this table is not inside that desktop pane.
			if (desktop != null && !desktop.isAncestorOf(this)) {
				returnFont = desktop.getFont();
			}
		}

		return returnFont;
	}

	/**
	 * updates the preferred column widths and the calculated row height
	 * from this row's values
	 */
	private void calculateRowDimensions(NRow row, NCellRendererContext context) {
		int rowHeight = -1;
		if (row.getHeight() > 0)
			rowHeight = row.getHeight();
		else if (_rowHeight > 0)
			rowHeight = _rowHeight;

		context._row = row;
		for (int j = 0; j < getColumnCount(); j++) {
			Object value = row.getValue(j);

			NColumn column = getColumn(j);

			if (!column.isVisible())
				setColumnPreferredWidth(column, 0);
			else if (column.getWidth() <= 0
				|| rowHeight <= 0) {

				NCellRenderer renderer = getRenderer(row, j);
				if (renderer != null) {
					context._column = column;
					context._value = value;

					Component component = getComponent(renderer, context);
					Dimension prefSize = component.getPreferredSize();

					if (column.getWidth() <= 0) {
						// only check column preferred widthes if there is no set
						// column width

						// need to add indentation for the first column
						if (j == 0) {
							// The first column's preferred width includes the row's indent. For
							// example, depth 3 adds 60 pixels.
							int indent = (row.getDepth() * ROW_INDENT);
							prefSize.width += indent;
						}

						setColumnPreferredWidth(column, Math.max(
							getColumnPreferredWidth(column),
							prefSize.width));
					}

					if (rowHeight <= 0) {
						row.setCalculatedHeight(Math.max(
							row.getCalculatedHeight(), prefSize.height));
					}
				}
			}
		}
	}

	protected void calculateAllRowDimensions() {
		NCellRendererContext context = new NCellRendererContext(this, null, null, null, false);

		// Only rows changed since the last pass are measured. Preferred widths only grow here, so
		// removing a wide row does not shrink its column.
		for (int i = 0; i < _invalidRows.size(); i++) {
			NRow row = (NRow)_invalidRows.elementAt(i);
			calculateRowDimensions(row, context);
			row.setValid();
		}

		// need to calculate preferred width for header views. must do this if the
		// column is not set to a particular width
		for (int j = 0; j < getColumnCount(); j++) {
			NColumn column = getColumn(j);
			if (!column.isVisible())
				setColumnPreferredWidth(column, 0);
			else if (column.getWidth() <= 0) {
				NButton header = column.getHeader();
				if (header != null) {
					Dimension prefSize = header.getPreferredSize();
					setColumnPreferredWidth(column, Math.max(
						getColumnPreferredWidth(column),
						prefSize.width));
				}
			}
		}

		_invalidRows.removeAllElements();
		repaint();
	}

	public void rowImageSet(Image image) {
		_view.rowImageSet(image);
	}

	public void setLeafImage(Image image) {
		_view.setLeafImage(image);
	}

	public void setExpandedImage(Image image) {
		_view.setExpandedImage(image);
	}

	public void setCollapsedImage(Image image) {
		_view.setCollapsedImage(image);
	}

	public void setTreeLineColor(Color color) {
		_treeLineColor = color;
		repaint();
	}

	public Color getTreeLineColor() {
		return _treeLineColor;
	}

	public void setHighlightBackgroundPattern(Object pattern) {
		_highlightBackgroundPattern = pattern;
		repaint();
	}

	public Object getHighlightBackgroundPattern() {
		return _highlightBackgroundPattern;
	}

	public void setHighlightForeground(Color color) {
		_highlightForeground = color;
		repaint();
	}

	public Color getHighlightForeground() {
		return _highlightForeground;
	}

	private Hashtable _classesToRenderers = new Hashtable(); // key: Class, value: NCellRenderer
	private Vector _rendererClasses = new Vector();

	/**
	 * renderers are looked up in the order their classes were set; the first
	 * class the cell value is assignable to gives the renderer. So a renderer for
	 * a subclass must be set before the renderer for its superclass.
	 */
	public void setCellRenderer(Class rendererClass, NCellRenderer renderer) {
		_classesToRenderers.put(rendererClass, renderer);
		_rendererClasses.addElement(rendererClass);
	}

	/**
	 * returns null if none found
	 */
	NCellRenderer getRenderer(NRow row, int column) {
		return getRenderer(row.getValue(column));
	}

	NCellRenderer getRenderer(Object value) {
		if (value == null)
			return null;

		// go through all the stored objectTypes and return the renderer that
		//  corresponds with the first objectType that is assignable to the
		//  object type of the value

		for (int i = 0; i < _rendererClasses.size(); i++) {
			if (((Class)_rendererClasses.elementAt(i)).isAssignableFrom(value.getClass()))
				return (NCellRenderer)_classesToRenderers.get(_rendererClasses.elementAt(i));
		}
		return null;
	}

	/**
	 * number of milliseconds with no press after which the next character
	 * starts a new search
	 */
	public void setKeyMatchResetDelay(int delay) {
		_matchResetDelay = delay;
	}

	public int getKeyMatchResetDelay() {
		return _matchResetDelay;
	}

	/**
	 * if a row is found who's row text begins with the text of the KeyEvent, return that row
	 */
	protected NRow findMatchingRow(KeyEvent e) {

		// A negative delay turns off type-to-find entirely. The delay starts at -1, so the feature
		// is off until it is set.
		if (_matchResetDelay < 0)
			return null;

		if (getColumnCount() <= 0)
			return null;

		char keyChar = e.getKeyChar();

		// ignore undefined characters and tabs
		if (keyChar == KeyEvent.CHAR_UNDEFINED || keyChar == KeyEvent.VK_TAB)
			return null;

		long when = e.getWhen();
		NRow badCaseRow = null;	// when the case of the match is not correct, keep this row
								// and return it if no other row is found

		// ignore null characters
		if (keyChar == '\0')
			return null;

		long interval = when - _lastKeyPress;
		_lastKeyPress = when;

		// check the first column of the last active row. if the
		// strings match up until the last character, we have to
		// ignore this key
		NRow row = _rootRow.getNextShowing();
		String activeText = null;
		if (_activeRow != null) {
			activeText = getCellText(_activeRow, getColumnOnScreen(0));
		}

		// if it's been a while since the last key press, start a new search
		if (interval > _matchResetDelay) {
			
			_matchingString = "";

			// if the first character of the last active row and the typed
			// character match, the active row is not considered for matches
			if (activeText != null
				&& activeText.length() > 0) {
				char firstChar = activeText.charAt(0);

				// Typing the same first letter as the active row skips that row on purpose, so
				// repeating the letter cycles to the next match.
				if (firstChar == keyChar)
					activeText = null; // this will not be considered for matches
			}
		}
		
		if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
			if (_matchingString.length() > 0)
				_matchingString = _matchingString.substring(0, _matchingString.length() - 1);
		} else
			_matchingString = _matchingString + keyChar;

		if (activeText != null && activeText.length() > 0) {
			// if the active row still matches, keep it
			if (activeText.startsWith(_matchingString))
				return null;

			// the active row matches when ignoring case
			if (activeText.toLowerCase().startsWith(_matchingString.toLowerCase())
				&& _matchingString.length() > 1)
				badCaseRow = _activeRow;
		}

		// first try searching from the active row down
		NRow pivotRow = null; // this is the row at which to stop searching

		if (_activeRow != null
			&& _activeRow != _rootRow) {

			pivotRow = _activeRow;

			row = _activeRow.getNextShowing();
		}


		// The search runs from the row after the active row down to the end, then wraps from the
		// top back to the active row. An exact-case match wins over the first case-insensitive
		// one.
		for( ; row != null; row = row.getNextShowing()) {
			String s = getCellText(row, getColumnOnScreen(0));

			if (s != null) {
				if (s.startsWith(_matchingString)) {
					return row;
				} else if (badCaseRow == null && s.toLowerCase().startsWith(_matchingString.toLowerCase()))
					badCaseRow = row;
			}
		}

		// if we got here, none were found from the active cell down,
		// continue to search from the root down to the active cell
		if (pivotRow != null) {
			for (row = _rootRow.getNextShowing(); row != pivotRow && row != null; row = row.getNextShowing()) {
				String s = getCellText(row, getColumnOnScreen(0));

				if (s != null) {
					if (s.startsWith(_matchingString))
						return row;
					else if (badCaseRow == null && s.toLowerCase().startsWith(_matchingString.toLowerCase()))
						badCaseRow = row;
				}
			}
		}
		
		return badCaseRow;
	}

	/**
	 * returns the text displayed for the specified cell, or null if a text can't be
	 * determined
	 */
	public String getCellText(NRow row, NColumn column) {
		int i = getColumnIndex(column);

		NCellRenderer renderer = getRenderer(row, i);

		if (renderer == null)
			return null;

		return renderer.getText(new NCellRendererContext(this, row, column,
				row.getValue(i), false));
	}

	public void doLayout() {
		// A pending resort happens before the layout and also repositions the heavyweights.
		// Otherwise only the heavyweights are repositioned, because sorting already calls
		// resetHeavyweightChildren.
		if (_needsResort)
			sortColumns(_lastSortColumn);
		else
			resetHeavyweightChildren();
			
		super.doLayout();
	}

	private static class NTreeTableView extends NPanel
		implements KeyListener {

		private RowImageListener _rowImageListener;

		private NTreeTable _table;
		NPanel _footerPanel;

		protected Dimension _maxTreeHandleSize = new Dimension(0,0);

		private Image _leafImage;
		private Image _collapsedImage;
		private Image _expandedImage;

		NTreeTableView(ApplicationContext context, NTreeTable table) {
			super(context);
			_table = table;
			_table.addKeyListener(this);
			_footerPanel = new NPanel(context);
			_footerPanel.setVisible(false);
			add(_footerPanel);

			_rowImageListener = new RowImageListener();
		}

		public Dimension getPreferredSize() {

			if (_preferredSize != null
				&& isValid())
				return _preferredSize;

			synchronized (getTreeLock()) {
				_preferredSize = new Dimension(0,0);

				_table.calculateAllRowDimensions();

				_preferredSize.height += (getPreferredHeightRecursive(_table.getRootRowData()));

				if (_table.getFooterRow() != null)
					_preferredSize.height += getPreferredHeightRecursive(_table.getFooterRow());

				for (int j = 0; j < _table.getColumnCount(); j++) {
					NColumn column = _table.getColumn(j);
					_preferredSize.width += _table.getColumnWidth(column, false);
				}

				return _preferredSize;
			}
		}
		
		public void doLayout() {

			if (!_table.lastScrolledByUser())
				_table.scrollToActiveRow();
			
			super.doLayout();
		}

		/**
		 * include root row, which will be 0
		 */
		private int getPreferredHeightRecursive(NRow rowData) {

			if (!rowData.isVisible())
				return 0;

			int height = _table.getRowHeight(rowData);

			if (!rowData.isExpanded())
				return height;

			for (int i = 0; i < rowData.getChildCount(); i++)
				height += getPreferredHeightRecursive(rowData.getChild(i));

			return height;
		}

		private void paintVerticalLines(Graphics g, Color color,
			Rectangle clipBounds, int startY, int endY) {

			g.setColor(color);

			int lastLineX = -1;

			int x = -1;
			int columnCount = _table.getColumnCount();
			for (int j = 0; j < columnCount - 1; j++) {
				NColumn column = _table.getColumnOnScreen(j);

				int columnWidth = _table.getColumnWidth(column, true);
				x += columnWidth;

				// if this column is locked, subtract off the view's x, if
				// they are not locked, skip the lines left of the clip bounds
				if (column.isLocked()) {
					// A locked column stays fixed when the view scrolls. Its x is shifted by the
					// view's (negative) x so it stays at the viewport's left, then shifted back
					// for the running sum.
					x -= getLocation().x;
				} else if (x < clipBounds.x)
					continue;

				if (x > clipBounds.x + clipBounds.width)
					break;

				if (x > lastLineX) {
					g.drawLine(x, startY, x, endY);
					lastLineX = x;
				}

				if (column.isLocked())
					x += getLocation().x;
			}
		}

		private void paintVerticalLines(Graphics g, Color color) {

			if (color == null)
				return;

			Rectangle clipBounds = g.getClipBounds();
			
			if (_table._extendVerticalLines) {
				paintVerticalLines(g, color, clipBounds, clipBounds.y, clipBounds.y+clipBounds.height);
			} else {
	
				int startY = clipBounds.y;
	
				int endY = clipBounds.y + clipBounds.height;
				
				NRow rootRow = _table._rootRow;
	
				// we'll paint the vertical lines down to the last showing row
				NRow lastShowingRow = rootRow.getLastDescendantShowing();
	
				// if we had a footer row, getLastDescendantShowing() returned it
				if (lastShowingRow == _table._footerRow) {
					// The footer is a child of the root, so it can be the last showing row.
					// Vertical lines for the body stop at the row before it.
					lastShowingRow = lastShowingRow.getPreviousShowing();
				}
				
				if (_table._footerRow != null && _table._footerRow.isVisible()) {
			
					Rectangle footerBounds = _table.getRowBounds(_table._footerRow);
	
					// start y of the footer row:
					int footerY = _table.getViewport().getSize().height - footerBounds.height
						- getLocation().y;
	
					// regardless of whether there are any children showing, paint the vertical lines from the beginning
					// of the footer all the way down to the bottom
					paintVerticalLines(g, color, clipBounds, footerY, footerY + footerBounds.height);
				}
	
	
				// never paint vertical lines if no rows, no footer row and no children
				if (lastShowingRow == rootRow)
					return;
	
				// if we get here, there are rows in the table
				// set the endY to the bottom of the last row
				Rectangle lastShowingRowBounds = _table.getRowBounds(lastShowingRow);
	
				int lastShowingRowEndY = lastShowingRowBounds.y + lastShowingRowBounds.height - 1;
	
				// paint down to either bottom of last row, or bottom of clip bounds -
				// whichever comes first
				endY = Math.min(lastShowingRowEndY, endY);
	
				paintVerticalLines(g, color, clipBounds, startY, endY);
			}
		}

		/**
		 * we're going to pass p as point Y, starting at 0, 0, so we can figure out the whole rows origin.
		 * the rootRow gets a Y of 0, it's children go up from there...
		 *
		 * returns number of rows painted
		 */
		int paintRowRecursive(Graphics g, NRow rowData, Point p,
			boolean isAlternateRow, boolean layoutHeavyweightsOnly, int rowNumber) {

			int rowsPainted = 0;

			if (!rowData.isVisible())
				return 0;

			Rectangle clipBounds;

			if (!layoutHeavyweightsOnly)
				clipBounds = g.getClipBounds();
			else
				clipBounds = new Rectangle(0,0,_bounds.width, _bounds.height);

			int rowHeight = _table.getRowHeight(rowData);

			rowData.setIsAlternateRow(isAlternateRow);

			int columnCount = _table.getColumnCount();
			int x = getWidth();
			if (rowData != _table.getRootRowData()
				&& p.y + rowHeight >= clipBounds.y) {

				int indent = rowData.getDepth() * ROW_INDENT;

				NCellRendererContext context = new NCellRendererContext(_table, null, null, null, false);

				boolean shouldLoop = true;

				if (layoutHeavyweightsOnly
					&& !rowData.hasHeavyweights())
					// if a row doesn't have heavyweights, and we're only
					// laying out heavyweights, we don't care!
					shouldLoop = false;

				for (int j = columnCount - 1; j >= 0 && shouldLoop; j--) {
					NColumn column = _table.getColumnOnScreen(j);

					int columnWidth = _table.getColumnWidth(column, true);
					x -= columnWidth;

					if (column.isLocked()) {
						x -= getLocation().x;

						if (!layoutHeavyweightsOnly) {
							column.getBackPanel().setVisible(true);
							column.getBackPanel().setBounds(x, 0, columnWidth, getHeight());
						}
					}

					// Columns are walked right to left. Without locked columns, once one ends left
					// of the clip, all remaining columns do too. Locked columns can still be
					// visible, so the walk continues.
					if (x + columnWidth < clipBounds.x) {
						// without locked columns, no more columns to the left
						// can be within the clip bounds, so stop painting

						if (!_table._hasLockedColumns)
							break;
						else if (column.isLocked())
							x += getLocation().x;

						continue;
					}

					if (x > clipBounds.x + clipBounds.width) {
						if (column.isLocked())
							x += getLocation().x;
						continue;
					}

					int valueIndex = _table.getColumnIndex(column);
					NCellRenderer renderer = _table.getRenderer(rowData, valueIndex);

					if (renderer != null) {
						Object value = rowData.getValue(valueIndex);

						if (j == 0 && !layoutHeavyweightsOnly) {

							Object backgroundPattern = _table.getBackgroundPattern();
							if (backgroundPattern != null
								&& backgroundPattern != Style.TRANSPARENT_COLOR)
								NPanel.paintRect(g, x, p.y,
									columnWidth - 1, rowHeight - 1,
									new int[]{0, 0, 0, 0}, backgroundPattern);
						}

						if (_table.getTreeLineColor() != null
							&& j == 0 && !layoutHeavyweightsOnly) {
							g.setColor(_table.getTreeLineColor());
							NRow parent = rowData.getParent();

							// draw line from handle to row
							if (parent != null
								&& parent != _table.getRootRowData()) {

								Image handleImage = getImage(rowData);

								int handleSize = 0;
								if (handleImage != null)
									handleSize = handleImage.getWidth(this);

								g.drawLine(
									x + indent - handleSize +
									_maxTreeHandleSize.width - 1,
									p.y + rowHeight / 2,
									x + indent - ROW_INDENT + _maxTreeHandleSize.width / 2,
									p.y + rowHeight / 2);

								Rectangle bounds = getRowBounds(parent);
								int parentHeight = _table.getRowHeight(parent);

								// draw line from parent's row bounds
									g.drawLine(
									x + indent - ROW_INDENT + _maxTreeHandleSize.width / 2,
									p.y + rowHeight / 2,
									x + indent - ROW_INDENT + _maxTreeHandleSize.width / 2,
									bounds.y + parentHeight / 2 + 1 +
									_maxTreeHandleSize.height / 2);
							}
						}

						if (j == 0) {
							x += indent;
							columnWidth -= indent;

							Image image = getImage(rowData);

							if (image != null) {
								int imageX = x;
								// The handle image is centred vertically on the largest handle
								// height, not on its own height.
								int imageY = p.y + (rowHeight - _maxTreeHandleSize.height) / 2;
								if (!layoutHeavyweightsOnly)
									g.drawImage(image, imageX, imageY, this);
							}

							// the cell starts after the tree handle
							x += _maxTreeHandleSize.width;
							columnWidth -= _maxTreeHandleSize.width;

						}

						// if we're only laying out heavyweights, we only care
						// whether the value of the cell is a heavyweight
						if ((layoutHeavyweightsOnly && !(value instanceof Component))) {
							// don't paint, just keep counting here
							if (column.isLocked())
								x -= getLocation().x;
						} else {

							context._row = rowData;
							context._column = column;
							context._value = value;
							context._isAlternateRow = isAlternateRow;

							Component component = _table.getComponent(renderer, context);
							boolean isEditingCell = false;

							if (_table._currentEditor != null && !layoutHeavyweightsOnly) {
								CellLocation cellLocation = new CellLocation(rowData, column);
								if (cellLocation.equals(_table._editorLocation)) {
									isEditingCell = true;
									component = (Component)_table._currentEditor;
								}
							}

							component.setBounds(x, p.y, columnWidth - 1, rowHeight - 1);

							if (renderer.isHeavyweightRenderer()
								|| isEditingCell) {

								if (!layoutHeavyweightsOnly)
									getApplicationContext().getRepaintManager()
											.validateImmediately(component);

								if (component instanceof NPanel) {
									
									if (layoutHeavyweightsOnly || isEditingCell) {
										((NPanel)component).setTabOrderInternal(
											(rowData.getIndex() * columnCount) + j);
									}
								}
							}

							if (!layoutHeavyweightsOnly) {
								if (component.isVisible())
									paintChild(g, component);
							}

							if (column.isLocked())
								x += getLocation().x;
						}
					}
				}
				
				if (_table.getHorizontalLineColor() != null
					&& !layoutHeavyweightsOnly) {
					
					g.setColor(_table.getHorizontalLineColor());
					g.drawLine(clipBounds.x, p.y + rowHeight - 1,
						clipBounds.x + clipBounds.width, 
						p.y + rowHeight - 1);
				}
			}

			if (rowData != _table.getRootRowData()) {
				p.y += rowHeight;
				rowsPainted++;
			}

			// Painting stops once the running y passes the bottom of the clip. Rows below it are
			// neither painted nor laid out, so their heavyweight components keep their last
			// bounds.
			if (p.y > clipBounds.y + clipBounds.height)
				return rowsPainted;

			if (rowData.isExpanded()) {
				for (int i = 0; i < rowData.getChildCount(); i++) {

					int childRowsPainted = paintRowRecursive(g, rowData.getChild(i), p, !isAlternateRow,
											layoutHeavyweightsOnly, rowNumber + rowsPainted);
					rowsPainted += childRowsPainted;

					// A subtree that painted an odd number of rows flips the stripe for the next
					// sibling, so the alternation stays continuous down the visible rows. For
					// example, a child with two showing grandchildren paints 3 rows and flips the
					// stripe; one with a single grandchild paints 2 and does not.
					if (childRowsPainted % 2 == 1)
						isAlternateRow = !isAlternateRow;

					if (p.y > clipBounds.y + clipBounds.height)
						return rowsPainted;
				}
			}

			return rowsPainted;
		}

		/**
		 * moves the active cell to the next (or previous) showing cell,
		 * returns true if the active cell was moved
		 */
		private boolean traverse(boolean next) {
			NRow activeRow = _table.getActiveRow();

			if (activeRow == null) {
				// there is no active row, so we need to set it to the
				// root row -> next showing row

				activeRow = _table.getRootRowData().getNextShowing();
				// With no active row, the first showing row is used. If the table is empty this is
				// null, and setExpanded below would fail.
				_table.setActiveRow(activeRow);
			}

			// Horizontal traversal also expands the active row when moving next and collapses it
			// when moving back. In row selection mode that is its only effect.
			activeRow.setExpanded(next);

			if ((_table._selectionMode & SELECTION_ROW) != 0)
				return false;

			NColumn newColumn = null;

			// columns can be null
			NColumn curColumn = _table.getActiveColumn();

			if (curColumn != null)
				newColumn = next ? getNextShowing(curColumn)
					: getPreviousShowing(curColumn);

			if (newColumn != null)
				_table.setActiveColumn(newColumn);
			else {
				NRow parentRow = (activeRow == null)
					? _table.getRootRowData() : activeRow;

				NRow nextRow = next ? parentRow.getNextShowing() : parentRow.getPreviousShowing();

				if (nextRow == null || nextRow == _table.getRootRowData())
					return false;

				if ((_table._selectionMode & SELECTION_CELL) == 0)
					return false;

				// traverse to the next active row
				_table.setActiveRow(nextRow);

				// next time through, we'll get the next column, if any
				_table.setActiveColumn(next ? _table.getColumnOnScreen(0)
					: _table.getColumnOnScreen(_table.getColumnCount() -1));
			}

			return true;
		}

		/**
		 * moves the active row down (or up), wrapping to the next column in
		 * cell selection mode, returns true if the active cell was moved
		 */
		private boolean verticalTraverse(boolean down) {
			NRow activeRow = _table.getActiveRow();
			NColumn activeColumn = _table.getActiveColumn();

			// no vertical traversal in column selection mode
			if ((_table._selectionMode & SELECTION_COLUMN) != 0)
				return false;

			if (activeRow == null) {
				// there is no active row, so we need to set it to the
				// root row -> next showing row
				_table.setActiveRow(down ? _table.getRootRowData().getNextShowing() :
					_table.getRootRowData().getLastDescendantShowing());
				return true;
			}


			NRow newActiveRow = down ? activeRow.getNextShowing() : activeRow.getPreviousShowing();

			if (newActiveRow != null
				&& newActiveRow != _table.getRootRowData())
				_table.setActiveRow(newActiveRow);
			else {
				if ((_table._selectionMode & SELECTION_CELL) == 0)
					return false;

				// there was no next active row, try to set the active column to the
				// next column
				NColumn nextColumn = null;

				if (activeColumn != null)
					nextColumn = down ?
						getNextShowing(activeColumn) : getPreviousShowing(activeColumn);

				if (nextColumn == null)
					return false;

				_table.setActiveColumn(nextColumn);

				// In cell mode, moving past the last row goes to the top of the next column.
				// Moving up past the first row goes to the bottom of the previous column.
				_table.setActiveRow(down ? _table.getRootRowData().getNextShowing() :
					_table.getRootRowData().getLastDescendantShowing());
			}

			return true;
		}

		/**
		 * overrides NPanel
		 */
		protected void paintChildren(Graphics g) {
			paintRowRecursive(g, _table.getRootRowData(), new Point(0,0), true, false, 0);
			paintFooterPanel(g);

			paintVerticalLines(g, _table.getVerticalLineColor());
		}

		private void paintFooterPanel(Graphics g) {
			NRow footerRow = _table.getFooterRow();

			if (footerRow == null)
				return;

			_footerPanel.setVisible(true);

			int rowHeight = _table.getRowHeight(footerRow);

			// The footer is pinned to the bottom of the viewport. Subtracting the view's y cancels
			// the scroll offset, because the view itself is scrolled.
			int y = _table.getViewport().getSize().height - rowHeight
				- getLocation().y;
			_footerPanel.reshape(0, y, getSize().width, rowHeight);

			paintFooter(g);
		}

		private void paintFooter(Graphics g) {
			NRow footerRow = _table.getFooterRow();

			if (footerRow == null)
				return;

			int rowHeight = _table.getRowHeight(footerRow);

			int y = _table.getViewport().getSize().height - rowHeight
				- getLocation().y;

			paintRowRecursive(g, footerRow, new Point(0, y), false, false, 0);
			if (_table.getHorizontalLineColor() != null) {
				g.setColor(_table.getHorizontalLineColor());

				Rectangle clipBounds = g.getClipBounds();

				g.drawLine(clipBounds.x, y - 1,
					clipBounds.x + clipBounds.width, y - 1);
			}
		}

		private void copySelectedText() {
			
			synchronized (getTreeLock()) {
	
				if (_table.getColumnCount() <= 0)
					return;

				StringBuffer text = new StringBuffer();

				if (_table.isSelectionMode(SELECTION_ROW)) {
					Vector selectedRows = _table.getSelectedRows();
					for (int i = 0; i < selectedRows.size(); i++) {

						if (i > 0)
							text.append("\n");

						NRow selectedRow = (NRow)selectedRows.elementAt(i);
						for (int j = 0; j < _table.getColumnCount(); j++) {
							NColumn column = _table.getColumnOnScreen(j);
							if (j > 0)
								text.append("\t");

							text.append(_table.getCellText(selectedRow, column));
						}
					}

				} else if (_table.isSelectionMode(SELECTION_CELL)) {
					Vector selectedCells = _table.getSelectedValueObjects();
					for (int i = 0; i < selectedCells.size(); i++) {
						if (i > 0)
							text.append("\n");

						CellLocation location = (CellLocation)selectedCells.elementAt(i);

						text.append(_table.getCellText(location._row, location._column));
					}
				}

				String finalText = text.toString();

				if (finalText.trim().length() > 0)
					getApplicationContext().getClipboard().setClipboardContents(finalText);
			}
		}

		public void keyPressed(KeyEvent e) {

			if (e.isConsumed())
				return;

			NRow activeRow = _table.getActiveRow(); // keep track of this to test whether we've changed it in this method
			NColumn activeColumn = _table.getActiveColumn();

			switch (e.getKeyCode()) {
				case KeyEvent.VK_TAB:
					if (_table.shouldQuickEditNavOnTab()) {
						if (!e.isControlDown()
							&& !e.isAltDown()
							&& !e.isMetaDown()) {
	
							// traversing from the editor to something else
							_table.resetEditorQuickEditMode();
	
							if (traverse(!e.isShiftDown())) {
								_table.requestFocus();
								e.consume();
							}
						}
					}
					break;

				case KeyEvent.VK_ENTER:
	
					// in quick edit mode, enter from the editor moves to the next row
					if (_table.isQuickEditMode()
						&& e.getSource() != _table) {

						_table.resetEditorQuickEditMode();
	
						if (verticalTraverse(!e.isShiftDown()))
							_table.requestFocus();
					}
	
					if (activeRow != null) {
						_table.fireOnActivation(activeRow, true);
						_table.fireOnActivation(new CellLocation(activeRow,
							_table.getActiveColumn()), true);
					}
	
					// already fired one here, so if there is an active tracking row event, don't
					// fire another
					if (_table._activeTracking)
						e.consume();

					break;

				case KeyEvent.VK_PAGE_UP:

					// move up a page, if the active row is null,
					// set it to the first showing row
					if (activeRow == null)
						_table.setActiveRow(_table.getRootRowData().getNextShowing());
					else {
						NScrollbar verticalBar = _table.getVerticalScrollBar();

						// Paging moves by one scrollbar block from the active row's top. Past the
						// end, it goes to the first or last showing row.
						int moveAmount = verticalBar.getBlockIncrement();

						Rectangle bounds = getRowBounds(activeRow);

						bounds.y -= moveAmount;

						NRow row = pointToRow(new Point(bounds.x, bounds.y));

						if (row == null)
							_table.setActiveRow(_table.getRootRowData().getNextShowing());
						else
							_table.setActiveRow(row);
					}

					// if this event came from the editor, we need to traverse back to table
					if (e.getSource() instanceof NEditor) {
						_table.resetEditorQuickEditMode();
						_table.requestFocus();
					}

					break;

				case KeyEvent.VK_PAGE_DOWN:

					// move down a page, if the active row is null,
					// set it to the first showing row
					if (activeRow == null)
						_table.setActiveRow(_table.getRootRowData().getNextShowing());
					else {
						NScrollbar verticalBar = _table.getVerticalScrollBar();

						int moveAmount = verticalBar.getBlockIncrement();

						Rectangle bounds = getRowBounds(activeRow);

						bounds.y += moveAmount;

						NRow row = pointToRow(new Point(bounds.x, bounds.y));

						if (row == null)
							_table.setActiveRow(_table.getRootRowData().getLastDescendantShowing());
						else
							_table.setActiveRow(row);
					}

					// if this event came from the editor, we need to traverse back to table
					if (e.getSource() instanceof NEditor) {
						_table.resetEditorQuickEditMode();
						_table.requestFocus();
					}

					break;

				case KeyEvent.VK_END:
					_table.setActiveRow(_table.getRootRowData().getLastDescendantShowing());

					// if this event came from the editor, we need to traverse back to table
					if (e.getSource() instanceof NEditor) {
						_table.resetEditorQuickEditMode();
						_table.requestFocus();
					}

					break;

				case KeyEvent.VK_HOME:
					_table.setActiveRow(_table.getRootRowData().getNextShowing());

					// if this event came from the editor, we need to traverse back to table
					if (e.getSource() instanceof NEditor) {
						_table.resetEditorQuickEditMode();
						_table.requestFocus();
					}

					break;

				case KeyEvent.VK_LEFT:
					if (!(e.getSource() instanceof NEditor)
						|| _table.shouldQuickEditNavOnArrows()) {
						if (traverse(false) && e.getSource() != _table)
							_table.requestFocus();
					}
					break;

				case KeyEvent.VK_UP:
					
					// comboboxes keep the vertical keys for changing their selection
					if (e.getSource() == _table
						|| !(e.getSource() instanceof NCombobox
							|| e.getSource() instanceof NTreeTable)) {
						
						if (!verticalTraverse(false))
							e.consume();
						
						// if this event came from the editor, we need to traverse back to table
						// but only if we didn't just traverse in the row
						if (e.getSource() instanceof NEditor) {
							_table.resetEditorQuickEditMode();
	
							if (!e.isConsumed())
								_table.requestFocus();
						}
					}
					break;

				case KeyEvent.VK_RIGHT:
					if (!(e.getSource() instanceof NEditor)
						|| _table.shouldQuickEditNavOnArrows()) {
						if (traverse(true) && e.getSource() != _table)
							_table.requestFocus();
					}

					break;

				case KeyEvent.VK_DOWN:
					
					// comboboxes keep the vertical keys for changing their selection
					if (e.getSource() == _table
						|| !(e.getSource() instanceof NCombobox
							|| e.getSource() instanceof NTreeTable)) {
						
						if (!verticalTraverse(true))
							e.consume();
						
						// if this event came from the editor, we need to traverse back to table
						// but only if we didn't just traverse in the row
						if (e.getSource() instanceof NEditor) {
							_table.resetEditorQuickEditMode();
	
							if (!e.isConsumed())
								_table.requestFocus();
						}
					}
					break;

				case KeyEvent.VK_F2:
					if (_table.isQuickEditMode()
						&& e.getSource() instanceof NEditor) {
				
						// toggle the editor's quick edit navigation
						_table.setEditorQuickEditMode(!_table._currentEditorIsInQuickEditMode);
					}
					break;

				default:

					if (e.getKeyCode() == KeyEvent.VK_C && e.isControlDown()
						&& !(e.getSource() instanceof NEditor))
							copySelectedText();
					else {
						NRow row = _table.findMatchingRow(e);

						if (row != null) {
							_table.setActiveRow(row);
							_table.setActiveColumn(_table.getColumn(0));
						}
					}

					break;
			}

			// update the selection model if the active cell changed

			if (activeRow != _table.getActiveRow()) {
				if (_table.getActiveRow() != null
					&& activeRow != _table.getActiveRow()) {

					if ((e.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
						// select all between shift root and this row, clear the rest
						_table.selectRowRange(_table._shiftRootRow, _table.getActiveRow());

						_table.fireOnRowSelectionChanged(true);
					} else {
						// this row is the new shift root, and the only selected row
						_table._shiftRootRow = _table.getActiveRow();
						_table.clearSelectedRows();

						if (_table.getActiveRow() != null)
							_table.getActiveRow().setSelected(true);
						_table.fireOnRowSelectionChanged(true);
					}
				}

				// clear cells and select the cell the keyboard navigation brought you to
				_table.clearSelectedCells();
				_table.addSelectedCell(_table.getActiveRow(),
					_table.getActiveColumn(), true);
				_table.fireOnCellSelectionChanged(true);
			}
			// only the active column changed
			else if (activeColumn != _table.getActiveColumn()) {

				_table.clearSelectedCells();
				_table.addSelectedCell(_table.getActiveRow(),
					_table.getActiveColumn(), true);
				_table.fireOnCellSelectionChanged(true);
			}

			super.keyPressed(e);
		}

		/**
		 * returns the next visible column to the right of the passed in column
		 * in screen order, or the first visible column if null is passed in.
		 * could return null if no eligible columns are found
		 */
		private NColumn getNextShowing(NColumn fromColumn) {
			int searchIndex = 0;

			if (fromColumn != null)
				searchIndex = _table._screenOrderColumns.indexOf(fromColumn) + 1;

			for (int i = searchIndex; i < _table.getColumnCount(); i++) {
				NColumn column = _table.getColumnOnScreen(i);
				if (column.isVisible())
					return column;
			}

			return null;
		}

		/**
		 * returns the next visible column to the left of the passed in column
		 * in screen order. could return null if no eligible columns are found
		 */
		private NColumn getPreviousShowing(NColumn fromColumn) {
			int searchIndex = 0;

			if (fromColumn != null)
				searchIndex = _table._screenOrderColumns.indexOf(fromColumn) - 1;

			for (int i = searchIndex; i >= 0; i--) {
				NColumn column = _table.getColumnOnScreen(i);
				if (column.isVisible())
					return column;
			}
					
			return null;
		}

		public void keyTyped(KeyEvent e) {
			super.keyTyped(e);
		}

		public void keyReleased(KeyEvent e) {
			super.keyReleased(e);
		}

		public void mousePressed(MouseEvent e) {
			
			// a press in the current editor sets its quick edit navigation:
			// on for the right mouse button, off otherwise
			
			if (e.getSource() == _table._currentEditor) {

				// Pressing the right button in the editor turns arrow key navigation on. Any other
				// button turns it off. When it switches on, the cell starts editing again.
				boolean desiredEditorQuickEditMode = 0 != (e.getModifiers() & InputEvent.BUTTON3_MASK);
				if (desiredEditorQuickEditMode != _table._currentEditorIsInQuickEditMode) {
					_table.setEditorQuickEditMode(desiredEditorQuickEditMode);
					if (_table.shouldQuickEditNavOnArrows())
						_table.startEditing(_table.getActiveRow(),
							_table.getColumnIndex(_table.getActiveColumn()));
				}
			}
			
			super.mousePressed(e);
		}

		public void mouseMoved(MouseEvent e) {
			if (_table.isActiveTracking()) {
				NRow row = pointToRow(e.getPoint());
				_table.setActiveRow(row);
				repaint();
			}
			super.mouseMoved(e);
		}

		protected void processMouseEvent(MouseEvent e) {
			if ((!isOutsideModalDialog() && !isUnderGlassPane())
				|| e.getID() == MouseEvent.MOUSE_EXITED) {

				boolean wasConsumed = false;

				if (isEnabled()) {
					switch(e.getID()) {
						case MouseEvent.MOUSE_CLICKED:
							wasConsumed = retargetMouseEvent(e);
							break;

						case MouseEvent.MOUSE_PRESSED:
							wasConsumed = retargetMouseEvent(e);
							if (!e.isConsumed())
								rowPressed(e);

							break;

						case MouseEvent.MOUSE_RELEASED:
							wasConsumed = retargetMouseEvent(e);
							if (!e.isConsumed())
								rowReleased(e);

							break;
					}

				}

				if (!wasConsumed)
					super.processMouseEvent(e);

				return;
			}

			// always handle releases, we need to properly disengage
			// or we might get stuck in a row 'picked up' state
			if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				boolean wasConsumed = retargetMouseEvent(e);
				
				if (!e.isConsumed())
					rowReleased(e);

				// A release outside a modal dialog or under the glass pane is still handled, so a
				// row drag cannot get stuck. The release is forwarded at (-1,-1) so it does not
				// land on a cell.
				MouseEvent e2 = e;

				// unless it's a popup trigger, pass the release on
				// outside of the view's area
				if (!e.isPopupTrigger())
					e2 = new MouseEvent(this, e.getID(), e.getWhen(),
						e.getModifiers(), -1, -1, e.getClickCount(),
						e.isPopupTrigger());

				if (!wasConsumed)
					super.processMouseEvent(e2);
			}
		}

		/**
		 * retargets mouse moves to the cell renderers, and handles row dragging
		 */
		protected void processMouseMotionEvent(MouseEvent e) {

			if (isOutsideModalDialog())
				return;

			boolean wasConsumed = false;

			switch (e.getID()) {
				case MouseEvent.MOUSE_MOVED:

					wasConsumed = retargetMouseEvent(e);
					if (!e.isConsumed())
						mouseMoved(e);
					break;

				case MouseEvent.MOUSE_DRAGGED:
					wasConsumed = rowDragged(e);
					break;
			}

			if (!wasConsumed)
				super.processMouseMotionEvent(e);
		}

		private NRow _draggingRow = null; // if null, we're not dragging a row right now
		private NRow _retargetRow;
		private NColumn _retargetColumn;

		public NDragOutline getDropTarget(int x, int y) {
			NRow dropRow = pointToRow(new Point(x,y));
			if (dropRow != null
				&& dropRow.isDroppable()) {

				Rectangle rowBounds = getRowBounds(dropRow);

				return NDragOutline.createOutline(dropRow, new Point(x,y), false,
					getDragPane(), new Dimension(rowBounds.width, rowBounds.height),
					new Point(getLocationOnScreen().x + rowBounds.x,
						getLocationOnScreen().y + rowBounds.y), -1);
			}

			return null;
		}

		private boolean rowDragged(MouseEvent e) {
			if (_draggingRow == null)
				return false;

			NDragOutline rowOutline = getCurrentDragOutline();

			if (rowOutline == null) {  // start dragging the row
				Rectangle rowBounds = getRowBounds(_draggingRow);

				rowOutline = NDragOutline.createOutline(_draggingRow,
					new Point(e.getX() - rowBounds.x, e.getY() - rowBounds.y), true,
					getDragPane(),
					new Dimension(rowBounds.width, rowBounds.height),
					new Point(getLocationOnScreen().x + rowBounds.x,
						getLocationOnScreen().y + rowBounds.y), -1);

				rowOutline.startDrag(e);
			} else {
				Rectangle rowBounds = getRowBounds(_draggingRow);
				rowOutline.setRelativeLocation(e.getX() - rowBounds.x, e.getY() - rowBounds.y);
			}

			return true;
		}

		private void rowReleased(MouseEvent e) {
			NDragOutline rowOutline = getCurrentDragOutline();
			if (rowOutline != null)
				rowOutline.endDrag(e);

			_draggingRow = null;
		}

		public void rowDraggingCancelled() {
			_draggingRow = null;
		}

		private void rowPressed(MouseEvent e) {

			if (_table.getColumnCount() == 0)
				return;

			NRow row = pointToRow(e.getPoint());

			if (row == null)
				return;

			// The drag belongs to the first row pressed. A later press during a drag does not take
			// it over.
			if (_draggingRow == null // if we're already dragging a row, a row that has already been pressed ownes this event
				&& row.isDraggable())
				_draggingRow = row;

			// if x is within the depth*INDENT and depth*INDENT + tree icon width, just toggle the icon
			if (isInTreeIcon(e, row)) {

				if (row.getChildCount() > 0
					&& NPanel.isLeftMouseButton(e))
					row.setExpanded(!row.isExpanded());

			} else {

				// need to offset for icon indent

				int depth = row.getDepth();
				// A press in a row's indent area, left of its tree handle, is ignored.
				if (e.getPoint().x < depth * ROW_INDENT)
					return;

				int columnIndex = pointToColumnIndex(e.getPoint());

				if (e.getClickCount() != 2) {
					boolean rightMouse = (e.getModifiers() & InputEvent.BUTTON3_MASK) > 0;

					// a right click on a selected row keeps the selection, for context menus
					if (!rightMouse
						|| (rightMouse && !row.isSelected())) {

						if ((e.getModifiers() & InputEvent.SHIFT_MASK) == 0)
							_table._shiftRootRow = row;

						if ((e.getModifiers() & InputEvent.CTRL_MASK) > 0) {
							// if selected, check this row off, otherwise, set it to selected
							row.setSelected(!row.isSelected(), false);
							_table.fireOnRowSelectionChanged(true);

						} else if ((e.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
							_table.selectRowRange(_table._shiftRootRow, row);
							_table.fireOnRowSelectionChanged(true);

						} else {
							_table.clearSelectedRows();
							row.setSelected(true);
							_table.fireOnRowSelectionChanged(true);
						}
					}

					_table.setActiveRow(row);

					NColumn column = _table.getColumn(columnIndex);
					_table.setActiveColumn(column);

					// set this column as selected if right mouse button is not on a not-yet-selected column
					if (column != null
						&& (!rightMouse
							|| (rightMouse && !column.isSelected()))) {

						if ((e.getModifiers() & InputEvent.CTRL_MASK) > 0) {
							// if selected, check this column off, otherwise, set it to selected
							column.setSelected(!column.isSelected());
							_table.fireOnColumnSelectionChanged(true);

						} else if (column.isSelected() == false) {
							_table.clearSelectedColumns();
							column.setSelected(true);
							_table.fireOnColumnSelectionChanged(true);
						}
					}

					boolean cellSelected = _table.isCellSelected(
						new CellLocation(_table.getActiveRow(), _table.getActiveColumn()));

					if (!rightMouse
						|| (rightMouse && !cellSelected)) {

						if ((e.getModifiers() & InputEvent.CTRL_MASK) > 0) {
							// if selected, check this cell off, otherwise, set it to selected
							if (cellSelected)
								_table.removeSelectedCell(_table.getActiveRow(),
									_table.getActiveColumn(), true);
							else
								_table.addSelectedCell(_table.getActiveRow(),
									_table.getActiveColumn(), true);
							_table.fireOnCellSelectionChanged(true);
	
						} else {
							_table.clearSelectedCells();
							_table.addSelectedCell(_table.getActiveRow(),
								_table.getActiveColumn(), true);
	
							_table.fireOnCellSelectionChanged(true);
						}
					}
				}

				if ((e.getClickCount() == 2 && NPanel.isLeftMouseButton(e))
					|| (e.getClickCount() == 1 && _table.isActiveTracking())) {
					_table.fireOnActivation(_table.getActiveRow(), true);
					_table.fireOnActivation(new CellLocation(_table.getActiveRow(),
						_table.getActiveColumn()), true);
				}

				// double click starts editing
				if (e.getClickCount() == 2 && NPanel.isLeftMouseButton(e)
					&& !_table.isQuickEditMode() /* as insurance */)
					_table.startEditing(row, columnIndex);
			}
		}

		/**
		 * whether the event is over the tree handle of the row
		 */
		private boolean isInTreeIcon(MouseEvent e, NRow row) {
			int depth = row.getDepth();
			int iconWidth = _maxTreeHandleSize.width;
			int pointX = e.getPoint().x;

			if (_table._hasLockedColumns)
				pointX += getLocation().x;

			// A leaf with no leaf image has no handle area, so a press there goes to the cell.
			if (row.getChildCount() == 0
				&& _leafImage == null)
				iconWidth = 0;

			int x = depth * ROW_INDENT;

			if (pointX >= x && pointX <= x + iconWidth)
				return true;

			return false;
		}

		/**
		 * hit the row and column, and pass this event to the cell renderer's component
		 */
		private boolean retargetMouseEvent(MouseEvent e) {
			NRow oldRow = _retargetRow;
			NColumn oldColumn = _retargetColumn;

			// reset these on the event that they need reseting
			if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				// The press sets the target cell. The release is sent to that same cell even if
				// the mouse has moved, and with no target cell set, the release is not retargeted.
				_retargetRow = null;
				_retargetColumn = null;
			} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				// a release only gets retargeted to the cell set on the press

				if (_retargetRow == null || _retargetColumn == null)
					return false;
			}

			if (_table.getColumnCount() == 0)
				return false;

			Point p = new Point(e.getX(), e.getY());

			NRow row = pointToRow(p);

			if (row == null) {
				return false;
			}

			int columnIndex = pointToColumnIndex(p);

			if (isInTreeIcon(e, row))
				return false;

			if (e.getID() == MouseEvent.MOUSE_PRESSED
				|| e.getID() == MouseEvent.MOUSE_MOVED) {

				_retargetRow = row;
				_retargetColumn = _table.getColumn(columnIndex);
			} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				row = _retargetRow;
				columnIndex = _table.getColumnIndex(_retargetColumn);
			}

			NCellRenderer renderer = _table.getRenderer(row, columnIndex);

			if (renderer == null)
				return true;

			// A heavyweight cell gets real mouse events as a child component, so the event is only
			// marked handled here.
			if (renderer.isHeavyweightRenderer())
				return true;

			Object value = row.getValue(columnIndex);

			NCellRendererContext context = new NCellRendererContext(_table, row,
				_table.getColumn(columnIndex), value, false);

			Component component = _table.getComponent(renderer, context);

			if (!renderer.isHeavyweightRenderer()) {
				Rectangle bounds = _table.getCellBounds(context.getRow(),
					context.getColumn());
				component.setLocation(bounds.x, bounds.y);
			}

			// When the mouse moves into a different cell, that cell's component gets MOUSE_ENTERED
			// first. No matching exit is sent to the old cell.
			if (e.getID() == MouseEvent.MOUSE_MOVED
				&& component.isVisible()
				&& oldRow != null && oldColumn != null
				&& (oldRow != _retargetRow || oldColumn != _retargetColumn)) {

				MouseEvent e2 = new MouseEvent(component,
					MouseEvent.MOUSE_ENTERED, e.getWhen(), e.getModifiers(),
					p.x, p.y, e.getClickCount(), e.isPopupTrigger());

				component.dispatchEvent(e2);
			}


			MouseEvent e2 = new MouseEvent(component, e.getID(), e.getWhen(),
				e.getModifiers(), p.x, p.y, e.getClickCount(),
				e.isPopupTrigger());

			// only dispatch to visible components
			if (component.isVisible())
				component.dispatchEvent(e2);

			if (e2.isConsumed())
				e.consume();

			return true;
		}

		/**
		 * returns the row at the point, the point is moved into the row's coordinates
		 */
		private NRow pointToRow(Point p) {
			return pointToRow(p, _table.getRootRowData());
		}

		/**
		 * returns the index of a column that this point is on
		 */
		private int pointToColumnIndex(Point p) {

			for (int i = 0; i < _table.getColumnCount(); i++) {
				NColumn column = _table.getColumnOnScreen(i);

				// Locked columns are matched in viewport space. p.x is shifted by the view's x
				// before the test and shifted back after, because p is changed as the walk goes
				// on.
				if (column.isLocked())
					p.x += getLocation().x;

				if (p.x < _table.getColumnWidth(column, true))
					return _table.getColumnIndex(column);

				p.x -= _table.getColumnWidth(column, true);

				if (column.isLocked())
					p.x -= getLocation().x;
			}

			// A point right of all the columns maps to the last model column.
			return _table.getColumnCount() - 1;
		}

		/**
		 * returns the row at the point, searching rowData and its showing
		 * descendants; the heights of the passed rows are subtracted from p.y
		 */
		private NRow pointToRow(Point p, NRow rowData){

			if (!rowData.isVisible())
				return null;

			if (rowData != _table.getRootRowData()) {
				// p.y is reduced by each row passed, so on return it holds the y offset inside the
				// matched row. The caller's Point is changed.
				if (p.y < _table.getRowHeight(rowData))
					return rowData;

				p.y -= _table.getRowHeight(rowData);
			}

			if (rowData.isExpanded()) {
				for (int i = 0; i < rowData.getChildCount(); i++) {
					NRow returnRow = pointToRow(p, rowData.getChild(i));

					if (returnRow != null)
						return returnRow;
				}

				return null;
			} else
				return null;
		}

		protected void rowImageSet(Image image) {
			if (image != null) {
				synchronized (_maxTreeHandleSize) {
					_maxTreeHandleSize.width = Math.max(_maxTreeHandleSize.width,
												image.getWidth(_rowImageListener));
					_maxTreeHandleSize.height = Math.max(_maxTreeHandleSize.height,
												image.getHeight(_rowImageListener));
				}
			}

			revalidate();
			repaint();
		}

		/**
		 * grows the tree handle size as row images load
		 */
		private class RowImageListener implements ImageObserver {
			public boolean imageUpdate(Image img, int flags,
				int x, int y, int w, int h) {

				synchronized (_maxTreeHandleSize) {
					if ((flags & ImageObserver.WIDTH) > 0)
						_maxTreeHandleSize.width = Math.max(_maxTreeHandleSize.width, w);

					if ((flags & ImageObserver.HEIGHT) > 0)
						_maxTreeHandleSize.height = Math.max(_maxTreeHandleSize.height, h);
				}

				// Returning false tells AWT to stop sending updates once the image has fully
				// loaded, failed or been aborted.
				if ((flags & ImageObserver.ALLBITS | flags & ImageObserver.ERROR |
					flags & ImageObserver.ABORT) > 0)
					return false;

				return true;
			}
		}

		public void setLeafImage(Image image) {
			_leafImage = image;
			rowImageSet(image);
		}

		public void setExpandedImage(Image image) {
			_expandedImage = image;
			rowImageSet(image);
		}

		public void setCollapsedImage(Image image) {
			_collapsedImage = image;
			rowImageSet(image);
		}

		private Image getImage(NRow rowData) {
			if (rowData.getChildCount() <= 0) {
				return (rowData.getLeafImage() == null) ? _leafImage : rowData.getLeafImage();
			} else {
				if (rowData.isExpanded())
					return (rowData.getExpandedImage() == null) ? _expandedImage : rowData.getExpandedImage();
				else
					return (rowData.getCollapsedImage() == null) ? _collapsedImage : rowData.getCollapsedImage();
			}
		}

		/**
		 * returns the bounds of row in the table view
		 */
		public Rectangle getRowBounds (NRow row) {
			Rectangle bounds = new Rectangle(0,0,0,0);

			// start with the height of the passed in row, add the height of it's previous showing
			// rows to find the correct Y

			bounds.height = _table.getRowHeight(row);

			// The y is the sum of the heights of all showing rows above this one. That takes time
			// in proportion to the row's position, and it runs on every call.
			while ((row = row.getPreviousShowing()) != null && row != _table.getRootRowData()) {
				bounds.y += _table.getRowHeight(row);
			}

			bounds.x = 0;
			bounds.width = getWidth();
			return bounds;
		}

		/**
		 * returns the bounds of column, relative to the table view
		 *
		 * if adjustForLockedColumns is set to true, and the column being asked
		 * for is not locked, and the locked columns are covering up the part
		 * of the table view that corresponds to that column, the column bounds
		 * are moved past the locked columns, with a one pixel width if the
		 * column's left side is covered
		 */
		public Rectangle getColumnBounds (NColumn column, boolean adjustForLockedColumns) {
			Rectangle bounds = new Rectangle(0,0,0,0);
			bounds.width = _table.getColumnWidth(column, true);

			int lockedColumnWidths = 0;
			int index = 0;
			NColumn screenColumn;

			int columnWidth;
			// The loop ends only when the column is found in screen order. A column not in
			// _screenOrderColumns makes getColumnOnScreen return null and fail.
			while (true) {
				screenColumn = _table.getColumnOnScreen(index);
				columnWidth = _table.getColumnWidth(screenColumn, true);

				if (screenColumn.isLocked()) {
					bounds.x -= getLocation().x;
					lockedColumnWidths += columnWidth;
				}

				if (column == screenColumn) {

					if (!column.isLocked() && adjustForLockedColumns) {

						columnWidth = _table.getColumnWidth(column, true);

						// A non-locked column whose left edge is under the locked columns is given
						// a width of 1 and shifted left, so scrolling it into view moves it out
						// from under them.
						if (bounds.x + getLocation().x < lockedColumnWidths) {
							bounds.x -= lockedColumnWidths;
							bounds.width = 1;

						} else if (columnWidth + lockedColumnWidths >
							_table.getViewport().getSize().width)
							bounds.x -= lockedColumnWidths;
					}

					bounds.y = 0;
					bounds.height = getHeight();
					return bounds;
				}

				bounds.x += columnWidth;

				if (screenColumn.isLocked())
					bounds.x += getLocation().x;

				index++;
			}
		}
	}

	private static class NTreeTableHeaderView extends NPanel
		implements LayoutManager, ActionListener {

		NTreeTable _table;

		private Component _resizingHeader = null; // set if we're resizing a column header
		private Component _draggingHeader = null; // header of the column being dragged
		private Cursor _oldHeaderCursor = null;

		private NColumn _draggingColumn = null;
		private NDragOutline _columnDragOutline; // see _draggingColumn
		private Point _initialMouseDragLocation; // for keeping track of where the mouse was when we started
										 // dragging our column

		public NTreeTableHeaderView(ApplicationContext context, NTreeTable table) {
			super(context);
			_table = table;
			setLayout(this);
		}

		protected void addImpl(Component component, Object constraints, int index) {

			if (component instanceof NButton) {
				((NButton)component).addActionListener(this);
				component.addMouseListener(this);
				component.addMouseMotionListener(this);
			}

			super.addImpl(component, constraints, index);
		}

		public void actionPerformed(ActionEvent e) {
			NButton b = (NButton)e.getSource();
			int index = getChildIndex(b);

			NColumn column = _table.getColumnOnScreen(index);

			if (!column.isSortable())
				return;

			if (_table.fireOnSort(column)) {
				int sortOrder = column.getSortOrder();

				// A click cycles the column between orders 2 and 3, never back to 1. If any
				// listener returns false, it has handled the sort, and only the existing sorted
				// columns are reapplied.
				if (sortOrder == NColumn.SORT_ASCENDING)
					sortOrder = NColumn.SORT_DESCENDING;
				else
					sortOrder = NColumn.SORT_ASCENDING;

				column.setSortOrder(sortOrder);
			} else {
				// a listener handled the sort, so just resort by the sorted columns
				_table.sortColumns(null);
			}
		}

		public void mouseMoved(MouseEvent e) {

			if (e.getSource() != this
				&& _resizingHeader == null) {

				Component source = (Component)e.getSource();

				// show a resize cursor near the right edge of a header
				if (isPointInHeaderResizeArea(e.getPoint(), source))
					source.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
				else
					source.setCursor(_oldHeaderCursor);
			}

			super.mouseMoved(e);
		}

		public void mouseDragged(MouseEvent e) {
			// see if we should be resizing the columns
			if (_resizingHeader != null) {
				int index = getChildIndex(_resizingHeader);
				NColumn column = _table.getColumnOnScreen(index);

				// size to where the mouse is now
				column.setWidth(e.getX());

			} else if (_table.getCanSwapColumns()) {
				if (_draggingColumn == null) {
					// start dragging the column

					int index = getChildIndex((Component)e.getSource());
					NColumn column = _table.getColumnOnScreen(index);

					if (column.isLocked())
						return;

					_draggingHeader = (Component)e.getSource();
					_draggingColumn = column;
					_columnDragOutline = NDragOutline.createDragOutline((NPanel)getComponent(index), e.getPoint(), 1);
					_columnDragOutline.setSize(_columnDragOutline.getSize().width,
						_table.getHeight() - _table.getInsets().top - _table.getInsets().bottom);

					_initialMouseDragLocation = e.getPoint();

				} else {

					// During the drag, the outline follows the mouse horizontally only. The drop
					// target is the header under the outline, found at y=1.
					_columnDragOutline.setRelativeLocation(e.getX(), _initialMouseDragLocation.y);

					Point mouseLocation = new Point(
						_columnDragOutline.getRelativeLocation().x, 1);

					mouseLocation.x += _draggingHeader.getBounds().x + _initialMouseDragLocation.x;

					Component component = getComponentAt(mouseLocation.x, mouseLocation.y);

					if (component != _draggingHeader && component != null) {
						int headerIndex = getChildIndex(component);
						NColumn column = _table.getColumnOnScreen(headerIndex);

						if (!column.isLocked())
							NDragOutline.createDropOutline((NPanel)component);
					}
				}
			}

			super.mouseDragged(e);
		}

		public void mouseReleased(MouseEvent e) {
			if (_resizingHeader != null) {
				_resizingHeader.setCursor(_oldHeaderCursor);
				_resizingHeader = null;
			}

			if (_draggingColumn != null) {
				Point mouseLocation = new Point(_columnDragOutline.getRelativeLocation().x, 1);
				mouseLocation.x += _draggingHeader.getBounds().x + _initialMouseDragLocation.x;
				Component component = getComponentAt(mouseLocation.x, mouseLocation.y);

				if (component != null && component != _draggingHeader) {
					int index = getChildIndex(component);
					NColumn column = _table.getColumnOnScreen(index);
	
					if (!column.isLocked())
						_table.moveColumn(_draggingColumn, index);
				}

				_draggingColumn = null;
				_draggingHeader = null;

				if (_columnDragOutline != null)
					_columnDragOutline.endDrag(e);
			}

			super.mouseReleased(e);
		}

		public void mouseExited(MouseEvent e) {

			if (e.getSource() != this
				&& _resizingHeader == null) {
				((Component)e.getSource()).setCursor(_oldHeaderCursor);
			}

			super.mouseExited(e);
		}

		public void mouseEntered(MouseEvent e) {

			if (e.getSource() != this
				&& _resizingHeader == null) {
				Component source = (Component)e.getSource();
				_oldHeaderCursor = source.getCursor();

				// near the right edge of a header, set cursor to a resize cursor
				if (isPointInHeaderResizeArea(e.getPoint(), source))
					source.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			}

			super.mouseEntered(e);
		}

		public void mousePressed(MouseEvent e) {

			if (e.isConsumed())
				return;

			// if pressed on the right edge of this component, set the resizingHeader
			if (e.getSource() != this) {
				Component source = (Component)e.getSource();
				if (isPointInHeaderResizeArea(e.getPoint(), source))
					_resizingHeader = source;
			}

			super.mousePressed(e);
		}

		private boolean isPointInHeaderResizeArea(Point point, Component component) {
			if (!_table.getColumnsResizable())
				return false;

			// left-right mouse boundaries
			if (point.x > component.getSize().width - 4 &&
				point.x <= component.getSize().width)
				return true;

			return false;
		}

		public Dimension preferredLayoutSize(Container parent) {
			Dimension d = new Dimension(0,0);

			for (int i = 0; i < _table.getColumnCount(); i++) {
				NColumn column = _table.getColumn(i);

				d.width += _table.getColumnWidth(column, false);

				NButton header = column.getHeader();

				if (header != null)
					d.height = Math.max(d.height, header.getPreferredSize().height);
			}
			return d;
		}

		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}

		public void layoutContainer(Container parent) {
			int x = 0;
			for (int i = 0; i < _table.getColumnCount(); i++) {
				NColumn column = _table.getColumnOnScreen(i);

				int width = _table.getColumnWidth(column, true);

				// A locked header keeps the same x while the header row scrolls, the same way
				// locked columns are handled in the table view.
				if (column.isLocked())
					x -= getLocation().x;

				NButton header = column.getHeader();

				if (header != null)
					header.setBounds(x, 0, width, parent.getSize().height);

				x += width;

				if (column.isLocked())
					x += getLocation().x;
			}
		}

		public void paint (Graphics g) {

			// this is here so that adjusting column widths will redraw locked column bounds
			if (_table._hasLockedColumns)
				layoutContainer(getParent());

			super.paint(g);
		}

		public void addLayoutComponent(String name, Component component) {}
		public void removeLayoutComponent(Component component) {}
	}

	public static class CellLocation {
		public CellLocation(NRow row, NColumn column) {
			_row = row;
			_column = column;
		}

		public NRow _row;
		public NColumn _column;

		public boolean equals(Object other) {
			if (other instanceof CellLocation) {
				CellLocation location = (CellLocation)other;
				// Equality is by identity of the row and column objects, so a new CellLocation for
				// the same cell matches one already in _selectedValueObjects. hashCode is not
				// overridden, so these must not be used as Hashtable keys.
				return _row == location._row && _column == location._column;
			}

			return super.equals(other);
		}
	}

	// Members the xal table bridges use.

	private int _type = 1;
	boolean _alignRowImagesToTop = false;
	private int _navigationWrapPolicy = 3;
	private int _dragSelectionEnabled = -1;
	private int _allowScrollToSelected = -1;
	private boolean _allowSameKeyMatch = false;

	/** 1 = tree table, 2 = table, 3 = tree, 4 = list box: the kind of table the markup named. */
	public void setType(int type) {
		_type = type;
	}

	public int getType() {
		return _type;
	}

	public void setAlignRowImagesToTop(boolean top) {
		_alignRowImagesToTop = top;
		repaint();
	}

	/** Unit 1 = em (the table's font size), 3 = a fraction of the table's height. */
	public void setRelativeRowHeight(float value, int unit) {
		setRowHeight(Math.round(unit == 3 ? value * getHeight() : value * getFontSize()));
	}

	/** 3 = wrap both ways, 2 = vertically, 1 = horizontally, 0 = never. */
	public void setNavigationWrapPolicy(int policy) {
		_navigationWrapPolicy = policy;
		_wrapHorizontal = (policy & 1) != 0;
		_wrapVertical = (policy & 2) != 0;
	}

	/** Tri-state: 1 on, 0 off, -1 the table's default. */
	public void setDragSelectionEnabled(int enabled) {
		_dragSelectionEnabled = enabled;
	}

	public void setAllowScrollToSelected(int allow) {
		_allowScrollToSelected = allow;
	}

	public void setAllowSameKeyMatch(boolean allow) {
		_allowSameKeyMatch = allow;
	}

	public Object getValue(NRow row, NColumn column) {
		return row.getValue(getColumnIndex(column));
	}

	public Object getValue(NRow row, int column) {
		return row.getValue(column);
	}

	/** Takes the header button off the column. */
	public void removeHeader(NColumn column) {
		NButton header = column.getHeader();
		column.clearHeader();
		if (header != null) {
			_headerView.removeHeader(header);
			revalidateAll();
		}
	}

	public Vector getSelectedColumns() {
		return _selectedColumns;
	}

	public int getActiveRowIndex() {
		return _activeRow == null ? -1 : _activeRow.getIndex();
	}

	public int getActiveColumnIndex() {
		return getColumnIndex(_activeColumn);
	}

	public void notifyFocusListeners(java.awt.event.FocusEvent e) {
		processFocusEvent(e);
	}

	public int getDragSelectionEnabled() {
		return _dragSelectionEnabled;
	}

	/** Tables without row groups have none. */
	protected boolean isRowInOneSelectedRowGroup(NRow row) {
		return false;
	}

	/** Makes the last selected row active again when no row is active. */
	void restoreActiveRow() {
		if (_activeRow == null && _selectedRows.size() > 0)
			setActiveRow((NRow)_selectedRows.lastElement());
	}

	void fireAccessibleTableSelectionChange() {
		// Only an accessible context already created is told.
		if (accessibleContext instanceof com.obnonor.client.component.accessible.treetable.AccessibleNTree)
			((com.obnonor.client.component.accessible.treetable.AccessibleNTree)accessibleContext).fireTreeTableSelectionChange();
	}

	void fireOnCellClick(MouseEvent e, NRow row, NColumn column, Object value) {
		for (int i = 0; i < _selectionListeners.size(); i++)
			((NTreeTableListener)_selectionListeners.elementAt(i)).onCellClicked(e, this, row, column, value);
	}

	void fireOnCellMouseDown(MouseEvent e, NRow row, NColumn column, Object value) {
		for (int i = 0; i < _selectionListeners.size(); i++)
			((NTreeTableListener)_selectionListeners.elementAt(i)).onCellMouseDown(e, this, row, column, value);
	}

	void fireOnCellMouseUp(MouseEvent e, NRow row, NColumn column, Object value) {
		for (int i = 0; i < _selectionListeners.size(); i++)
			((NTreeTableListener)_selectionListeners.elementAt(i)).onCellMouseUp(e, this, row, column, value);
	}

	/**
	 * Selects the columns (column mode) and the cells (cell mode) of the rectangle between the two
	 * cells, in screen column order and showing row order.
	 */
	public void selectCellRange(CellLocation firstLocation, CellLocation lastLocation) {
		if (firstLocation == null || lastLocation == null
			|| firstLocation._column == null || lastLocation._column == null)
			return;

		int first = getColumnOnScreenIndex(firstLocation._column);
		int last = getColumnOnScreenIndex(lastLocation._column);
		int firstColumn = Math.min(first, last);
		int lastColumn = Math.max(first, last);

		if (isSelectionMode(SELECTION_COLUMN)) {
			clearSelectedColumns();
			for (int i = firstColumn; i <= lastColumn; i++)
				getColumnOnScreen(i).setSelected(true);
		}

		if (isSelectionMode(SELECTION_CELL) && firstLocation._row != null && lastLocation._row != null) {
			Vector rows = getShowingRowRange(firstLocation._row, lastLocation._row);
			if (rows == null)
				return;

			clearSelectedCells();
			for (int i = 0; i < rows.size(); i++)
				for (int j = firstColumn; j <= lastColumn; j++)
					addSelectedCell((NRow)rows.elementAt(i), getColumnOnScreen(j), true);
		}
	}

	/** Scrolls so that as much as fits of the rows is shown, starting with the first. */
	void scrollToRows(Vector rows) {
		Rectangle bounds = null;
		for (int i = 0; i < rows.size(); i++) {
			Rectangle rowBounds = _view.getRowBounds((NRow)rows.elementAt(i));
			bounds = bounds == null ? rowBounds : bounds.union(rowBounds);
		}
		if (bounds != null)
			scrollViewRectToVisible(bounds);
	}

	/** Whether the column may take this sort order; every order is allowed here. */
	boolean canColumnSort(NColumn column, int nextOrder) {
		return true;
	}

	/** The column index of a value of the row. */
	public int getColumnIndex(NRow row, Object value) {
		return row.getValueIndex(value);
	}
}
