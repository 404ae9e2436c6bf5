/*
 * Yields its single object once, then reports no more elements; a null object makes an empty
 * enumeration.
 */
package com.obnonor.xml.xpath;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumeration over a single object
 */
public class SingleObjectEnumeration implements Enumeration
{
  private Object _object = null;
  public SingleObjectEnumeration (Object obj) {
    _object = obj;
  }
  
  public boolean hasMoreElements()
  {
    return _object != null;
  }

  public Object nextElement()
  {
    if (!hasMoreElements())
      throw new NoSuchElementException();
    Object o = _object;
    // Clearing the field is what ends the enumeration after the first call.
    _object = null;
    return o;
  }
}
