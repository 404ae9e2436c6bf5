package com.obnonor.client.net.factory;

import com.obnonor.client.net.HttpClient;
import com.obnonor.client.net.HttpEngine;
import com.obnonor.client.net.HttpMultipartRequest;
import com.obnonor.client.net.HttpMultipartResponseInternal;
import com.obnonor.client.net.HttpResponseInternal;
import com.obnonor.client.net.impl.HttpClientBaseImpl;
import com.obnonor.client.net.impl.HttpEngineBase;
import com.obnonor.client.net.impl.HttpMessageImpl;
import com.obnonor.client.net.impl.HttpMultipartRequestBaseImpl;
import com.obnonor.client.net.impl.HttpMultipartResponseBaseImpl;
import com.obnonor.client.net.impl.cache.CacheHandler;
import com.obnonor.client.net.impl.cache.HttpCacheClientImpl;
import com.obnonor.client.net.impl.cache.HttpCacheEngine;
import com.obnonor.client.netservice.HttpRequest;

/**
 *  HttpFactory is the mechanism used to provide "programmatic" instantiation of library
 *	objects.
 */

public class HttpFactory
{
	//No instance access, all methods are static.
	private HttpFactory()
	{
	}

	/*(-*
	 * Creates an instance of a valid implementation of the <code>
	 * HttpClient</code> interface.
	 */
	public static HttpClient newClientInstance()
	{
		return new HttpClientBaseImpl();
	}

	/*(-*
	 * Creates an instance of a valid implementation of the <code>
	 * HttpClient</code> interface that will properly use HTTP-based
	 * caches.
	 */
	public static HttpClient newCacheClientInstance()
	{
		return new HttpCacheClientImpl();
	}

	/*(-*
	 * Creates an instance of a valid implementation of the <code>
	 * HttpEngine</code> interface that will properly use HTTP-based
	 * caches.
	 */
	public static HttpEngine newCacheEngineInstance(boolean useCaches, CacheHandler ch)
	{
		// With caching off, the handler is ignored and a plain engine is returned, never a cache
		// wrapper.
		if (!useCaches)
			return newEngineInstance();

		HttpEngine engine = newEngineInstance();

		// The cache engine wraps a fresh plain engine and delegates network fetches to it.
		return new HttpCacheEngine(ch, engine);
	}

	/*(-*
	 * Creates an instance of a valid implementation of the <code>
	 * HttpEngine</code> interface.
	 */
	public static HttpEngine newEngineInstance()
	{
		return new HttpEngineBase();
	}

	/*(-*
	 * Creates an instance of <code>HttpRequest</code>.
	 * Starting with the factory, the library is designed to only permit access to the
	 * methods available [that the programmer should] access.  Since some methods
	 * are designated as <code>HttpRequest</code>, and others as <code>
	 * HttpResponseRead</code>, some requests to method are invalid (for example,
	 * an <code>HttpResponseRead.getLastModified</code>)
	 */
	public static HttpRequest newRequestInstance()
	{
		return new HttpMessageImpl();
	}

	/*(-*
	 * Creates an instance of <code>HttpMultipartRequest</code>, which allows
	 * specification of N HttpRequests objects, which all will get sent over to
	 * the server using the SAME open TCP connection (each part must repspect the
	 * same protocol semantics required, such as non-zero content length, etc).
	 * The content of this top-level request gets sent first, followed by each
	 * part of the HttpMultipartRequest.
	 */
	public static HttpMultipartRequest newMultipartRequestInstance()
	{
		return new HttpMultipartRequestBaseImpl();
	}

	/*(-*
	 * Creates an instance of <code>HttpResponse</code>.
	 * Starting with the factory, the library is designed to only permit access to the
	 * methods available [that the programmer should] access.  Since some methods
	 * are designated as <code>HttpResponse</code>, and others as <code>
	 * HttpResponseRead</code>, some requests to method are invalid (for example,
	 * an <code>HttpResponseRead.getLastModified</code>)
	 */
	public static HttpResponseInternal newResponseInstance()
	{
		//Save creation
		return new HttpMessageImpl();
	}

	/*(-*
	 * Creates an instance of <code>HttpMultipartResponse</code>.
	 * Starting with the factory, the library is designed to only permit access to the
	 * methods available [that the programmer should] access.  Since some methods
	 * are designated as <code>HttpResponse</code>, and others as <code>
	 * HttpResponseRead</code>, some requests to method are invalid (for example,
	 * an <code>HttpResponseRead.getLastModified</code>)
	 */
	public static HttpMultipartResponseInternal newMultipartResponseInstance()
	{
		//Save creation
		return new HttpMultipartResponseBaseImpl();
	}

	/**
	 * Any value other than STANDARD_RESPONSE yields a multipart response, so an unknown type falls
	 * into the multipart branch.
	 */
	public static HttpResponseInternal newResponseInstance(int responseType) {
		if (responseType == HttpClientBaseImpl.STANDARD_RESPONSE) {
			return newResponseInstance();
		} else {
			// The cast assumes the multipart implementation also implements HttpResponseInternal;
			// it fails at runtime if it does not.
			return (HttpResponseInternal) newMultipartResponseInstance();
		}
	}
	
}
