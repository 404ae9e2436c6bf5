/*
 * Forwards a request to a URL through the servlet RequestDispatcher, timing each call with the
 * service's performance meter and counting pages served and errors for the status report.
 * forward() builds a timing name from the URL, merges query-string and form-encoded body
 * parameters into the request wrapper, dispatches, and then marks failures by exception or by a
 * status of 400 or more, renaming the timing token for them. forward() needs init() to have run
 * first, through ServiceImpl.start(), because init() caches the meter that forward() uses. One
 * instance is built when the class loads and is handed out by getInstance().
 */
package com.obnonor.server.servlet.forwarder;

import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.server.services.ServiceException;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.servlet.util.DefaultHttpMessages;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Single instance service that forwards requests to a URL and keeps
 * counts of pages served and errors.</p>
 *
 */
public class RequestForwardingServiceImpl extends ServiceImpl 
implements RequestForwardingService {
    
    /**
     * The body is read as parameters only when getContentType() equals this string exactly, so a
     * value with extra parameters after it does not match.
     */
    private static final String FORM_ENCODED_TYPE =
        "application/x-www-form-urlencoded";
        
    
    /** Indicates a failed call. */
    private static final MessageFormat FAILED_TOKEN = 
        new MessageFormat("{0}-FAILURE({1},{2})");
    
    /** The format for displaying numbers. */    
    private static final DecimalFormat NUMBER_FORMAT =
        new DecimalFormat("#,##0");
        
    /** Details about the request forwarding service. */    
    private static final MessageFormat STATUS = new MessageFormat(
        ResourceDictionary.getMessage("statusDetails", RequestForwardingServiceImpl.requestForwardingServiceImplClass == null ? (RequestForwardingServiceImpl.requestForwardingServiceImplClass = classForName("com.obnonor.server.servlet.forwarder.RequestForwardingServiceImpl")) : RequestForwardingServiceImpl.requestForwardingServiceImplClass)
    );
    
    /** Description of the RequestForwardingServiceImpl. */
    private static final String DESCRIPTION = 
        ResourceDictionary.getMessage("serviceDescription", RequestForwardingServiceImpl.requestForwardingServiceImplClass == null ? (RequestForwardingServiceImpl.requestForwardingServiceImplClass = classForName("com.obnonor.server.servlet.forwarder.RequestForwardingServiceImpl")) : RequestForwardingServiceImpl.requestForwardingServiceImplClass);
    
    
    
    
    /** RequestForwardingService instance available to clients. */
    private static RequestForwardingServiceImpl s_instance = new RequestForwardingServiceImpl();
    /** 
     * This instance can be cached and fetched when <code>init()</code> is 
     * called.
     */
    private PerformanceMeter _perfMeter = null;
    /**
     * Raised for every forward with a non-blank URL before dispatching, so pages that later fail
     * are counted here as well as in _numErrors.
     */
    private long _numPagesServed = 0;
    /**
     * Raised for a blank URL, a response status of 400 or more, or a ServletException or
     * IOException.
     */
    private long _numErrors = 0;
    
    
    /**
     * The instance exists from class initialization, but forward() depends on start() having been
     * called on it.
     */
    public static RequestForwardingServiceImpl getInstance() {
        return s_instance;
    }
    
    
    /**
     * The base constructor names the service after the directly implemented interface that extends
     * Service and builds its meter and log.
     */
    private RequestForwardingServiceImpl() {
        
    }
    
    public void forward(
        String url, 
        ObnonorServletRequestWrapper request,
        ObnonorServletResponseWrapper response)
    throws IOException, ServletException {
        
        // For example, "/app/page.jsp?id=7" times as "/app/page.jsp"; the query string is stripped
        // only while the meter is enabled, and index > 0 leaves a URL that begins with "?" whole.
        String tokenName = url;
        if (_perfMeter.isEnabled()) {
                
            // Strip the query string from the token name
            int index = url.indexOf("?");
            if (index > 0) {
                tokenName = url.substring(0, index);
            }
        }
        
        Token token = _perfMeter.start(tokenName);
        boolean errorOccurred = false;
        boolean exceptionThrown = false;
        try {
            // Returning here still runs the finally block, which counts an error and names the
            // token with the response's current status, since no exception was thrown.
            if (url == null || url.trim().equals("")) {
                errorOccurred = true;
                return;
            }
            
            _numPagesServed++;
            url = extractRequestParametersFromQueryStringAndPostBody(
                url, request
            );
            
            if (getLog().isDebug()) {
                getLog().debug("RequestDispatcher.forward(\"" + url + "\");"); 
            }
            
            RequestDispatcher rd = request.getRequestDispatcher(url);
            rd.forward(request, response);
            
            // Make sure buffers are flushed in the forwarded request:
            response.getWriter().flush();
            // A status of 400 or more counts as an error without an exception, so the token takes
            // that status code and message.
            if (response.getStatusCode() >= 400) {
                if (getLog().isDebug()) {
                    getLog().debug("Status code is: " + response.getStatusCode());
                    getLog().debug("Status message is: " + response.getStatusMessage());
                }
                errorOccurred = true;
            } else {
                // Flushes through both the writer and the stream so output from the forwarded
                // resource is committed whichever one it used. After an error status ObnonorServlet
                // writes what is left, unless a sendError has committed the response.
                response.getOutputStream().flush();
            }
            
        } catch (ServletException e) {
            // The flags are set before rethrowing so the finally block counts the error and
            // reports it as 500.
            errorOccurred = true;
            exceptionThrown = true;
            throw e;
            
        } catch (IOException e) {
            errorOccurred = true;
            exceptionThrown = true;
            throw e;
            
        } finally {
            if (errorOccurred) {
                _numErrors++;
                if (exceptionThrown) {
                    // For example, tokenName "/app/page.jsp" becomes
                    // "/app/page.jsp-FAILURE(500,<default 500 message>)".
                    token.setName(
                        FAILED_TOKEN.format(new String[]{
                            tokenName,
                            String.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR),
                            DefaultHttpMessages.getMessage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
                        })
                    );
                } else {
                    token.setName(
                        FAILED_TOKEN.format(new String[]{
                            tokenName,
                            String.valueOf(response.getStatusCode()),
                            response.getStatusMessage()
                        })
                    );
                }
            }
                
            _perfMeter.stop(token);
        }
    }
    
    
    /**
     * Counts are grouped by NUMBER_FORMAT, so 1234567 pages appear as "1,234,567" in the STATUS
     * message.
     */
    protected String getStatusDetails() {
        String numPages = NUMBER_FORMAT.format(_numPagesServed);
        String numErrors = NUMBER_FORMAT.format(_numErrors);
        return STATUS.format(new String[]{numPages, numErrors});
    }

    /**
     * ServiceImpl.start() calls this under its lock while the status is INITIALIZING.
     */
    protected void init() throws ServiceException {
        // Cache the performance meter for use in forward().
        _perfMeter = getPerformanceMeter();
    }


    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Splits at the first "?": "/a?x=1" returns "/a" and passes "x=1" with true, then a
     * form-encoded body with false. "/a?" has no second token and is treated as having no query
     * string; text after a second "?" is not passed on.
     */
    private String extractRequestParametersFromQueryStringAndPostBody(
        String url, ObnonorServletRequestWrapper request)
    throws IOException {
        StringTokenizer toker = new StringTokenizer(url, "?");
        String actualUrl = toker.nextToken();
        String queryString;
        
        if (!toker.hasMoreTokens()) {
            
            // Then we've got no query string.
            if (FORM_ENCODED_TYPE.equals(request.getContentType())) {
                queryString = readQueryStringFromPostBody(
                    request.getInputStream()
                );
                request.readQueryStringIntoParameters(queryString, false);
            }
            return actualUrl;
        }
        
        // Then we've got a query string
        queryString = toker.nextToken();
        request.readQueryStringIntoParameters(queryString, true);
        if (FORM_ENCODED_TYPE.equals(request.getContentType())) {
            queryString = readQueryStringFromPostBody(request.getInputStream());
            request.readQueryStringIntoParameters(queryString, false);
        }
        
        return actualUrl;
    }
    
    /**
     * Drains the whole stream in chunks from a pooled 2048-byte buffer; the finally block returns
     * the buffer even if read() throws, and the bytes are decoded with the platform default
     * charset.
     */
    private String readQueryStringFromPostBody(InputStream is)
    throws IOException {
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        int read = -1;
        byte [] buf = ByteBufferPool.checkout(2048);
        try {
            while ((read = is.read(buf)) != -1) {
                baos.write(buf, 0, read);
            }
            
        } finally {
            ByteBufferPool.checkin(buf);
        }
        buf = baos.toByteArray();
        // An empty body yields "" rather than a String built from zero bytes.
        if (buf == null || buf.length == 0) {
            return "";
        }
        
        return new String(buf);
    }
    
    /**
     * Caches this class's Class object for the ResourceDictionary lookups in the static fields; it
     * is filled on first use.
     */
    static Class requestForwardingServiceImplClass;

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError so it can be called from static
     * field initializers, which cannot throw checked exceptions.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
