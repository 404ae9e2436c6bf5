package com.obnonor.client.net;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.impl.CookieManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;

/**
 *  HttpClient interface defines the operations provided by an HTTP 1.0 client.
 *
 * @see com.obnonor.client.net.factory.HttpFactory HttpFactory
 */
public interface HttpClient {

	/*(-*
	 * Opens a connection to the resource supplied in the request and sends an HTTP GET
	 * request. Based on the server's response, creates an HttpResponse containing
	 * the server's HTTP response and contents. For more information on creating
	 * HttpRequest objects, see {@link com.obnonor.client.net.factory.HttpFactory
	 * com.obnonor.client.net.factory.HttpFactory} class documentation.
	 * @param request this Request
	 * @return the response or null
	 * @throws ConnectException server communication problems (server unavailable, server
	 *                          doesn't exist)
	 * @throws IOException combined IOException / TimeoutException
	 * @throws UnknownHostException thrown if server unavailable or non-existent
	 * @throws NetServiceException improper Service usage/configuration
	 */
	HttpResponse get(HttpRequest request)
		throws FileNotFoundException, ConnectException, IOException, NetServiceException;

	/*(-*
	 * Opens a connection to the resource supplied in the request and sends an HTTP GET
	 * request. Based on the server's response, creates an HttpMultipartResponse
         * containing the server's HTTP response and a list of response parts (where each
         * part contains its own HTTP response and content.) For more information on creating
	 * HttpRequest objects, see {@link com.obnonor.client.net.factory.HttpFactory
	 * com.obnonor.client.net.factory.HttpFactory} class documentation.
         * If HttpMultipartResponse is not used, HttpMultipartResponse.getInputStream() can be
         * used in order to access the raw server response data stream (as server had sent it,
         * it will contain all response body parts, in the order it had received them).
	 * @param request this Request
	 * @param l multipart response listener
	 * @return the response or null
	 * @throws ConnectException server communication problems (server unavailable, server
	 *                          doesn't exist)
	 * @throws IOException combined IOException / TimeoutException
	 * @throws UnknownHostException thrown if server unavailable or non-existent
	 * @throws NetServiceException improper Service usage/configuration
	 */
	HttpMultipartResponse get(HttpRequest request, MultipartResponseListener l)
		throws FileNotFoundException, ConnectException, IOException, NetServiceException;

	/*(-*
	 * Identical to {@link #get get()} but sets a timeout. Passing a non-positive timeout
	 * is equivalent to the method without a timeout.
         *
	 * @param request Request this Request
	 * @param timeout long the time in milliseconds of inactivity before a
	 *                TimeoutException is thrown.
	 * @return the response or null
	 * @throws TimeoutException user invoked timeout problem
	 * @throws ConnectException server communication problems (server unavailable, server
	 *                          doesn't exist)
	 * @throws IOException combined IOException / TimeoutException
	 * @throws UnknownHostException thrown if server unavailable or non-existent
	 * @throws NetServiceException improper Service usage/configuration
	 */
        HttpResponse get(HttpRequest request, long timeout)
		throws FileNotFoundException, ConnectException, IOException, TimeoutException, NetServiceException;

	/*(-*
	 * Identical to {@link #get(HttpRequest, MultipartResponseListener)} but sets a timeout. Passing a non-positive timeout
	 * is equivalent to the method without a timeout.
	 *
	 * @param request Request this Request
	 * @param l multipart response listener
	 * @param timeout long the time in milliseconds of inactivity before a
	 *                TimeoutException is thrown.
	 * @return the response or null
	 * @throws TimeoutException user invoked timeout problem
	 * @throws ConnectException server communication problems (server unavailable, server
	 *                          doesn't exist)
	 * @throws IOException combined IOException / TimeoutException
	 * @throws UnknownHostException thrown if server unavailable or non-existent
	 * @throws NetServiceException improper Service usage/configuration
	 */
	HttpMultipartResponse get(HttpRequest request, long timeout, MultipartResponseListener l)
		throws FileNotFoundException, ConnectException, IOException, TimeoutException, NetServiceException;

	/*(-*
	 * Gets an HttpResponse instance containing the content and headers that were supplied
	 * in the HTTP response from the last failed <code>get()</code> call. The data is
	 * cleared on a successful <code>get()</code> call.
	 * @return an HttpResponse instance containing the content and headers from the server
                   response or null
	 */
	HttpResponse getLastErrorResponse();


	/*(-*
	 * Sets HTTP cookie manager for the next HTTP request. This method may be called with null
	 * to disable the use of Cookies.
	 * @param manager cookie manager to use.
	 * @param context ObnoNor context for which the cookies should be handled.
	 */
	void setCookieManager(CookieManager manager, String context);
}
