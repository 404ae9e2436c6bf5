/*
 * Wraps one cached value with a millisecond timestamp, a state code and a keep-in-cache flag.
 * DocumentCacheImpl uses the timestamp to pick which entry to evict, and skips entries whose flag
 * is set.
 */
package com.obnonor.client.cache;

/**
 * The cache element class encapsulates the actual elements stored
 * in the cache with additional supporting attributes.
 */
public class CacheElement {

    /**
     * Set from System.currentTimeMillis when the entry is created or refilled; the cache owner may
     * move it forward on later reads.
     */
    long _timeStamp = 0;
    Object _cachedObject = null;
    int _state = STATE_INVALID;
    boolean _preload = false;
    boolean _keepInCache = false;

    public static final int STATE_INVALID                 = -1;
    public static final int STATE_CACHED                  = 1;
    public static final int STATE_CONFIGURED_PRELOAD      = 2;
    public static final int STATE_CACHED_PRELOAD          = 3;

    public static final int KEEP_IN_CACHE                 = 1;

    /**
     * Creates an empty preload slot with no object yet, stamped with the current time.
     */
    public CacheElement() {
        _state = STATE_CONFIGURED_PRELOAD;
        _timeStamp = System.currentTimeMillis();
        _preload = true;
    }
    public CacheElement(Object obj) {
        _state = STATE_CACHED;
        _timeStamp = System.currentTimeMillis();
        _cachedObject = obj;
    }
    public void cleanup() {
        _cachedObject = null;
    }

    public long getTimeStamp() {
        return _timeStamp;
    }
    public void setTimeStamp(long timeStamp) {
        _timeStamp = timeStamp;
    }

    public void setKeepInCache(boolean flag) {
        _keepInCache = flag;
    }
    public boolean keepInCache() {
        return _keepInCache;
    }

    public Object getCachedObject() {
        return _cachedObject;
    }

    /**
     * Fills or replaces the value, switches the state to STATE_CACHED and restarts the entry's
     * age, while the keep-in-cache flag stays as it was.
     */
    public void setCachedObject(Object obj) {
        _state = STATE_CACHED;
        _timeStamp = System.currentTimeMillis();
        _cachedObject = obj;
    }
}
