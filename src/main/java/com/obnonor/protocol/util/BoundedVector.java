/*
 * Wraps a Vector that holds queued keys in insertion order, with every method locking the
 * instance. As shown, addElement always returns null after appending.
 */
package com.obnonor.protocol.util;

import java.util.Vector;

public class BoundedVector {

    private Vector _backingVector = new Vector();

    public synchronized Object addElement(Object obj) {
  _backingVector.addElement(obj);
  return null;
    }

    public synchronized boolean removeElement(Object key) {
  return _backingVector.removeElement(key);
    }

    public synchronized void removeAllElements() {
  _backingVector.removeAllElements();
    }

    public synchronized int size() {
  return _backingVector.size();
    }

    public synchronized Object elementAt(int index) {
  return _backingVector.elementAt(index);
    }

}
