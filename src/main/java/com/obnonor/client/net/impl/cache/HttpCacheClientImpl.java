package com.obnonor.client.net.impl.cache;

import com.obnonor.client.net.HttpCacheClient;
import com.obnonor.client.net.HttpEngine;
import com.obnonor.client.net.HttpMultipartResponse;
import com.obnonor.client.net.HttpResponseInternal;
import com.obnonor.client.net.MultipartResponseListener;
import com.obnonor.client.net.TimeoutException;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.net.impl.HttpClientBaseImpl;
import com.obnonor.client.net.impl.HttpClientDebugInfo;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.impl.CookieManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;

/**
 * Client that fetches through a caching engine and remembers the response from the last failed
 * fetch.
 */
public class HttpCacheClientImpl implements HttpCacheClient{
	private boolean _useCaches;
	private CacheHandler _cch = null;
	private HttpEngine _engine = null;
	HttpResponse _errorResponse =null;
	private static String UNEXPECTED_ERROR="unexpectedError";
	private CookieManager _cookieManager;
	private String _context;

	public HttpCacheClientImpl(){
		_useCaches=true;
	}


	/**
	 * Specify if caching is preferred. It is set to true by default.
	 * @param caching	Whether to use cache or not.
	 */
	public void setUseCaches(boolean caching){
		_useCaches = caching;
	}

	
	public HttpResponse get(HttpRequest obnonorHttpRequest) 
	    throws FileNotFoundException, ConnectException, IOException, NetServiceException
	{
		try {
			// STANDARD_RESPONSE asks the factory for a plain response; a timeout of 0 is passed
			// straight to the engine.
			return get(obnonorHttpRequest, 0L, null, HttpClientBaseImpl.STANDARD_RESPONSE);
		} catch (TimeoutException e) {
			// These overloads do not declare TimeoutException, so a timeout is printed and turned
			// into a null return.
			e.printStackTrace();
		}
		return null;
	}

	
	public HttpMultipartResponse get(HttpRequest obnonorHttpRequest, MultipartResponseListener mlistener)
	   throws FileNotFoundException, ConnectException, IOException, NetServiceException
	{
		try {
			// MULITIPART_RESPONSE asks for a multipart response, which the cache engine sends to the
			// network without using the cache.
			return (HttpMultipartResponse)get(obnonorHttpRequest, 0L, mlistener, HttpClientBaseImpl.MULITIPART_RESPONSE);
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	public HttpResponse get(HttpRequest obnonorHttpRequest,long timeout) 
	  throws FileNotFoundException,ConnectException,IOException, TimeoutException, NetServiceException
	{
		return get(obnonorHttpRequest,timeout, null, HttpClientBaseImpl.STANDARD_RESPONSE);
	}

	
	public HttpMultipartResponse get(HttpRequest obnonorHttpRequest,long timeout, MultipartResponseListener mlistener) 
	 throws TimeoutException, IOException, NetServiceException
	{
		return (HttpMultipartResponse)get(obnonorHttpRequest,timeout, mlistener, HttpClientBaseImpl.MULITIPART_RESPONSE);
	}


	/**
	 * Shared path for all overloads; it builds the response and, on the first call, the handler
	 * and engine.
	 */
	protected HttpResponse get(HttpRequest obnonorHttpRequest, long timeout, MultipartResponseListener mlistener, int responseType) 
	    throws IOException, TimeoutException, NetServiceException
	{
		HttpResponseInternal response = HttpFactory.newResponseInstance(responseType);
		// The handler has to exist before the engine is built, because the engine takes it in its
		// constructor.
		if (_cch == null) {
			_cch = new CacheHandlerImpl();
		}
		_errorResponse = null;
		// Once the engine is built it keeps its handler and caching flag, so setCacheHandler or
		// setUseCaches afterwards no longer reach it.
		if (_engine == null) {
			_engine = HttpFactory.newCacheEngineInstance(_useCaches, _cch);
		}				
		try{
			// The cookie manager is passed again before each request, so changes made through
			// setCookieManager apply to the next fetch.
			_engine.setCookieManager(_cookieManager, _context);
		    _engine.get(obnonorHttpRequest, response, timeout, mlistener);
		    if( _errorResponse!=null) {
		    	_errorResponse=null;
			}
		    return response;
		}catch(IOException e){
			// On failure the partly filled response is kept for getLastErrorResponse and the
			// exception is rethrown unchanged.
			_errorResponse=response;
			throw e;
		}catch(TimeoutException e){
			_errorResponse=response;
			throw e;
		}catch(NetServiceException e){
			_errorResponse=response;
			throw e;
		}
	}

	/**
	 * Holds the response from the most recent failed call; every new call clears it first.
	 */
	public HttpResponse getLastErrorResponse(){
		return _errorResponse;
	}

	/**
	 * Specifiy a cache handler. A default impl is provided.
	 * @param ch Cache Handler.
	 */
	public void setCacheHandler(CacheHandler ch){
		_cch = ch;
	}

	
	/**
	 * Specify a client engine to delegate all the messaging job. A default impl is created
	 * if none is given.
	 * @param engine 	
	 */
   public void setHttpEngine(HttpEngine engine) {
	    _engine = engine;
   }

	static Class debugInfoClass;

	private void logAlways(String s) {
		// The class is loaded once and kept in the static field for later calls.
		HttpClientDebugInfo.logAlways(s, (debugInfoClass == null ? (debugInfoClass = loadClass("com.obnonor.client.net.impl.HttpClientDebugInfo")) : debugInfoClass));
	}
	
	public void setCookieManager(CookieManager cookieManager, String context){
		this._cookieManager = cookieManager;
		this._context = context;
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException classnotfoundexception) {
			// A missing class becomes an Error, so callers are not required to catch it.
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}
}
