/*
 * Enumerates a single object: nextElement returns it once and then nulls the field, so
 * hasMoreElements turns false. A null object gives an empty enumeration.
 */
package com.obnonor.xml.xpath;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class SingleObjectEnumeration implements Enumeration
{
	private Object _object = null;

	public SingleObjectEnumeration(Object object)
	{
		_object = object;
	}

	public boolean hasMoreElements()
	{
		return (_object != null);
	}

	public Object nextElement()
	{
		if(hasMoreElements() == false)
		{
			throw new NoSuchElementException();
		}

		Object o = _object;
		_object = null;
		return o;
	}
}
