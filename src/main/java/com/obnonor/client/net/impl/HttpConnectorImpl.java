/*
 * Fetches an HTTP response for an HttpRequest over a URLConnection, attaching and capturing
 * cookies through the CookieManager and turning I/O failures into NetServiceException values that
 * carry a partly filled response. Both get overloads and openStreamingMultipartConnection go
 * through getInternal. getInternal opens the connection and calls readResponseFromConnection,
 * under a per-URI lock unless the current thread is registered as streaming. It then normalizes
 * the status code and finally closes the stream in closeConnections. The fields _urlConnection and
 * _bufferedInputStream carry the connection and stream from the read step to closeConnections, so
 * a second concurrent call on the same instance replaces them. The streaming-thread table is
 * static and shared by every instance.
 */
package com.obnonor.client.net.impl;

import com.obnonor.client.net.HttpConnector;
import com.obnonor.client.net.HttpMultipartResponse;
import com.obnonor.client.net.HttpResponseMutable;
import com.obnonor.client.net.MultipartResponseListener;
import com.obnonor.client.net.TimeoutException;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.impl.CookieManager;
import com.obnonor.util.PlatformInfo;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URLConnection;
import java.util.Hashtable;

public class HttpConnectorImpl implements HttpConnector {
  private static String BEFORE_READ_RESPONSE_HEADER = "beforeReadResposneHeader";
  private static String AFTER_SUCCESS_READ_HEADERS = "afterSuccessReadHeaders";
  private static String AFTER_READ_UNKNOWN_HEADERS = "afterReadUnknownHeaders";
  private static String NET_SERVICE_START_REQUEST = "netserviceStartRequest";
  private static String NET_SERVICE_START_RESPONSE = "netserviceStartResponse";
  private static String ERROR_STREAM_NOT_AVAILABLE = "errorStreamNotAvailable";
  private static String BEFORE_CLOSE_INPUTSTREAM  = "beforeCloseInputStream";
  private static String AFTER_CLOSE_INPUTSTREAM  = "afterCloseInputStream";

  /**
   * The default http status code in HTTP Exception.
   */
  private static final int OBNONOR_HTTP_UNKNOWN_STATUS = 500;

  
  /**
   * Stream of the most recent read. readResponseFromConnection sets it before the body is read,
   * and closeConnections closes it and resets it to null.
   */
  private BufferedInputStream _bufferedInputStream;
  /**
   * Connection opened by the last getInternal call. It is also handed to the listener's
   * onResponseStart, and closeConnections disconnects it only on streaming threads.
   */
  private URLConnection _urlConnection;

  /**
   * The constructor replaces this initial manager. If the constructor is given null, getInternal
   * skips attaching cookies.
   */
  private CookieManager _cookieManager = new CookieManager();

  /**
   * Keys and values are both the calling Thread, and only presence matters. Because the table is
   * static, isMultipartStreamingThread sees registrations made through any instance.
   */
  private static Hashtable s_streamingThreads = new Hashtable();

  
  private String _userAgent;
  /**
   * Supplies a monitor object per URI, so that non-streaming reads of the same URI run one at a
   * time.
   */
  private ReadLocks _urlReadLocks;
  
  public HttpConnectorImpl(CookieManager cookieManager, String userAgent, ReadLocks urlReadLocks) {
	_cookieManager = cookieManager;
	_userAgent = userAgent;
	_urlReadLocks = urlReadLocks;
  }
  
  public HttpResponse get(HttpRequest httpRequest)
      throws NetServiceException {
    // With a null listener, a non-multipart body is read whole into the returned response.
    return getInternal(httpRequest, null);
  }

  public void get(HttpRequest httpRequest, MultipartResponseListener mpResponseListener)
      throws NetServiceException {
    // The returned response is discarded, so the caller learns the outcome only through the
    // listener callbacks or an exception.
    getInternal(httpRequest, mpResponseListener);
  }

  public void openStreamingMultipartConnection(HttpRequest httpRequest, MultipartResponseListener mpResponseListener)
      throws NetServiceException {
    // Registering first makes getInternal skip the per-URI lock and makes closeConnections
    // disconnect. The finally block unregisters the thread even when the request fails, so a
    // reused thread is not left marked as streaming.
    s_streamingThreads.put(Thread.currentThread(), Thread.currentThread());
    try {
      getInternal(httpRequest, mpResponseListener);
    } finally {
      s_streamingThreads.remove(Thread.currentThread());
    }
  }

  private HttpResponse getInternal(HttpRequest httpRequest, MultipartResponseListener mpResponseListener)
      throws NetServiceException {
    URLConnection urlConnection = null;
    boolean throwHttpException = false;
    // Placeholder holding only the URI, so that an exception thrown before the read finishes still
    // has a response object to carry.
    HttpResponseMutable httpResponse = new HttpMessageImpl();
    httpResponse.setUri(httpRequest.getUri());

    try {
      // Cookies are attached in one of three cases. The first is when all-cookie handling is on
      // and the plugin-on-first-set mode is off. The second is a desktop client. The third is
      // plugin mode, but only while the manager still reports that it should handle cookies.
      if (_cookieManager != null) {
        if (HttpEngineUtil.s_isObnonorHandlingAllCookies(_userAgent) &&
            !HttpEngineUtil.s_doesPluginStartHandlingCookiesWhenACookieIsFirstSet()) {
          HttpEngineUtil.s_setCookies(httpRequest, _cookieManager);
        } else if (HttpEngineUtil.s_isDesktopClient(_userAgent)) {
          HttpEngineUtil.s_setCookies(httpRequest, _cookieManager);
        } else if (HttpEngineUtil.s_doesPluginStartHandlingCookiesWhenACookieIsFirstSet() &&
            _cookieManager.shouldHandleCookies()) {
          HttpEngineUtil.s_setCookies(httpRequest, _cookieManager);
        }
      }
      urlConnection = HttpEngineUtil.s_OpenUrlConnection(httpRequest);
      // Stored so that closeConnections, run from the finally block below, can reach the
      // connection.
      _urlConnection = urlConnection;

// Two code paths -- general case takes a lock around the whole thing.
// Exception: in the multi-part streaming case we can't take a lock around the whole operation,
// since nothing would be read.

      try {
        // A streaming read can last as long as the connection stays open, so holding the URI lock
        // here would block every other read of that URI.
        if (isMultipartStreamingThread()) {
          httpResponse = readResponseFromConnection(httpRequest, urlConnection, mpResponseListener);
        }
        else {
          // Do not stream 
          synchronized (_urlReadLocks.getALock(httpRequest.getUri())) {
            httpResponse = readResponseFromConnection(httpRequest, urlConnection, mpResponseListener);
          }
        }
      } catch (TimeoutException tex) {
        // If the read did not finish, httpResponse is still the URI-only placeholder when it is
        // wrapped.
        throw new NetServiceException("netServiceUrlError", new String[] {
                    httpRequest.getUri()}, tex, httpResponse);
      } finally {
        // Cleanup
        if (!isMultipartStreamingThread()) {
          // The lock entry for the URI is dropped after every non-streaming read, whether it
          // succeeded or failed.
          _urlReadLocks.removeALock(httpRequest.getUri());
        }
      }
      
      // When the helper reports a hidden error, an empty IOException routes control into the catch
      // block. There throwHttpException is true, so s_throwHttpException is called with the status
      // code that was read.
      throwHttpException = HttpEngineUtil.s_canThrowHiddenErrorNetException(httpRequest, httpResponse.getResponseCode(),urlConnection.getClass().getName());
      if (throwHttpException) {
        throw new IOException();        
      }

      // -1 means no status line was read, and a successful read with no status is reported as 200.
      if (httpResponse.getResponseCode() == -1) {
        httpResponse.setResponseCode(200);
      }
      // Each mutable part copies the parent's status. For example, a multipart response read with
      // 206 gives every mutable part the code 206.
      if (httpResponse instanceof HttpMultipartResponse) {
        int sz = ((HttpMultipartResponse) httpResponse).getPartCount();
        for (int i = 0; i < sz; i++) {
          HttpResponse hr = ((HttpMultipartResponse) httpResponse).getPart(i);
          if(hr instanceof HttpResponseMutable) {
            ((HttpResponseMutable)hr).setResponseCode(httpResponse.getResponseCode());
          }
        }
      }

    } catch (IOException ioe) {
      // The listener hears about the failure before any status mapping, including the paths that
      // end by rethrowing.
      if (mpResponseListener != null) {
        mpResponseListener.onParserException(ioe);
      }
      // Any IOException from s_throwHttpException becomes the thrown NetServiceException. If the
      // helper returns normally, handling falls through to the cases below.
      try {
        if(throwHttpException) {
          HttpEngineUtil.s_throwHttpException(httpResponse.getResponseCode());
        }
      } catch (IOException ioex) {
        throw new NetServiceException("netServiceUrlError", new String[] {httpRequest.getUri()}, ioex, httpResponse);
      }
      // The body is treated as empty unless the error stream read further down fills it.
      httpResponse.setHeader( "Content-Length", "0");
      // Both exception types are reported as 503. A ProtocolException is rewrapped as a
      // ConnectException with the same message, so callers see a single cause type.
      if (ioe instanceof ConnectException || ioe instanceof ProtocolException) {
        httpResponse.setResponseCode(503);
        if(ioe instanceof ConnectException)
        {
           throw new NetServiceException("netServiceUrlError", new String[] {httpRequest.getUri()}, ioe, httpResponse);
        }
        else{
            ConnectException ce =  new ConnectException(ioe.getMessage());
            throw new NetServiceException("netServiceUrlError", new String[] {httpRequest.getUri()}, ce, httpResponse);
        }
      }
      // fix for httpresponse is not set on status code on jdk 1.4 and above connect exception in servlet pipeline
      // ioe will have the status code which is set as part of the response code
      else if (PlatformInfo.isJvmSun() && PlatformInfo.isJvm14()
              && httpResponse.getResponseCode() == -1
              && ((httpRequest.getContent() == null) || (httpRequest.getContent().length == 0))) {
        // The cause is inspected only when the platform check matches, no status was read, and the
        // request had no body.
        Throwable cause = HttpEngineUtil.s_GetCause(ioe);
        if (cause != null && cause instanceof ConnectException) {
          // set the resultCode to 503 for a ConnectException cause
          httpResponse.setResponseCode(503);
          throw new NetServiceException("netServiceUrlError", new String[] {httpRequest.getUri()}, cause, httpResponse);
        }
      }
      // check again as some exceptions also need to be checked again
      // for example status code is not being set in case of java.io.EOFException but the message would contain the status code
      if (httpResponse.getResponseCode() == -1) {
        // Any error still lacking a status code is reported as 503 from here on.
        httpResponse.setResponseCode(503);
      }

      // On this platform every remaining error becomes 500, with a message listing the possible
      // real statuses.
      if (PlatformInfo.isJvm11NS()) {
        httpResponse.setResponseCode(OBNONOR_HTTP_UNKNOWN_STATUS);
        Exception exception = new IOException(ioe.getMessage() +
                                              ". Custom Message: Reason can be 404/500/503");
        throw new NetServiceException("netServiceUrlError", new String[] {httpRequest.getUri()}, exception, httpResponse);
      }
      
      // On this platform, every path through this block ends in an exception.
      if(PlatformInfo.isJvm11MS()) {
        // Only plain http URIs take this branch; the URI is lowercased, so "HTTP:" matches too.
        if(ioe instanceof SocketException && httpRequest.getUri().toLowerCase().startsWith("http:")) {
          // No route to destination for http or https 
          try{
            HttpEngineUtil.s_throwHttpException(httpResponse.getResponseCode());
          } catch (IOException ioex) {
            throw new NetServiceException("netServiceUrlError", new String[] {httpRequest.getUri()}, ioex, httpResponse);
          }
        }
        // Java.io.FileNotFoundException, for JDK 1.2/1.3
        // Java.io.IOException Server returned HTTP response code: 404 for URL: ...
        // File handler.
        if(ioe instanceof FileNotFoundException) {
          // A FileNotFoundException is reported as 500, not 404, on this platform.
          httpResponse.setResponseCode(OBNONOR_HTTP_UNKNOWN_STATUS);
          Exception exception = new IOException(ioe.getMessage() +
              ". Custom Message: Reason can be 404/500. Original Exception is FileNotFoundException.");
          throw new NetServiceException("netServiceUrlError", new String[] {httpRequest.getUri()}, exception, httpResponse);
        }
        else if(httpRequest.getContent() != null && httpRequest.getContent().length != 0) {
          Exception exception = new ConnectException(ioe.getMessage());
          throw new NetServiceException("netServiceUrlError", new String[] {httpRequest.getUri()}, exception, httpResponse);
        }
        // Any other error on this platform is reported as 500.
        httpResponse.setResponseCode(OBNONOR_HTTP_UNKNOWN_STATUS);
        Exception exception = new IOException(ioe.getMessage() +
            ". Custom Message: Reason can be 404/500/503");
        throw new NetServiceException("netServiceUrlError", new String[] {httpRequest.getUri()}, exception, httpResponse);
      }
      // try to get the error stream to populate the httpResponse body
      try {
        // The error stream fills the response body. Any failure here is printed and ignored, so
        // the original ioe is still the one reported.
        InputStream eis = null;
        if (urlConnection != null && (urlConnection instanceof HttpURLConnection) &&
            PlatformInfo.isJvm12Plus()) {
          eis = HttpEngineUtil.s_GetErrorStream((HttpURLConnection)urlConnection);
          if (eis != null) {
              ByteBuffer content = ByteBuffer.instance();
              content.getContentFrom(eis, -1);
              if (content.getContent() != null) {
                httpResponse.setContent(content.getContent());
                // Content-Length is replaced by the actual byte count; for example, a 512-byte
                // error body gives "512".
                httpResponse.setHeader("Content-Length",new Integer(content.getContent().length).toString());
              } else{
               httpResponse.setHeader( "Content-Length", "0");
              }
          }          
        }
      } catch (Throwable exc) {
        exc.printStackTrace();
      }
      // A direct FileNotFoundException sets 404 but continues to the general throw at the end. A
      // FileNotFoundException found as the cause sets 404 and is thrown immediately, with that
      // cause attached.
      if (PlatformInfo.isJvmSun() && PlatformInfo.isJvm14()) {
        if (ioe instanceof FileNotFoundException) {
          httpResponse.setResponseCode(404);
        } else {
          Throwable cause = HttpEngineUtil.s_GetCause(ioe);
          if (cause != null) {
            if (cause instanceof FileNotFoundException) {
              httpResponse.setResponseCode(404);
              throw new NetServiceException("netServiceUrlError", new String[] {httpRequest.getUri()}, cause, httpResponse);
            }
          }
        }
      }
      
      // This branch needs all four conditions: the platform check, an https URI, a status of 500
      // or more, and a FileNotFoundException.
      if (PlatformInfo.isJvmSun() && PlatformInfo.isJvm13() &&
              httpRequest.getUri().toLowerCase().startsWith("https:") && 
              httpResponse.getResponseCode() >= 500 &&
              ioe instanceof FileNotFoundException) {
        //Workaround for Java1.3 on HTTPS, server px null and message File Not found Exception
        try{
          HttpEngineUtil.s_throwHttpException(httpResponse.getResponseCode());
        } catch(IOException ioex)
        {
          throw new NetServiceException("netServiceUrlError", new String[] {httpRequest.getUri()}, ioex, httpResponse);
        }
      }
      // For jdk that is not specific as above condition.
      // determine httpResponse here.
      ioe.printStackTrace();
      // Fallback for every error not handled above, carrying whatever status and body were
      // gathered.
      throw new NetServiceException("netServiceUrlError", new String[] {httpRequest.getUri()}, ioe, httpResponse);
    }  finally {
      try {
        // The stream is closed on success and on failure. An IOException from closing is thrown
        // from the finally block, so it replaces any NetServiceException already on its way out.
        closeConnections();
      } catch (IOException ioex) {
        throw new NetServiceException("netServiceUrlError", new String[] {httpRequest.getUri()}, ioex, httpResponse);
      }
    }

    return httpResponse;

  }

  /**
   * Reads the status and headers, picks a plain or multipart response object from Content-type,
   * records cookies, and then reads the body. The body goes into the response, or to the listener
   * through the multipart reader.
   */
  private HttpResponseMutable readResponseFromConnection(HttpRequest httpRequest, URLConnection urlConnection,
      MultipartResponseListener mpResponseListener) throws IOException, TimeoutException {

    int contentLength = -1;
    HttpResponseMutable httpResponse = new HttpMessageImpl();
    HeaderCollection headers = new HeaderCollection();

    BufferedInputStream bufferedInputStream = null;
    int responseCode = -1;
    boolean isMultiPart = false;

	  // For this connection type the stream is extracted before the headers are read. If
	  // extraction fails, a header read is still tried, any failure there is ignored, and the
	  // original IOException is rethrown.
	  if (HttpEngineUtil.s_isJdk13BrowserSslApi(urlConnection)) {
      try {
        bufferedInputStream = HttpEngineUtil.s_ExtractInputStream(urlConnection, null, null);
      } catch (IOException ioe) {
        try {
          // attempt gathering them headers for the error handling
          responseCode = HttpEngineUtil.s_ReadResponseHeaders(urlConnection,headers);
        } catch (Exception throwable){
          // headers not found
        }

        throw ioe;
      }
    }

    responseCode =  HttpEngineUtil.s_ReadResponseHeaders(urlConnection,headers);
    // found multipart, flip the flag
    String contentType = headers.getHeader("Content-type");
    if (contentType != null) {
      contentType = contentType.toLowerCase();
      // Either substring sets multipart mode; for example, "multipart/x-mixed-replace;
      // boundary=abc" matches both.
      if (contentType.indexOf("boundary") != -1 || contentType.indexOf("multipart") != -1) {
          isMultiPart = true;
      }
    }
    if (isMultiPart) {
        // A multipart response object is chosen from the content type alone, whether or not a
        // listener was given.
        httpResponse = new HttpMultipartResponseBaseImpl();
    }
    httpResponse.setUri(httpRequest.getUri());
    httpResponse.setHeaders(headers);
    httpResponse.setResponseCode(responseCode);
    httpResponse.setLastModified(urlConnection.getLastModified());
    debugLog("User Agent=[" + _userAgent+"]");
    // In plugin mode, once the manager holds any cookie, shouldHandleCookies is switched off.
    // Later getInternal calls then stop attaching cookies through that branch.
    if (HttpEngineUtil.s_isDesktopClient(_userAgent)) {
      HttpEngineUtil.s_DetectSetCookies(httpResponse, _cookieManager, _userAgent);
    } else if  (HttpEngineUtil.s_doesPluginStartHandlingCookiesWhenACookieIsFirstSet()) {
      HttpEngineUtil.s_DetectSetCookies(httpResponse, _cookieManager, _userAgent);
      if (_cookieManager.hasCookies()) _cookieManager.setShouldHandleCookies(false);
    } else if (HttpEngineUtil.s_isObnonorHandlingAllCookies(_userAgent)) {
        HttpEngineUtil.s_DetectSetCookies(httpResponse, _cookieManager, _userAgent);
    }
    contentLength = -1;
    boolean noContent = false;
    // A missing or unparsable header yields -1, which leaves the length unknown.
    contentLength = urlConnection.getHeaderFieldInt("Content-Length", -1);
    // the Content-Length header is not used for GZIP streams
    if (HttpEngineUtil.s_IsGZIPInputStream(urlConnection)) {
      // For gzip streams the length is forced to -1, so noContent stays false even when the header
      // says 0.
      contentLength = -1;
    }
    else if (contentLength == 0) {
      // A zero length skips reading the body, but the listener still receives onResponseStart and
      // onLastPart.
      noContent = true;
    }

    // for the JDK 1.3 browser SSL API the stream has already been extracted above
    if(!HttpEngineUtil.s_isJdk13BrowserSslApi(urlConnection))
    {
        try
        {
          bufferedInputStream = HttpEngineUtil.s_ExtractInputStream(urlConnection, null, null);
        }
        catch (FileNotFoundException fnfe)
        {
            // A 404 with a FileNotFoundException is returned as an ordinary response, with its
            // body taken from the error stream. On this path the listener receives no callbacks at
            // all.
            if(responseCode == 404)
            {
              // try to read the error stream into httpResponse
              try {
                InputStream inputStream1 = null;
                if (urlConnection != null && (urlConnection instanceof HttpURLConnection) && PlatformInfo.isJvm12Plus()) {
                  inputStream1 = HttpEngineUtil.s_GetErrorStream((HttpURLConnection)urlConnection);
                  if (inputStream1 != null) {
                      ByteBuffer content = ByteBuffer.instance();
                      content.getContentFrom(inputStream1, -1);
                      if (content.getContent() != null) {
                        httpResponse.setContent(content.getContent());
                        httpResponse.setHeader("Content-Length",new Integer(content.getContent().length).toString());
                      } else{
                       httpResponse.setHeader( "Content-Length", "0");
                      }
                  }          
                }
              } catch (Throwable exc) {
                exc.printStackTrace();
              }
              return httpResponse;
            }
            // Any other status propagates to getInternal's error handling.
            throw fnfe ;   
        }
    }
    // Published so that closeConnections can close the stream after the read.
    _bufferedInputStream = bufferedInputStream;
    try {
      if (mpResponseListener != null) {
          mpResponseListener.onResponseStart(httpResponse, _urlConnection);
        }
        if (!noContent) {
          // The standard reader runs only with no listener and a non-multipart content type.
          // Otherwise the multipart reader runs, and it can get a null listener when the content
          // type alone is multipart.
          if (mpResponseListener == null && !isMultiPart) {
            HttpEngineUtil.s_GetStandardResponse(bufferedInputStream, contentLength, httpResponse);
          } else {
            HttpEngineUtil.s_GetMultipartResponse(bufferedInputStream, mpResponseListener, httpResponse);
          }
      }
    } catch (IOException ioe) {
      // Close the stream if there was an error here.
      try {
        if (bufferedInputStream != null) {
          bufferedInputStream.close();
        }
      } catch (IOException closeEx) {
        // ignore, the original exception is rethrown
      }
      throw ioe;
    } finally {
      // Once this try block is entered, onLastPart runs on success and failure alike.
      if (mpResponseListener != null) {
        mpResponseListener.onLastPart();
      }
    }
    
    return httpResponse;

  }

  private void closeConnections() throws IOException {
    // Only streaming threads disconnect. Other threads just close the stream.
    if ((_urlConnection instanceof HttpURLConnection) && isMultipartStreamingThread())
      ((HttpURLConnection) _urlConnection).disconnect();

    if (_bufferedInputStream != null)
      _bufferedInputStream.close();
    // Reset so that a later call does not close the same stream again.
    _bufferedInputStream = null;

  }

  /**
   * Loaded by name on the first debugLog call and reused for every call after that.
   */
  private static Class debugInfoClass;
  private void debugLog(String log){
    debugLog(log, null);
  }
  private void debugLog(String log, String[] params) {
    HttpClientDebugInfo.debugLog(log, debugInfoClass==null ?(debugInfoClass = loadClass("com.obnonor.client.net.impl.HttpClientDebugInfo")):debugInfoClass, params);
  }
 
  public void _unload() {
    // Clears every cookie in the manager that this connector uses, which may be the shared
    // instance passed to the constructor.
    _cookieManager.removeAllCookies();
  }
  
  public CookieManager getCookieManager() {
    return _cookieManager;
  }

  /**
   * True only between the registration and the removal in openStreamingMultipartConnection, and
   * only on the thread that made that call.
   */
  public static boolean isMultipartStreamingThread() {
     return s_streamingThreads.get(Thread.currentThread()) != null;
  }
   
  static Class loadClass(String classname) {
    try {
        // A ClassNotFoundException is turned into a NoClassDefFoundError, so callers such as
        // debugLog need no checked-exception handler.
        return Class.forName(classname);
    } catch (ClassNotFoundException cnfe) {
       throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
