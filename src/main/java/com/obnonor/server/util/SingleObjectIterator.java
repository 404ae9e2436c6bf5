package com.obnonor.server.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Simple iterator for a single object.  It yields its object once only.
 */
public class SingleObjectIterator
  implements Iterator
{
  private Object _object = null;
  private boolean _removeCalled = false;

  public SingleObjectIterator(Object obj)
  {
    _object = obj;
  }

  public boolean hasNext()
  {
    // A null object gives an iterator that is empty from the start.
    return _object != null;
  }

  public Object next()
  {
    if(!hasNext()) throw new NoSuchElementException();
    Object o = _object;
    _object = null;
    return o;
  }

  public void remove()
  {
    // remove is accepted only after next has returned the object, and only once. It records the
    // call and removes nothing.
    if(_object != null) throw new IllegalStateException();
    if(_removeCalled) throw new IllegalStateException();
    _removeCalled = true; // no sense in remove more than once.
  }
}
