package com.obnonor.client.scriptobject;

import com.obnonor.xml.ElementImpl;

/**
*
* ElementScriptObject is a utility class for ObnoNor. It can be used
* in conjunction with AppObject.findElement() to retrieve information about
* the different elements of an xml document.
*
**/
public class ElementScriptObject
{
	ElementImpl _element ;

	/**
	 * The cast fails with ClassCastException for anything that is not an ElementImpl; a null
	 * argument is stored as is.
	 */
	ElementScriptObject(Object element)
	{
		_element = (ElementImpl)element ;
	}

/**
*
* Returns the name of the xml element
* For example, getLocalName() on an appDoc will return "appDoc"
* getLocalName() on an appOjects will return "appObjects" and
* getLocalName() on appBody will return "appBody"
*
**/
	
	public String getLocalName()
	{
		return _element.getLocalName() ;
	}
	
/**
* Returns true if the specified attribute on an element is set
**/	
	public boolean isAttributeSet(String attributeName)
	{
		// A set attribute with an empty value still counts as set, since only null means absent.
		boolean bReturn = false ;
		String strValue = _element.getAttribute(attributeName) ;
	
		if(strValue != null)
		{
			bReturn = true ;
		}

		return bReturn ;
	}

/**
* returns the attribute for the element
**/
	public String getAttribute(String attributeName)
	{
		// Callers never get null here: an absent attribute comes back as the empty string.
		String strReturn = "" ;
		String strValue = _element.getAttribute(attributeName);
		if(strValue != null)
		{
			strReturn = strValue ;
		}
		return strReturn ;
	}
}
