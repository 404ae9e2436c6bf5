/*
 * Presents a tree table as a list of items, where each item is the column-0 value of a top-level
 * row. Selecting an item clicks the centre of that row's first cell. Expanding and collapsing
 * change the state of top-level rows found by index, and an index with no row does nothing.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.treetable.NRow;

import java.util.Vector;

public class TreeScriptObject extends TableScriptObject
{

	TreeScriptObject(Object componentObject)
	{
		super(componentObject);
	}

	public int getItemCount()
	{
		int retCount = 0;
		NRow root = getTreeTable().getRootRowData();
		if (root != null)
		{
			retCount = root.getChildCount();
		}

		return retCount;
	}

	public Vector getItems()
	{
		Vector items = new Vector();
		int itemCount = getItemCount();
		for (int i = 0; i < itemCount; i++)
		{
			// An entry can be null when its row has no column-0 value, because getItemAt returns
			// null in that case.
			items.add(getItemAt(i));
		}

		return items;
	}

	public Object getItemAt(int index)
	{
		return getObjectAt(index, 0);
	}

	public Object getSelectedItem()
	{
		Object retObject = null;
		NRow selectedRow;
		Vector vRows = getTreeTable().getSelectedRows();
		// Only an exact single selection yields an item; no selection or several selected rows
		// give null.
		if (vRows != null && vRows.size() == 1)
		{
			selectedRow = (NRow) vRows.elementAt(0);
			Object selectedValue = selectedRow.getValue(0);
			retObject = ScriptObjectManager.createScriptObject(selectedValue);
		}
		return retObject;
	}

	public void selectItemAt(int index)
	{
		selectCellAt(index, 0);
	}

	public void expandRowAt(int rowIndex)
	{
		NRow rowObj = getNRowAt(rowIndex);
		if (rowObj != null)
			rowObj.setExpanded(true);
	}

	public void collapseRowAt(int rowIndex)
	{
		NRow rowObj = getNRowAt(rowIndex);
		if (rowObj != null)
			rowObj.setExpanded(false);
	}
}
