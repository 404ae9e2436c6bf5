/*
 * Wraps a menu item element, reading its text attribute for getText; isSeparator returns false
 * unconditionally.
 */
package com.obnonor.client.scriptobject;

public class MenuItemElementScriptObject extends ElementScriptObject
{
	MenuItemElementScriptObject(Object listItemElement)
	{
		super(listItemElement);
	}

	public String getText()
	{
		String strReturn = null ;
		if(_element != null)
		{
			strReturn = _element.getAttribute("text") ;
		}

		return strReturn ;
	}


	public boolean isSeparator()
	{
		return false ;
	}
}
