/*
 * Holds one attribute as its owning element plus a name and value, all fixed at construction.
 * Equality compares all three fields, while the hash uses only name and value.
 */
package com.obnonor.xml.xpath;

import com.obnonor.xml.Element;

/**
 * Encapsulation of an attribute containing the parent element and a name/value pair of the attribute in the parent. 
 * 
 *
 */
public class Attribute
{
	private Element _parent = null;
	private String  _name   = null;
	private String  _value  = null;
	
	public Attribute(Element parent, String name, String value)
	{
		_parent = parent;
		_name   = name;
		_value  = value;
	}
	
	public Element getParent()
	{
		return _parent;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public String getValue()
	{
		return _value;
	}
	
	public boolean equals(Object o)
	{
		if(o == null || !(o instanceof Attribute))
			return false;
		
		Attribute theObject = (Attribute)o;
		// Each field is compared null-safely, so two null parents or names count as equal. Parents
		// are compared with Element.equals rather than by identity.
		return (theObject._parent == null ? this._parent == null : theObject._parent.equals(this._parent)) &&
			    (theObject._name   == null ? this._name   == null : theObject._name.equals(this._name)) &&
			    (theObject._value  == null ? this._value  == null : theObject._value.equals(this._value));
	}
	
	public int hashCode()
	{
		// The parent is left out, so the same name and value on different elements share a hash
		// but stay unequal.
		return _name.hashCode() + _value.hashCode();
	}
	
	public String toString()
	{
		// For local name a, name x and value 1 this gives Attribute: <a x="1" />; a null parent
		// prints as null.
		return new StringBuffer()
				.append("Attribute: ")
				.append("<")
				.append(_parent == null ? "null" : _parent.getLocalName())
				.append(" ")
				.append(_name)
				.append("=\"").append(_value).append("\"")
				.append(" />")
				.toString();
	}
}
