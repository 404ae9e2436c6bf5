/*
 * Keeps documents in a Hashtable of CacheElement wrappers, with a capacity fixed at construction.
 * Both put methods and setupPreloadCacheSlot run the same full-check step: when the table is full
 * they first evict the oldest entry not marked keep-in-cache, and they store nothing if no entry
 * could be evicted. getDocument returns a value only for entries holding a String, which it parses
 * on every call.
 */
package com.obnonor.client.cache;

import com.obnonor.xml.Document;
import com.obnonor.xml.ParserFactory;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * The document cache is a cache for storing processed xml document elements.
 * Used for the data and json services as the data in the document is result data
 * that has already been processed by a server side script.
 */
public class DocumentCacheImpl implements DocumentCache {

    /**
     * Eviction runs only when the size equals this value exactly. A negative capacity therefore
     * never evicts. With 0, the first put tries to evict from an empty table, fails, and stores
     * nothing.
     */
    int _cacheSize = -1;
    /**
     * Maps each key to its CacheElement wrapper, not to the raw value.
     */
    Hashtable _cache = new Hashtable();


    public DocumentCacheImpl(int capacity) {
        _cacheSize = capacity; 
    }


    public Document getDocument(String key) {
        Document xmlDoc = null; 
        Object cached = getCachedObject(key);
        // A parse exception is printed and null is returned. Values that are not Strings, unfilled
        // preload slots and unknown keys also give null.
        if (cached != null && cached instanceof String) {
            try {
                xmlDoc = ParserFactory.getParser().parseXml((String) cached, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return xmlDoc;
    }

    public void putDocument(String key, Document xmlDoc) {
        if (key != null && xmlDoc != null) {
            // The string form is only tested for null and is not itself stored.
            String docString = xmlDoc.toString();   
            if (docString != null) {
                putCachedObject(key, xmlDoc);                             // note that we cache the *document*NOT XML String
            }
        }
    }

    public void putDocument(String key, String xmlDoc) {
        if (key != null && xmlDoc != null) {
            putCachedObject(key, xmlDoc);
        }
    }

    /**
     * Returns false for a null key, or when the table is full and no entry qualifies for eviction.
     * Otherwise the key maps to an empty slot that setPreloadContents fills later.
     */
    public boolean setupPreloadCacheSlot(String key, boolean keepInCache) {
        boolean flag = false; 
        if (key != null) {
            boolean bumped = true;
            if (_cache.size() == _cacheSize) {
                bumped = bumpOldestFromCache();
            }
            if (bumped) {
                CacheElement element = new CacheElement();
                if (element != null) {
                    flag = true; 
                    element.setKeepInCache(keepInCache);
                    // An existing key is replaced. The size check above ignores the key, so a full
                    // table still evicts one entry first.
                    _cache.put(key, element);
                }
            }
        }
        return flag;
    }

    /**
     * Fills a reserved slot in place, keeping its keep-in-cache flag. Contents for a key that was
     * never reserved, or has been evicted, are dropped.
     */
    public void setPreloadContents(String key, Object objValue) {
        CacheElement element = (CacheElement) _cache.get(key);          // check the entry to see if valid
        if (element != null) {
            element.setCachedObject(objValue);
        }
    }


    protected Object getCachedObject(Object key) {
        Object obj = null;
        CacheElement element = (CacheElement) _cache.get(key);
        if (element != null) {
            obj = element.getCachedObject();
            // Only String values refresh their timestamp on read, which moves them back in the
            // eviction order; other values keep the time they were stored.
            if (obj != null && obj instanceof String) {
                element.setTimeStamp(System.currentTimeMillis());           // updated the timestamp for cleaning up later
            }
        }
        return obj;
    }


    /**
     * Always wraps the value in a fresh CacheElement, so any keep-in-cache mark on a previous
     * entry under the same key is lost.
     */
    protected void putCachedObject(Object key, Object obj) {
        boolean bumped = true; 
        if (_cache.size() == _cacheSize) {
            bumped = bumpOldestFromCache();
        }
        if (bumped) {
            CacheElement element = new CacheElement(obj);
            if (element != null) {
                _cache.put(key, element);
            }
        }
    }


    // removes the least recently used entry that is not marked to stay in the cache
    protected boolean bumpOldestFromCache() {
        boolean flag = false;
        String bumpKey = null; 
        Iterator iter = _cache.keySet().iterator();
        if (iter != null) {
            CacheElement bumpCacheEntry = null; 
            long timeStamp = 0;
            // The bound starts at now, so only entries strictly older than the current millisecond
            // and not kept can qualify, and each match lowers the bound. Example: now 200 with
            // stamps 100, 50 and 80 (kept) picks the entry stamped 50; on equal stamps the first
            // one found wins.
            long ourStamp = System.currentTimeMillis();
            while (iter.hasNext()) {
                // Keys are cast to String; the public methods only supply String keys.
                String key = (String) iter.next();
                if (key != null) {
                    CacheElement element = (CacheElement) _cache.get(key);
                    if (element != null) {
                        timeStamp = element.getTimeStamp();
                        if (timeStamp < ourStamp) {                                                     // update stamp
                            if (!element.keepInCache()) {
                                ourStamp = timeStamp;
                                bumpCacheEntry = element;
                                bumpKey = key;
                            }
                        }
                    }
                }
            }
        }
        if (bumpKey != null) {
            CacheElement element = (CacheElement) _cache.remove(bumpKey);
            if (element != null) {
                // Releases the evicted value. The method reports true only when an entry was
                // actually removed.
                element.cleanup();
                element = null;
                flag = true;
            }
        }
        return flag;
    } 
}
