package com.obnonor.client.net.impl;

import com.obnonor.client.net.HttpClient;
import com.obnonor.client.net.HttpEngine;
import com.obnonor.client.net.HttpMultipartResponse;
import com.obnonor.client.net.HttpResponseInternal;
import com.obnonor.client.net.MultipartResponseListener;
import com.obnonor.client.net.TimeoutException;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.impl.CookieManager;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class is the base implementation of <code>HttpClient</code>.
 *
 * @see com.obnonor.client.net.HttpClient
 * @see com.obnonor.client.net.factory.HttpFactory
 */
public class HttpClientBaseImpl implements HttpClient
{
	/*---------------------------------------------------------------------------
	  static data
	  ---------------------------------------------------------------------------*/
	private static String UNEXPECTED_ERROR = "unexpectedError";
	/**
	 * Selects the multipart response type; any value other than STANDARD_RESPONSE does the same in
	 * the factory.
	 */
	public static final int MULITIPART_RESPONSE = 2;
	public static final int STANDARD_RESPONSE = 1;
	/**
	 * SimpleDateFormat is not thread-safe, so these shared static instances are used only under
	 * the class lock.
	 */
	private static SimpleDateFormat s_DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
	private static SimpleDateFormat s_DateExpiresFormat1 =
		new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss", Locale.US); //RFC1036
	private static SimpleDateFormat s_DateExpiresFormat2 =
		new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US); //RFC1123
	
	/*---------------------------------------------------------------------------
	  Methods
	  ---------------------------------------------------------------------------*/
	static{
		s_DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		s_DateExpiresFormat1.setTimeZone(TimeZone.getTimeZone("GMT"));
		s_DateExpiresFormat2.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/*---------------------------------------------------------------------------
	  HttpClient interface
	  ---------------------------------------------------------------------------*/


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
	public HttpResponse get(HttpRequest request)
		throws IOException, NetServiceException{

		try{
                   // A timeout of 0 means none, so a TimeoutException here is only printed and
                   // null is returned.
                   return get(request, 0, null, STANDARD_RESPONSE);
                }catch (TimeoutException e) {
                    e.printStackTrace();
                    return null;
                }
	}

	/*(-*
	 * Opens a connection to the resource supplied in the request and sends an HTTP GET
	 * request. Based on the server's response, creates an HttpResponse containing
	 * the server's HTTP response and contents. For more information on creating
	 * HttpRequest objects, see {@link com.obnonor.client.net.factory.HttpFactory
	 * com.obnonor.client.net.factory.HttpFactory} class documentation.
	 * @param request this Request
         * @param timeout Timeout value, 0 means no timeout
	 * @return the response or null
	 * @throws ConnectException server communication problems (server unavailable, server
	 *                          doesn't exist)
	 * @throws IOException combined IOException / TimeoutException
	 * @throws UnknownHostException thrown if server unavailable or non-existent
	 * @throws NetServiceException improper Service usage/configuration
	 */
	public HttpResponse get(HttpRequest request, long timeout)
		throws TimeoutException, IOException, NetServiceException{

          // The timeout passes through; a negative value is clamped to 0 further down.
          return get(request, timeout, null, STANDARD_RESPONSE);
        }

	public HttpMultipartResponse get(HttpRequest request, MultipartResponseListener mlistener)
		throws IOException, NetServiceException{

		try{
                   // The cast holds because MULITIPART_RESPONSE makes the factory build a
                   // multipart response.
                   return (HttpMultipartResponse) get(request, 0, mlistener, MULITIPART_RESPONSE);
                }catch (TimeoutException e) {
                    e.printStackTrace();
                    return null;
                }
	}

	/*(-*
	 * Opens a connection to the resource supplied in the request and sends an HTTP GET
	 * request. Based on the server's response, creates an HttpResponse containing
	 * the server's HTTP response and contents. For more information on creating
	 * HttpRequest objects, see {@link com.obnonor.client.net.factory.HttpFactory
	 * com.obnonor.client.net.factory.HttpFactory} class documentation.
         * If HttpMultipartResponse is not used, HttpMultipartResponse.getInputStream() can be
         * used in order to access the raw server response data stream (as server had sent it,
         * it will contain all response body parts, in the order it had received them).
	 * @param request this Request
         * @param timeout Timeout value, 0 means no timeout
         * @param mlistener optional listener that will be notified as each response
         *                  part is arriving
	 * @return the response or null
	 * @throws ConnectException server communication problems (server unavailable, server
	 *                          doesn't exist)
	 * @throws IOException combined IOException / TimeoutException
	 * @throws UnknownHostException thrown if server unavailable or non-existent
	 * @throws NetServiceException improper Service usage/configuration
	 */
	public HttpMultipartResponse get(HttpRequest request, long timeout, MultipartResponseListener mlistener)
		throws TimeoutException, IOException, NetServiceException{
       
               return (HttpMultipartResponse) get(request, timeout, mlistener, MULITIPART_RESPONSE);
        }
  
         protected HttpResponse get(HttpRequest request, long timeout, MultipartResponseListener mlistener, int responseType)
		throws TimeoutException, IOException, NetServiceException{

		// Each call uses a new uncached engine carrying the current cookie manager and context.
		HttpEngine engine = HttpFactory.newEngineInstance();
                engine.setCookieManager(_cookieManager, _context);

                HttpResponseInternal response = HttpFactory.newResponseInstance(responseType);

		//validate the timeout
		if (timeout < 0) timeout = 0;

		try{
			// The engine fills the response in place, so on failure the partly filled response is
			// still there to keep.
			engine.get(request, response, timeout, mlistener);//start...
			//ensure errorr response data cleared out
			if (_errorResponse != null)	{
				_errorResponse = null;
			}
			return response;
		}catch (TimeoutException ix){
			// The response is saved before rethrowing so getLastErrorResponse can expose the
			// server's error content.
			_errorResponse = response;
			throw ix;
		}catch (IOException ix){
			_errorResponse = response;
			throw ix;
		}catch (NetServiceException ix){
			_errorResponse = response;
			throw ix;
		}
	}

	/*(-*
	 * Gets an HttpResponse instance containing the content and headers that were supplied
	 * in the HTTP response from the last failed <code>get()</code> call. The data is
	 * cleared on a successful <code>get()</code> call.
	 * @return an HttpResponse instance containing the content and headers from the server
                   response or null
	 */
	public HttpResponse getLastErrorResponse(){

		return _errorResponse;
	}

	/*(-*
	 * Formats the long value of lastModified into a <code>String</code> which is suitable
	 * for an http 'If-Modified-Since' header
	 * @return a <code>String</code> for use in a ' If-Modified-Since' header
	 */
	public static synchronized String s_FormatIfModifiedSince(long lastModified){
		// Formats in GMT with a literal suffix, e.g. 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
		return new StringBuffer().append(s_DateFormat.format(new Date(lastModified))).append(" GMT").toString();
	}

	/*(-*
	 * Parses an http 'If-Modified-Since' header and returns a <code>Date</code>.
	 * Will try to parse using two rules in this order:
	 * RFC 1036, the format of "EEE, dd-MMM-yyyy HH:mm:ss"
	 * RFC 1123, the format of "EEE, dd MMM yyyy HH:mm:ss"
	 * @return a <code>Date</code> for use in a ' If-Modified-Since' header
	 * @throws ParseException if neither format matches
	 */
	public static synchronized Date s_GetDateIfModifiedSinceFormat(String dateString)
		throws ParseException
	{
		// Tries the hyphenated form first, then the space form; only the second attempt's
		// ParseException reaches the caller.
		try{
			// both formats only parse the date upto "GTM"
			// should always have GMT in the dateString
			int gmtIndex = dateString.indexOf("GMT");
			// The text from "GMT" onward is dropped because neither pattern includes a zone.
			if (gmtIndex == -1){
				// parse if the GMT is not in the input string
				return s_DateExpiresFormat1.parse(dateString);
			}else{
				// cut off GMT portion
				return s_DateExpiresFormat1.parse(dateString.substring(0, gmtIndex).trim());
			}
		}catch (ParseException e){
			// try other code
			int gmtIndex = dateString.indexOf("GMT");
			if (gmtIndex == -1){
				// parse if the GMT is not there
				return s_DateExpiresFormat2.parse(dateString);
			}else{
				// cut off GMT portion
				return s_DateExpiresFormat2.parse(dateString.substring(0, gmtIndex).trim());
			}
		}
	}

	/*---------------------------------------------------------------------------
	  private methods
	  ---------------------------------------------------------------------------*/
	private void logAlways(String message){
		// Loads the class reflectively on first use and caches it; a missing class throws
		// NoClassDefFoundError.
		HttpClientDebugInfo.logAlways(message, (debugInfoClass == null)?(debugInfoClass = classForName("com.obnonor.client.net.impl.HttpClientDebugInfo")):debugInfoClass);
	}

	/*---------------------------------------------------------------------------
	  Instance data
	  ---------------------------------------------------------------------------*/
	private HttpResponse   _errorResponse = null;

	private CookieManager _cookieManager;

	private String _context;

	/*---------------------------------------------------------------------------
	  HttpClient interface
	  ---------------------------------------------------------------------------*/
	public void setCookieManager(CookieManager manager, String context){
		// Applied to the engine only on the next get call, and null is passed on unchanged.
		_cookieManager = manager;
		_context = context;
	}

	static Class debugInfoClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage());
		}
	}
}
