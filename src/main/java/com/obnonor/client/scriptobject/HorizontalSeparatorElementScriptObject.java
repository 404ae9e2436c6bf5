/*
 * Wraps a separator element: getLineColor reads its lineColor attribute and isSeparator returns
 * true unconditionally.
 */
package com.obnonor.client.scriptobject;

public class HorizontalSeparatorElementScriptObject extends ElementScriptObject
{
	HorizontalSeparatorElementScriptObject(Object listItemElement)
	{
		super(listItemElement);
	}

	public String getLineColor()
	{
		String strReturn = null ;
		// Yields null when the wrapped element is null.
		if(_element != null)
		{
			strReturn = _element.getAttribute("lineColor") ;
		}

		return strReturn ;
	}

	public boolean isSeparator()
	{
		return true ;
	}
}
