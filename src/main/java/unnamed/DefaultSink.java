/*
 * Executes an HTTP request synchronously and fills an HttpResponseBuilder with the result.
 * dispatchResponse stores its arguments in fields and calls run(), which calls performRequest and
 * keeps any IOException or CancelException in error for dispatchResponse to rethrow after cleanup.
 * performRequest attaches stored cookies, opens the connection and reads the response under a
 * per-URI lock through readLocked and readResponse, which read the headers, store cookies and read
 * the body. When the request fails with an IOException, performRequest picks a status code and
 * exception based on the exception type and the JVM checks in PlatformInfo, and it may copy the
 * error body into the builder. The instance keeps the last connection and streams so closeStreams
 * can release them, and the static activeThreads table marks threads that are running push
 * requests.
 */
package unnamed;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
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

public class DefaultSink implements RequestBuilder, Runnable {

    private static String beforeReadHeaderEventName = "beforeReadResposneHeader";
    private static String afterSuccessHeadersEventName = "afterSuccessReadHeaders";
    private static String afterUnknownHeadersEventName = "afterReadUnknownHeaders";
    private static String requestExceptionEventName = "requestThrowOneException";
    private static String asyncThreadInterruptedEventName = "asyncThreadInterrupted";
    private static String threadInterruptedEventName = "threadInterrupted";
    private static String startRequestEventName = "netserviceStartRequest";
    private static String startResponseEventName = "netserviceStartResponse";
    private static String errorStreamUnavailableEventName = "errorStreamNotAvailable";
    private static String beforeCloseStreamEventName = "beforeCloseInputStream";
    private static String afterCloseStreamEventName = "afterCloseInputStream";

    /**
     * Static running total of body bytes read by every instance; readResponse adds a read count
     * only when it is positive.
     */
    private static long totalBytesRead = 0;

    /**
     * Per-URI locks that serialize the reading of responses.
     */
    protected final ReadLockManager locks = new ReadLockManager();

    /**
     * request, response and listener are set by dispatchResponse just before run() reads them,
     * because run() takes no parameters.
     */
    private HttpRequest request;
    private HttpResponseBuilder response;
    private EventListener listener;
    /**
     * Reset at the start of each run() and set only to an IOException or CancelException;
     * dispatchResponse checks it after run() returns.
     */
    private Exception error;
    /**
     * Streams from the last readResponse, kept so closeStreams can close them after the dispatch
     * ends; closeStreams nulls them afterwards.
     */
    private InputStream rawStream;
    private BufferedInputStream bufferedStream;
    private GZIPInputStream gzipStream;
    /**
     * Last connection opened by performRequest; closeStreams disconnects it only when the current
     * thread is marked in activeThreads.
     */
    private URLConnection connection;
    /**
     * Cookie store used for both directions: readResponse stores response cookies in it and
     * performRequest attaches them to requests; dispatchStatus can replace it.
     */
    private SessionStore cookies = new SessionStore();
    /**
     * Keyed by Thread, with a placeholder Object as value; performRequest adds the current thread
     * for push requests and removes it in its finally block.
     */
    public static Hashtable activeThreads = new Hashtable();
    /**
     * Set by dispatchStatus; whether it is blank, together with the JVM checks, decides when
     * cookies are stored from responses and attached to requests.
     */
    private String cookieKey;

    public DefaultSink() {

    }

    /**
     * Each call acquires the lock object for the builder's URI, so reads of responses for the same
     * URI never overlap, while reads for different URIs can run in parallel. The release runs in
     * finally, so it happens even when readResponse throws. Returns true unless an exception
     * propagates.
     */
    public boolean readLocked(URLConnection aConnection,
            HttpResponseBuilder aBuilder,
            EventListener aListener) throws IOException, CancelException {

        try {
            // This synchronizes for the URL only.
            synchronized (locks.acquire((aBuilder.getUri()))) {
                readResponse(aConnection, aBuilder, aListener);
            }
        } finally {
            locks.release(aBuilder.getUri());
        }

        return true;
    }

    /**
     * True only while the current thread is inside performRequest for a push request, between the
     * put and the remove in that method.
     */
    public static boolean isPushThread()
    {
        return activeThreads.get(Thread.currentThread()) != null;
    }
    
    /**
     * Reads the status and headers into aBuilder, stores cookies, then reads the body as multipart
     * or fixed-length content, unless the status is 304 or Content-Length is 0. Returns true on
     * success, including 304; if the body read fails, it closes the streams and rethrows.
     */
    public boolean readResponse(URLConnection aConnection,
            HttpResponseBuilder aBuilder,
            EventListener aListener) throws IOException, CancelException {
                     
        InputStream rawIn = null;
        GZIPInputStream gzipIn = null;
        BufferedInputStream buffIn = null;

        // For connections that HttpHelper reports as browser HTTPS, the stream is opened before
        // the headers are read. If opening fails but the headers show 304, the call counts as a
        // success. Any other status, or a failure while reading the headers, rethrows the original
        // exception.
        if (HttpHelper.isBrowserHttps(aConnection)) {
            try {
                buffIn = HttpHelper.getResponseStream(aConnection, rawIn, gzipIn);
            } catch (IOException e) {
                int statusCode = -1;
                try {
                    statusCode = HttpHelper.readResponseHeaders(aConnection, aBuilder);
                    if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        // do nothing
                        return true;
                    }
                } catch (Exception ex) {
                }
                
                throw e;            
            }
        }
                        
       // Reads the status line and headers into the builder and returns the status code; the 304
       // check below uses this value.
       int statusCode = HttpHelper.readResponseHeaders(aConnection, aBuilder);          
         
        // Store the response cookies, depending on the cookie key and the JVM.
        if (HttpHelper.isBlank(cookieKey))
        {
            // With a blank cookie key, response cookies are always checked and stored.
            HttpHelper.checkCookieDomain(aBuilder, cookies, cookieKey);
        } else
        {
            // On JDK 1.4 the store is disabled once it holds entries; performRequest attaches
            // cookies on that JVM only while the store is enabled, so they are attached until the
            // first response cookie has been stored.
            if (HttpHelper.isSunJdk14()) {
                HttpHelper.checkCookieDomain(aBuilder, cookies, cookieKey);
                if (cookies.hasEntries()) {                    
                    cookies.setEnabled(false);
                }
            } else if (HttpHelper.isBrokenJvm(cookieKey)) {
                HttpHelper.checkCookieDomain(aBuilder, cookies, cookieKey);
            }
        }


        // 304 Not Modified
        // -- Do nothing.
        if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            // A 304 returns here on the non-browser path before any body stream is opened, so the
            // stream fields keep their earlier values.
            return true;
        }

        // preconfigured content length (-1)
        int contentLength = -1;

        boolean isNoContent = false;

        // URLConnection.getHeaderFieldInt returns the default -1 when the header is absent or not
        // a number.
        contentLength = aConnection.getHeaderFieldInt("Content-Length", -1);

        // With gzip encoding, the header counts compressed bytes, so the length is discarded and
        // the body is read without one. Example: Content-Length 0 without gzip gives isNoContent
        // and no read; with gzip it becomes -1 and a read is still attempted.
        if (HttpHelper.isGzipEncoded(aConnection)) {
            contentLength = -1;
        }
        else if (contentLength == 0) {
            isNoContent = true;
        }
        

        // Non-browser connections open the body stream only now, after the headers and cookies
        // have been handled.
        if (! HttpHelper.isBrowserHttps(aConnection)) {
             buffIn = HttpHelper.getResponseStream(aConnection, rawIn, gzipIn);
        }
        
        // Copied into fields so closeStreams can close them after dispatchResponse finishes.
        rawStream = rawIn;
        bufferedStream = buffIn;
        gzipStream = gzipIn;

        // The HttpListener sees the response after its headers are read and before any body is
        // read.
        if (aListener != null) {

            // process the callback.
            if (aListener instanceof HttpListener) {
                ((HttpListener) aListener).processResponse(aBuilder);
            }
        }


        long totalRead = 0;

        try {
            // No response content: return code(s) only
            if (!isNoContent) {
                            
                // && binds tighter than ||, so the multipart path runs when the listener is an
                // HttpListener or the builder is a ResponseList; otherwise the body is read as
                // fixed content, with -1 meaning the length is unknown.
                if (aListener != null && aListener instanceof HttpListener || aBuilder instanceof ResponseList) {
                    totalRead = HttpHelper.readMultipart(buffIn, aListener, aBuilder);
                }
                else {                    
                    totalRead = HttpHelper.readFixedContent(buffIn, contentLength, aBuilder);
                }
            } // end no content.

        } catch (IOException ex) {
            // The streams are closed before rethrowing, and a failure while closing is ignored so
            // that the read exception is the one that propagates.
            long security = 0;
            try {
                // Close the streams
                HttpHelper.closeStreams(rawIn, buffIn, gzipIn);
            }
            catch (IOException e) { }
            throw ex;
        }
        catch (CancelException ex) {
            // A cancel is handled like an I/O failure: close the streams, ignore any close error,
            // rethrow the CancelException.
            try {
                HttpHelper.closeStreams(rawIn, buffIn, gzipIn);
            }
            catch (IOException e) { }
            throw ex;
        }

        // Only successful body reads reach this point, because both catch blocks rethrow.
        if (totalRead > 0) {
            totalBytesRead = totalBytesRead + totalRead;
        }

        return true;
    }

    /**
     * Performs the request and stores an I/O or cancel failure
     * in <code>error</code>.
     */
    public void run() {

        try {
            error = null;

            
            performRequest(request, response,
                    listener);
        } catch (Exception ex) {
            if (ex instanceof IOException || ex instanceof CancelException) {
                error = ex;
            } else {
                // Any other exception is rethrown unchanged through sneakyThrow and never stored
                // in error. Since performRequest rethrows its own failures unwrapped, an
                // IOException from it does arrive here as an IOException.
                throw sneakyThrow(ex);
            }
        }
    }

    /**
     * Performs a Synchronised Request
     */
    public boolean dispatchResponse(HttpRequest aRequest,
            HttpResponse aResponse,
            long aRequestTimeout,
            EventListener aListener) {

        // The listener is stored before run() so performRequest can be called with it.
        boolean success = true;

        listener = aListener;

        try {
            this.request = aRequest;
            this.response = (HttpResponseBuilder) aResponse;

            // Execute it immediately
            try {
                // The request runs on the calling thread, so this method returns only after the
                // whole response has been read or has failed.
                run();
            }
            finally {

                // Runs whether run() returned or threw: the HttpListener gets onFinished, then the
                // streams are closed, and close failures are ignored.
                if (aListener != null) {
                    if (aListener instanceof HttpListener) {
                        ((HttpListener) aListener).onFinished();
                    }
                }
                try {
                    closeStreams();
                } catch (Exception e) { // Ignore
                }
            }

            // A stored IOException is rethrown as it is; a stored CancelException is wrapped in a
            // NetServiceException.
            if (error != null) {
                if (error instanceof IOException) {
                    throw (IOException) error;
                } else {
                    throw new NetServiceException(error);
                }
            }

            return success;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Disconnects the HttpURLConnection only when the current thread is still marked as a push
     * thread, then closes the three stored streams.
     */
    private void closeStreams() throws IOException {
        if (connection instanceof HttpURLConnection) {
            if (activeThreads.get(Thread.currentThread()) != null) {
                // Push connections are disconnected explicitly.
                (((HttpURLConnection) connection)).disconnect();
                
            }
        }
        
        HttpHelper.closeStreams(rawStream, bufferedStream, gzipStream);
        // Nulling the fields means a second call finds nothing left to close.
        rawStream = null;
        bufferedStream = null;
        gzipStream = null;
    }

    /**
     * Sets the builder URI first, because readLocked uses it as the lock key. Always returns true
     * or throws; every Throwable is rethrown unwrapped through sneakyThrow.
     */
    public boolean performRequest(HttpRequest aRequest,
            HttpResponseBuilder aBuilder,
            EventListener aListener) {

        try {
            URLConnection conn = null;
            boolean isHttpException = false;

            try {

                try {

                    aBuilder.setUri(aRequest.getUri());

                    // Attach the stored cookies when the cookie key and the JVM call for it.
                    if (cookies != null) {
                        // Cookies are attached when the cookie key makes HttpHelper.isBrokenJvm
                        // true on a non-1.4 JVM, when the key is blank, or on 1.4 while the store
                        // is still enabled (see readResponse).
                        if (HttpHelper.isBrokenJvm(cookieKey) && !HttpHelper.isSunJdk14()) {
                            HttpHelper.addCookieHeader(aRequest, cookies);
                        } else if (HttpHelper.isBlank(cookieKey)) {
                            HttpHelper.addCookieHeader(aRequest, cookies);
                        } else if (HttpHelper.isSunJdk14() && cookies.isEnabled()) {
                            HttpHelper.addCookieHeader(aRequest, cookies);
                        }
                    }

                    // Mark push threads so that their connection is disconnected on close.
                    if(aRequest instanceof Codec && aRequest.getUri().endsWith("/Nexel/Push"))
                    {
                      // Marks this thread as a push thread, so that isPushThread and closeStreams
                      // treat it that way until the finally block removes the mark.
                      activeThreads.put(Thread.currentThread(), new Object());
                    }
                    // Connect to the HTTP stream
                    conn = HttpHelper.openConnection2(aRequest);
                    // Kept in a field so closeStreams can disconnect it later.
                    this.connection = conn;
                                   
                    // Reads headers and body under the per-URI lock; an IOException from it goes
                    // to the catch block below.
                    readLocked(conn, aBuilder, aListener);
                    
                    
                    // HttpHelper decides from the request, the status and the connection class
                    // name. Setting isHttpException before the throw makes the catch block call
                    // throwForStatus with that status.
                    if (HttpHelper.isHttpsFailure(aRequest, aBuilder.getResponseCode(),
                            conn.getClass().getName())) {
                        isHttpException = true;                    
                        throw new IOException();
                    }

                    // -1 means no status code was read, which counts as 200 here.
                    if (aBuilder.getResponseCode() == -1) {
                        aBuilder.setStatusCode(HttpURLConnection.HTTP_OK);
                    }

                    // A batch copies its overall status to each sub-response that is a builder,
                    // then returns early. Example: three parts with status 200 each get 200.
                    if (aBuilder instanceof ResponseBatch) {
                        int count = ((ResponseBatch) aBuilder).getCount();
                        for (int i = 0; i < count; i++) {
                            HttpResponse currentResponse = ((ResponseBatch) aBuilder).getResponseAt(i);

                            if (currentResponse instanceof HttpResponseBuilder) {
                                ((HttpResponseBuilder) currentResponse).setStatusCode(aBuilder.getResponseCode());
                            }
                        }

                        return true;
                    }

                } catch (IOException ex) {

                    // The HttpListener is notified before any status code is chosen or any
                    // exception is rethrown.
                    if (aListener != null) {
                        if (aListener instanceof HttpListener) {
                            ((HttpListener) aListener).onError(ex);
                        }
                    }

                    if (isHttpException) {
                        HttpHelper.throwForStatus(aBuilder.getResponseCode());
                    }                                               

                    // The default is no content; the error-body block below overwrites it when it
                    // reads a body.
                    aBuilder.setHeader("Content-Length", "0");

                    // Connection and protocol failures both become 503, and both are thrown as
                    // ConnectException; a ProtocolException is turned into one with the same
                    // message.
                    if (ex instanceof ConnectException || ex instanceof ProtocolException) {
                        aBuilder.setStatusCode(HttpURLConnection.HTTP_UNAVAILABLE);
                        if (ex instanceof ConnectException) {
                            throw ex;
                        } else {
                            throw new ConnectException(ex.getMessage());
                        }
                    }

                    // On that JVM, when no status was read and the request had no body, a
                    // ConnectException found as the cause is thrown itself, with status 503.
                    if (PlatformInfo.isJvmSun() && PlatformInfo.isJvm14() && aBuilder.getResponseCode() == -1) {
                        if (aRequest.getContent() == null || aRequest.getContent().length == 0) {
                            Throwable connectException = HttpHelper.unwrapCause(ex);
                            if (connectException != null && connectException instanceof ConnectException) {
                                aBuilder.setStatusCode(HttpURLConnection.HTTP_UNAVAILABLE);
                                throw (ConnectException) connectException;
                            }
                        }
                    }

                    // Any failure that still has no status counts as 503 from here on.
                    if (aBuilder.getResponseCode() == -1) {
                        aBuilder.setStatusCode(HttpURLConnection.HTTP_UNAVAILABLE);
                    }

                    // The 1.1 checks end the handling early with a status and exception of their
                    // own, and they skip the error-body read.
                    if (PlatformInfo.isJvm11NS()) {

                        aBuilder.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                        throw new IOException(ex.getMessage() + ". Custom Message: Reason can be 404/500/503");
                    } else if (PlatformInfo.isJvm11MS()) {

                        // A socket failure on a plain http: URI is turned into the exception that
                        // throwForStatus picks for the current status.
                        if (ex instanceof SocketException && aRequest.getUri().toLowerCase().startsWith("http:")) {
                            HttpHelper.throwForStatus(aBuilder.getResponseCode());
                        }

                        if (ex instanceof FileNotFoundException) {

                            aBuilder.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                            throw new IOException(ex.getMessage() + ". Custom Message: Reason can be 404/500. Original Exception is FileNotFoundException.");
                        }

                        // Without a request body the failure becomes 500 with an IOException; with
                        // a body it is thrown as a ConnectException.
                        if (aRequest.getContent() == null || aRequest.getContent().length == 0) {
                            aBuilder.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                            throw new IOException(ex.getMessage() + ". Custom Message: Reason can be 404/500/503");
                        } else {
                            throw new ConnectException(ex.getMessage());
                        }
                    }

                    // Read the error body, if any, into the response.
                    try {

                        // The error body is read only on 1.2+ JVMs from an HttpURLConnection, and
                        // Content-Length is set to the number of bytes read; for example, a
                        // 512-byte error page gives "512". Any Throwable in this block is printed
                        // and ignored, so the original exception is still thrown below.
                        Object errorStream = null;

                        if (conn != null) {
                            if (conn instanceof HttpURLConnection) {
                                if (PlatformInfo.isJvm12Plus()) {
                                    errorStream = HttpHelper.getErrorStreamReflective((HttpURLConnection) conn);

                                    if (errorStream != null) {
                                        ResizableByteBuffer dataBlock = ResizableByteBuffer.create();
                                        dataBlock.readFully((InputStream) errorStream, -1);

                                        if (dataBlock.toByteArray() != null) {
                                            aBuilder.setContent(dataBlock.toByteArray());
                                            aBuilder.setHeader("Content-Length",
                                                    new Integer(dataBlock.toByteArray().length).toString());
                                        } else {
                                            aBuilder.setHeader("Content-Length", "0");
                                        }
                                    }
                                }
                            }// else keep no content header. already set.
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // On 1.4, a FileNotFoundException means 404 and is rethrown at the end; if one
                    // is only the cause, the status becomes 404 and the cause is thrown.
                    if (PlatformInfo.isJvmSun() && PlatformInfo.isJvm14()) {
                        if (ex instanceof FileNotFoundException) {
                            aBuilder.setStatusCode(HttpURLConnection.HTTP_NOT_FOUND);
                        } else {
                            Throwable fnfe = HttpHelper.unwrapCause(ex);
                            if (fnfe != null && fnfe instanceof FileNotFoundException) {
                                aBuilder.setStatusCode(HttpURLConnection.HTTP_NOT_FOUND);
                                throw (FileNotFoundException) fnfe;

                            }

                        }

                    }

                    // On 1.3, an HTTPS FileNotFoundException with status 500 or above is turned
                    // into the exception that throwForStatus picks.
                    if (PlatformInfo.isJvmSun() && PlatformInfo.isJvm13()) {

                        if (aRequest.getUri().toLowerCase().startsWith("https:")) {
                            if ((aBuilder.getResponseCode() >= 500)) {
                                if (ex instanceof FileNotFoundException) {
                                    HttpHelper.throwForStatus(aBuilder.getResponseCode());
                                }
                            }
                        }
                    }

                    // Every case not handled above rethrows the original IOException.
                    throw ex;
                }//end exception catch

            }
            finally {
                // Runs on every exit, so a thread is never left marked as a push thread after this
                // method ends.
                activeThreads.remove(Thread.currentThread());
            }

            return true;
        } catch (Throwable ex) {
            // Rethrows checked exceptions unwrapped, even though the method declares none.
            throw sneakyThrow(ex);
        }

    }

    /**
     * Replaces both the store and the key; the next request and response use them for the cookie
     * decisions in performRequest and readResponse.
     */
    public void dispatchStatus(SessionStore aCookies, String aCookieStatus) {
        this.cookies = aCookies;
        cookieKey = aCookieStatus;
    }

    public SessionStore getCookieStore() {
        return cookies;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, and at the call sites T is inferred as RuntimeException, so the
        // compiler asks for no throws clause. The method never returns normally; its return type
        // only lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
