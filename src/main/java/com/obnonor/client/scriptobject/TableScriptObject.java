/*
 * Exposes an NTreeTable to scripts: it reads counts, rows, columns, cell values, colours and
 * settings, and simulates user actions on rows and cells. Rows are addressed by index among the
 * root row's direct children through getNRowAt. Columns are addressed either by full index or by
 * on-screen index. Every returned row, column, value or colour is wrapped through
 * ScriptObjectManager.createScriptObject. Selecting, double-clicking and editing take the row or
 * cell bounds from the table and fire a mouse event at their centre on the viewport's view panel;
 * editing then sends keystrokes.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NScrollbar;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;

import java.awt.Rectangle;
import java.util.Vector;

/**
 * Table script object for the NTreeTable control
 */

public class TableScriptObject extends PanelScriptObject
{

	TableScriptObject(Object componentObject)
	{
		super(componentObject);
	}

	public int getRowCount()
	{
		// Counts only the root's direct children, the same index space used by getNRowAt, getRows
		// and the other row-index methods.
		int rows = 0;
		NRow root = getTreeTable().getRootRowData();
		if (root != null)
		{
			rows = root.getChildCount();
		}
		return rows;
	}

	public int getColumnCount()
	{
		int numCols = 0;
		NTreeTable table = getTreeTable();
		if (table != null)
		{
			numCols = table.getColumnCount();
		}
		return numCols;
	}

	public int getVisibleColumnCount()
	{
		int numCols = 0;
		NTreeTable table = getTreeTable();
		if (table != null)
		{
			// Counts only the columns on screen, which matches the indexes of getVisibleColumns
			// and getVisbleColumnAt rather than those of getColumnAt.
			numCols = table.getColumnsOnScreenCount();
		}
		return numCols;
	}

	/**
	 * method to select a row
	 * 
	 * @param rowIndex
	 */
	public void selectRowAt(int rowIndex)
	{
		NRow childRow = getNRowAt(rowIndex);
		if (childRow != null)
			selectRow(childRow);
	}

	/**
	 * method to select a cell
	 * 
	 * @param rowIndex
	 * @param columnIndex
	 */
	public void selectCellAt(int rowIndex, int columnIndex)
	{
		NRow rowObj = getNRowAt(rowIndex);
		// The column index is resolved against all columns, not just the visible ones.
		NColumn colObj = getTreeTable().getColumn(columnIndex);

		selectCell(rowObj, colObj);
	}

	public Object getObjectAt(int rowIndex, int columnIndex)
	{
		Object objReturn = null;
		NRow childRow = getNRowAt(rowIndex);

		if (childRow != null)
		{
			// The column index is checked against this row's own value count, so a short row gives
			// null for trailing columns.
			if (columnIndex >= 0 && columnIndex < childRow.getValueCount())
			{
				Object valueObject = childRow.getValue(columnIndex);
				if (valueObject != null)
				{
					objReturn = ScriptObjectManager.createScriptObject(valueObject);
				}
			}
		}

		return objReturn;
	}

	public void doubleClickCellAt(int rowIndex, int columnIndex)
	{

		NRow rowObj = getNRowAt(rowIndex);
		NColumn colObj = getTreeTable().getColumn(columnIndex);

		doubleClickCell(rowObj, colObj);
	}

	// In quick edit mode a single click starts editing; otherwise a double click is used.
	public void editCellAt(int rowIndex, int columnIndex, String value)
	{
		NRow rowObj = getNRowAt(rowIndex);
		NColumn colObj = getTreeTable().getColumn(columnIndex);
		boolean quickEdit = getTreeTable().isQuickEditMode();

		if (quickEdit)
		{
			selectCell(rowObj, colObj);
		}
		else
		{
			doubleClickCell(rowObj, colObj);
		}
		// The keystrokes of the value, and then Enter, are sent only after the click or double
		// click, so they reach whatever has focus once the cell has been activated.
		fireKeys(value);
		fireKey("Enter");

	}

	public Vector getRows()
	{
		Vector rows = new Vector();
		NRow root = getTreeTable().getRootRowData();
		if (root != null)
		{
			NRow childRow = null;
			int count = root.getChildCount();
			for (int i = 0; i < count; i++)
			{
				childRow = root.getChild(i);
				// Null children are skipped, so the result can be shorter than getRowCount and its
				// positions need not match row indexes.
				if (childRow != null)
				{
					rows.add(ScriptObjectManager.createScriptObject(childRow));
				}
			}
		}

		return rows;
	}

	public Object getRowAt(int row)
	{
		Object retObj = null;
		NRow childRow = getNRowAt(row);

		if (childRow != null)
		{
			retObj = ScriptObjectManager.createScriptObject(childRow);
		}

		return retObj;
	}

	public Object getSelectedRow()
	{
		Object retObject = null;
		NRow selectedRow;
		Vector vRows = getTreeTable().getSelectedRows();
		// Null is returned both when nothing is selected and when several rows are;
		// getSelectedRows covers multi-selection.
		if (vRows != null && vRows.size() == 1)
		{
			selectedRow = (NRow) vRows.elementAt(0);
			retObject = ScriptObjectManager.createScriptObject(selectedRow);
		}
		return retObject;
	}

	public Vector getSelectedRows()
	{
		Vector vSelectedRows = new Vector();
		NRow selectedRow;
		Object scriptObject;
		Vector vRows = getTreeTable().getSelectedRows();
		if (vRows != null)
		{
			for (int i = 0; i < vRows.size(); i++)
			{
				selectedRow = (NRow) vRows.elementAt(i);
				scriptObject = ScriptObjectManager.createScriptObject(selectedRow);
				vSelectedRows.add(scriptObject);
			}
		}
		return vSelectedRows;
	}

	public Vector getColumns()
	{
		Vector columns = new Vector();
		NTreeTable table = getTreeTable();
		int columnCount = table.getColumnCount();
		Object column = null;
		// Columns are wrapped in index order, so position i in the result corresponds to
		// getColumnAt(i).
		for (int i = 0; i < columnCount; i++)
		{
			column = table.getColumn(i);
			columns.add(ScriptObjectManager.createScriptObject(column));
		}
		return columns;

	}

	public Vector getVisibleColumns()
	{
		Vector columns = new Vector();
		NTreeTable table = getTreeTable();
		int columnCount = table.getColumnsOnScreenCount();
		Object column = null;
		for (int i = 0; i < columnCount; i++)
		{
			// Indexes here follow on-screen order, which is why getVisibleColumnsOnScreen's count,
			// not the full column count, bounds the loop.
			column = table.getColumnOnScreen(i);
			columns.add(ScriptObjectManager.createScriptObject(column));
		}
		return columns;
	}

	public Object getColumnAt(int columnIndex)
	{
		Object columnObj = null;

		Object column = getTreeTable().getColumn(columnIndex);
		if (column != null)
		{
			columnObj = ScriptObjectManager.createScriptObject(column);
		}
		return columnObj;
	}

	public Object getVisbleColumnAt(int index)
	{
		Object columnObj = null;

		Object column = getTreeTable().getColumnOnScreen(index);
		if (column != null)
		{
			columnObj = ScriptObjectManager.createScriptObject(column);
		}
		return columnObj;
	}

	public Object getFooterRow()
	{
		Object footerObj = null;

		Object footerRow = getTreeTable().getFooterRow();
		if (footerRow != null)
		{
			footerObj = ScriptObjectManager.createScriptObject(footerRow);
		}
		return footerObj;
	}

	/**
	 * Each colour getter wraps whatever the tree table returns and gives null when the table has
	 * no value set.
	 */
	public Object getAltFontColor()
	{
		Object retObject = null;
		Object c = getTreeTable().getAlternateRowForeground(); 
		if (c != null)
		{
			retObject = ScriptObjectManager.createScriptObject(c);
		}
		return retObject;
	}

	public Object getAlttBackgorundColor()
	{
		Object retObject = null;
		Object c = getTreeTable().getAlternateRowBackgroundPattern(); 
		if (c != null)
		{
			retObject = ScriptObjectManager.createScriptObject(c);
		}
		return retObject;

	}

	public Object getHighlightFontColor()
	{
		Object retObject = null;
		Object c = getTreeTable().getHighlightForeground(); 
		if (c != null)
		{
			retObject = ScriptObjectManager.createScriptObject(c);
		}
		return retObject;
	}

	public Object getHighlightBackgorundColor()
	{
		Object retObject = null;
		Object c = getTreeTable().getHighlightBackgroundPattern(); 
		if (c != null)
		{
			retObject = ScriptObjectManager.createScriptObject(c);
		}
		return retObject;
	}

	public Object getHorizontalLineColor()
	{
		Object retObject = null;
		Object c = getTreeTable().getHorizontalLineColor(); 
		if (c != null)
		{
			retObject = ScriptObjectManager.createScriptObject(c);
		}
		return retObject;
	}

	public Object getVerticalLineColor()
	{
		Object retObject = null;
		Object c = getTreeTable().getVerticalLineColor(); 
		if (c != null)
		{
			retObject = ScriptObjectManager.createScriptObject(c);
		}
		return retObject;
	}

	public Object getTreeLineColor()
	{
		Object retObject = null;
		Object c = getTreeTable().getTreeLineColor(); 
		if (c != null)
		{
			retObject = ScriptObjectManager.createScriptObject(c);
		}
		return retObject;
	}

	public int getKeyMatchReset()
	{
		return getTreeTable().getKeyMatchResetDelay();
	}

	public boolean getQuickEdit()
	{
		return getTreeTable().getQuickEdit();
	}

	public boolean getResizeColumns()
	{
		return getTreeTable().getColumnsResizable();
	}

	public String getSelectionMode()
	{
		String strReturn = XmlTokens.NONE;
		int selectionMode = getTreeTable().getSelectionMode();

		// The mode is matched as one single-or-multi flag combined with one cell, column or row
		// flag. For example, SELECTION_MULTI | SELECTION_ROW gives MULTI_ROW, while any other
		// combination leaves XmlTokens.NONE.
		switch (selectionMode)
		{
			case NTreeTable.SELECTION_SINGLE | NTreeTable.SELECTION_CELL :
			{
				strReturn = XmlTokens.SINGLE_CELL;
				break;
			}
			case NTreeTable.SELECTION_MULTI | NTreeTable.SELECTION_CELL :
			{
				strReturn = XmlTokens.MULTI_CELL;
				break;
			}
			case NTreeTable.SELECTION_SINGLE | NTreeTable.SELECTION_COLUMN :
			{
				strReturn = XmlTokens.SINGLE_COLUMN;
				break;
			}
			case NTreeTable.SELECTION_MULTI | NTreeTable.SELECTION_COLUMN :
			{
				strReturn = XmlTokens.MULTI_COLUMN;
				break;
			}
			case NTreeTable.SELECTION_SINGLE | NTreeTable.SELECTION_ROW :
			{
				strReturn = XmlTokens.SINGLE_ROW;
				break;
			}
			case NTreeTable.SELECTION_MULTI | NTreeTable.SELECTION_ROW :
			{
				strReturn = XmlTokens.MULTI_ROW;
				break;
			}
		}
		return strReturn;
	}

	public int getRowHeight()
	{
		return getTreeTable().getRowHeight();
	}

	public boolean getSwapColumns()
	{
		return getTreeTable().getCanSwapColumns();
	}

	public String getSortType()
	{
		String strReturn = "";
		int sortType = getTreeTable().getSortMode();

		// Quick sort is reported as the unstable token and insertion sort as the stable one; any
		// other mode gives the empty string.
		switch (sortType)
		{
			case NTreeTable.QUICK_SORT :
			{
				strReturn = XmlTokens.SORT_UNSTABLE;
				break;
			}
			case NTreeTable.INSERTION_SORT :
			{
				strReturn = XmlTokens.SORT_STABLE;
				break;
			}
		}
		return strReturn;
	}

	public ScrollBarScriptObject getHorizontalScrollBar()
	{
		return getTableScrollbar(true);
	}

	public ScrollBarScriptObject getVerticalScrollBar()
	{
		return getTableScrollbar(false);
	}

	protected NTreeTable getTreeTable()
	{
		return (NTreeTable) (_componentObject);
	}

	protected ScrollBarScriptObject getTableScrollbar(boolean horizontal)
	{

		NScrollbar scrollBar = null;
		// True picks the horizontal bar and false the vertical bar.
		if (horizontal)
		{
			scrollBar = getTreeTable().getHorizontalScrollBar();
		}
		else
		{
			scrollBar = getTreeTable().getVerticalScrollBar();
		}

		ScrollBarScriptObject retObj = null;
		if (scrollBar != null)
		{
			Object scriptObj = ScriptObjectManager.createScriptObject(scrollBar);
			// If the manager wraps the bar in some other script object type, the method returns
			// null rather than failing on the cast.
			if (scriptObj != null && scriptObj instanceof ScrollBarScriptObject)
			{
				retObj = (ScrollBarScriptObject) scriptObj;
			}
		}
		return retObj;
	}

	protected NRow getNRowAt(int row)
	{
		NRow childRow = null;
		NRow root = getTreeTable().getRootRowData();
		if (root != null)
		{
			// Only top-level rows are reachable by index; nested rows under expanded nodes are not
			// counted.
			childRow = root.getChild(row);
		}
		return childRow;
	}

	protected void selectRow(NRow row)
	{
		NTreeTable treeTable = getTreeTable();
		Rectangle rBounds = treeTable.getRowBounds(row);
		// Events are fired at the panel shown in the table's viewport, with the bounds from the
		// tree table used as coordinates within it.
		NPanel treeTableView = (NPanel) treeTable.getViewport().getView();

		// click at the centre of the row bounds
		int x = rBounds.x + rBounds.width / 2;
		int y = rBounds.y + rBounds.height / 2;

		fireClick(treeTableView, x, y);
	}

	protected void selectCell(NRow row, NColumn col)
	{
		NTreeTable treeTable = getTreeTable();
		Rectangle rBounds = treeTable.getCellBounds(row, col);
		NPanel treeTableView = (NPanel) treeTable.getViewport().getView();

		// With bounds x=10, y=40, width=100, height=20 the click lands at (60, 50); integer
		// division rounds odd sizes down.
		int x = rBounds.x + rBounds.width / 2;
		int y = rBounds.y + rBounds.height / 2;

		fireClick(treeTableView, x, y);
	}

	/**
	 * Uses the same centre-point calculation as selectCell but fires a double click, which
	 * editCellAt uses when quick edit mode is off.
	 */
	protected void doubleClickCell(NRow row, NColumn col)
	{
		NTreeTable treeTable = getTreeTable();
		Rectangle rBounds = treeTable.getCellBounds(row, col);
		NPanel treeTableView = (NPanel) treeTable.getViewport().getView();

		int x = rBounds.x + rBounds.width / 2;
		int y = rBounds.y + rBounds.height / 2;

		fireDoubleClick(treeTableView, x, y);
	}

}
