/*
 * Keeps one shared ImageEntry per key, creating it on the first request, and loads images through
 * the request service when asked. The constructor registers this object as the service's image
 * cache listener. A cache eviction therefore drops the matching entry, and a later lookup builds a
 * fresh one.
 */
package com.obnonor.client.displayservice.image;

import com.obnonor.client.net.impl.CacheEntryListener;
import com.obnonor.client.netservice.impl.AbstractRequestServiceImpl;

import java.awt.Image;
import java.util.Hashtable;

public class ImageRetriever implements CacheEntryListener,IImageFactory
{
    
    public ImageRetriever(AbstractRequestServiceImpl requestServiceImpl)
    {
        _requestService = requestServiceImpl;
        _requestService.setImageCacheListener(this);
    }
    
    public ImageEntry getImageEntry(String key)
    {
        ImageEntry entry = null;
        
        entry = (ImageEntry) _UrlImageEntryMap.get(key);
        if (entry == null)
        {
            // The new entry is given this retriever as its factory, so its image can later be
            // loaded through setImage.
            entry = new ImageEntry(key,this);
            _UrlImageEntryMap.put(key,entry);
        }
        
        return entry;        
    }
    
    public void imageRemovedFromCache(Object url) {
        // The removed key arrives as an Object, and it must equal the String key used in
        // getImageEntry for the entry to be dropped.
        _UrlImageEntryMap.remove(url);
    }
    
    public void setImage(String key, ImageEntry entry)
    {
        Image image = _requestService.loadImage(key);
        entry.setImage(image);
    }
    
    //Hashtable <key,ImageEntry> 
    Hashtable _UrlImageEntryMap = new Hashtable();
    AbstractRequestServiceImpl _requestService = null;
}
