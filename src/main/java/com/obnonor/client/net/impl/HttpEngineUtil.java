/*
 * Static helpers that carry out an HTTP exchange over URLConnection and also handle cookies,
 * redirects and classpath resources for the client. A request goes through s_OpenUrlConnection. It
 * applies headers via s_SetHeaders and s_SetPresetHeaders, then s_WriteBodyBytes sends either the
 * request content or a body assembled by s_GetMultipartMessageBytes. The caller then reads headers
 * with s_ReadResponseHeaders, gets the body stream from s_ExtractInputStream, fills the response
 * with s_GetStandardResponse or s_GetMultipartResponse, and releases the streams with
 * s_CloseConnection. Headers must be read before a multipart body is parsed, because the part
 * boundary comes from the stored content-type header. The static state shared by all callers is
 * the gzip switch, the cached HttpURLConnection class used for reflective calls, and the lazily
 * loaded debug-info class.
 */
package com.obnonor.client.net.impl;

import com.obnonor.client.net.HttpMultipartRequest;
import com.obnonor.client.net.HttpMultipartResponse;
import com.obnonor.client.net.HttpMultipartResponseInternal;
import com.obnonor.client.net.HttpResponseInternal;
import com.obnonor.client.net.TimeoutException;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.net.impl.multipart.MultipartParserBase;
import com.obnonor.client.net.impl.multipart.MultipartParserException;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.impl.Cookie;
import com.obnonor.client.netservice.impl.CookieManager;
import com.obnonor.util.LogFactory;
import com.obnonor.util.PlatformInfo;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class HttpEngineUtil {
    
    /**
     * Class name prefix used by s_canThrowHiddenErrorNetException; a connection whose class name
     * starts with it never qualifies there.
     */
    private static final String SUN_PLUGIN_HTTPS_BROWSERHTTPSURLCONNECTION = "sun.plugin.protocol.jdk12.https.BrowserHttpsURLConnection";
    /**
     * Cached java.net.HttpURLConnection class, filled on first need by s_OpenUrlConnection or
     * s_GetErrorStream and then shared by both. The reflective lookups of
     * setInstanceFollowRedirects and getErrorStream are made on this class, and only after their
     * JVM version checks pass.
     */
    private static Class s_SuperClassHttpURLConnection = null;
    /**
     * Fully qualified name that s_GetSuperClass looks for when walking up a connection's class
     * hierarchy.
     */
    private static final String JAVA_NET_HTTPURLCONNECTION = "java.net.HttpURLConnection";


    
    //Sets the preset headers and the connection flags,
    //disabling caching for this connection.
    protected static void s_SetPresetHeaders(URLConnection urlConnection, boolean sendGzipEncoding, boolean sendConnectionClose) {
        urlConnection.setRequestProperty("Pragma", "no-cache");
        if (sendConnectionClose)
            urlConnection.setRequestProperty("Connection","Close");
        else
            urlConnection.setRequestProperty("Connection","Keep-Alive");
        // Accept-Encoding is added only when requested; a response whose Content-Encoding contains
        // gz is later unwrapped by s_ExtractInputStream.
        if (sendGzipEncoding) {
            urlConnection.setRequestProperty("Accept-Encoding","gzip");
        }
        urlConnection.setAllowUserInteraction(true);
         
        //Sets the default caching flag used by
        //connections created afterwards.
        urlConnection.setDefaultUseCaches(true);
        
        //Disables caching for this connection.
        urlConnection.setUseCaches(false);
        // Output is enabled for every request, GET included. s_WriteBodyBytes opens the output
        // stream only when there is a body, or in one https case.
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
    }
    

    //This method will set several HTTP headers for an 
    //HTTP request in the connection object.
    protected static void s_SetHeaders(URLConnection urlConnection, HttpRequest request) {

        // If either argument is null the method returns at once, so neither the preset headers nor
        // the custom headers are applied.
        if (request == null || urlConnection == null)
            return;
        
        //A POST request without content has to set
        //the HTTP request method explicitly.
        if ("POST".equals(request.getRequestMethod())
                && (request.getContent() == null || request.getContent().length == 0)
                && urlConnection instanceof HttpURLConnection) {
            // Without content, s_WriteBodyBytes normally never opens the output stream, so the
            // method has to be set here. setRequestMethod must run before the connection connects,
            // which is why s_OpenUrlConnection calls this before writing.
            try {
                ((HttpURLConnection) urlConnection)
                        .setRequestMethod("POST");
            } catch (ProtocolException e) {
                // A ProtocolException is only printed, and the request continues with the
                // connection's current method.
                e.printStackTrace();
            }
        }
        
        //Sets either 'Keep-Alive' or 'Close' as the connection header,
        //and gzip acceptance when enabled.
        s_SetPresetHeaders(urlConnection, _enableGzip && isAcceptingGzip(request), 
                           isUsingConnectionClose(request));

        // Custom headers are applied after the preset ones, so a request header with the same name
        // as a preset, such as Connection, replaces the preset value.
        String aHeaderNames[] = request.getHeaderNames();
        //If there are no headers available for the 
        //request, do nothing.
        if (aHeaderNames == null ||
            aHeaderNames.length == 0) {
            return;
        }
        //if there are some headers available then
        //set them as request properties of the connection.
        for (int ii=0; ii< aHeaderNames.length; ii++) {
            //The If-Modified-Since header is not set on the
            //MS wininet HttpURLConnection.
            if (
                (!aHeaderNames[ii].toLowerCase().equals("if-modified-since")) 
                || (!urlConnection.getClass().getName().equals("com.ms.net.wininet.http.HttpURLConnection"))
                ) {
                urlConnection.setRequestProperty(aHeaderNames[ii],
                                                 request.getHeader(aHeaderNames[ii]));
            }
        }
    }

    /**
     * Returns true in two cases. The first is a multipart request whose URI ends with /Nexel/Push,
     * when PlatformInfo reports a 1.3 JVM and isJvm131(12) is false. The second is the OS and
     * isJvm11MS pair tested below. Every other request keeps Keep-Alive.
     */
    private static boolean isUsingConnectionClose(HttpRequest request) {
        if ( PlatformInfo.isJvm13()
                    && !PlatformInfo.isJvm131(12)
                    && request instanceof HttpMultipartRequest
                    && request.getUri().endsWith("/Nexel/Push") ) {
                return true;
            }
        if (PlatformInfo.isOs("Windows 95") && PlatformInfo.isJvm11MS() ) {
            return true;
        }
        return false;
    }

    /**
     * Gzip is refused for multipart requests whose URI ends with /Nexel/Push and when isJvm11NS
     * reports true. s_SetHeaders also requires the global _enableGzip switch.
     */
    private static boolean isAcceptingGzip(HttpRequest request) {
        if ( request instanceof HttpMultipartRequest
             && request.getUri().endsWith("/Nexel/Push") ) {
            return false;
        }
        if (PlatformInfo.isJvm11NS()) {
            return false;
        }
        return true;
    }

    /**
     * Sends the body and closes the output stream. With null bytes on an ordinary connection
     * nothing is opened. An empty array still opens, flushes and closes the stream, and a failed
     * multipart build produces exactly such an empty array.
     */
    protected static void s_WriteBodyBytes(URLConnection connection, byte[] bytes) throws IOException {

        OutputStream outstream = null;
        
        // For https on a 1.3 JVM from the vendor tested by isJvmSun, the output stream is opened
        // up front even when there is no body, and it is closed at the end.
        if (PlatformInfo.isJvmSun()
            && PlatformInfo.isJvm13()
            && connection.getURL().getProtocol().equalsIgnoreCase("https")) {
            outstream = connection.getOutputStream();
        }
        
        if (bytes!=null) {
            if (outstream == null) {
                outstream = connection.getOutputStream();
            }
            try {
                outstream.write(bytes, 0, bytes.length);
                outstream.flush();
            } finally {
                // The stream is closed even when write fails, then cleared so the trailing block
                // does not close it a second time.
                outstream.close();
                outstream = null;
            }
        }
        
        // The stream is still non-null here only in the https case with null bytes.
        if (outstream != null){
            outstream.flush();
            outstream.close();
        }
    }


    //This method is responsible for creating an
    //URL connection instance and actually opening a connection
    //between the client and server.
    protected static URLConnection s_OpenUrlConnection(HttpRequest request) throws IOException {
        // A malformed URI raises MalformedURLException, which is an IOException, to the caller.
        URL url = new URL(request.getUri());
        URLConnection outputConnection =  url.openConnection();

        // Redirect following is switched off only for multipart requests on an HttpURLConnection.
        // The class is cached from the first such connection when the JVM is at least 1.2, while
        // the reflective call itself needs at least 1.3.
        if ( outputConnection instanceof HttpURLConnection
             && request instanceof HttpMultipartRequest
             && PlatformInfo.isJvmPlus("1.2") ) {
            // redirects are turned off for multipart requests only.
            if ( s_SuperClassHttpURLConnection == null ) {
                Class c = s_GetSuperClass(outputConnection.getClass(), JAVA_NET_HTTPURLCONNECTION);
                if ( c != null && c.getName().equals(JAVA_NET_HTTPURLCONNECTION) ) {
                    s_SuperClassHttpURLConnection  = c;
                }
            }
            if ( s_SuperClassHttpURLConnection != null && PlatformInfo.isJvmPlus("1.3")) {
                try {
                    // The call goes through reflection; any failure is printed, and the connection
                    // keeps its default redirect behaviour.
                    Object obj = outputConnection;
                    Class[] types = new Class[] {boolean.class};
                    Method method = s_SuperClassHttpURLConnection.getMethod("setInstanceFollowRedirects", types);
                    Object[] args = new Object[] {Boolean.FALSE};
                    method.invoke(obj, args);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
        
        // Headers are set before the body is written because writing opens the output stream, and
        // URLConnection rejects request properties once it is connected.
        s_SetHeaders(outputConnection, request);

        // The multipart body is rebuilt from the request's parts on every call. Plain requests
        // send getContent as it is, which may be null.
        if (request instanceof HttpMultipartRequest) {
            // Create multi-part message here...
            s_WriteBodyBytes(outputConnection,
                             s_GetMultipartMessageBytes((HttpMultipartRequest)request));
        } else {
            s_WriteBodyBytes(outputConnection, request.getContent());

        }
        // The connection is returned once the body has been sent; the caller reads the response
        // headers and body from it.
        return outputConnection;

    }


    //Method to check if the 'Content-Encoding' response 
    //header is set to 'GZIP'.
    public static boolean s_IsGZIPInputStream(URLConnection urlConnection) {
        // Matches gz anywhere in Content-Encoding, so gzip and x-gzip both count; a missing header
        // gives false.
        String compressionType = null;

        compressionType = urlConnection.getHeaderField("Content-Encoding");
        if (compressionType != null && compressionType.indexOf("gz") != -1 ) {
           return true;
        } else {
            return false;
        }
    }

    //This method gets the input stream (after the connection
    //is made to the server and the headers are sent. An attempt
    //is made to wrap the base stream in a GZIP stream if the 
    //'Content-Encoding' response header is set to 'GZIP'.
    protected static BufferedInputStream s_ExtractInputStream(URLConnection urlConnection,
                                                     InputStream stream,
                                                     GZIPInputStream compressedStream) throws IOException {

        // Getting the input stream sends the request if that has not happened yet.
        stream = urlConnection.getInputStream();

        compressedStream = null;

        // Decompression is decided from the response header, whether or not gzip was requested.
        // GZIPInputStream reads the gzip header at construction, so a body that is not valid gzip
        // fails here with IOException.
        if (s_IsGZIPInputStream(urlConnection)) {
            compressedStream = new GZIPInputStream(stream);

        }
        // When isJvm11MS reports true the buffer is BUFFER_SIZE_MS_JVM (4) bytes; otherwise the
        // BufferedInputStream default size is used. The caller owns the returned stream and must
        // close it, for example through s_CloseConnection.
        if (PlatformInfo.isJvm11MS()) {
            return new BufferedInputStream ((compressedStream != null) ? compressedStream : stream, BUFFER_SIZE_MS_JVM);
        } 
        return new BufferedInputStream ((compressedStream != null) ? compressedStream : stream);


    }


    //This method gets a standard HTTP response, in cases where the
    //MIME type is defined to be other than that of "multipart".
    protected static long s_GetStandardResponse(InputStream bis,
                                                int len,
                                                HttpResponseInternal response) throws IOException, TimeoutException {
        // Passes the stream and len to ByteBuffer.getContentFrom, stores the collected bytes as
        // the response content, and returns the length that call reports.
        ByteBuffer content = ByteBuffer.instance();
        long contentLength = 0L;
        
        contentLength = content.getContentFrom(bis, len);
        response.setContent(content.getContent());
        
        return contentLength;
    }

    protected static long s_GetMultipartResponse(InputStream bis,
                                                 EventListener listener,
                                                 HttpResponseInternal response) throws IOException, TimeoutException {
        // Parses the body using the boundary from the content-type header already stored on the
        // response, so s_ReadResponseHeaders must have filled the response first.
        MultipartParserBase mpp = new MultipartParserBase();
        try {
            Vector _multiparts = mpp.parseRequest(bis, s_GetBoundaryFromResponse(response), listener);
            // Parts are attached only when the response can hold them, each decompressed if needed
            // and appended in order. For any other response type the parsed parts are dropped and
            // only the preamble remains.
            if (response instanceof HttpMultipartResponseInternal) {
                for (int ii = 0; (ii < _multiparts.size()); ii++) {
                    HttpResponse sigleUnzippedResponse =  s_getUnzippedResponse((HttpResponse)_multiparts.elementAt(ii));    
                    ((HttpMultipartResponseInternal)response).addPart(sigleUnzippedResponse);    
                }
                return 0;
            }
        } catch (MultipartParserException e1) {
            e1.printStackTrace();
            // Parser errors reach callers as an IOException carrying the parser's message.
            throw new IOException(e1.getMessage());
        } finally {
            // Runs on success and on parser failure alike, so the response content becomes
            // whatever getPreamble returns, the text before the first boundary.
            response.setContent(mpp.getPreamble());
        }
        // Every normal return gives 0, so callers get no byte count from multipart reads.
        return 0;
    }

    /**
     * Decompresses a part whose Content-Encoding contains gz and whose content is non-empty.
     * Content and header are replaced only on an HttpResponseInternal. On IOException or
     * TimeoutException the error is printed and the part is returned still compressed.
     */
    private static HttpResponse s_getUnzippedResponse(HttpResponse response) {
        if ( response == null || response.getHeaderNames() == null) {
            return response;
        }
        String gzipHeaderValue = s_GetHeaderValueFromResponse(response, "Content-Encoding");
        if ( (gzipHeaderValue != null) && (gzipHeaderValue.indexOf("gz")!= -1) ) {
            if (response.getContent() != null && response.getContent().length > 0) {
                ByteArrayInputStream bi = new ByteArrayInputStream(response.getContent());
                try { 
                    GZIPInputStream gzip = new GZIPInputStream(bi);
                    ByteBuffer buffer = ByteBuffer.instance();
                    buffer.getContentFrom(gzip);
                    try { if (gzip != null) gzip.close(); } catch (Exception e) { e.printStackTrace(); }
                    if (response instanceof HttpResponseInternal ) {
                        ((HttpResponseInternal) response).setContent(buffer.getContent());
                        ((HttpResponseInternal) response).removeHeader("Content-Encoding");
                    }
                } catch (IOException e) {
                   e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } finally {
                    try { if (bi != null) bi.close(); } catch (Exception e) { e.printStackTrace(); }
                }
            }
        }
        return response;
    }

    /**
     * Looks up content-type ignoring case; with no such header the extractor receives null and
     * returns null.
     */
    protected static String s_GetBoundaryFromResponse(HttpResponse response) {
        return s_ExtractBoundaryFromContentType( s_GetHeaderValueFromResponse(response, "content-type"));
    }

    /**
     * Returns the value of the first header whose name matches ignoring case, or null when nothing
     * matches or there are no header names.
     */
    public static String s_GetHeaderValueFromResponse(HttpResponse response,
                                                      String headername) {
        String[] names = null;
        int index = 0;
        names = response.getHeaderNames();
        if ((names == null) || (names.length <= 0)) {
            return null;
        }
        index = names.length;
        for (int ii = 0; (ii < index); ii++) {
            if (names[ii].equalsIgnoreCase(headername))
                return response.getHeader(names[ii]);
        }
        return null;
    }

    /** Find the boundary string.
     @param contentType the string from which boundary is to be extracted
     **/
    public static String s_ExtractBoundaryFromContentType(String contentType) {
        // Worked example: for multipart/mixed; boundary="abc"; charset=x the text after boundary=
        // is cut at the first ';', trimmed to "abc" with its quotes, and then unquoted to abc.
        String s = contentType;
        if ((s == null) || (s.length()==0))
            return null;
        String lwrContentType = s.toLowerCase();
        int boundaryIndex = lwrContentType.indexOf("boundary=");
        String boundary = null;
        // The check is greater than zero, so a string that starts with boundary= yields null. The
        // search ignores case, but the result keeps the original case.
        if (boundaryIndex >0) {
           boundary = s.substring(boundaryIndex + "boundary=".length());
           int boundaryOptionalEndingIndex = boundary.indexOf(";");
           if (boundaryOptionalEndingIndex!= -1) {
                boundary = boundary.substring(0, boundaryOptionalEndingIndex);
           }
           
           int sl = 0;
           boundary = boundary.trim();
           if( (boundary.length() >= 2) && (boundary.charAt(sl) == '"') && (boundary.charAt(boundary.length()-1) == '"') )
               boundary = boundary.substring(1,boundary.length()-1);

           // An empty boundary, as in boundary=; or boundary="", becomes null.
           if(boundary.length()==0)
               boundary=null;
        }
        return boundary;

    }
    
    /**
     * Buffer size in bytes that s_ExtractInputStream uses when isJvm11MS reports true.
     */
    public static final int BUFFER_SIZE_MS_JVM = 4;
    

    /**
     * Adds a Cookie header that the manager builds for the lower-cased request URI. A
     * NullPointerException inside the try is logged under the Cookie Handling log, and no header
     * is added.
     */
    public static void s_setCookies(HttpRequest request, CookieManager cookieManager) {
        try {
            String uri = request.getUri().toLowerCase();
            String cookieHeader = cookieManager.createCookieHeader(uri);
            debugLog("Request for: " + uri);
            // the cookie values are not logged
            debugLog("Cookie Header: <hidden>");
            request.addHeader("Cookie", cookieHeader);
        }
        catch (NullPointerException ex) {
            LogFactory.getLog("Cookie Handling").exception("unable to create a 'Cookie' request header for '" + request.getUri().toLowerCase() + "'", ex);
        }
    }

    /**
     * Parses Set-Cookie from the response into the manager. Returns false when the response has no
     * header names, no set-cookie header, or a cookie piece without a name.
     */
    public static boolean s_DetectSetCookies(HttpResponse response, CookieManager cookieManager, String context) {
        return new CookieParser(response, cookieManager, context).parseResponse();
    }
    /**
     * True on any 1.3 JVM; on a 1.5 JVM from the vendor tested by isJvmSun whose user agent
     * contains both tokens tested below; or for a desktop client, meaning a null or blank user
     * agent.
     */
    public static boolean s_isObnonorHandlingAllCookies(String userAgent) {
        boolean isJvm13 = PlatformInfo.isJvm13();
        boolean isSunJvm = PlatformInfo.isJvmSun();
        boolean isJvm15 = PlatformInfo.isJvm15();
        boolean isMozilla16 = (userAgent != null) && userAgent.indexOf("Mozilla/5.0") != -1 && userAgent.indexOf("rv:1.6") != -1;
        boolean isSunJvm15WithMozilla16 =  (isSunJvm && isJvm15 && isMozilla16);
        boolean isDesktopClient = s_isDesktopClient(userAgent);
        return isJvm13 || isSunJvm15WithMozilla16 || isDesktopClient;
    }

    public static boolean s_isDesktopClient(String userAgent) {
        return userAgent == null || userAgent.trim().length() == 0;
    }

    /**
     * True only when both isJvmSun and isJvm14 report true.
     */
    public static boolean s_doesPluginStartHandlingCookiesWhenACookieIsFirstSet() {
        boolean isSunJvm = PlatformInfo.isJvmSun();
        boolean isJvm14 = PlatformInfo.isJvm14();
        boolean isSunJvm14 = isSunJvm && isJvm14;
        return isSunJvm14;
    }
    
    /**
     * Trims the string and removes one matching pair of double or single quotes, so "  \"abc\"  "
     * gives abc. Mixed quotes are only trimmed. Null, or a string shorter than two characters
     * after trimming, is returned unchanged and untrimmed.
     */
    public static String s_stripDoubleQuote(String string) {
        if ( string == null || string.trim().length() < 2 ) {
            return string;
        }
        String trimmed = string.trim();
        if ( trimmed.startsWith("\"") && trimmed.endsWith("\"") ) {
            return trimmed.substring(1, trimmed.length() - 1);
        } else if ( trimmed.startsWith("'") && trimmed.endsWith("'") ) {
            return trimmed.substring(1, trimmed.length() - 1);
        } else {
            return trimmed;
        }
    }
    
    //Method to read from the connection object 
    //and extract HTTP headers from the response 
    //and also set other response attributes like the 
    //last modified time stamp (if returned by the server)
    protected static int s_ReadResponseHeaders(URLConnection urlConnection, HttpResponseInternal response) throws IOException {
        // Returns the status code, or -1 when no code could be found.
        String header = null;
        int returnValue = -1;
        String   value = null;
        /*
        * Iterate through the connection headers and 
        * add them to the response object. Exit loop if 
        * there are no more headers.
        */
        int ii = 0;
        String aStatusLine = null;
        // Index 0 usually carries the status line with a null key, and it is stored under the name
        // status. A null key at index 0 with no value is skipped, while a null key at any later
        // index ends the loop.
        while (true) {
            header = urlConnection.getHeaderFieldKey(ii);
            if (header == null){
                if ( (ii == 0) && (urlConnection.getHeaderField(ii) != null) ) {
                    //fall back position for servers that dont return the first null
                    //headed Status line.
                    header = "status";
                } else if (ii > 0) {
                    break;
                }
            }
            
            if (header != null) {
                value = urlConnection.getHeaderField(ii);
                // Falls back to a lookup by name when the indexed value is missing.
                if ( value == null ) {
                    value = urlConnection.getHeaderField(header );
                }
                
                // A gzip Content-Encoding is not stored, because s_ExtractInputStream returns the
                // decompressed body and the stored headers then match that body.
                // s_getUnzippedResponse removes the same header from multipart parts.
                if ("Content-Encoding".equalsIgnoreCase(header)) {
                    if ( value != null && value.indexOf("gz")!= -1 ) {
                        ii++;
                        continue;
                    }
                }
                response.addResponseHeader(header, value);
                // Keeps the first stored header as key plus value, such as status HTTP/1.1 200 OK,
                // for guessing the code on connections that are not HttpURLConnection.
                if (aStatusLine == null ) {
                    aStatusLine = header + " " + value;
                }
            }
            ii++;
        } //end of loop reading headers
        
        //the connection instance needs to be queried to find out
        //what the response code is; for other connection types
        //the code is guessed from the first header line.
        if (urlConnection instanceof HttpURLConnection) {
            try {
                // getResponseCode can itself throw; the exception reaches the caller unchanged and
                // the response code stays unset.
                returnValue = ((HttpURLConnection)urlConnection).getResponseCode();
            } catch (IOException ioe) {
                throw ioe;
            }
            response.setResponseCode(returnValue);
        } else if (aStatusLine != null && aStatusLine.length() > 0) {
            // try to guess if this response code is missing.
            returnValue = s_GuessStatusCode(aStatusLine);
            // A -1 from the guess leaves the response code untouched.
            if (returnValue != -1) {
                response.setResponseCode(returnValue);
            }
        }
        // URLConnection.getLastModified gives 0 when the server sends no Last-Modified header.
        response.setLastModified(urlConnection.getLastModified());
        return returnValue;
    }



    /**
     * Expects key, protocol and code as the first three whitespace-separated tokens, so status
     * HTTP/1.1 404 Not Found gives 404. With only two tokens, as in status 404, the second is
     * taken as the protocol and -1 is returned. A non-numeric code also gives -1.
     */
    protected static int s_GuessStatusCode(String firstStatusLine) {
        int statusCode = -1;
        try {
            StringTokenizer t = new StringTokenizer(firstStatusLine);
            if (t.hasMoreTokens()) {
                t.nextToken(); // header key
                if (t.hasMoreTokens()) {
                    t.nextToken(); // protocol version
                }
                if (t.hasMoreTokens()) {
                    String stCode = t.nextToken();
                    statusCode = Integer.parseInt(stCode.trim());
                }
            }
        } catch (Exception exc) {
            // stop guessing.
        }
        return statusCode;
    }

    
    //At the end of processing the HTTP response,
    //the connection has to be explicitly closed. 
    protected static void s_CloseConnection(InputStream stream,
                                     BufferedInputStream bis,
                                     GZIPInputStream compressedStream) throws IOException {

        // The streams are closed explicitly. An exception
        // while closing is thrown on to the caller.
        if ( (stream != null ) 
        || (bis != null )
        || (compressedStream != null)) {
            // Closes the gzip stream, then the buffered one, then the raw stream. The first close
            // that fails stops the sequence.
            try {
                if (compressedStream != null) compressedStream.close();
                if (bis != null) bis.close();
                if (stream != null) stream.close();
            } catch (IOException ioe) {
                throw ioe;
            } finally {
                compressedStream = null;
                bis = null;
                stream = null;
            }
        }
    }
    
    /** Construct the body of the multipart request.
    */
    public static byte[] s_GetMultipartMessageBytes(HttpMultipartRequest request) {
       // Any exception is printed and an empty array is returned, which s_WriteBodyBytes then
       // sends as an empty body. This covers the zero-part check and a missing boundary.
       try {
          if (request.getPartCount() == 0) {
             throw new Exception("A multipart messaage needs at least one part.");
          }
          ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
          String contentType = request.getHeader("Content-Type");
          // The boundary comes from the multipart request's own Content-Type header, so that
          // header must carry boundary= before the body is built.
          String boundary = s_ExtractBoundaryFromContentType(contentType);

          byte[] CRLF = "\r\n".getBytes();

          // Layout for two parts with boundary b: --b CRLF, the part headers, Content-Length CRLF,
          // an empty CRLF line, body1; then CRLF --b CRLF and the same for body2; finally CRLF
          // --b--. The CRLF before each later delimiter belongs to the delimiter, not to the
          // previous body.
          for(int i = 0; i < request.getPartCount(); i++) 
          {
              if ( i != 0 ) outputStream.write(CRLF);
              outputStream.write(("--").getBytes());
              outputStream.write(boundary.getBytes());
              outputStream.write(CRLF);
                
              HttpRequest r = request.getPart(i);
    
              String[] headerNames = r.getHeaderNames();
              for(int j = 0; headerNames != null &&  j < headerNames.length; j++) {
                  // Part header names and values are encoded as UTF-8, while the fixed texts and
                  // the boundary use the platform default charset.
                  outputStream.write(headerNames[j].getBytes("UTF8"));
                  outputStream.write(": ".getBytes());
                  outputStream.write(r.getHeader(headerNames[j]).getBytes("UTF8"));
                  outputStream.write(CRLF);
              }
              // Content-Length counts content bytes and is 0 when content is null. It is written
              // after the part's own headers, so a part that sets its own Content-Length ends up
              // with two.
              outputStream.write(("Content-Length: "+ ((r.getContent() == null) ? 0: r.getContent().length)).getBytes());
              outputStream.write(CRLF);
              if ("GET".equalsIgnoreCase(r.getRequestMethod())) {
                  // GET parts carry their HTTP request method in a header
                  outputStream.write(("X-NX-RequestMethod: " + r.getRequestMethod()).getBytes());
                  outputStream.write(CRLF);
              }

              outputStream.write(CRLF);
              if (r.getContent() != null)  outputStream.write(r.getContent());
          }

          outputStream.write(CRLF);
          outputStream.write(("--" + boundary + "--").getBytes());
          return outputStream.toByteArray();
       }
       catch(Exception e) {
          e.printStackTrace();
       }
       
       return new byte [0];
    }
    
    /**
     * Calls getCause reflectively on a 1.4 or newer JVM. Returns null on older JVMs, when there is
     * no cause, or when the reflective call fails.
     */
    protected static Throwable  s_GetCause(Throwable th) {
        if (th==null) return null;
        if ( PlatformInfo.isJvmPlus("1.4")) {
            Object obj = th;
            Class[] types = new Class[] {};
            Object result = null;
            Method method = null;
            try {
                method = obj.getClass().getMethod("getCause", types);
                result = method.invoke(obj, null);
            } catch (Throwable localTh) {
                localTh.printStackTrace();
            }
            if ( result != null ) return (Throwable) result;
        }
        return null;
    }
    
    
    /**
     * Returns the connection's error body through a reflective getErrorStream call. It gives null
     * for a null connection, a JVM below 1.2, a connection class not descended from
     * java.net.HttpURLConnection, no error body, or a failed call.
     */
    protected static InputStream s_GetErrorStream(HttpURLConnection connection) {

        if (connection == null) return null;
        if ( PlatformInfo.isJvmPlus("1.2")) {
            if ( s_SuperClassHttpURLConnection == null ) {
                Class c = s_GetSuperClass(connection.getClass(), JAVA_NET_HTTPURLCONNECTION);
                if ( c != null && c.getName().equals(JAVA_NET_HTTPURLCONNECTION) ) {
                    s_SuperClassHttpURLConnection  = c;
                } else {
                    return null;
                }
            }
            Method method = null;
            try {
                Object obj = connection;
                Class[] types = new Class[] {};
                method = s_SuperClassHttpURLConnection.getMethod("getErrorStream", types);
                Object result = method.invoke(obj, null);

                if ( result != null ) {
                    return (InputStream) result;
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Walks up from the superclass of c, never testing c itself, until the name matches or
     * java.lang.Object is reached. Callers compare the returned name because Object comes back
     * when there is no match.
     */
    protected static Class s_GetSuperClass(Class c, String classname) {
        Class superClass = c;
        do {
            superClass = superClass.getSuperclass();
        } while ( !superClass.getName().equals(classname) && !superClass.getName().equals("java.lang.Object") );
        return superClass;
    }
    
    public static String s_ExtractBaseUrl(String url) {
        if ( url == null || url.length() == 0 ) {
            return null;
        }
        
        int questionMarkIndex = url.indexOf('?');
        if ( questionMarkIndex > 0 ) {
            return url.substring(0, questionMarkIndex);
        } else {
            return url;
        }
    }
    
    /**
     * True only when all of these hold: the connection class name does not start with the plugin
     * class constant, the URI starts with https: ignoring case, the status is not 200, and
     * PlatformInfo reports a 1.3 JVM from the vendor tested by isJvmSun.
     */
    public static boolean s_canThrowHiddenErrorNetException(HttpRequest request,
                                                            int statusCode,
                                                            String urlClassName) {
        String url = request.getUri();
        if  (
            (!(urlClassName.startsWith(HttpEngineUtil.SUN_PLUGIN_HTTPS_BROWSERHTTPSURLCONNECTION)))
            &&(url.toLowerCase().startsWith("https:")) 
            && (statusCode != 200)
            && (PlatformInfo.isJvmSun())
            && (PlatformInfo.isJvm13())
            ) {
            return true;
        }
        return false;
    }

    
    /**
     * Maps status codes to exceptions: 404 throws FileNotFoundException and 503 throws
     * IOException. Any code outside 400 to 599, such as 302, returns normally.
     */
    public static void s_throwHttpException(int statusCode) throws IOException {
        if ((statusCode >= 400)
            && (statusCode < 500)) {
                throw new FileNotFoundException
                ("Custom Message: Server returns the status code: " +
                    statusCode);
            }  else if (statusCode >= 500
                        && statusCode < 600) {
                
            throw new IOException("Custom Message: Server returns the status code: " + statusCode);
        }
    }
    
    private static boolean _bIsJSSEClass = false;
    private static boolean _bIsJSSEClassSet = false;
    /**
     * On the first call only, records whether that connection's class has the class name tested
     * there. The return value is computed fresh each time from the vendor, the JVM version and the
     * exact class name of the given connection.
     */
    public static boolean s_isJdk13BrowserSslApi(URLConnection urlConnection) {
        if ( !_bIsJSSEClassSet ) {
            _bIsJSSEClass = urlConnection.getClass().getName().equals("com.sun.net.ssl.HttpsURLConnection");
            _bIsJSSEClassSet = true;
        }
        
        return PlatformInfo.isJvmSun()
        && PlatformInfo.isJvm13()
        && urlConnection.getClass().getName().equals("sun.plugin.protocol.jdk12.https.BrowserHttpsURLConnection");
    }

    /**
     * Global gzip switch read by s_SetHeaders on every request; setUseGzip changes it for all
     * later requests in the JVM.
     */
    private static boolean _enableGzip = true;

    /**
     * Returns null when the resource bytes are null; otherwise the image comes from
     * Toolkit.createImage, which decodes asynchronously.
     */
    public static Image getResourceAsImage(ClassLoader loader, String url) {
        Image img = null;
        byte[] bytes = getResourceAsBytes(loader, url);

        if ( bytes != null ) {
            img = Toolkit.getDefaultToolkit().createImage(bytes);
        }
        return img;
    }
    
    public static byte[] getResourceAsBytes(ClassLoader loader, String url) {
        InputStream is = null;
        try {
            String loaderUrl = null;
            
            // ClassLoader resource names carry no leading slash, so /img/a.gif is looked up as
            // img/a.gif. Any other form, including / alone, is looked up under an empty name.
            if ( url.startsWith("/") && url.length() > 1 ) {
                loaderUrl = url.substring(1);
            } else {
                loaderUrl = "";
            }
            is = loader.getResourceAsStream(loaderUrl);
            BufferedInputStream in = new BufferedInputStream(is);
            ByteArrayOutputStream out = new ByteArrayOutputStream(8096);
            byte[] byBuf = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read returns -1. An empty resource gives null
            // rather than a zero-length array.
            while ((read = in.read(byBuf)) > 0)
                out.write(byBuf, 0, read);
            
            byBuf = out.toByteArray();
            if (byBuf.length == 0) return null;
            return byBuf;
        } catch (IOException e) {
            // A read failure is printed and reported as null, the same result as an empty
            // resource.
            e.printStackTrace();
            return (null);
        }
        
    }
    
    private static final String CLASSPATH_EXCEPTION_MESSAGE = "Unable to load the resource: classpath:/";

    public static HttpResponse getResourceAsHttpResponse(ClassLoader loader,
                                                         String url) throws NetServiceException {
        if ( !isValid(url) ) {
            throw new IllegalArgumentException("invalid or null input.");
        }
       byte[] bytes = getResourceAsBytes(loader, url);
       HttpResponseInternal response = HttpFactory.newResponseInstance();
       response.setUri(url);
       response.setContent(bytes);
       if ( bytes != null ) {
           response.setResponseCode(200);
       } else {
           response.setResponseCode(404);
           
           throw new NetServiceException(new FileNotFoundException("classpath://" + url),
                   "classpath://" + url, response);
       }
       return response;
    }
    
    private static void logAlways(String message) {
        HttpClientDebugInfo.logAlways(message);
    }
    
    private static void debugLog(String message) {
        debugLog(message, null);
    }
    
    private static void debugLog(String messageKey, String[] args) {
        // The debug-info class is loaded on first use and cached in httpClientDebugInfoClass, so
        // later calls skip the lookup.
        HttpClientDebugInfo.debugLog(messageKey, httpClientDebugInfoClass == null ? (httpClientDebugInfoClass = classForName("com.obnonor.client.net.impl.HttpClientDebugInfo")) : httpClientDebugInfoClass, args);
    }
    
    static Class httpClientDebugInfoClass;

    /**
     * Joins trimmed name=value pairs with "; " in the table's enumeration order, so a table
     * mapping a to " 1 " gives a=1. An empty table gives null.
     */
    public static String getCookieString(Hashtable cookieHashtable) {
        Enumeration e = cookieHashtable.keys();
        if ( !e.hasMoreElements() ) {
            return null;
        }
        String cookieString = "";
        while ( e.hasMoreElements() ) {
            String cookieName = (String) e.nextElement();
            String cookieValue = (String) cookieHashtable.get(cookieName);
            cookieString += cookieName.trim() + "=" + cookieValue.trim();
            if ( e.hasMoreElements() ) {
                cookieString += "; ";
            }
        }
        return cookieString;
    }
    
    /**
     * Parses one name=value pair and ignores anything after the first ';', so sid = 42; Path=/
     * stores sid with value 42. Blank input, or a pair without '=', is ignored. An existing cookie
     * of that name for the URI is replaced only when overwrite is true.
     */
    public static void addCookie(CookieManager cookieManager,
                                 String uri,
                                 String s,
                                 boolean overwrite) {
        if ( !isValid(s) ) {
            return;
        }
        int delimiterIndex = s.indexOf(";");
        if ( delimiterIndex != -1 ) {
            s = s.substring(0, delimiterIndex);
        }
        int equalsIndex = s.indexOf("=");
        if ( equalsIndex == -1 ) {
            return;
        }
        String cookieName = s.substring(0, equalsIndex).trim();
        String cookieValue = s.substring(equalsIndex + 1).trim();
        if ( overwrite || !cookieManager.isExistingCookie(uri, cookieName) ) {
            Cookie cookie = new Cookie();
            cookie.setName(cookieName);
            cookie.setValue(cookieValue);
            cookie.setUri(uri);
            cookieManager.saveOrUpdateCookie(cookie);
        }
    }
    
    public static boolean isValid(String s) {
        if ( s == null ) {
            return false;
        }
        if ( s.trim().length() < 1 ) {
            return false;
        }
        return true;
    }
    
    
    /**
     * Parses Set-Cookie from one response into the cookie manager. The fields _cookieString,
     * _equalsSign and _semicolon act as a cursor: after each step, updateCookieString drops the
     * text up to the next ';' and recomputes both positions, so every read method works on the
     * current front segment. s_DetectSetCookies creates a fresh instance for each call.
     */
    private static class CookieParser {
        private HttpResponse _response;
        
        private String _context;
        private CookieManager _cookieManager;
        
        /* used state */
        private String _requesturi;

        private String _cookieString;
        private String _cookieUri;
        private String _cookieName;
        private String _cookieValue;
        
        /**
         * Positions of the first '=' and ';' in _cookieString; _semicolon is set to the string
         * length when there is no ';'.
         */
        private int _equalsSign;
        private int _semicolon;
        
        public CookieParser(HttpResponse response,
                            CookieManager cookieManager,
                            String context) {
            _response = response;
            _cookieManager = cookieManager;
            _context = context;
        }
        
        /**
         * Throws IllegalArgumentException unless the response URI is a fully formatted URL, before
         * any header is examined.
         */
        public boolean parseResponse() {
            _requesturi = _response.getUri();
            if ( !UrlPathUtil.isFullyFormattedUrl(_requesturi) ) {
                throw new IllegalArgumentException("response.getUri must return a fully qualified URL.");
            }
            
            if ( _response.getHeaderNames() == null ) {
                return false;
            }
            String cookieHeader = getCookieHeader();
            if ( cookieHeader == null ) {
                return false;
            }
            
            return parseCookieHeader(cookieHeader);
        }
        
        private boolean parseCookieHeader(String cookieHeader) {
            // Cookies are split only on the exact five-character sequence of two spaces, a comma
            // and two spaces, and empty pieces are kept. A header holding a=1, b=2 therefore stays
            // one piece.
            String[] cookies = s_tokenize(cookieHeader, "  ,  " , true);
            for ( int i = 0; i < cookies.length; i++ ) {
                _cookieString = cookies[i].trim();
                
                // Worked example for sid=abc; Path=/app; Max-Age=60: the name step reads sid and
                // abc, the attribute steps give path /app and max-age 60, and the cursor ends on
                // an empty string.
                _equalsSign = _cookieString.indexOf('=');
                _semicolon = _cookieString.indexOf(';');
                if ( _semicolon < 0 ) {
                    _semicolon = _cookieString.length();
                }
                _cookieUri = null;
                _cookieName = null;
                _cookieValue = null;
                
                Cookie cookie = new Cookie();
                
                readCookieName(cookie);
                parseAttributes(cookie);
                

                // A piece without a name makes the method return false at once, while cookies
                // saved from earlier pieces stay saved.
                if ( !isValidCookieString() ) {
                    return false;
                }

                createCookieUri(cookie);
                appendTrailingSlashToCookieUri(cookie);
                saveOrUpdateCookie(cookie);
            }
            return true;
        }
        
        private void readCookieName(Cookie cookie) {
            _cookieName = getAttributeName();
            _cookieValue = getAttributeValue();
            cookie.setName(_cookieName);
            cookie.setValue(_cookieValue);
            updateCookieString();
        }
        
        /**
         * Advances past the current segment. With a=1; Path=/ and _semicolon 3 it leaves Path=/
         * with _equalsSign 4 and _semicolon 6. At the last segment it leaves an empty string with
         * _equalsSign -1, which ends parseAttributes.
         */
        private void updateCookieString() {
            if ( _semicolon == _cookieString.length() ) {
                _cookieString ="";
            } else {
                _cookieString = _cookieString.substring(_semicolon + 1);
            }
            
            _cookieString = _cookieString.trim();
            _equalsSign = _cookieString.indexOf('=');
            _semicolon = _cookieString.indexOf(';');
            if ( _semicolon < 0 ) {
                _semicolon = _cookieString.length();
            }
        }
        
        private String getAttributeName() {
            return _cookieString.substring(0, _equalsSign);
        }
        
        private String getAttributeValue() {
            // a=; gives an empty value directly; otherwise surrounding quotes are stripped, so
            // path="/x" becomes /x.
            if ( _equalsSign + 1 == _semicolon ) {
                return "";
            }
            return s_stripDoubleQuote(_cookieString.substring(_equalsSign + 1, _semicolon));
        }
        
        private void parseAttributes(Cookie cookie) {
            // The loop runs while the remaining text still has an "=" past position 0; an
            // attribute without "=" (such as "secure") is passed over, and a trailing one ends it.
            while ( (_equalsSign > 0) && (_semicolon > 0) ) {
                // A segment whose '=' lies beyond its ';', such as secure in secure; path=/, is
                // skipped without being read.
                if ( _equalsSign > _semicolon ) {
                    updateCookieString();
                    continue;
                }
                String name = getAttributeName();
                String value = getAttributeValue();
                
                // Attribute names match ignoring case; any other attribute, such as domain, is
                // read and discarded.
                if ( isPathAttribute(name) ) {
                    readPathAttribute(value, cookie);
                }
                if ( isMaxAgeAttribute(name) ) {
                    readMaxAgeAttribute(value, cookie);
                }
                if ( isExpiresAttribute(name) ) {
                    readExpiresAttribute(value, cookie);
                }
                
                updateCookieString();
            }
        }
        
        private boolean isPathAttribute(String name) {
            return "path".equalsIgnoreCase(name);
        }
        
        private void readPathAttribute(String value, Cookie cookie) {
            cookie.setPath(value);
        }
        
        private boolean isMaxAgeAttribute(String name) {
            return "max-age".equalsIgnoreCase(name);
        }
        
        private void readMaxAgeAttribute(String value, Cookie cookie) {
            // A non-numeric Max-Age throws NumberFormatException, which leaves parseResponse and
            // s_DetectSetCookies unhandled.
            long maxAge = Long.parseLong(value);
            cookie.setMaxAge(maxAge);
        }
        
        private boolean isExpiresAttribute(String name) {
            return "expires".equalsIgnoreCase(name);
        }
        
        private void readExpiresAttribute(String value, Cookie cookie) {
            if ( value != null && value.trim().length() > 0 ) {
                try {
                    // Parsed with the same date format as If-Modified-Since; a ParseException is
                    // printed and the cookie gets no expiry from this attribute.
                    Date expireDate = HttpClientBaseImpl.s_GetDateIfModifiedSinceFormat(value);
                    cookie.setExpires(expireDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        
        private boolean isValidCookieString() {
            return _cookieName != null && _cookieName.trim().length() > 0;
        }
        
        private void createCookieUri(Cookie cookie) {
            String value = cookie.getPath();
            if ( value != "" ) {
                int j = _requesturi.indexOf(value, _requesturi.indexOf(UrlPathUtil.PROTOCOL_TOKEN) + 3);
                if ( j >= 0) {
                    _cookieUri = _requesturi.substring(0, j + value.length());
                } else {
                    if (UrlPathUtil.isFullyFormattedUrl(_requesturi)) {
                        try {
                            _cookieUri= UrlPathUtil.getServerUrl(_requesturi) + value;
                        } catch (MalformedURLException e) {
                            _cookieUri = value;
                        }
                    } else {
                        _cookieUri = value;
                    }
                }
            } else {
                // derives the cookie uri from the request uri without
                // its query and its last path segment
                int questionMark = _requesturi.indexOf('?');
                String shrinkedUri = null;
                if ( questionMark >= 0 ) {
                    shrinkedUri = _requesturi.substring(0, questionMark);
                } else {
                    shrinkedUri = _requesturi;
                }
                int lastIndexOfSlash = shrinkedUri.lastIndexOf('/');
                if ( lastIndexOfSlash != -1 ) {
                    _cookieUri = shrinkedUri.substring(0, lastIndexOfSlash);
                } else {
                    _cookieUri = shrinkedUri;
                }
            }
            cookie.setUri(_cookieUri);
        }
        
        private void appendTrailingSlashToCookieUri(Cookie cookie) {
            if ( _cookieUri != null && !_cookieUri.endsWith("/") ) {
                _cookieUri += "/";
                cookie.setUri(_cookieUri);
            }
        }
        
        private void saveOrUpdateCookie(Cookie cookie) {
            // Cookies are stored only while the manager says it handles cookies; otherwise parsing
            // still runs and the method still reports success.
            if ( _cookieManager.shouldHandleCookies() ) {
                _cookieManager.saveOrUpdateCookie(cookie);
            }
        }
        
        /**
         * Returns the value of the first header named set-cookie, matched ignoring case; any later
         * set-cookie names in the array are not read. parseResponse has already checked the names
         * array for null.
         */
        private String getCookieHeader() {
            String[] headers = _response.getHeaderNames();
            for ( int i = 0; i < headers.length; i++ ) {
                if ( "set-cookie".equalsIgnoreCase(headers[i]) ) {
                    return _response.getHeader(headers[i]);
                }
            }
            return null;
        }
    }
    
    /**
     * Each character is a separate delimiter and empty tokens are dropped, so a,,b with ',' gives
     * a and b.
     */
    public static String[] s_tokenize(String input, char[] delimiters) {
        return s_tokenize(input, new String(delimiters), false);
    }
    
    /**
     * In group mode the whole delimiter string must match, and empty tokens are kept. For example,
     * ,a,,b, with ',' gives "", a, "", b, with no trailing empty token. Both modes return null
     * instead of an empty array when there are no tokens, as for empty input.
     */
    public static String[] s_tokenize(String input, String delimiters, boolean delimiterAsGroup) {
        Vector v = new Vector();
        String[] toks = null;
        if (!delimiterAsGroup) { 
            StringTokenizer t = new StringTokenizer(input, delimiters);
            while (t.hasMoreTokens()) {
                v.addElement(t.nextToken());
            }
        } else {
            int start = 0;
            int end = input.length();
            while(start < end) {
                int delimIdx = input.indexOf(delimiters, start);
                if (delimIdx < 0) {
                    String tok = input.substring(start);
                    v.addElement(tok);
                    start = end;
                    
                } else {
                    String tok = input.substring(start, delimIdx);
                    v.addElement(tok);
                    start = delimIdx + delimiters.length();
                }
            }
        }
        int cnt =  v.size();
        if (cnt > 0) {
            toks = new String[cnt];
            v.copyInto(toks);
        }
        return toks;
        
    }
    

    
    /**
     * Codes 300 to 307 count as redirects except 304 and 306, so 302 gives true while 304 and 308
     * give false.
     */
    public static boolean s_isRedirectResponseCode(int stat) {
        if ((stat >= 300 && stat <= 307)
                && (stat != 306 && stat != 304)) {
            return true;
        }
        return false;
    }
    
    /**
     * A push connection cannot be held open on the Netscape 1.1 JVM, nor over https on a 1.3 JVM.
     */
    public static boolean isPushConnectionSupported(URL url) {
        if (PlatformInfo.isJvm11NS()) { return false; }
        if (PlatformInfo.isJvm13() && url != null && url.getProtocol().toLowerCase().startsWith("https")) { return false; }
        return true;
    }

    public static boolean getUseGzip() {
        return _enableGzip;
    }
  
    public static void setUseGzip(boolean gzip) {
        _enableGzip = gzip;           
    }

    /**
     * Checks the envelope first, then only its first part.
     */
    public static boolean s_isRedirectMultipartResponse(HttpMultipartResponse r) {
        if ( r == null ) {
            return false;
        }
        if ( s_isRedirectResponse(r) ) {
            return true;
        }
        if ( r.getPartCount() > 0 ) {
            return s_isRedirectResponse(r.getPart(0));
        } else {
            return false;
        }
    }

    
    /**
     * Prefers the envelope's Location header, then the first part's.
     */
    public static String s_getRedirectLocationFromMultipartResponse(HttpMultipartResponse r) {
        if ( r == null ) {
            return null;
        }
        String location = s_getRedirectLocationFromResponse(r);
        if ( location != null ) {
            return location;
        }
        if ( r.getPartCount() > 0 ) {
            return s_getRedirectLocationFromResponse(r.getPart(0));
        } else {
            return null;
        }
    }


    /**
     * A response with no header names is never a redirect, even with code 302. Otherwise the code
     * decides, or failing that, any Location header.
     */
    public static boolean s_isRedirectResponse(HttpResponse response) {
        if ( response == null ) {
            return false;
        }
        String[] headerNames = response.getHeaderNames();
        if ( headerNames == null || headerNames.length == 0 ) {
            return false;
        }
        
        if ( s_isRedirectResponseCode(response.getResponseCode()) ) {
            return true;
        }
        
        // otherwise a Location header marks a redirect.
        for ( int i = 0;i  < headerNames.length; i++ ) {
            if ( "Location".equalsIgnoreCase(headerNames[i]) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the first Location header, matched ignoring case, or null.
     */
    public static String s_getRedirectLocationFromResponse(HttpResponse response) {
        if ( response == null ) {
            return null;
        }
        String[] headerNames = response.getHeaderNames();
        if ( headerNames == null || headerNames.length == 0 ) {
            return null;
        }
        for ( int i = 0;i  < headerNames.length; i++ ) {
            if ( "Location".equalsIgnoreCase(headerNames[i]) ) {
                return response.getHeader(headerNames[i]);
            }
        }
        return null;
    }
    
    /**
     * Resolves the method. With none set, non-empty content means POST and otherwise GET. GET with
     * content, or any method other than GET or POST such as PUT, throws IllegalArgumentException.
     * The returned name is upper case even when the request used lower case.
     */
    public static String s_guessRequestMethod(HttpRequest request) throws IllegalArgumentException {
        String requestMethod = null;
        if ( request.getRequestMethod() == null ) {
            if ( request.getContent() != null && request.getContent().length != 0 ) {
                requestMethod = "POST";
            } else {
                requestMethod = "GET";
            }
        } else if ( "GET".equalsIgnoreCase(request.getRequestMethod()) ) {
            if ( request.getContent() != null && request.getContent().length != 0 ) {
                throw new IllegalArgumentException("Can't set non-null content and set request method to 'GET' at the same time.");
            }
            requestMethod = "GET";
        } else if ( "POST".equalsIgnoreCase(request.getRequestMethod()) ) {
            requestMethod = "POST";
        } else {
            throw new IllegalArgumentException("Invalide http request method: " + request.getRequestMethod());
        }
        return requestMethod;
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError, so the failure surfaces as an Error
     * rather than a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
