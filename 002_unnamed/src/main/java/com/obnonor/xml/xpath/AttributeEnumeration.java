package com.obnonor.xml.xpath;

import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumeration that wraps elements in attribute objects that provide information
 * beyond that of text.  Information about the owner of attributes is provided
 * in this encapsulation.  Note that clients of this enumeration subclass are not
 * working with a Enumeration of Elements, rather a list of AttributeValues that provide
 * what string values are so important in querying for objects in the DOM.
 * 
 */
public class AttributeEnumeration implements Enumeration
{
	private Element     _element = null;
	private Enumeration _names   = null;
	
	public AttributeEnumeration(Element contextElement, Enumeration names)
	{
		_element = contextElement;
		_names   = names;
	}

	/**
	 * @see java.util.Enumeration#hasMoreElements()
	 */
	public boolean hasMoreElements()
	{
		return _names.hasMoreElements();
	}
	
	/**
	 * @see java.util.Enumeration#nextElement()
	 */
	public Object nextElement()
	{
		if(hasMoreElements())
		{
			String nextName = (String)_names.nextElement();
			// The value is looked up when the element is reached, so it reflects the element at
			// that moment rather than when the enumeration was created.
			return new Attribute(_element, nextName, _element.getAttribute(nextName));
		}
		else
			throw new NoSuchElementException();
	}
}
