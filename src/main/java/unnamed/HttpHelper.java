package unnamed;

import com.obnonor.client.net.impl.HttpClientDebugInfo;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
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
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.EventListener;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Helper methods for a variety of purposes -- primarily
 * to do with the different quirks of the various URLConnection implementations.
 */
public class HttpHelper
 {
  // java.net.HttpURLConnection, looked up once and used for reflective calls
  private static Class httpUrlConnectionClass = null;
  private static boolean sunHttpsConnection = false;
  private static boolean sunHttpsChecked = false;
  private static boolean gzipEnabled = true;

  /**
   * Sets the common request properties and flags on a connection.
   *
   * @param urlConnection The connection to configure.
   * @param withCompression Whether to ask for gzip encoded content.
   * @param withClose Whether to ask the server to close the connection.
   */
  protected static void configureConnection(final URLConnection urlConnection, final boolean withCompression, final boolean withClose)
  {
    urlConnection.setRequestProperty("Pragma", "no-cache");
    if (withClose) { urlConnection.setRequestProperty("Connection", "Close"); }
    else { urlConnection.setRequestProperty("Connection", "Keep-Alive"); }
    if (withCompression) { urlConnection.setRequestProperty("Accept-Encoding", "gzip"); } 
    urlConnection.setAllowUserInteraction(true);
    urlConnection.setDefaultUseCaches(true);
    urlConnection.setUseCaches(false);
    urlConnection.setDoInput(true);
    urlConnection.setDoOutput(true);
  }

  protected static void applyRequestHeaders(final URLConnection con, final HttpRequest hr)
  {
    if (hr == null || con == null) return;

    // a POST without content has to be set explicitly
    if ("POST".equals(hr.getRequestMethod()) && (hr.getContent() == null || hr.getContent().length == 0))
    {
      if (con instanceof HttpURLConnection)
       {
        try { ((HttpURLConnection)con).setRequestMethod("POST"); }
        catch (ProtocolException ignored) { ignored.printStackTrace(); }
       }
    }

    configureConnection(con, gzipEnabled && allowsCompression(hr), shouldCloseConnection(hr));

    String[] headers = hr.getHeaderNames();
    if (headers == null || headers.length == 0) { return; }
    for (int ii = 0; ii < headers.length; ii++)
    {
      // Header names are compared in lower case, so "If-Modified-Since" is only dropped for the MS
      // VM connection class, whatever case the caller used.
      if ( ! headers[ii].toLowerCase().equals("if-modified-since"))
      {
        con.setRequestProperty(headers[ii], hr.getHeader(headers[ii]));
      }
      else if ( ! con.getClass().getName().equals("com.ms.net.wininet.http.HttpURLConnection"))
      {
        // the MS VM's connection gets no If-Modified-Since header
        con.setRequestProperty(headers[ii], hr.getHeader(headers[ii]));
      }
    }
  }

   private static boolean shouldCloseConnection(final HttpRequest hr)
   {
     // Push requests from a Codec on 1.3 VMs older than update 12 of 1.3.1 are sent with
     // Connection: Close.
     if (PlatformInfo.isJvm13() && ! PlatformInfo.isJvm131(12) && hr instanceof Codec && hr.getUri().endsWith("/Nexel/Push"))
       return true;
     if (PlatformInfo.isOs("Windows 95") && PlatformInfo.isJvm11MS())
      { // Windows 95 with the MS 1.1 VM: close the connection after each transaction
        return true;
      }
     return false;
   }

   private static boolean allowsCompression(final HttpRequest hr)
   {
    if (hr instanceof Codec  && hr.getUri().endsWith("/Nexel/Push")) return false; // multipart push requests are not compressed
    if (PlatformInfo.isJvm11NS()) return false;
    return true;
   }

   protected static void writeBody(final URLConnection con, final byte[] body) throws IOException
   {
      OutputStream os = null;
      // On a Sun 1.3 VM over https the output stream is opened even with a null body, and the
      // final block flushes and closes it in that case.
      if (PlatformInfo.isJvmSun() && PlatformInfo.isJvm13() && con.getURL().getProtocol().equalsIgnoreCase("https"))
      {
        // the output stream is opened even when there is no body to write
        os = con.getOutputStream();
      }

      if (body != null)
      {
        if (os == null) os = con.getOutputStream();
        try
        {
          os.write(body, 0, body.length);
          os.flush();
        }
        catch (Throwable e)
        {
          os.close(); os = null;
          throw e;
        }
        os.close(); os = null;
      }
      if (os != null)
      {
        os.flush(); os.close();
      }
   }
   
   /**
    * Opens a connection for the given request, applies its headers and writes its body.
    */
   protected static URLConnection openConnection2(HttpRequest hr) throws IOException
   {
      URL url = new URL(hr.getUri());
      URLConnection con = url.openConnection();
      
      if (con instanceof HttpURLConnection && hr instanceof Codec && PlatformInfo.isJvmPlus("1.2"))
      {
        // The HttpURLConnection class is looked up once and cached in a static field that
        // getErrorStreamReflective shares; it is only stored when the search really reached
        // java.net.HttpURLConnection.
        if (httpUrlConnectionClass == null)
          {
            Class baseClass = findSuperclass(con.getClass(), "java.net.HttpURLConnection");
            if (baseClass != null && baseClass.getName().equals("java.net.HttpURLConnection")) {
              httpUrlConnectionClass = baseClass;
            }
          }
          
          if (httpUrlConnectionClass != null && PlatformInfo.isJvmPlus("1.3")) {
            try
             {
              URLConnection thisCon = con;
              // Redirects are switched off reflectively for multipart Codec requests, and only on
              // 1.3 or later VMs; any reflective failure is printed and the connection is still
              // used with its default redirect handling.
              httpUrlConnectionClass.getMethod("setInstanceFollowRedirects", new Class[]{boolean.class}).invoke(thisCon, new Object[]{Boolean.FALSE});
             }
            catch (Throwable t) { t.printStackTrace(); }
          }
      }

      // Headers have to be set before writeBody runs, because request properties cannot be changed
      // once the output stream has been opened.
      applyRequestHeaders(con, hr);

      if (hr instanceof Codec) {
        writeBody(con, buildMultipartBody((Codec) hr));
      }
      else writeBody(con, hr.getContent());

      return con;
   }
   
   public static boolean isGzipEncoded(URLConnection con)
   {
     String encoding = con.getHeaderField("Content-Encoding");
     if (encoding == null || encoding.indexOf("gz") == -1)
      {
        return false;
      }
     return true;
   }

  protected static BufferedInputStream getResponseStream(URLConnection con, InputStream in, GZIPInputStream gin) throws IOException
  {
    in = con.getInputStream(); gin = null;
    // A gzip stream is layered on only when the Content-Encoding contains "gz";
    // readResponseHeaders skips that header for the same test, so the response no longer claims
    // gzip once it has been decoded.
    if (isGzipEncoded(con)) { gin = new GZIPInputStream(in); }

    // now lets wrap it all up
    BufferedInputStream bin = null;
    // A 4-byte buffer is used on the MS 1.1 VM; every other VM gets the default buffer size. The
    // in and gin parameters are reassigned locally, so callers never see the streams opened here.
    if (PlatformInfo.isJvm11MS()) { bin = new BufferedInputStream(gin != null ? gin : in, 4); }
    else { bin = new BufferedInputStream(gin != null ? gin : in); }
    return bin;
  }

  /**
   * Handles url content which has a set content length by delegating it the the ResizableByteBuffer helper class.
   * @param in The InputStream to read from.
   * @param maxLen The number of bytes to read.
   * @param rb The HttpResponseBuilder instance that receives the content.
   * @exception IOException  Thrown when errors loading all the reported bytes.
   */
  protected static long readFixedContent(InputStream in, int maxLen, HttpResponseBuilder rb) throws IOException, CancelException
  {
    ResizableByteBuffer buf = ResizableByteBuffer.create();
    long bytesRead = buf.readFully(in, maxLen);

    rb.setContent(buf.toByteArray());
    return bytesRead;
  }

  protected static long readMultipart(InputStream in, EventListener listener, HttpResponseBuilder rb) throws IOException, CancelException
  {
    MultipartParser mpp = new MultipartParser();
    try
    {
      // Each parsed part is decompressed before it reaches the handler. rb's content is set in the
      // finally block from whatever the parser buffered, even when parsing fails. The method
      // always returns 0.
      Vector rsps = mpp.parse(in, getBoundary(rb), listener);

      if (rb instanceof HttpResponseHandler)
       {
        for (int ii = 0; ii < rsps.size(); ii++)
        {
          HttpResponse hr = (HttpResponse)rsps.elementAt(ii);
          hr = decompressResponse(hr);
          ((HttpResponseHandler)rb).handleResponse(hr);
        }
       }
    }
    catch (LayoutException x)
     {
      x.printStackTrace();
      throw new IOException(x.getMessage());
     }
    finally { rb.setContent(mpp.getContent()); }

    return 0;
  }

  private static HttpResponse decompressResponse(HttpResponse res)
  {
    if (res == null || res.getHeaderNames() == null) { return res; }
    String encoding = getHeaderIgnoreCase(res, "Content-Encoding");
    // A response is left unchanged when it has no headers, is not gzip encoded, or has empty
    // content; a decoding failure is printed and the response is returned as it was.
    if (encoding == null || encoding.indexOf("gz") == -1 || res.getContent() == null || res.getContent().length == 0) { return res; }
    
    ByteArrayInputStream bin = new ByteArrayInputStream(res.getContent());
    try
    {
      GZIPInputStream gin = new GZIPInputStream(bin);
      ResizableByteBuffer buf = ResizableByteBuffer.create();
      buf.readAll(gin);
      try { if (gin != null) { gin.close(); gin = null; } }
      catch (Exception e) { e.printStackTrace(); }
      if (res instanceof HttpResponseBuilder) {
        ((HttpResponseBuilder)res).setContent(buf.toByteArray());
        // the content is no longer gzip encoded
       ((HttpResponseBuilder)res).setContentType("Content-Encoding");
      }
    }
    catch (IOException ioe) { ioe.printStackTrace(); }
    catch (CancelException ce) { ce.printStackTrace(); }
    finally
    {
      try { if (bin != null) { bin.close(); bin = null; } }
      catch (Exception e) { e.printStackTrace(); }
    }
    return res;
  }

  protected static String getBoundary(final HttpResponse res)
  {
    String ct = getHeaderIgnoreCase(res, "content-type");
    return parseBoundary(ct);
  }

  public static String getHeaderIgnoreCase(final HttpResponse res, final String name)
  {
    String[] headers = res.getHeaderNames();
    if (headers == null || headers.length <= 0) { return null; }
    int len = headers.length;
    for (int ii = 0; ii < len; ii++)
    {
      String key = headers[ii];
      if (key.equalsIgnoreCase(name)) { return res.getHeader(headers[ii]); }
    }
    return null;
  }

  public static String parseBoundary(final String httpContentType)
  {
    if (httpContentType == null || httpContentType.length() == 0) { return null; }

    // the boundary parameter is searched case-insensitively
    String sep = "boundary=";
    int ix = httpContentType.toLowerCase().indexOf(sep);
    // A match at index 0 is also rejected, so the text must start with something before
    // "boundary=", as in "multipart/mixed; boundary=abc". For example, 'x; boundary="a b"; y'
    // gives a b.
    if (ix <= 0) { return null; }
    String sub = httpContentType.substring(ix + sep.length());
    int semiIx = sub.indexOf(";");
    if (semiIx != -1) { sub = sub.substring(0, semiIx); }
    sub = sub.trim();

    if (sub.length() >= 2 && sub.charAt(0) == '\"' && sub.charAt(sub.length()-1) == '\"')
    {
      sub = sub.substring(1, sub.length()-1);
    }

    // An empty or quotes-only value gives null instead of an empty boundary.
    return (sub.length() == 0 ? null : sub);
  }

   /**
    * Adds the '<code>Cookie</code>' header to a http request based on the given cookie table.
    */
   public static void addCookieHeader(final HttpRequest hr, EntryList cookieTable)
   {
     try
      {
       String uri = hr.getUri().toLowerCase();
       String cookieString = cookieTable.buildText(uri);
       debug("Request for: " + uri);
       debug("Cookie Header: " + (cookieString == null ? null : "[hidden]"));
       hr.addHeader("Cookie", cookieString);
      }
     catch (NullPointerException e) {
       LogFactory.getLog("Cookie Handling").exception("unable to create a 'Cookie' request header for '"+ hr.getUri().toLowerCase() +"'", e); 
     }
   }

   public static boolean checkCookieDomain(HttpResponse response, EntryList cookieTable, String origin)
   {
     return new CookieParser(response, cookieTable, origin).parse();
   }

  public static boolean isBrokenJvm(String userAgent)
  {
    boolean jvm13 = PlatformInfo.isJvm13();
    boolean jvmSun = PlatformInfo.isJvmSun();
    boolean jvm15 = PlatformInfo.isJvm15();
    boolean mozilla16 = userAgent != null && userAgent.indexOf("Mozilla/5.0") != -1 && userAgent.indexOf("rv:1.6") != -1;
    boolean sunJvm15Mozilla16 = jvmSun && jvm15 && mozilla16;
    boolean blankUserAgent = isBlank(userAgent);
    return jvm13 || sunJvm15Mozilla16 || blankUserAgent;
  }

  public static boolean isBlank(String s)
  {
    return (s == null || s.trim().length() == 0);
  }

  public static boolean isSunJdk14()
  {
    boolean jvmSun = PlatformInfo.isJvmSun();
    boolean jvm14 = PlatformInfo.isJvm14();
    return jvmSun && jvm14;
  }

  public static String stripQuotes(String s)
   {
    if (s == null || s.trim().length() < 2) { return s; }
    s = s.trim();
    if (s.startsWith("\"") && s.endsWith("\"")) { return s.substring(1, s.length() - 1); }
    else { if (s.startsWith("\'") && s.endsWith("\'")) { return s.substring(1, s.length() - 1); } }
    return s;
   }

  protected static int readResponseHeaders(final URLConnection con, final HttpResponseBuilder rb) throws IOException
   {
    int repCode = -1;
    String originalStatusLine = null;

    for (int ii = 0; true; ii++)
     {
      String headerKey = con.getHeaderFieldKey(ii);
      // Some connections give key 0 a null key with the status line as its value; that entry is
      // stored under the key "status" so it still reaches the builder.
      if (headerKey == null && ii == 0 && con.getHeaderField(ii) != null) { headerKey = "status"; }
      // A null key after index 0 ends the list. HttpURLConnection supplies the code directly, and
      // other connections parse it from the first stored entry.
      if (headerKey == null && ii > 0)  // no more headers
        {
          if (con instanceof HttpURLConnection)
            {
             try { repCode = ((HttpURLConnection)con).getResponseCode(); }
             catch (IOException e)
              {
               throw e;
              }
             rb.setStatusCode(repCode);
            }
          else if (originalStatusLine != null && originalStatusLine.length() > 0)
            {
              repCode = parseStatusCode(originalStatusLine);
              if (repCode != -1) { rb.setStatusCode(repCode); }
            }
          rb.setLastModified(con.getLastModified());
          break; // finally break from the loop
        }
      if (headerKey != null)
        {
          String headerValue = con.getHeaderField(ii);
          if (headerValue == null) { headerValue = con.getHeaderField(headerKey); }

          // a gzip Content-Encoding header is not passed on
          if ("Content-Encoding".equalsIgnoreCase(headerKey) && headerValue != null && headerValue.indexOf("gz") != -1) continue;
          rb.appendHeader(headerKey, headerValue);
          // The first entry is stored as "key value", so a "status" entry of "HTTP/1.1 200 OK"
          // becomes "status HTTP/1.1 200 OK", and parseStatusCode reads the third token, 200.
          if (originalStatusLine == null) { originalStatusLine = headerKey + " " + headerValue; }
        }
     }

    return repCode;
}

  protected static int parseStatusCode(String statusLine)
  {
    int repCode = -1;
    try
     {
      String token;

      StringTokenizer st = new StringTokenizer(statusLine);
      if (st.hasMoreTokens())  { token = st.nextToken(); }
      if (st.hasMoreTokens())  { token = st.nextToken(); }
      // Only the third whitespace-separated token is parsed, and any failure leaves -1.
      if (st.hasMoreTokens())  { repCode = Integer.parseInt(st.nextToken().trim()); }
     }
    catch (Exception e) {}
    return repCode;
  }

  protected static void closeStreams(InputStream in, BufferedInputStream bin, GZIPInputStream gin) throws IOException
  {
    if (in != null || bin != null || gin != null)
    {
      try
      {
        // Streams are closed outermost first: gzip, then the buffer, then the raw stream.
        if (gin != null) { gin.close(); gin = null; }
        if (bin != null) { bin.close(); bin = null; }
        if (in != null) { in.close(); in = null; }
      }
      catch (IOException e) { throw e; }
      finally { in = null; bin = null; gin = null; }
    }
  }

  /**
   * Helper method for building a multipart body based on the sub parts of a Codec instance.
   * The boundary is taken from the Content-Type header of the codec.
   *
   * @param codec  The multipart request whose parts are written.
   * @return the multipart body, or an empty array if it could not be built.
   */
  public static byte[] buildMultipartBody(final Codec codec)
  {
    String nonGetReqMethodHttpHeader = "X-NX-RequestMethod";

    try
    {
      // With no parts the exception is caught below, and the method returns an empty array instead
      // of throwing.
      if (codec.getPartCount() == 0) { throw new Exception("A multipart messaage needs at least one part."); }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      String boundary = parseBoundary(codec.getHeader("Content-Type"));
      byte[] crlf = "\r\n".getBytes();
      // Layout per part: CRLF separator (not before the first), "--boundary", the part headers, a
      // Content-Length, then a blank line and the body. The body ends with CRLF and
      // "--boundary--".
      for (int ii = 0; ii < codec.getPartCount(); ii++)
      {
        if (ii != 0)
          {
            out.write(crlf);
          }
        out.write("--".getBytes());
        out.write(boundary.getBytes());
        out.write(crlf);
        HttpRequest hr = codec.getPart(ii);
        String[] content_headers = hr.getHeaderNames();
        for (int ii2 = 0; content_headers != null && ii2 < content_headers.length; ii2++)
          {
            out.write(content_headers[ii2].getBytes("UTF8"));
            out.write(": ".getBytes());
            out.write(hr.getHeader(content_headers[ii2]).getBytes("UTF8"));
            out.write(crlf);
          }
        out.write(("Content-Length: " + (hr.getContent() == null ? 0 : hr.getContent().length)).getBytes());
        out.write(crlf);
        // The X-NX-RequestMethod header is written only for parts whose method is GET.
        if ("GET".equalsIgnoreCase(hr.getRequestMethod()))
          {
            out.write((nonGetReqMethodHttpHeader + ": " + hr.getRequestMethod()).getBytes());
            out.write(crlf);
          }
        out.write(crlf);
        if (hr.getContent() != null) { out.write(hr.getContent()); }
      }
      out.write(crlf);
      out.write(("--" + boundary + "--").getBytes());

      return out.toByteArray();
    }
    catch (Exception ix) { ix.printStackTrace(); }
    return new byte[0];
  }

  /**
   * Returns the cause of a given Throwable networkIssue, looked up through reflection on JDK 1.4 and later.
   *
   * @param networkIssue The Throwable exception to unwrap.
   * @return the cause of the given exception or null if the cause can not be identified.
   */
   protected static Throwable unwrapCause(Throwable networkIssue)
   {
     if (networkIssue == null) { return null; }
     Throwable cause = null;
     if (PlatformInfo.isJvmPlus("1.4"))
      {
       try { cause = (Throwable)networkIssue.getClass().getMethod("getCause", new Class[0]).invoke(networkIssue, null); }
       catch (Throwable ignored) { ignored.printStackTrace(); }
       // A null cause and a failed reflective lookup both give null, as does any VM older than
       // 1.4.
       if (cause != null) return cause;
      }
     return null;
   }

  /**
    * Returns the error stream of a <code>HttpURLConnection</code> instance thruogh the Java Reflection API.
    * Just returs null if the target VM's Java version does not support this Java API.
    */
   protected static InputStream getErrorStreamReflective(HttpURLConnection con)
   {
    if (con == null) return null;
    if (PlatformInfo.isJvmPlus("1.2"))
     {
      if (httpUrlConnectionClass == null) {
        Class baseClass =  findSuperclass(con.getClass(), "java.net.HttpURLConnection");
        // When no ancestor is java.net.HttpURLConnection the search ends at java.lang.Object, so
        // the name check here turns that case into a null stream instead of caching Object as the
        // reflective target.
        if ( ! baseClass.getName().equals("java.net.HttpURLConnection")) return null;
        httpUrlConnectionClass = baseClass;
      }
      
      try
        {
         Object thisCon = con;
         Object stream = httpUrlConnectionClass.getMethod("getErrorStream", new Class[0]).invoke(thisCon, null);
         return stream != null ? (InputStream)stream : null;
        }
      catch (Throwable e) { e.printStackTrace(); }
     }
    return null;
   }

  protected static Class findSuperclass(Class clazz, String limitClassName)
  {
    // Walks up from the first superclass and stops at limitClassName or java.lang.Object, so the
    // result is never the starting class itself; callers must compare the returned name, since
    // Object is what comes back when the limit is not an ancestor. A class whose direct superclass
    // is Object returns Object after one step.
    do { clazz = clazz.getSuperclass(); } while (! (clazz.getName().equals(limitClassName) || clazz.getName().equals("java.lang.Object")));
    return clazz;
  }

  public static String stripQueryString(String uri)
  {
    if (uri == null || uri.length() == 0) { return null; }
    int ix = uri.indexOf('?');
    if (ix <= 0) { return uri; }
    uri = uri.substring(0, ix);
    return uri;
  }

   /**
    * Checks whether a failed https request went through a connection other than the plugin's browser https connection
    * on a Sun 1.3 VM.
    * @return a boolean set to true if this was an https problem
    */
   public static boolean isHttpsFailure(HttpRequest hr, int httpStatusCode, String urlConnectionClosetName)
   {
     String uri = hr.getUri();
     // All four conditions must hold: the connection is not the plugin's browser https connection,
     // the URI is https, the status is not 200, and the VM is Sun 1.3.
     return !urlConnectionClosetName.startsWith("sun.plugin.protocol.jdk12.https.BrowserHttpsURLConnection")
        && uri.toLowerCase().startsWith("https:") && httpStatusCode != 200 &&
        PlatformInfo.isJvmSun() &&
        PlatformInfo.isJvm13();
   }

  /**
   * Throws the appropriate IOException descendant if a 4XX or 5XX status code appears.
   * @param statusCode The HTTP status code to check
   */
  public static void throwForStatus(final int statusCode)
  {
    try
    {
      // Only statuses from 400 to 599 throw. The 4xx range gives FileNotFoundException and 5xx
      // gives IOException, both sent through rethrow so the method needs no throws clause.
      if (statusCode >= 400 && statusCode < 500)
       {
        throw new FileNotFoundException("Custom Message: Server returns the status code: "+statusCode);
       }
      else if (statusCode >= 500 && statusCode < 600)
       {
        throw new IOException("Custom Message: Server returns the status code: " + statusCode);
       }
    }
    catch (Throwable undeclared) { throw rethrow(undeclared); }
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  public static boolean isBrowserHttps(URLConnection uc)
  {
    // The Sun https class test runs only once per VM and is cached, but the returned value is
    // worked out from uc on every call.
    if ( ! sunHttpsChecked) {
      sunHttpsConnection = uc.getClass().getName().equals("com.sun.net.ssl.HttpsURLConnection");
      sunHttpsChecked = true;
    }
    return PlatformInfo.isJvmSun() && PlatformInfo.isJvm13() && uc.getClass().getName().equals("sun.plugin.protocol.jdk12.https.BrowserHttpsURLConnection");
  }

  public static Image loadImage(ClassLoader cl, String resourceLocation)
  {
    Image img = null;
    byte[] rawBytes = loadResourceBytes(cl, resourceLocation);
    if (rawBytes != null) { img = Toolkit.getDefaultToolkit().createImage(rawBytes); }
    return img;
  }

  public static byte[] loadResourceBytes(ClassLoader cl, String resourceLocation)
  {
    InputStream in = null;
    try
    {
      String resourcePath = "";
      // Only a location that starts with "/" and has more characters becomes a path; any other
      // location leaves the empty path.
      if (resourceLocation.startsWith("/") && resourceLocation.length() > 1) { resourcePath = resourceLocation.substring(1); }

      in = cl.getResourceAsStream(resourcePath);
      BufferedInputStream stream = new BufferedInputStream(in);
      ByteArrayOutputStream bos = new ByteArrayOutputStream(8096);
      byte[] buf = new byte[1024];
      int len = 0;
      while ((len = stream.read(buf)) > 0) { bos.write(buf, 0, len); }

      // Empty content is reported as null, which loadResource turns into a 404
      // NetServiceException.
      if (bos.toByteArray().length == 0) { return null; }
      return bos.toByteArray();
    }
    catch (IOException e)
    {
      e.printStackTrace(); return null;
    }
  }

  public static HttpResponse loadResource(ClassLoader cl, String method) throws NetServiceException
  {
    if ( ! isNonEmpty(method)) { throw new IllegalArgumentException("invalid or null input."); }
    
    byte[] response = loadResourceBytes(cl, method);

    HttpResponseBuilder rb = HttpResponseFactory.createRenderer();
    rb.setUri(method);
    rb.setContent(response);
    if (response != null) { rb.setStatusCode(HttpURLConnection.HTTP_OK); return rb; }
    else {
    	rb.setStatusCode(HttpURLConnection.HTTP_NOT_FOUND);
      throw new NetServiceException(new FileNotFoundException("classpath://" + method), "classpath://" + method, rb);
    }
  }

  static Class debugInfoClass;
  private static void debug(String message) { logDebug(message, null); }
  
  private static void logDebug(String str, String[] as) {
    HttpClientDebugInfo.logDebug(str, (debugInfoClass == null ? (debugInfoClass = loadClass("com.obnonor.client.net.impl.HttpClientDebugInfo")) : debugInfoClass),  as);    
  }

  public static void parseSetCookie(EntryList cookieTable, String sentURL, String value, boolean shouldRemoveViaMatchedExpireDateString)
  {
    // Only the first name=value pair before any ";" is kept. An existing entry for the same URL
    // and name is kept unless the flag forces the cookie to be added.
    if ( ! isNonEmpty(value)) return; // we have a bad header value
    int it = value.indexOf(";");
    if (it != -1) { value = value.substring(0, it); }
    it = value.indexOf("=");
    if (it == -1) return; // we have a bad header
    String attr = value.substring(0, it).trim();
    String val = value.substring(it+1).trim();
    if (shouldRemoveViaMatchedExpireDateString || ! cookieTable.containsEntry(sentURL, attr))
     {
      Cookie cookie = new Cookie();
      cookie.setName(attr);
      cookie.setValue(val);
      cookie.setUri(sentURL);
      cookieTable.addEntry(cookie);
     }
  }

  /**
   * Perform a check for nullity and all whitespace.
   *
   * @param anyStr The string to check.
   * @return true if the given var is neither null nor filled with wite space.
   */
  public static boolean isNonEmpty(final String anyStr)
  {
    if (anyStr == null) return false;
    if (anyStr.trim().length() < 1) return false;
    return true;
  }

  public static boolean isPlainHttp(URL url)
  {
    if (PlatformInfo.isJvm11NS()) { return false; }    
    if (PlatformInfo.isJvm13() && url != null && url.getProtocol().toLowerCase().startsWith("https")) { return false; }
    return true;
  }
 
  public static String[] splitString(final String line, final String token, boolean handleProtocolColon)
  {
    Vector tokens = new Vector();
    String[] a_tokens = null;

    if (handleProtocolColon == false)
     {
      StringTokenizer st = new StringTokenizer(line, token);
      while (st.hasMoreTokens()) tokens.addElement(st.nextToken());
     }
    else
     {
      int ix = 0;
      int len = line.length();
      while (ix < len)
        {
         String val = null;
         // In this mode empty pieces are kept, so "a::b" split on ":" gives "a", "", "b". A
         // separator at the very end adds no empty last piece. An empty line gives null instead of
         // an empty array.
         int tix = line.indexOf(token, ix); // find the start
         if (tix < 0) { val = line.substring(ix); ix = len; }
         else { val = line.substring(ix, tix); ix = tix + token.length(); }
         tokens.addElement(val);
        }
     }
    int nbrTokens = tokens.size();
    if (nbrTokens > 0)
     {
       a_tokens = new String[nbrTokens];
       tokens.copyInto(a_tokens);
     }
    return a_tokens;
   }

  public static boolean isRedirectCode(int resCode)
  {
    // 300 to 307 count as redirects, except 304 Not Modified and 306.
    if (resCode >= HttpURLConnection.HTTP_MULT_CHOICE && resCode <= 307
        && resCode != 306
        && resCode != HttpURLConnection.HTTP_NOT_MODIFIED
       )
    { return true; }
    return false;
  }

  /**
   * Checks whether the batch or its first response is a redirect.
   */
  public static boolean hasRedirect(final ResponseBatch rb)
  {
    if (rb == null) return false;
    if (isRedirect(rb)) { return true; }
    if (rb.getCount() > 0) return isRedirect(rb.getResponseAt(0));
    return false;
  }

  /**
  *Get the Location from Mulitpart response
  */
  public static String getRedirectLocation(final ResponseBatch rb)
  {
    if (rb == null) return null;
    String ret = findLocationHeader(rb);
    if (ret != null) { return ret; }
    if (rb.getCount() > 0) { return findLocationHeader(rb.getResponseAt(0)); }
    return null;
  }

  public static boolean isRedirect(HttpResponse hr)
  {
    if (hr == null) { return false; }
    String[] headers =  hr.getHeaderNames();
    if (headers == null ||  headers.length == 0) { return false; }
    if (isRedirectCode(hr.getResponseCode())) { return true; }
    for (int i = 0; i < headers.length; i++)
    {
      // This compares header names with "Location".
      if ("Location".equalsIgnoreCase(headers[i])) { return true; }
    }
    return false;
  }
  public static String findLocationHeader(HttpResponse hr)
  {
    if (hr == null) { return null; }
    String[] headers = hr.getHeaderNames();
    if (headers == null || headers.length == 0) { return null; }
    for (int i = 0; i < headers.length; i++)
    {
      if ("Location".equalsIgnoreCase(headers[i])) { return hr.getHeader(headers[i]); }
    }
    return null;
  }

  /**
   * This method determines the request method of a given HttpRequest instance.
   * The main usage of this method is to validate (assign default if not yet specified) the method and
   * its valid coupling with the content field (GET means NO content).
   *
   * @param req The HttpRequest instance to evaluate.
   * @return the used method.  Either GET or POST
   * @throws IllegalArgumentException Warns consumer if content size and method parameters do NOT match.
   */
   public static String resolveMethod(HttpRequest req)
   {
    String method = null;
    if (req.getRequestMethod() == null)
     {
      if (req.getContent() != null && req.getContent().length != 0) { method = "POST"; }
      else { method = "GET"; }
     }
    else if ("GET".equalsIgnoreCase(req.getRequestMethod()))
     {
      // When no method is given, the method is inferred from the content. GET with content is
      // rejected, and any method other than GET or POST is rejected, whatever its case.
      if (req.getContent() != null && req.getContent().length != 0) { throw new IllegalArgumentException("Can't set non-null content and set request method to 'GET' at the same time."); }
      method = "GET";
     }
    else if ("POST".equalsIgnoreCase(req.getRequestMethod())) { method = "POST"; }
    else { throw new IllegalArgumentException("Invalide http request method: " + req.getRequestMethod()); }
    return method;
  }
   
   static Class loadClass(String className) {
     try {
       return Class.forName(className);
     }
     catch (ClassNotFoundException clanx) {
       throw new NoClassDefFoundError(clanx.getMessage());
     }
   }
   
 }
