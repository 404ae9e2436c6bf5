/*
 * Wraps another HttpEngine with a conditional-GET cache kept through a CacheHandler. For a
 * cacheable URL and a non-multipart response, it first adds If-Modified-Since when stored content
 * has a date. It then delegates to the wrapped engine. Afterwards it either stores a 200 response
 * or turns a 304 into a 200 that carries the cached bytes.
 */
package com.obnonor.client.net.impl.cache;

import com.obnonor.client.net.HttpEngine;
import com.obnonor.client.net.HttpMultipartResponse;
import com.obnonor.client.net.HttpResponseInternal;
import com.obnonor.client.net.TimeoutException;
import com.obnonor.client.net.impl.HttpClientBaseImpl;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.impl.CookieManager;

import java.io.IOException;
import java.util.EventListener;

public class HttpCacheEngine implements HttpEngine {
	private CacheHandler _ch = null;
	private HttpEngine _engine = null;
	private CookieManager _cookieManager;


	public HttpCacheEngine(CacheHandler ch, HttpEngine engine) {
		this._ch = ch;
		this._engine = engine;
	}

	
	public boolean get(HttpRequest request, HttpResponse response, long timeout, EventListener mlistener)
	    throws IOException, TimeoutException, NetServiceException {
		byte cacheData[];

		// Uncacheable URLs and multipart responses skip the cache entirely and return whatever the
		// wrapped engine returns.
		if (_ch.isUrlCacheable(request.getUri()) == false || response instanceof HttpMultipartResponse) {
			return _engine.get(request, response, timeout, mlistener);
		}
		cacheData = _ch.getCacheContent(request.getUri());
		if (cacheData != null) {
			long date = _ch.getLastModified(request.getUri());
			// Only a positive stored time adds the header; with 0 the request goes out
			// unconditionally and the server answers in full.
			if (date > 0L)
				request.setHeader("If-Modified-Since", HttpClientBaseImpl.s_FormatIfModifiedSince(date));
		}
		
		_engine.get(request, response, timeout, mlistener);
		
		if (response.getResponseCode() == 200) {
			if (_ch.isResponseCacheable(response))
				updateCache(request.getUri(), response);
		} else if (response.getResponseCode() == 304) {
			// not modified: serve the cached content
			((HttpResponseInternal) response).setResponseCode(200);
			((HttpResponseInternal) response).setContent(cacheData);
		}
		return true;
	}

	private void updateCache(String uri, HttpResponse response) {
		// Entries are stored only when the response has a positive Last-Modified time, so
		// responses without one are never cached.
		if( response.getLastModified()>0 ) {
			_ch.setLastModified(uri, response.getLastModified());
			_ch.setCacheContent(uri, response.getContent());
		}
	}


	public void setCookieManager(CookieManager cookieManager, String context){
		this._cookieManager = cookieManager;
		this._engine.setCookieManager(this._cookieManager, context);
	}
}
