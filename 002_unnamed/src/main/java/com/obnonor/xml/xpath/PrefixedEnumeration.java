/*
 * Hands out one leading object before the elements of a wrapped Enumeration. nextElement clears
 * the prefix after returning it, so later calls read the wrapped source. A null prefix means there
 * is no leading element.
 */
package com.obnonor.xml.xpath;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class PrefixedEnumeration implements Enumeration
{
	private Object _prefix = null;
	private Enumeration _enumeration = null;

	public PrefixedEnumeration(Object prefix, Enumeration elements)
	{
		_prefix = prefix;
		_enumeration = elements;
	}

	public boolean hasMoreElements()
	{
		return (_prefix != null || _enumeration.hasMoreElements());
	}

	public Object nextElement()
	{
		if(hasMoreElements() == false)
		{
			throw new NoSuchElementException();
		}

		if(_prefix != null)
		{
			Object o = _prefix;
			_prefix = null;
			return o;
		}
		else
		{
			return _enumeration.nextElement();
		}
	}
}
