package com.obnonor.client.scriptobject;

public class ListItemScriptObject extends ElementScriptObject
{
	ListItemScriptObject(Object listItemElement)
	{
		super(listItemElement);
	}

/**
* returns the text (on a listbox) or data value (on a combo box)
* for the list item
**/
	public String getText()
	{
		String strReturn = null ;
		if(_element != null)
		{
			// A missing attribute returns null, unlike ElementScriptObject.getAttribute which
			// returns "".
			strReturn = _element.getAttribute("text") ;
		}

		return strReturn ;
	}

/**
* Returns the value of the list item. This value may not be
* visible in a combo box
**/
	public String getValue()
	{
		String strReturn = null ;
		if(_element != null)
		{
			strReturn = _element.getAttribute("value") ;
		}

		return strReturn ;
	}

}
