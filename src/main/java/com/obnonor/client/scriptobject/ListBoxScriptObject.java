package com.obnonor.client.scriptobject;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.xml.ElementImpl;

import java.awt.Rectangle;
import java.util.Vector;

/**
 * Items are the child rows of the tree table's root row; each row's column 0 holds the list item
 * element.
 */
public class ListBoxScriptObject extends PanelScriptObject 
{
	ListBoxScriptObject(Object componentObject)
	{
		super(componentObject) ;
	}


/**
* Returns the number of items in the list box
* @return int
**/
	public int getListItemCount()
	{
		int retCount = 0 ;
		NRow root =  getTreeTable().getRootRowData() ;
		
		// With no root row the count is 0 rather than an error.
		if(root != null)
		{
			retCount = root.getChildCount() ;
		}

		return retCount ;
	}

/**
* Returns the text of the list item
*
* @param itemIndex int - index to return the item at
* @return String - text of the list item at the specified index.
*				Returns null if the index is not valid
**/	
	public Object getTextAt(int itemIndex)
	{
		Object objReturn = null ;

		// Builds the whole text list each call, so cost grows with item count; out-of-range
		// indexes give null.
		Vector items = getTextStrings() ;

		if(items != null)
		{
			int size = items.size() ;
			if(0 <= itemIndex && itemIndex < size)
			{
				objReturn = items.elementAt(itemIndex) ;
			}
		}

		return objReturn ;
	}

/**
* returns the value of the list item 
*
* @param itemIndex int- index to return the item at
* @return Object - the value of the list box item .
*				Returns null if the index is not valid
*				
*
*
**/	
	public Object getValueAt(int itemIndex)
	{
		Object objReturn = null ;

		Vector values = getValues() ;

		if(values != null)
		{
			int size = values.size() ;
			if(0 <= itemIndex && itemIndex < size)
			{
				objReturn = values.elementAt(itemIndex) ;
			}
		}

		return objReturn ;
	}

/**
*
* Returns the list item at the specified index
*
* @param itemIndex int- index to return the element at
* @return Object - returns the script object of the item at the specified
* index. If the index is not valid, null will be returned
**/
	public Object getListItemAt(int itemIndex)
	{
		Object objReturn = null ;

		Vector listItems = getListItems() ;

		if(listItems != null)
		{
			int size = listItems.size() ;
			if(0 <= itemIndex && itemIndex < size)
			{
				objReturn = listItems.elementAt(itemIndex) ;
			}
		}

		return objReturn ;
	}

/**
* returns the list items
*
* @return Vector - a vector that contains a script object for each list item
* element in the list box element.
**/
	public Vector getListItems()
	{
		Vector vItems = null ; 

		// Returns null, not an empty vector, when there is no root row.
		NRow root =  getTreeTable().getRootRowData() ;
		
		if(root != null)
		{
			int count = root.getChildCount() ;
			vItems = new Vector() ;
			NRow child = null ;
			Object item = null ;

			for(int i = 0; i < count; i++)
			{
				child = root.getChild(i) ;
				item = child.getValue(0) ;
				vItems.add(ScriptObjectManager.createScriptObject(item)) ;
			}
			
		}

		return vItems ;
	}

/**
* Returns the selected item
*
* @return Object - the selected list item element. If no item is selected,
* null is returned
**/
	public Object getSelectedItem()
	{
		Object objReturn = null ;
		
		Vector vRows = getTreeTable().getSelectedRows() ;
		if(vRows != null)
		{
			if(vRows.size() >= 1)
			{
				// Only the first selected row is used, even in a multiple selection.
				NRow selectedRow = (NRow)vRows.elementAt(0) ;
				if(selectedRow != null)
				{
					Object item = selectedRow.getValue(0) ;
					objReturn = ScriptObjectManager.createScriptObject(item) ;
				}
			}
		}

		return objReturn ;
	}
	
/**
* Returns the selected list items
*
* @return Vector - list of the selected list item elements. If no item is selected,
* an empty vector is returned
**/
	public Vector getSelectedListItems ()
	{
		Vector vItems = new Vector() ;
		
		Vector vRows = getTreeTable().getSelectedRows() ;
		if(vRows != null && vRows.size() > 0)
		{
			NRow child = null ;
			Object item = null ;

			for(int i = 0; i < vRows.size(); i++)
			{
				child = (NRow)vRows.elementAt(i) ;
				item = child.getValue(0) ;
				vItems.add(ScriptObjectManager.createScriptObject(item)) ;
			}
			
		}

		return vItems ;
	}

/**
* Returns the selected value. If more than one item is selected, only the
* first selected item is returned.
*
* @return Object - the value of the selected list item. If no item is selected,
* null is returned
**/
	public Object getSelectedValue()
	{
		Object objReturn = null ;
		
		Vector vRows = getTreeTable().getSelectedRows() ;

		if(vRows != null)
		{
			if(vRows.size() >= 1)
			{
				NRow selectedRow = (NRow)vRows.elementAt(0) ;
				objReturn = getRowValue(selectedRow) ;
			}
		}

		return objReturn ;
	}

/**
* Returns the selected text. If more than one item is selected, only the
* first selected item is returned.
*
* @return Object - the text of the selected list item. If no item is selected,
* null is returned
**/
	public Object getSelectedText()
	{
		Object objReturn = null ;
		
		Vector vRows = getTreeTable().getSelectedRows() ;

		if(vRows != null)
		{
			if(vRows.size() >= 1)
			{
				NRow selectedRow = (NRow)vRows.elementAt(0) ;
				objReturn = getRowText(selectedRow) ;
			}
		}

		return objReturn ;
	}

/**
* selects the specified list item
*
* @param itemIndex - index of the list item to select
**/
	public void selectListItemAt(int itemIndex)
	{
		 // Selection is made by a simulated click, so the row must have valid bounds in the view.
		 NRow root =  getTreeTable().getRootRowData() ;
		 if(root != null)
		 {
		 	int count = root.getChildCount() ;
		 	if(0 <= itemIndex && itemIndex < count)
			{
				NRow rowToSelect = root.getChild(itemIndex);
				selectRow(rowToSelect) ;
			}
		 }
	}

/**
*
* Selects the specified list item
*
* @param item Object- list item to select
**/
	public void selectListItem(Object item)
	{
		// Anything other than a ListItemScriptObject is silently ignored.
		if(item instanceof ListItemScriptObject)
		{
			NRow row = findRowByItem((ListItemScriptObject)item) ;
			if(row != null)
			{
				selectRow(row) ;
			}
		}
	}

/**
* Selects the first list item that has the specified text.
*
* @param text Object - list text to select
* @see com.obnonor.client.scriptobject.ListBoxScriptObject#selectListItem(Object)
**/
	public void selectText(Object text)
	{
		// A null text throws NullPointerException in findRowByTextString once any row exists.
		NRow row = findRowByTextString(text) ;
		if(row != null)
		{
			selectRow(row) ;
		}
	}

/**
* Selects the first list item that has the specified value
*
* @param value Object -  value to select 
**/
	public void selectValue(Object value)
	{
		NRow row = findRowByValue(value) ;
		if(row != null)
		{
			selectRow(row) ;
		}
	}


/**
* clears the previous selection
**/
	public void clearSelection()
	{
		getTreeTable().clearSelectedRows() ;
	}

/**
*
* Returns true if the list item is selected
*
* @param itemIndex int - index of the list item to test
*
**/
	public boolean isListItemSelectedAt(int itemIndex)
	{
		boolean bReturn = false ;

		NRow row = getNRowAt(itemIndex) ;
			
		if(row != null)
		{
			bReturn = rowIsSelected(row) ;
		}

		return bReturn ;
		
	}
	
/**
* Returns true if the list item is selected
**/
	public boolean isListItemSelected(Object item)
	{
		boolean bReturn = false ;
		
		if(item instanceof ListItemScriptObject)
		{
			NRow row = findRowByItem((ListItemScriptObject)item) ;
			if(row != null)
			{
				bReturn = rowIsSelected(row) ;
			}
		}
		return bReturn ;
	}


/**
* adds the list item at the specified index to the current selection.
*
* @param  itemIndex int - index of the list item to add to the selection
*
* @see com.obnonor.client.scriptobject.ListBoxScriptObject#addListItemToSelection(Object)
**/

	public void addListItemAtIndexToSelection(int itemIndex)
	{
		// An out-of-range index yields a null row, which is then passed to addRowToSelection.
		NRow rowToSelect = getNRowAt(itemIndex) ;
		
		if(!rowIsSelected (rowToSelect))
		{
			addRowToSelection(rowToSelect) ;
		}
	}


/**
*
* Adds the list item to the current selection.
*
* @param  item Object - list item to add to the selection
**/
	public void addListItemToSelection(Object item)
	{
		if(item instanceof ListItemScriptObject)
		{
			NRow row = findRowByItem((ListItemScriptObject)item) ;
			if(row != null)
			{
				if(!rowIsSelected(row))
				{
					addRowToSelection(row) ;
				}
			}
		}
	}
	
/**
*
* Removes the list item at the specified index from current selection.
*
* @param  itemIndex int - index of the list item to remove from the selection.
**/
	public void removeListItemAtIndexFromSelection(int itemIndex)
	{
		NRow rowToSelect= getNRowAt(itemIndex) ;
		
		// Removal reuses addRowToSelection: the same modified click toggles an already selected
		// row off.
		if(rowIsSelected(rowToSelect))
		{
			addRowToSelection(rowToSelect) ;
		}

	}

/**
*
* Removes the list item from the current selection.
*
* @param  item Object - list item to remove from the selection.
*
* @see com.obnonor.client.scriptobject.ListBoxScriptObject#clearSelection()
**/
	public void removeListItemFromSelection(Object item)
	{
		if(item instanceof ListItemScriptObject)
		{
			NRow row = findRowByItem((ListItemScriptObject)item) ;
			if(row != null)
			{
				if(rowIsSelected(row))
				{
					addRowToSelection(row) ;
				}
			}
		}
	}
	
	
	protected Vector getTextStrings()
	{
		Vector vItems = null ;
		NRow root =  getTreeTable().getRootRowData() ;
		
		if(root != null)
		{
			int count = root.getChildCount() ;
			vItems = new Vector() ;
			NRow child = null ;

			for(int i = 0; i < count; i++)
			{
				child = root.getChild(i) ;
				vItems.add(getRowText(child)) ;
			}
			
		}

		return vItems ;
	}

	protected Vector getValues()
	{
		Vector vValues = null ;
		NRow root =  getTreeTable().getRootRowData() ;
		
		if(root != null)
		{
			int count = root.getChildCount() ;
			vValues = new Vector() ;
			NRow child = null ;

			for(int i = 0; i < count; i++)
			{
				child = root.getChild(i) ;
				vValues.add(getRowValue(child)) ;
			}
			
		}

		return vValues ;
	}

	protected NTreeTable getTreeTable()
	{
		return (NTreeTable)_componentObject ;
	}

	protected String getRowText(NRow row)
	{
		String strReturn = null ;

		// Column 0 must hold an ElementImpl; rows whose element is not a list item give null text.
		ElementImpl item = (ElementImpl)row.getValue(0) ;

		String strLocalName = item.getLocalName() ;

		if(strLocalName.equals(XmlTokens.LIST_ITEM))
		{
			strReturn = item.getAttribute(XmlTokens.TEXT) ;
		}

		return strReturn ;
	}

	protected String getRowValue(NRow row)
	{
		String strReturn = null ;

		ElementImpl item = (ElementImpl)row.getValue(0) ;

		String strLocalName = item.getLocalName() ;

		if(strLocalName.equals(XmlTokens.LIST_ITEM))
		{
			strReturn = item.getAttribute(XmlTokens.VALUE) ;
		}

		return strReturn ;
	}

	protected boolean rowIsSelected(NRow rowToSelect)
	{
		boolean bReturn = false ;
		Vector vRows = getTreeTable().getSelectedRows() ;
		if(vRows != null && vRows.size() > 0)
		{
			NRow selectedRow = null ;
			for(int i = 0; i < vRows.size(); i++)
			{
				selectedRow = (NRow)vRows.elementAt(i) ;
				if(selectedRow != null)
				{
					// Matched by identity, not equality, so only the very row objects in the
					// selection count.
					if(selectedRow == rowToSelect)
					{
						bReturn = true ;
						break ;
					}
				}
			}
		}
		return bReturn ;
	}
	
	protected void addRowToSelection(NRow row)
	{
		NTreeTable treeTable = getTreeTable() ;

		// Clicks at the row's centre, e.g. bounds x=0, y=40, width=200, height=20 give point (100,
		// 50).
		Rectangle rBounds = treeTable.getRowBounds(row) ;
		NPanel treeTableView = (NPanel)treeTable.getViewport().getView() ;
		int x = rBounds.x + rBounds.width /2 ;
		int y = rBounds.y + rBounds.height /2 ;

		// The extra flags make this a modifier click so the row is added to the existing selection
		// instead of replacing it.
		fireClick(treeTableView, x, y, false, true) ;
	}
	

/**
*  fires a click at the center of the row.
**/
	protected void selectRow(NRow row)
	{
		NTreeTable treeTable = getTreeTable() ;

		Rectangle rBounds = treeTable.getRowBounds(row) ;
		NPanel treeTableView = (NPanel)treeTable.getViewport().getView() ;
		int x = rBounds.x + rBounds.width /2 ;
		int y = rBounds.y + rBounds.height /2 ;

		fireClick(treeTableView, x, y) ;
	}
	
/**
*  finds the first row that has the same text and value as the item
**/
	protected NRow findRowByItem(ListItemScriptObject item)
	{
		NRow rowToSelect = null ;

		String text = item.getText() ;
		String value = item.getValue() ;
		
		NRow root =  getTreeTable().getRootRowData() ;
		
		if(root != null)
		{
			String rowText = null ;
			String rowValue = null ;
			
			NRow child = null ;
			int count = root.getChildCount() ;

			for(int i = 0; i < count; i++)
			{
				child = root.getChild(i) ;
				rowText = getRowText(child) ;
				rowValue = getRowValue(child) ;

				// Both value and text must match; null matches only null through areEqual.
				if(areEqual(value, rowValue) && areEqual(text, rowText))
				{
					rowToSelect = child ;
					break ;
				}
			}
		}
		
		return rowToSelect ;
	}

	protected boolean areEqual(Object obj1, Object obj2)
	{
		boolean bReturn = false ;

		// Null-aware equality: two nulls are equal, a null and a non-null are not.
		if(obj1 != null)
		{
			bReturn = obj1.equals(obj2) ;
		}
		else 
		{
			bReturn = (obj1 == obj2) ;
		}
		
		return bReturn ;
	}

	protected NRow findRowByValue(Object value)
	{
		NRow rowToSelect = null ;

		NRow root =  getTreeTable().getRootRowData() ;
		
		if(root != null)
		{
			String rowValue = null ;
			
			NRow child = null ;
			int count = root.getChildCount() ;

			for(int i = 0; i < count; i++)
			{
				child = root.getChild(i) ;
				rowValue = getRowValue(child) ;
				// A null value throws NullPointerException when there is at least one row.
				if(value.equals(rowValue))
				{
					rowToSelect = child ;
					break ;
				}
			}
		}
		
		return rowToSelect ;
	}

	protected NRow findRowByTextString(Object item)
	{
		NRow rowToSelect = null ;

		NRow root =  getTreeTable().getRootRowData() ;
		
		if(root != null)
		{
			String rowItem = null ;
			
			NRow child = null ;
			int count = root.getChildCount() ;

			for(int i = 0; i < count; i++)
			{
				child = root.getChild(i) ;
				rowItem = getRowText(child) ;
				if(item.equals(rowItem))
				{
					rowToSelect = child ;
					break ;
				}
			}
		}
		
		return rowToSelect ;

	}


	protected NRow getNRowAt(int row)
	{
		NRow childRow = null ;
		NRow root =  getTreeTable().getRootRowData() ;
		
		if(root != null)
		{
			int numChildren = root.getChildCount();
			if(row >= 0 && row < numChildren)
				childRow = root.getChild(row) ;
		}

		return childRow ;
	}




}
