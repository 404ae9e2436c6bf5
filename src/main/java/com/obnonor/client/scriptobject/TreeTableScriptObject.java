/*
 * Adds expanding and collapsing of top-level rows to the table script object. Rows are addressed
 * by index through getNRowAt, and an index with no row does nothing.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.treetable.NRow;

public class TreeTableScriptObject extends TableScriptObject
{

	TreeTableScriptObject(Object componentObject)
	{
		super(componentObject);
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
