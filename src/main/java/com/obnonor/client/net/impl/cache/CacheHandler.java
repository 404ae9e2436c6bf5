package com.obnonor.client.net.impl.cache;

import com.obnonor.client.netservice.HttpResponse;

/**
 * This is the interface through with Http cache engine can communicate with a cache manager.
 * Currently, the implementation of cache manager is inside the <CODE>CacheHandlerImpl</CODE>
 * class.
 */
public interface CacheHandler{

	/**
	 * Get the content of a URL string.
	 * @param url	URL string.
	 * @return	Content of the URL string as a byte array.
	 */
	public byte[] getCacheContent(String url);

	/**
	 * Cache the content of a URL string.
	 * @param url	URL string.
	 * @param content	Content of the URL string as a byte array.
	 */
	public void setCacheContent(String url, byte[] content);

	/**
	 * Get the last-modified time of a URL string.
	 * @param url	URL string.
	 * @return	time string in long.
	 */
	public long getLastModified(String url);

	/**
	 * Cache the last-modified time of a URL string.
	 * @param url	URL string.
	 * @param lastModified	Last modified time as a long.
	 */
	public void setLastModified(String url, long lastModified);

	/**
	 * Remove the URL string from the cache.
	 * @param url	URL string.
	 */
	public void removeFromCache(String url);

	/**
	 * Query if a URL string is cacheable.
	 * @param url	URL string.
	 * @return	true if cacheable; false otherwise.
	 */
	public boolean isUrlCacheable(String url);

	/**
	 * Query if a server response is cacheable or not.
	 * @param response	Server response.
	 * @return	true if cacheable; false otherwise.
	 */
	public boolean isResponseCacheable(HttpResponse response);

	/**
	 * Set all the extensions allowed for caching.
	 * @param exts	All the name extensions allowed for caching.
	 */
	public void setAllowableExt(String[] exts);

	/**
	 * Set all the extensions which cannot be cached.
	 * @param exts	All the forbidden name extensions for caching.
	 */
	public void setForbidExt(String[] exts);
}
