package com.obnonor.client.net.impl.cache;

import com.obnonor.client.net.impl.HttpEngineUtil;
import com.obnonor.client.netservice.HttpResponse;

/**
 * Cache manager backed by the shared in-memory store; blank URLs are ignored on every read and
 * write.
 */
public class CacheHandlerImpl implements CacheHandler{
	private String[] _allowExts;
	private String[] _forbidExts;

	//default extension filters, used when none are set
	private static String[] s_defaultForbidExts = null;
	private static String[] s_defaultAllowExts = null;
	private Application _app = new Application();

	public CacheHandlerImpl() {
		super();
	}

	/**
	 * Get the content of a URL string.
	 * @param url	URL string.
	 * @return	Content of the URL string as a byte array.
	 */
	public byte[] getCacheContent(String url) {
		byte[] byteArray = null;
		// A null or blank URL yields null, the same as a cache miss.
		if( url==null || url.trim().length()==0 )   return byteArray;
		return _app.getResourceManager().getTemporaryInternetFiles().get(url);
	}

	
	/**
	 * Cache the content of a URL string.
	 * @param url	URL string.
	 * @param content	Content of the URL string as a byte array.
	 */
	public void setCacheContent(String url, byte[] content) {
		if( url==null || url.trim().length()==0 )   return;
		 _app.getResourceManager().getTemporaryInternetFiles().put(url, content) ;
	}
	
	
	/**
	 * Remove the URL string from the cache.
	 * @param url	URL string.
	 */
	public void removeFromCache(String url) { 
		if (url == null || url.trim().length() == 0)  return;
		_app.getResourceManager().getTemporaryInternetFiles().remove(url);
	}
	
	
	/**
	 * Get the last-modified time of a URL string.
	 * @param url	URL string.
	 * @return	time string in long.
	 */
	public long getLastModified(String url) { 
		long time = 0L;
		// Zero means no known last-modified time; the engine sends If-Modified-Since only when
		// this is above zero.
		if (url == null || url.trim().length() == 0)  return time;
		return _app.getResourceManager().getTemporaryInternetFiles().getLastModified(url);
	}

	
	/**
	 * Cache the last-modified time of a URL string.
	 * @param url	URL string.
	 * @param lastModified	Last modified time as a long.
	 */
	public void setLastModified(String url, long lastModified) {
		if( url==null || url.trim().length()==0 )   return;
		_app.getResourceManager().getTemporaryInternetFiles().setLastModified(url, lastModified);
	}
	
	/**
	 * Set all the extensions allowed for caching.
	 * @param exts	All the name extensions allowed for caching.
	 */
	public void setAllowableExt(String[] exts){
		_allowExts = exts;
	}

	/**
	 * Set all the extensions which cannot be cached.
	 * @param exts	All the forbidden name extensions for caching.
	 */
	public void setForbidExt(String[] exts){
		_forbidExts = exts;
	}
	/**
	 * Query if a URL string is cacheable.
	 * @param url	URL string.
	 * @return	true if cacheable; false otherwise.
	 */
	public boolean isUrlCacheable(String url) {
		// Unlike the other methods, this does not trim, so a URL of only spaces is still checked
		// against the extension lists.
		if ( url == null || url.length() == 0)    return false;

		// An explicitly set, non-empty forbid list replaces the defaults entirely rather than
		// adding to them.
		if ( _forbidExts != null && _forbidExts.length > 0 ) {
			if ( urlEndsWith(extractBaseUrl(url), _forbidExts))   return false;
		}else{
			if ( urlEndsWith(extractBaseUrl(url), s_defaultForbidExts))   return false;
		}

		if ( _allowExts != null && _allowExts.length > 0 ) {
			if ( urlEndsWith(extractBaseUrl(url), _allowExts)  )   return true;
		}else{
			if ( urlEndsWith(extractBaseUrl(url), s_defaultAllowExts))   return true;
		}
		// Every URL not forbidden is cacheable, so a match on the allow list does not change the
		// outcome.
		return true;
	}

	protected String extractBaseUrl(String url){
		return HttpEngineUtil.s_ExtractBaseUrl(url);
	}

	protected String extractQueryString(String url){
		String queryString;
		if( url==null || url.length()==0 )   return null;
		int questionMarkIndex = url.indexOf('?');
		// A '?' at index 0 counts as no query string, so "?a=1" returns null.
		if( questionMarkIndex > 0 ){
			queryString = url.substring(questionMarkIndex);
		}else{
			return null;
		}
		return queryString;
	}

	private boolean urlEndsWith(String url, String[] matchList) {
		// A null or empty list never matches, which lets the null default lists fall through
		// harmlessly.
		if( matchList==null || matchList.length==0 )   return false;
		for( int i=0; i<matchList.length; i++ ){
			// Matching is case-sensitive and by plain suffix, so ".GIF" does not match ".gif".
			if( url.endsWith(matchList[i]) ){
				return true;
			}
		}
		return false;
	}

	/**
	 * Query if a server response is cacheable or not.
	 * @param response	Server response.
	 * @return	true if cacheable; false otherwise.
	 */
	public boolean isResponseCacheable(HttpResponse response){
		// Empty bodies are never cached; the null check must run before the length check.
		if( response.getContent()==null || response.getContent().length==0 )   return false;

		String pragma = HttpEngineUtil.s_GetHeaderValueFromResponse( response, "Pragma" );
		if( pragma!=null && pragma.equals("no-cache") ) return false;

		return true;
	}
}
