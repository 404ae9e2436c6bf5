package com.obnonor.server.servlet.wrapper;

import com.obnonor.server.util.EncodingConstants;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.SimpleEnumeration;
import com.obnonor.util.UrlUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request view whose headers, content type, encoding and parameters can be overridden by part
 * headers and a parsed query string; header names are kept lower-cased and any header starting
 * with "x-nx-" is never reported as a header.
 */
public class ObnonorServletRequestWrapper extends HttpServletRequestWrapper implements EncodingConstants {
  private static final String NX_HEADER_PREFIX = "x-nx-";
  private static final String REQUEST_METHOD_HEADER_NAME = NX_HEADER_PREFIX + "requestmethod";

  private static final String REQUEST_METHOD = "requestMethod";

  private static Log s_log = LogFactory.getLog("ObnonorServletRequestWrapper");

  private BoundedServletInputStream _inputStreamWrapper = null;
  private String _obnonorSessionId = null;
  
  private Map _originalHeaders = new HashMap();
  private Map _partHeaders = new HashMap();
  private String _contentType = null;
  private String _characterEncoding = null;
  private SimpleEnumeration _headerNames = new SimpleEnumeration();
  private Map _parameters = new HashMap();
  private SimpleEnumeration _parameterNames = new SimpleEnumeration();
  private String _queryString = null;

  public ObnonorServletRequestWrapper(HttpServletRequest request, BoundedServletInputStream inputStreamWrapper) {
    super(request);
  
    //  Set up and configure the input stream wrapper...
    if (inputStreamWrapper != null) {
      _inputStreamWrapper = inputStreamWrapper;
    } else {
      // With no stream given, a zero-length bounded stream stands in, so getContentLength reports
      // 0 and readers see an empty body.
      _inputStreamWrapper = new BoundedServletInputStream(null, 0);
    }
    
    //  Zip through headers and store 'em up...
    for (Enumeration e = request.getHeaderNames(); e.hasMoreElements();) {
      // Names are lower-cased before lookup so every later map access can use one case; values are
      // copied now so overrides never touch the wrapped request.
      String name = ((String)e.nextElement()).toLowerCase();
      
      Enumeration e2 = request.getHeaders(name);
      Vector values = new Vector();
      while (e2.hasMoreElements()) {
        values.add(e2.nextElement());
      }
      
      _originalHeaders.put(name, values);
      _headerNames.addElement(name);
    }
    
    //  Set up content type and character encoding...
    _contentType = request.getContentType();
    _characterEncoding = request.getCharacterEncoding();
  }
  
  public int getContentLength() {
    // The reported length is what the bounded stream will still deliver, not the length the
    // wrapped request declared.
    return _inputStreamWrapper.getNumBytesToRead();
  }
  
  public ServletInputStream getInputStream() throws IOException {
    return _inputStreamWrapper;
  }
  
  public BufferedReader getReader() throws IOException {
    // The reader always decodes as UTF-8, whatever getCharacterEncoding returns.
    return new BufferedReader(new InputStreamReader(_inputStreamWrapper, "UTF-8"));
  }
  
  public String getMethod() {
    /* The X-NX-RequestMethod header, when present, identifies the HTTP
     * method.  If that header is absent, the underlying request's method
     * is used.
     */
    Vector values = (Vector) _partHeaders.get(REQUEST_METHOD_HEADER_NAME);
    if (values != null) {
      // Only the first value of the override header is used; an override stored with an empty
      // Vector would fail here.
      String method = (String) values.elementAt(0);
      if (s_log.isDebug()) {
        s_log.debug(ResourceDictionary.getMessage(REQUEST_METHOD, ObnonorServletRequestWrapper.class, method));
      }
      // Interning lets callers compare the method name with == against literal strings.
      return method.intern();
    } else {
      return super.getMethod();
    }
  }
  
  public String getHeader(String name) {
    Enumeration e = getHeaders(name.toLowerCase());
    if (e.hasMoreElements()) {
      return (String) e.nextElement();
    } else {
      return null;
    }
  }
  
  public Enumeration getHeaderNames() {
    return new SimpleEnumeration(_headerNames);
  }
  
  public Enumeration getHeaders(String name) {
    name = name.toLowerCase();
    
    // Content-Length is always derived from the input stream so it cannot disagree with the body
    // actually readable.
    if (name.equals("content-length")) {
      SimpleEnumeration contentLengthEnum = new SimpleEnumeration();
      contentLengthEnum.addElement(String.valueOf(getContentLength()));
      return contentLengthEnum;
    }
    
    /*  If it's an Obnonor-specific header, it's not a header => return an
     *  empty enumeration...
     */
    if (isNxHeader(name)) {
      return new SimpleEnumeration();
    }
    
    Vector v = (Vector) _partHeaders.get(name);
    // A part header stored with a null value hides the original header, since the key still
    // exists; only a name never overridden falls back to the original.
    if (v == null && !_partHeaders.containsKey(name)) {
      v = (Vector) _originalHeaders.get(name);
    }
    if (v == null) {
      return new SimpleEnumeration();
    }
    return v.elements();
  }
  
  public int getIntHeader(String name) {
    String value = getHeader(name.toLowerCase());
    if (value == null) {
      return -1;
    }
    
    // A value that is not a decimal integer throws NumberFormatException rather than returning -1.
    return Integer.parseInt(value);
  }
  
  public String getCharacterEncoding() {
    return _characterEncoding;
  }
  
  public String getContentType() {
    return _contentType;
  }
  
  public String getQueryString() {
    return _queryString;
  }
  
  public String getParameter(String name) {
    String[] values = getParameterValues(name);
    if (values == null) {
      return null;
    } else {
      return values[0];
    }
  }
  
  public Map getParameterMap() {
    HashMap map = new HashMap();
    Enumeration names = getParameterNames();
    while (names.hasMoreElements()) {
      String name = (String)names.nextElement();
      String[] values = getParameterValues(name);
      map.put(name, values);
    }
    
    return map;
  }
  
  public Enumeration getParameterNames() {
    Enumeration parentParams = super.getParameterNames();
    // The parent's names are added to a copy of the local list, so the returned enumeration
    // includes them together with query-string names.
    SimpleEnumeration names = new SimpleEnumeration(_parameterNames);
    names.addAll(parentParams);
    return names;
  }
  
  public String[] getParameterValues(String name) {
    //  Get parameter values from parent class and local parms...
    List valuesList = new ArrayList();
    String[] parentValues = super.getParameterValues(name);
    if (parentValues != null) {
      valuesList.addAll(Arrays.asList(parentValues));
    }
    List ourParameters = (List)_parameters.get(name);
    if (ourParameters != null) {
      //  Avoid duplicating parameters from the parent class with those
      //  from the query string...
      ourParameters.removeAll(valuesList);
      valuesList.addAll(ourParameters);
    }
    
    if (valuesList.size() == 0) {
      return null;
    } else {
      String[] finalValues = new String[valuesList.size()];
      finalValues = (String[])valuesList.toArray(finalValues);
      return finalValues;
    }
  }
  
  public void setObnonorSessionId(String sessionId) {
    _obnonorSessionId = sessionId;
  }
  
  public String getObnonorSessionId() {
    return _obnonorSessionId;
  }
  
  //  Provided to allow users of this class to adjust header contents...

  /**
   * Enables callers to override all of the values for a particular HTTP
   * header.  If the specified name corresponds to an Obnonor-specific header
   * (which begins with a specific sequence of letters), that header will be
   * stored but never returned.  In no event will any Obnonor-specific header
   * be returned by this class.
   *
   * @param name  the name of the header to set, a case-insensitive string.
   * @param values  a <code>Vector</code> of <code>String</code> values to
   *                be associated with this header.
   */
  public void overrideHeader(String name, Vector values) {
    if (name == null) return;
    
    name = name.toLowerCase();
    
    // Content-Type overrides also update the values returned by getContentType and
    // getCharacterEncoding; a null value clears the content type but leaves the encoding.
    if (name.equals("content-type")) {
      if (values != null) {
        parseContentTypeHeader(values);
      } else {
        _contentType = null;
      }
    }

    // A null value is still stored, which is what later masks the original header in getHeaders.
    _partHeaders.put(name, values);
    if (values == null) {
      _headerNames.removeElement(name);
    } else {
      if (!isNxHeader(name)) {
        _headerNames.addElement(name);
      }
    }
  }

  public void readQueryStringIntoParameters(String queryString, boolean inline) {
    /*  Only an inline request exposes the query string; the parameters are
     *  parsed in either case...
     */
    if (inline) {
      // Parameters are added even when not inline; only getQueryString depends on the flag.
      _queryString = queryString;
    }
    StringTokenizer toker = new StringTokenizer(queryString, "&");
    while (toker.hasMoreTokens()) {
      String nameValuePair = toker.nextToken();
      StringTokenizer toker2 = new StringTokenizer(nameValuePair, "=");
      
      // "=x" yields no name and is skipped; "a" or "a=" gives an empty value; in "a=b=c" the value
      // is only "b".
      String name = toker2.hasMoreTokens() ? UrlUtils.decode(toker2.nextToken()) : null;
      String value = toker2.hasMoreTokens() ? UrlUtils.decode(toker2.nextToken()) : "";
      if (name != null) {
        addParameter(name, value);
      }
    }
  }
  
  private void parseContentTypeHeader(Vector values) {
    String value = (String) values.firstElement();
    StringTokenizer toker = new StringTokenizer(value, ";");
    
    if (toker.hasMoreTokens()) {
      _contentType = toker.nextToken().trim();
    }
    while (toker.hasMoreTokens()) {
      String token = toker.nextToken();
      // Any parameter containing "encoding=", such as "charset-encoding=x", or a "charset="
      // parameter sets the character encoding; the first match wins.
      if (token.indexOf("encoding=") != -1 || token.trim().toLowerCase().startsWith("charset=")) {
        StringTokenizer encToker = new StringTokenizer(token, "=");
        encToker.nextToken();
        _characterEncoding = encToker.nextToken().trim();
        
        break;
      }
    }
  }
  
  private void addParameter(String name, String value) {
    if (_parameters.containsKey(name)) {
      ArrayList values = (ArrayList)_parameters.get(name);
      values.add(value);
    } else {
      ArrayList values = new ArrayList();
      values.add(value);
      _parameters.put(name, values);
      _parameterNames.addElement(name);
    }
  }
  
  private boolean isNxHeader(String headerName) {
    if (headerName == null) return false;
    return headerName.startsWith(NX_HEADER_PREFIX);
  }
}
