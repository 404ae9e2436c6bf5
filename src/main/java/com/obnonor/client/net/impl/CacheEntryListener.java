package com.obnonor.client.net.impl;

/**
 * Told by LeastRecentlyUsedCache when an entry leaves the cache.
 */
public interface CacheEntryListener
{
    /**
     * Typed Object, so implementers cast the handle to whatever type they expect.
     */
    public void imageRemovedFromCache(Object imageHandle);
}
