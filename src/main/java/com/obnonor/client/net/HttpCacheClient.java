package com.obnonor.client.net;

/**
 *  HttpCacheClient interface defines the operations to be provided by an HTTP 1.1 client.
 *	It is the same API as {@link com.obnonor.client.net.HttpClient HttpClient}, but allows
 *	the setting of the <code>useCaches</code> attribute.
 *
 */
public interface HttpCacheClient extends HttpClient {

	/*(-*
	 * Sets the value of the <code>useCaches</code> field for this <code>
	 * HttpCacheClient</code>. Always makes a network connection if passed false.  
	 * May use a cached response if passed true. The default behavior of all <code>
	 * HttpCacheClient</code> objects inside a single JVM is identical to {@link
	 * #setUseCaches(boolean) setUseCaches(false)}
	 * @param useCaches Whether or not to use the caches
	 */
	void setUseCaches(boolean useCaches);

}
