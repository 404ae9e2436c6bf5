/*
 * Keeps files in memory as two Hashtables keyed by name, one for contents and one for timestamps.
 * put does not touch the timestamp, so callers set it separately. contains and keys look only at
 * contents.
 */
package com.obnonor.client.storageservice.impl;

import com.obnonor.client.storageservice.FileStore;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class InMemoryFileStoreImpl implements FileStore {

  private Hashtable _nameToBytes = new Hashtable();
  private Hashtable _nameToModified = new Hashtable();

  private String _name = null;

  public InMemoryFileStoreImpl (String name) {
    _name = name;
  }

  public long getLastModified (String name) {
    Long l = (Long)_nameToModified.get(name);
    if (l != null) {
      return (l.longValue());
    }
    // Zero stands for a name with no recorded timestamp.
    return (0);
  }

  public void setLastModified (String name, long lastModified) {
    _nameToModified.put(name, new Long(lastModified));
  }

  public String getName () {
    return (_name);
  }

  public boolean contains (String name) {
    return _nameToBytes.containsKey(name);
  }

  /**
   * Removes both entries, so a later put does not inherit an old timestamp.
   */
  public void remove (String name) {
    _nameToBytes.remove(name);
    _nameToModified.remove(name);
  }

  public byte[] get (String name) {
    return (byte[])_nameToBytes.get(name);
  }

  /**
   * The array is stored as given, and get returns that same reference; a null name or array makes
   * Hashtable throw NullPointerException.
   */
  public void put (String name, byte[] bytes) {
    _nameToBytes.put(name, bytes);
  }

  public void clear () {
    _nameToBytes.clear();
    _nameToModified.clear();
  }

    /**
     * @return all keys that has a value associated with it.
     */
  public String[] keys () {

    // Order follows Hashtable enumeration and is unspecified.
    Enumeration keys = _nameToBytes.keys();
    int count = 0;
    Vector v = new Vector();
    while (keys.hasMoreElements()) {
      count++;
      v.addElement(keys.nextElement());
    }
    String[] returnKeys = new String[v.size()];
    for (int i = 0 ; i < returnKeys.length ; i++) {
      returnKeys[i] = (String)v.elementAt(i);
    }
    return returnKeys;
  }

}
