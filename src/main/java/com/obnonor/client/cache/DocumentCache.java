/*
 * Declares a key-addressed cache of parsed documents or raw XML text, with preload slots that are
 * reserved first and filled later.
 */
package com.obnonor.client.cache;

import com.obnonor.xml.Document;

/**
 * Interface defn for a doc cache
 */
public interface DocumentCache {

    public Document getDocument(String key);
    public void putDocument(String key, Document xmlDoc);
    public void putDocument(String key, String xmlDoc);

    /* preload handling */
    public boolean setupPreloadCacheSlot(String key, boolean keepInCache);
    public void setPreloadContents(String key, Object objValue);
}
