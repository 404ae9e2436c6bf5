package com.obnonor.client.net.impl;

import com.obnonor.client.Sorter;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An LRU cache.
 * <p>This implementation uses an embedded class to store the cache entries.</p>
 */
public class LeastRecentlyUsedCache {
  private Hashtable _hashtable = new Hashtable();
  private long _maxSize = 0;
  private long _currentSize = 0;
  private long _creationTime = 0;
 private CacheEntryListener _cacheEntryListener = null;

  /**
   * Public constructor.
   * @param maxSize The maximum size for the cache, in bytes (or whatever)
   *
   */
  public LeastRecentlyUsedCache(long maxSize) {
    _maxSize = maxSize;
    _creationTime = System.currentTimeMillis();
  }

  /**
   * Remove an item from the cache.
   *
   * @param imageHandle
   * @return the removed item, or null if there was none
   */

  public synchronized Object remove(Object imageHandle) {
    CacheEntry ce = (CacheEntry)_hashtable.remove(imageHandle);
    if (ce != null) {
      _currentSize -= ce.getSize();
    }
    else {
      return null;
    }
    // The listener is told only when an entry was actually removed. This also covers replacement
    // in put and eviction in compact.
    if (_cacheEntryListener != null) {
      _cacheEntryListener.imageRemovedFromCache(imageHandle);
    }
    return ce.getObject();
  }

  /**
   * Update the size of a specific item in the cache.
   * @param handle
   * @param size
   */
  public void updateSize(String handle, long size) {
    CacheEntry entry = (CacheEntry)_hashtable.get(handle);
    if (entry == null)
      return;

    // Remove the length of the old entry
    _currentSize -= entry.getSize();

    // Add the length of the new one
    _currentSize += size;

    // And update the size of the CacheEntry
    entry.setSize(size);

    // If necessary, compact the cache
    compact();
  }

  /**
   * Add an item to the image cache.
   *
   * @param imageHandle
   * @param image
   * @param size
   */

  public synchronized void put(Object imageHandle, Object image, long size) {

    // An item larger than the whole cache is silently not stored, and any older entry under the
    // same handle is kept.
    if (size > _maxSize)
      return;

    // Replace any existing entry for this handle
    remove(imageHandle);

    CacheEntry ce = new CacheEntry(image, size);

    ce.touch();

    _hashtable.put(imageHandle, ce);
    _currentSize += size;
    compact();
  }

  /**
   * Retrieve an item from the cache.
   *
   * @param imageHandle
   * @return the cached item, or null if there is none
   */

  public Object get(Object imageHandle) {
    CacheEntry ce = (CacheEntry)_hashtable.get(imageHandle);
    if (ce == null)
      return null;

    // Reading counts as a use and moves the entry's eviction time forward.
    ce.touch();
    return  ce.getObject();
  }

  private synchronized void compact() {
    // Eviction starts only once the limit is exceeded and then goes down to 70 percent. For
    // example, with a maximum of 1000 and a current size of 1050, entries are removed in sorted
    // order until the size is 700 or less.
    if (_currentSize <= _maxSize)
      return;

    Object[][] orderedArray = new Object[_hashtable.size()][2];
    Enumeration e = _hashtable.keys();
    for (int i = 0; i < orderedArray.length; i++) {
      Object imageHandle = e.nextElement();
      CacheEntry imageInfo = (CacheEntry)_hashtable.get(imageHandle);
      // The sort key is the last access time relative to cache creation, paired with the handle in
      // the second column.
      orderedArray[i][0] = new Long(imageInfo.getLastAccessTime() - _creationTime);
      orderedArray[i][1] = imageHandle;
    }
    Sorter.insertionSort(orderedArray);

    // Now, remove images from the cache,
    // until we are under 70% of capacity
    for (int i = 0; _currentSize > (.70 * _maxSize) && i < orderedArray.length; i++) {
      remove(orderedArray[i][1]);
    }
  }

  public void setImageCacheListener(CacheEntryListener listener) {
    _cacheEntryListener = listener;
  }

  private static class CacheEntry {
    private Object _object;
    private long _size;
    private long _lastAccess;

    public CacheEntry(Object tempObject, long tempSize) {
      _object = tempObject;
      _size = tempSize;
    }

    public void setSize(long tempSize) {
      _size = tempSize;
    }

    /**
     * An entry is given an access time only through touch, which put and get call.
     */
    public void touch() {
      _lastAccess = System.currentTimeMillis();
    }

    public Object getObject() {
      return _object;
    }

    public long getSize() {
      return _size;
    }

    public long getLastAccessTime() {
      return _lastAccess;
    }
  }
}
