package com.obnonor.server.servlet.wrapper;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.servlet.util.DefaultHttpMessages;
import com.obnonor.server.util.EncodingConstants;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.UidProvider;
import com.obnonor.xml.DocumentRegistry;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper class that is inserted into the request/response chain.
 * All output that is written to this object's output stream twig is
 * packaged up into a multipart/mixed body with boundary markers that enable
 * unpacking on the client end.
 */
public class ObnonorServletResponseWrapper extends HttpServletResponseWrapper implements EncodingConstants {
  /**
   * Prefix for the multipart boundary; a fresh unique id is appended per response so boundaries do
   * not repeat across responses.
   */
  private static final String BOUNDARY_PREFIX = "++++++++++++++++";
  /**
   * Format is read from configuration once at class load; {0} receives the boundary.
   */
  private static final MessageFormat CONTENT_TYPE_HEADER = new MessageFormat(Configuration.getString("/server/response-content-type-format",
                                                                    "multipart/mixed; boundary={0}; charset=UTF-8"));
  private static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
  /**
   * SimpleDateFormat is not thread-safe, and this static instance is shared by every response, so
   * formatDate uses it only under its own lock.
   */
  private static final SimpleDateFormat RFC822_SECTION_5_1 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");

  private static Log s_logger = LogFactory.getLog("ObnonorServletResponseWrapper");

  static {
    //  Setting the time zone may fail; log and carry on...
    try {
      RFC822_SECTION_5_1.setTimeZone(GMT_ZONE);
    } catch (Throwable t) {
      s_logger.exception(t);
    }
  }

  private HttpServletResponse _underlyingResponse = null;
  private MultipartServletOutputStreamWrapper _outputStreamWrapper = null;
  private PrintWriter _outputStreamWriter = null;
  private String _boundary = null;
  private int _statusCode = HttpServletResponse.SC_OK;
  private String _statusMessage = "OK";

  private boolean _isThisResponseAPushConnection = false;
  private boolean _isSessionTimedOut = false;
  private boolean _isSessionRejected = false;
  private boolean _isClientSideInvalidation = false;

  //  This constructor sets up output streams and so on...
  public ObnonorServletResponseWrapper(HttpServletResponse response) {
    //  Super...
    super(response);

    //  Create the unique boundary marker...
    StringBuffer temp = new StringBuffer();
    temp.append(BOUNDARY_PREFIX);
    temp.append(UidProvider.createId());
    _boundary = temp.toString();

    //  Use the context and boundary marker to construct
    //+ the output stream wrapper...
    _underlyingResponse = response;
    // The real response gets the multipart content type; later setContentType calls affect only
    // the current part's headers.
    String contentType = CONTENT_TYPE_HEADER.format(new String[]{_boundary});
    _underlyingResponse.setContentType(contentType);
    try {
      // If the output stream cannot be obtained the wrapper and writer stay null and later output
      // calls throw NullPointerException.
      _outputStreamWrapper = MultipartServletOutputStreamWrapperFactory.getWrapper(response.getOutputStream(), _boundary);
      OutputStreamWriter osWriter = new OutputStreamWriter(_outputStreamWrapper, "UTF-8");
      // The writer encodes as UTF-8, matching the charset in the multipart content type.
      _outputStreamWriter = new PrintWriter(osWriter);
    } catch (IOException e) {
      s_logger.exception(e);
    }
  }

  public void flushBuffer() throws IOException {
    _outputStreamWriter.flush();
    _outputStreamWrapper.flush();
  }
  
  public int getBufferSize() {
    return _outputStreamWrapper.getBufferSize();
  }
  
  public ServletOutputStream getOutputStream() {
    return _outputStreamWrapper;
  }
  
  public PrintWriter getWriter() {
    return _outputStreamWriter;
  }

  public void reset() {
    _outputStreamWrapper.reset();
  }
  
  public void resetBuffer() {
    _outputStreamWrapper.resetBuffer();
  }
  
  public void addDateHeader(String name, long value) {
    addHeader(name, formatDate(value));
  }

  private static String formatDate(long value) {
    synchronized (RFC822_SECTION_5_1) {
      return RFC822_SECTION_5_1.format(new Date(value));
    }
  }

  public void addHeader(String name, String value) {
    try {
      // Headers go to the current part, not the underlying HTTP response; failures are only
      // logged.
      _outputStreamWrapper.addHeaderForPart(name, value);
    } catch (WrapperException e) {
      s_logger.exception(e);
    }
  }

  public void addIntHeader(String name, int value) {
    addHeader(name, String.valueOf(value));
  }

  public void setDateHeader(String name, long value) {
    setHeader(name, formatDate(value));
  }
  
  public void setHeader(String name, String value) {
    try {
      _outputStreamWrapper.setHeaderForPart(name, value);
    } catch (WrapperException e) {
      s_logger.exception(e);
    }
  }
  
  public void setIntHeader(String name, int value) {
    setHeader(name, String.valueOf(value));
  }

  public ServletResponse getResponse() {
    return _underlyingResponse;
  }
  
  public void setContentLength(int value) {
    // Length becomes a part header, so it describes the part and not the whole multipart body.
    setHeader("Content-Length", String.valueOf(value));
  }

  public void setContentType(String value) {
    setHeader("Content-Type", value);
  }

  // Could be used to replace the passed in ServletResponse instead
  // of wrapping it.
  public void setResponse(ServletResponse response) {
    // This is a no-op since we want to ensure that we use the
    // originally specified response object...
  }
  
  public void setStatus(int statusCode, String message) {
    _statusCode = statusCode;
    _statusMessage = message;
    // The status is also recorded locally so callers can read it back; the wrapped response has no
    // getter for it.
    super.setStatus(statusCode, message);
  }
  
  public void setStatus(int statusCode) {
    _statusCode = statusCode;
    _statusMessage = DefaultHttpMessages.getMessage(statusCode);
    super.setStatus(statusCode);
  }
  
  public void sendError(int statusCode) throws IOException {
    _statusCode = statusCode;
    _statusMessage = DefaultHttpMessages.getMessage(statusCode);
    super.sendError(statusCode);
  }
  
  public void sendError(int statusCode, String message) throws IOException {
    _statusCode = statusCode;
    _statusMessage = message;
    super.sendError(statusCode, message);
  }

  public void setUpDomAbsorption(DocumentRegistry dp, String docPrefix) throws IOException {
    _outputStreamWrapper.setUpDomAbsorptionForCurrentPart(dp, docPrefix);
  }

  public void setUpXincludeDomAbsorption(DocumentRegistry dp, String docPrefix, String xincludeId) throws IOException {
    _outputStreamWrapper.setUpXincludeDomAbsorptionForCurrentPart(dp, docPrefix, xincludeId);
  }
  
  public void propogateExceptionToDomAbsorber(IOException e) {
    _outputStreamWrapper.propogateExceptionToDomAbsorber(e);
  }
  
  public int getStatusCode() {
    return _statusCode;
  }
  
  public String getStatusMessage() {
    return _statusMessage;
  }
  
  //  Used to indicate whether the request used a long-lived HTTP connection,
  //  one that will be persisted to service push to the client...
  public void setIsThisResponseAPushConnection(boolean isPush) {
    _isThisResponseAPushConnection = isPush;
  }
  
  public boolean isThisResponseAPushConnection() {
    return _isThisResponseAPushConnection;
  }
  
  public void setIsSessionTimedOut(boolean isTimeout) {
    _isSessionTimedOut = isTimeout;
  }
  
  public boolean isSessionTimedOut() {
    return _isSessionTimedOut;
  }
  
  public void setIsSessionRejected(boolean isRejected) {
    _isSessionRejected = isRejected;
  }
  
  public boolean isSessionRejected() {
    return _isSessionRejected;
  }

  public void setIsClientSideInvalidation(boolean val) {
    _isClientSideInvalidation = val;
  }

  public boolean isClientSideInvalidation() {
    return _isClientSideInvalidation;
  }
}
