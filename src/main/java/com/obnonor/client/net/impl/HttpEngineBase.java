package com.obnonor.client.net.impl;

import com.obnonor.client.net.HttpEngine;
import com.obnonor.client.net.HttpMultipartRequest;
import com.obnonor.client.net.HttpMultipartResponse;
import com.obnonor.client.net.HttpResponseInternal;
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
import java.util.EventListener;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

/**
 * Fetches an HTTP response, handling cookies, push-connection bookkeeping and platform-specific
 * error mapping; one instance holds the state of one request at a time in instance fields, so
 * concurrent gets on a shared instance would overwrite each other.
 */
public class HttpEngineBase implements HttpEngine, Runnable
{
    // HTTP response debugger interface keys.
    private static String BEFORE_READ_RESPONSE_HEADER    = HttpClientDebugInfo.BEFORE_READ_RESPONSE_HEADER;
    private static String AFTER_SUCCESS_READ_HEADERS    = HttpClientDebugInfo.AFTER_SUCCESS_READ_HEADERS;
    private static String AFTER_READ_UNKNOWN_HEADERS    = HttpClientDebugInfo.AFTER_READ_UNKNOWN_HEADERS;

    // HTTP client debugger interface keys.
    private static String REQUEST_THROW_ONE_EXCEPTION    = HttpClientDebugInfo.REQUEST_THROW_ONE_EXCEPTION;
    private static String ASYNC_THREAD_INTERRUPTED       = HttpClientDebugInfo.ASYNC_THREAD_INTERRUPTED;
    private static String THREAD_IS_INTERRUPTED          = HttpClientDebugInfo.THREAD_IS_INTERRUPTED;
    private static String NET_SERVICE_START_REQUEST      = HttpClientDebugInfo.NET_SERVICE_START_REQUEST;
    private static String NET_SERVICE_START_RESPONSE      = HttpClientDebugInfo.NET_SERVICE_START_RESPONSE;
    private static String ERROR_STREAM_NOT_AVAILABLE     = HttpClientDebugInfo.ERROR_STREAM_NOT_AVAILABLE;
    private static String BEFORE_CLOSE_INPUTSTREAM       = HttpClientDebugInfo.BEFORE_CLOSE_INPUTSTREAM;
    private static String AFTER_CLOSE_INPUTSTREAM        = HttpClientDebugInfo.AFTER_CLOSE_INPUTSTREAM;

    private static final int OBNONOR_HTTP_UNKNOWN_STATUS = 500;

    /**
     * Static and unsynchronized, so totals from concurrent engines may be lost.
     */
    private static long s_bytesReceived = 0;

    /**
     * Hands out one lock object per URI so that responses for the same URI are read one at a time.
     */
    protected final ReadLocks s_UrlReadLock = new ReadLocks();

    private HttpRequest _request;
    private HttpResponseInternal  _response;
    private EventListener _listener;
    private Exception _exception;

    private InputStream _inputStream;
    private BufferedInputStream  _bufferedInputStream;
    private GZIPInputStream      _gzipInputStream;
    private URLConnection        _urlConnection;

    private CookieManager _cookieManager = new CookieManager();

    // Threads currently used for push connections.
    public static Hashtable s_pushConnectionFlags = new Hashtable();

    private String _context;

    // Cached class object passed to the debug logger.
    static Class debugInfoClass;

    /**
     * Always returns true; failures are reported only by exceptions.
     */
    public boolean retrieveResponse(URLConnection urlc, HttpResponseInternal response, EventListener mlistener) throws TimeoutException, IOException
    {
        try
        {
            // Lock on the url to synchronize between multiple theads.
            synchronized ( s_UrlReadLock.getALock(response.getUri()) )
            {
                readResponseFromConnection(urlc, response, mlistener);
            }
        }
        finally
        {
            // Now that there aren't any threads using this lock we
            // might as well delete it.
            s_UrlReadLock.removeALock(response.getUri());
        }
        return true;
    }

    /**
     * Return true if the thread is used for push connection.
     */
    public static boolean isPushConnectionThread()
    {
        // A thread counts as a push thread only between the put in get and the remove in get's
        // finally block.
        return s_pushConnectionFlags.get(Thread.currentThread()) != null;
    }

    /**
     * Returns true even when no body was read, such as on 304 or Content-Length 0.
     */
    public boolean readResponseFromConnection(URLConnection urlc, HttpResponseInternal response, EventListener mlistener) throws IOException, TimeoutException
    {
        // Get an input stream from the connection
        InputStream               inStream        = null;
        GZIPInputStream           gzipInStream    = null;

        BufferedInputStream       bufInStream     = null;

        int responseCode = -1;

        // With the JDK 1.3 browser SSL API, the stream is extracted
        // before the response headers are read.
        if (HttpEngineUtil.s_isJdk13BrowserSslApi(urlc))
        {
            try
            {
                // On this API the stream must be taken before the headers, so header reading is
                // deferred; a failure here may still be a 304.
                bufInStream = HttpEngineUtil.s_ExtractInputStream(urlc, inStream, gzipInStream);
            }
            catch (IOException e)
            {
                // If the response code is 304, treat the failure as success
                // and return no content instead of throwing.
                try
                {
                    responseCode = HttpEngineUtil.s_ReadResponseHeaders(urlc, response);
                    if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
                    {
                        return true;
                    }
                }
                catch (Exception headerException)
                {
                }
                // Rethrows the stream failure unless the headers proved a 304; header read errors
                // are swallowed so the original exception wins.
                throw e;
            }
        }


        // Read in the response headers
        responseCode = HttpEngineUtil.s_ReadResponseHeaders(urlc, response);
        // Cookie capture varies by client: desktop always, a plugin only until its first cookie
        // appears, otherwise only when all cookies are handled here.
        if (HttpEngineUtil.s_isDesktopClient(_context))
        {
            HttpEngineUtil.s_DetectSetCookies(response, _cookieManager, _context);
        }
        else
        {
            if (HttpEngineUtil.s_doesPluginStartHandlingCookiesWhenACookieIsFirstSet())
            {
                // A Obnonor plugin.
                // Do handle cookies before a cookie is set.
                HttpEngineUtil.s_DetectSetCookies(response, _cookieManager, _context);

                // If it turned out a cookie has been set, set "_shouldHandleCookies = false."
                if (_cookieManager.hasCookies())
                {
                    // After the first cookie the plugin takes over cookies, so this manager stops
                    // adding them to later requests.
                    _cookieManager.setShouldHandleCookies(false);
                }
            }
            else if (HttpEngineUtil.s_isObnonorHandlingAllCookies(_context))
            {
                HttpEngineUtil.s_DetectSetCookies(response, _cookieManager, _context);
            }
        }


        if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
        {
            // No entity body is returned for this response code.
            return true;
        }

        // Read in whatever data was sent back
        long nContentLength = -1;
        boolean nNonzeroCL = false;
        // -1 means unknown length; the standard reader is then expected to read until the stream
        // ends.
        nContentLength = urlc.getHeaderFieldInt("Content-Length",-1);
        if (HttpEngineUtil.s_IsGZIPInputStream(urlc))
        {
            // The header length does not describe the unzipped data.
            nContentLength = -1;
        }
        else
        {
            if (nContentLength == 0)
            {
                // Empty body: skip reading.
                nNonzeroCL = true;
            }
        }

        // Set up the input stream to read the content of the response
        if (!HttpEngineUtil.s_isJdk13BrowserSslApi(urlc))
        {
            // Skipped for the JDK 1.3 browser SSL API because the stream was already extracted
            // above.
            bufInStream = HttpEngineUtil.s_ExtractInputStream(urlc, inStream, gzipInStream);
        }
        // Kept in fields so closeConnections in get can close them even after a failure.
        _inputStream         = inStream;
        _bufferedInputStream = bufInStream;
        _gzipInputStream     = gzipInStream;

        if ( mlistener != null && mlistener instanceof MultipartResponseListener )
        {
            MultipartResponseListener listener = (MultipartResponseListener) mlistener;
            // onResponseStart fires before any body is read, including for empty bodies.
            listener.onResponseStart(response);
        }

        // Get the bytes from the input stream and
        // return them as an array of bytes
        // NOTE: the bytes may be encoded
        long contentLength = 0;
        try
        {
            // A false flag means the body is not known to be empty; the name reads the other way
            // round.
            if ( nNonzeroCL == false )
            {
                // A multipart listener or a multipart response object both send the body through
                // the multipart reader.
                if( ( mlistener != null && (mlistener instanceof MultipartResponseListener) )
                    || (response instanceof HttpMultipartResponseBaseImpl) )
                {
                    // MultiPart support
                    contentLength = HttpEngineUtil.s_GetMultipartResponse(bufInStream, mlistener, response );
                }
                else
                {
                    // Pass the content length along to the reader.
                    contentLength = HttpEngineUtil.s_GetStandardResponse(bufInStream, (int)nContentLength, response ); // receive normal response
                }
            }
        }
        catch (IOException e)
        {
            contentLength = 0;
            try
            {
                HttpEngineUtil.s_CloseConnection(inStream, bufInStream, gzipInStream);
            }
            catch (IOException e2)
            {
                // Ignored; the connection is being abandoned anyway.
            }
            throw e;
        }
        catch (TimeoutException e)
        {
            try
            {
                HttpEngineUtil.s_CloseConnection(inStream, bufInStream, gzipInStream);
            }
            catch (IOException e2)
            {
                // Ignored; the connection is being abandoned anyway.
            }
            throw e;
        }

        if (contentLength > 0)
        {
            s_bytesReceived += contentLength;
        }

        return true;
    }

    /**
     * Keeps any failure in _exception rather than throwing, so get can rethrow it after the
     * listener and cleanup run.
     */
    public void run()
    {
        try
        {
            // Cleared first so an exception from an earlier request is not reported again.
            _exception = null;
            get(_request, _response, _listener);
        }
        catch (IOException ex)
        {
            _exception = ex;
        }
        catch (TimeoutException ex)
        {
            _exception = ex;
        }
    }

    /**
     * The timeout argument is not used; the request runs on the calling thread through run.
     */
    public boolean get( HttpRequest request, HttpResponse response, long timeout, EventListener mlistener  ) throws TimeoutException, IOException, NetServiceException
    {
        _listener = mlistener;
        _request  = request;
        _response  = (HttpResponseInternal)response;

        try
        {
            run();
        }
        finally
        {
            // Call the final callback.
            if ( mlistener!=null && mlistener instanceof MultipartResponseListener)
            {
                MultipartResponseListener listener = (MultipartResponseListener) mlistener;
                // onLastPart is always sent, even after a failure, so multipart listeners can
                // finish.
                listener.onLastPart();
            }

            try
            {
                closeConnections();
            }
            catch (Exception e)
            {}
        }

        if (_exception != null)
        {
            if (_exception instanceof IOException)
            {
                throw (IOException)_exception;
            }

            // Anything other than an IOException, in practice a TimeoutException, is wrapped as a
            // NetServiceException.
            throw new NetServiceException(_exception);
        }

        return true;
    }

    private void closeConnections() throws IOException
    {
        // If push connection thread, close the connection.
        if (_urlConnection instanceof HttpURLConnection)
        {
            // Only push threads disconnect; other connections close only their streams.
            if (_request instanceof HttpMultipartRequest && _request.getUri().endsWith("/Nexel/Push"))
            {
                HttpURLConnection hconn = (HttpURLConnection) _urlConnection;
                hconn.disconnect();
            }
        }

        // Close the input streams
        HttpEngineUtil.s_CloseConnection(_inputStream,_bufferedInputStream,_gzipInputStream);
        _inputStream         = null;
        _bufferedInputStream = null;
        _gzipInputStream     = null;
    }


    /**
     * Maps connection failures to response codes and exception types that depend on the JVM, and
     * always clears this thread's push flag on exit.
     */
    public boolean get( HttpRequest request, HttpResponseInternal response , EventListener mlistener ) throws IOException, TimeoutException
    {
        boolean bHiddenError = false;
        URLConnection urlc   = null;

        try
        {
            response.setUri(request.getUri());

            // Set the http headers
            if (_cookieManager != null)
            {
                // Set the headers.
                // But first make sure we should handle cookies.
                if (HttpEngineUtil.s_isObnonorHandlingAllCookies(_context) &&
                        !HttpEngineUtil.s_doesPluginStartHandlingCookiesWhenACookieIsFirstSet())
                {
                    // If ObnonorPlayer, set the cookies regardless.
                    HttpEngineUtil.s_setCookies(request, _cookieManager);
                }
                else if (HttpEngineUtil.s_isDesktopClient(_context))
                {
                    // If ObnonorDesktop, set the cookies regardless.
                    HttpEngineUtil.s_setCookies(request, _cookieManager);
                }
                else if (HttpEngineUtil.s_doesPluginStartHandlingCookiesWhenACookieIsFirstSet())
                {
                    // If Plugin, only when the cookie manager should handle cookies.
                    if (_cookieManager.shouldHandleCookies())
                    {
                        HttpEngineUtil.s_setCookies(request, _cookieManager);
                    }
                }
            }

            // If it's trying to open a push connection.
            if (request instanceof HttpMultipartRequest && request.getUri().endsWith("/Nexel/Push"))
            {
                // Flag is removed in this method's finally block, so it lasts only for the life of
                // this call.
                s_pushConnectionFlags.put(Thread.currentThread(), new Object());
            }

            // Open the connection
            urlc = HttpEngineUtil.s_OpenUrlConnection(request);
            _urlConnection = urlc;

            retrieveResponse(urlc, response, mlistener);

            // Some responses must be treated as errors even though reading them succeeded; the
            // flag sends them through the catch block below.
            if (HttpEngineUtil.s_canThrowHiddenErrorNetException(request, response.getResponseCode(), urlc.getClass().getName()))
            {
                bHiddenError = true;
                // Throw a generic exception; the catch block turns it into an HTTP exception.
                throw new IOException();
            }

            // No valid response code in the connection (like ftp).
            if (response.getResponseCode() == -1)
            {
                // We set it to 200 because we it means there wasnt any actual exception caught, so we assume it had to have succeeded
                response.setResponseCode(HttpURLConnection.HTTP_OK);
            }

            // If it is a multi-part response, associate it all resposnes to the
            // same response code.
            if (response instanceof HttpMultipartResponse)
            {
                // Copies the overall response code onto every part, because parts keep no code of
                // their own.
                int count = ((HttpMultipartResponse)response).getPartCount();
                for (int i=0; i<count; i++)
                {
                    HttpResponse responsePart = ((HttpMultipartResponse)response).getPart(i);
                    if ( responsePart instanceof HttpResponseInternal)
                    {
                        ((HttpResponseInternal)responsePart).setResponseCode(response.getResponseCode());
                    }
                }
            }
        }
        catch (IOException ioe)
        {
            if ( mlistener != null && mlistener instanceof MultipartResponseListener)
            {
                MultipartResponseListener listener = (MultipartResponseListener) mlistener;
                listener.onParserException(ioe);
            }

            // s_throwHttpException is expected to throw; otherwise execution carries on into the
            // generic mapping below.
            if (bHiddenError)
            {
                // Throw similar exception for HTTP response.
                HttpEngineUtil.s_throwHttpException(response.getResponseCode());
            }

            // Set before mapping so a failed response never reports a stale body length.
            response.setHeader("Content-Length","0");

            if (ioe instanceof ConnectException || ioe instanceof ProtocolException)
            {
                response.setResponseCode(HttpURLConnection.HTTP_UNAVAILABLE);

                if ( ioe instanceof ConnectException )
                    throw ioe;

                // A ProtocolException is rethrown as a ConnectException so callers handle both as
                // unavailable.
                throw new ConnectException(ioe.getMessage());
            }
            else if (PlatformInfo.isJvmSun() && PlatformInfo.isJvm14()
                     && response.getResponseCode() == -1
                     && (request.getContent() == null || request.getContent().length == 0))
            {
                // The response code is -1 when the request was never sent, e.g. the server is down.
                Throwable cause = HttpEngineUtil.s_GetCause(ioe);
                // A code of -1 with no request body on Sun 1.4 means the request never reached the
                // server, so the wrapped ConnectException is thrown.
                if (cause!=null && cause instanceof ConnectException)
                {
                    response.setResponseCode(HttpURLConnection.HTTP_UNAVAILABLE);
                    throw (ConnectException) cause;
                }
            }

            // No response code was received; report service unavailable.
            if (response.getResponseCode() == -1)
            {
                response.setResponseCode(HttpURLConnection.HTTP_UNAVAILABLE);
            }

            // These older JVMs give no reliable status, so the code becomes 500 and the message
            // lists the likely causes.
            if ( PlatformInfo.isJvm11NS() )
            {
                response.setResponseCode(500); // Unkown error;

                IOException iox = new IOException(ioe.getMessage()+
                                                  ". Custom Message: Reason can be 404/500/503");
                throw iox;
            }
            else if ( PlatformInfo.isJvm11MS() )
            {
                if (ioe instanceof SocketException
                        && request.getUri().toLowerCase().startsWith("http:"))
                {
                    HttpEngineUtil.s_throwHttpException(response.getResponseCode());
                }

                if (ioe instanceof FileNotFoundException )
                {
                    response.setResponseCode(500); // Unkown error;

                    throw new IOException(ioe.getMessage() +
                                                       ". Custom Message: Reason can be 404/500. Original Exception is FileNotFoundException.");
                }
                else if ( request.getContent() != null && request.getContent().length != 0 )
                {
                    throw new ConnectException(ioe.getMessage());
                }
                else
                {
                    response.setResponseCode(500); // Unkown error;

                    IOException iox = new IOException(ioe.getMessage() +
                                                      ". Custom Message: Reason can be 404/500/503");
                    throw iox;
                }
            }
            else
            {
                // If the server returns an error code,
                // put the error data in the HttpResponse.
                try
                {
                    // Read the error stream
                    InputStream errorStream = null;
                    // Reads the server's error body into the response so callers can see it; any
                    // failure here is printed and ignored so the original exception still wins.
                    if (urlc != null
                            && (urlc instanceof HttpURLConnection)
                            && PlatformInfo.isJvm12Plus())
                    {
                        // getErrorStream is present in 1.2
                        errorStream = HttpEngineUtil.s_GetErrorStream((HttpURLConnection)urlc);

                        // Set the content from the error stream.
                        if (errorStream!=null)
                        {
                            ByteBuffer bBuffer = ByteBuffer.instance();
                            bBuffer.getContentFrom(errorStream, -1);
                            if (bBuffer.getContent() != null)
                            {
                                response.setContent(bBuffer.getContent());
                                response.setHeader("Content-Length",new Integer(bBuffer.getContent().length).toString());
                            } else
                            {
                                response.setHeader("Content-Length","0");
                            }
                        }
                    }
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }

                // On Sun 1.4 a 404 surfaces as FileNotFoundException, either directly or as the
                // cause.
                if (PlatformInfo.isJvmSun() && PlatformInfo.isJvm14())
                {
                    // A 404 error is thrown as FileNotFoundException.
                    if (ioe instanceof FileNotFoundException)
                    {
                        response.setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
                    }
                    else
                    {
                        // Check if it has a cause.
                        Throwable cause = HttpEngineUtil.s_GetCause(ioe);
                        if (cause!=null && cause instanceof FileNotFoundException)
                        {
                            response.setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
                            throw (FileNotFoundException) cause;
                        }
                    }
                }

                if ( PlatformInfo.isJvmSun() && PlatformInfo.isJvm13()
                     && request.getUri().toLowerCase().startsWith("https:")
                     && response.getResponseCode() >= HttpURLConnection.HTTP_INTERNAL_ERROR
                     && ioe instanceof FileNotFoundException )
                {
                    // On Sun JVM 1.3 over https, server errors surface as
                    // FileNotFoundException; throw the matching HTTP exception instead.
                    HttpEngineUtil.s_throwHttpException(response.getResponseCode());
                }

                throw ioe;
            }
        }
        finally
        {
            // Remove the thread that is being used for push connection.
            s_pushConnectionFlags.remove(Thread.currentThread());
        }

        return true;
    }

    private void debugLog(String key)
    {
        debugLog(key, null);
    }

    private void debugLog(String key, String[] args)
    {
        // The Class object is resolved once and cached in a static field; the race is harmless
        // because every thread gets the same class.
        HttpClientDebugInfo.debugLog(key,
                                     (debugInfoClass == null
                                      ? (debugInfoClass = classForName("com.obnonor.client.net.impl.HttpClientDebugInfo"))
                                      : debugInfoClass),
                                     args);
    }

    public void _unload()
    {
        _cookieManager.removeAllCookies();
    }

    public void setCookieManager(CookieManager cookieManager, String context)
    {
        _cookieManager = cookieManager;
        _context = context;
    }

    public CookieManager getCookieManager()
    {
        return _cookieManager;
    }

    static Class classForName(String class_name)
    {
        try
        {
            return Class.forName(class_name);
        }
        catch (ClassNotFoundException e)
        {
            // Turns the checked exception into an Error, so callers need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
