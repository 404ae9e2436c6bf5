/*
 * Yields one prefix object ahead of the wrapped enumeration's elements; the prefix field is
 * cleared once returned, so it is delivered at most once.
 */
package com.obnonor.xml.xpath;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Adds a 'prefix' to the beginning of an existing enumeration
 */
public class PrefixedEnumeration implements Enumeration
{
  private Object _prefix   = null;
  private Enumeration _enumeration = null;
  
  public PrefixedEnumeration(Object prefix, Enumeration e) {
    _prefix = prefix;
    _enumeration = e;
  }

  public boolean hasMoreElements()
  {
    return (_prefix != null) || _enumeration.hasMoreElements();
  }

  public Object nextElement()
  {
    if (!hasMoreElements())
      throw new NoSuchElementException();
    // A null prefix counts as absent, so constructing with null yields only the wrapped
    // enumeration's elements.
    if (_prefix != null)
    {
      Object o = _prefix;
      _prefix = null;
      return o;
    }
    return _enumeration.nextElement();
  }

}
