package com.obnonor.server.proxy;

import com.obnonor.common.util.Configuration;
import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.server.services.ServiceException;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the Request Proxy Service implementation class.
 */
public class RequestProxyServiceImpl
    extends ServiceImpl
    implements RequestProxyService {

    /**
     * Description string
     */
    private static final String DESCRIPTION =
        ResourceDictionary.getMessage("serviceDescription", RequestProxyServiceImpl.class);

    /**
     * Request header exclusion description
     */
    private static final String REQUEST_HEADERS_EXCLUDED_DESCRIPTION =
        ResourceDictionary.getMessage("requestHeadersExclusionDescription", RequestProxyServiceImpl.class);

    /**
     * Response header exclusion description
     */
    private static final String RESPONSE_HEADERS_EXCLUDED_DESCRIPTION =
        ResourceDictionary.getMessage("responseHeadersExclusionDescription", RequestProxyServiceImpl.class);

    private static final String MSG_MAKING_REQUEST = "makingRequest";

    private static final String MSG_READING_RESPONSE = "readingResponse";

    private static final String MSG_SETTING_REQUEST_HEADER = "settingRequestHeader";

    private static final String MSG_SETTING_RESPONSE_HEADER = "settingResponseHeader";

    private static final String MSG_NOT_SETTING_REQUEST_HEADER = "notSettingRequestHeader";

    private static final String MSG_NOT_SETTING_RESPONSE_HEADER = "notSettingResponseHeader";

    private static final String MSG_INSPECTING_RESPONSE_HEADER = "inspectingResponseHeader";

    private static final String MSG_DETECTED_HTTP_RESPONSE_CODE = "detectedHttpResponseCode";

    /**
     * Transfer buffer size (configurable)
     */
    private static final int TRANSFER_BUFFER_SIZE =
        Configuration.getSize("/server/request-proxy-service/transfer-buffer-size", "obnonor.xml", 16384L).intValue();

    /**
     * XPath for searching for headers to exclude from forwarding.
     */
    private static final String REQUEST_HEADER_EXCLUSION =
        "/server/request-proxy-service/excluded-request-headers/header";

    /**
     * XPath for searching for headers to exclude from forwarding.
     */
    private static final String RESPONSE_HEADER_EXCLUSION =
        "/server/request-proxy-service/excluded-response-headers/header";

    /**
     * The single instance of this Service.
     */
    private static RequestProxyServiceImpl s_instance = null;

    /**
     * Set of request headers to exclude from forwarding
     */
    private HashSet _requestExclusionSet = new HashSet();

    /**
     * Set of response headers to exclude from forwarding
     */
    private HashSet _responseExclusionSet = new HashSet();

    /**
     * Return an initialized instance of this Service.
     * @return An initialized instance of this Service.
     */
    public static synchronized RequestProxyServiceImpl getInstance() {
        // Synchronized lazy creation ensures a single instance; init still has to run before the
        // exclusion sets hold anything.
        if (s_instance == null) {
            s_instance = new RequestProxyServiceImpl();
        }
        return s_instance;
    }

    /**
     * Default constructor.
     */
    private RequestProxyServiceImpl() {
    }

    /**
     * Return a short description of this Service
     * @return A short description of this Service
     */
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Initializes this service by loading the request and response header exclusion lists from the configuration.
     * @throws ServiceException If there is a problem during initialization.
     */
    protected synchronized void init() throws ServiceException {
        // Get exclusion of hop-to-hop excluded request headers from the config
        List excludedHeaders =
            Configuration.getStrings(REQUEST_HEADER_EXCLUSION, "obnonor.xml");
        Iterator iter = excludedHeaders.iterator();
        while (iter.hasNext()) {
            String name = (String)iter.next();
            // Names are lower-cased here so that sendRequest can match incoming headers whatever
            // their case.
            _requestExclusionSet.add(name.toLowerCase());
        }

        // Get exclusion of hop-to-hop excluded response headers from the config
        excludedHeaders = Configuration.getStrings(RESPONSE_HEADER_EXCLUSION, "obnonor.xml");
        iter = excludedHeaders.iterator();
        while (iter.hasNext()) {
            String name = (String)iter.next();
            // Lower-cased to match the case-insensitive lookup in readResponse.
            _responseExclusionSet.add(name.toLowerCase());
        }
    }

    /**
     * Shuts down this service.
     * @throws ServiceException If there is a problem during shutdown.
     */
    protected synchronized void deinit() throws ServiceException {
    }

    /**
     * Return a String containing details concerning the status of this service.
     * @return A String containing details concerning the status of this service.
     */
    protected synchronized String getStatusDetails() {
        // Lists each exclusion set under its description, one indented name per line.
        StringBuffer buff = new StringBuffer();
        buff.append(REQUEST_HEADERS_EXCLUDED_DESCRIPTION).append("\n");
        for (Iterator i = _requestExclusionSet.iterator(); i.hasNext();) {
            buff.append("    ").append(i.next()).append("\n");
        }
        buff.append(RESPONSE_HEADERS_EXCLUDED_DESCRIPTION).append("\n");
        for (Iterator i = _responseExclusionSet.iterator(); i.hasNext();) {
            buff.append("    ").append(i.next()).append("\n");
        }
        return buff.toString();
    }

    public void proxyRequest(URL url, HttpServletRequest request, HttpServletResponse response)
      throws IOException, ObnonorException {
        // The flag lets the finally block tag only IOException failures; other exceptions stop the
        // meter under the plain name.
        boolean exception = false;
        Token token = getPerformanceMeter().start(
            new StringBuffer("proxyRequest( ").append(url.toExternalForm()).append(" )").toString());
        try {
            URLConnection connection = url.openConnection();
            connection.setDoInput(true);
            sendRequest(connection, request);
            readResponse(connection, response);
        } catch (IOException e) {
            exception = true;
            throw e;
        } finally {
            // The token may be null, so the failure suffix is added only when one was issued; stop
            // is still called in either case.
            if (exception && (token != null)) {
                token.setName(new StringBuffer().append(token.getName()).append(" FAILURE").toString());
            }
            getPerformanceMeter().stop(token);
        }
    }

    /**
     * Returns a set containing the exclusion list for request header propagation.
     * This set contains a list of request headers that will not be propagated from
     * server-side request proxy sessions.  For each incoming client request,
     * proxied session outgoing request headers are based on the incoming request
     * headers, less the headers in this exclusion set.
     * @return a Set containing the exclusion list for request header propagation
     */
    public Set getRequestHeaderPropagationExclusionSet() {
        Token token = getPerformanceMeter().start("getRequestHeaderPropagationExclusionSet()");
        try {
            // A copy is returned so callers cannot change the sets that sendRequest and
            // readResponse consult.
            return (Set)_requestExclusionSet.clone();
        } finally {
            getPerformanceMeter().stop(token);
        }
    }

    /**
     * Returns a set containing the exclusion list for response header propagation.
     * This set contains a list of response headers that will not be propagated from
     * proxied response sessions.
     * @return a Set containing the exclusion list for response header propagation
     */
    public Set getResponseHeaderPropagationExclusionSet() {
        Token token = getPerformanceMeter().start("getResponseHeaderPropagationExclusionSet()");
        try {
            // A copy is returned for the same reason as the request set.
            return (Set)_responseExclusionSet.clone();
        } finally {
            getPerformanceMeter().stop(token);
        }
    }

    private void sendRequest(URLConnection connection, HttpServletRequest request)
      throws IOException {
        if (getLog().isDebug()) {
            getLog().debug(
                ResourceDictionary.getMessage(MSG_MAKING_REQUEST, RequestProxyServiceImpl.class,
                                              connection.getURL().toString()));
        }
        for (Enumeration e = request.getHeaderNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            // Forward every incoming request header that is not in the exclusion set
            if (!_requestExclusionSet.contains(name.toLowerCase())) {
                if (getLog().isDebug()) {
                    getLog().debug(
                        ResourceDictionary.getMessage(MSG_SETTING_REQUEST_HEADER, RequestProxyServiceImpl.class,
                                                      new String[] {name, request.getHeader(name)}));
                }
                // getHeader returns only the first value, so a header sent more than once is
                // forwarded with only one value.
                connection.setRequestProperty(name, request.getHeader(name));
            } else {
                if (getLog().isDebug()) {
                    getLog().debug(
                        ResourceDictionary.getMessage(MSG_NOT_SETTING_REQUEST_HEADER, RequestProxyServiceImpl.class,
                                                      new String[] {name, request.getHeader(name)}));
                }
            }
        }
        // The incoming method is copied only for HTTP connections; other URL schemes use their
        // default behaviour.
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection)connection).setRequestMethod(request.getMethod());
        }
        // Output is enabled only for a positive Content-Length. A body sent with length -1
        // (unknown, e.g. chunked) or 0 is not forwarded.
        if (request.getContentLength() > 0) {
            connection.setDoOutput(true);
        }
        // Request headers and the method must be set before connect(); URLConnection rejects them
        // once the connection is open.
        connection.connect();

        if (request.getContentLength() > 0) {
            transfer(request.getInputStream(), connection.getOutputStream());
        }
    }

    private void readResponse(URLConnection connection, HttpServletResponse response)
      throws IOException {
        if (getLog().isDebug()) {
            getLog().debug(
                ResourceDictionary.getMessage(MSG_READING_RESPONSE, RequestProxyServiceImpl.class,
                                              connection.getURL().toString()));
        }
        for (int i = 0; true; ++i) {
            String key = connection.getHeaderFieldKey(i);
            // For an HTTP connection, index 0 holds the status line with a null key;
            // the header list ends once both key and value are null.
            String val = null;
            // The header value is fetched only for a named entry, or for entry 0 of an HTTP
            // connection, where the status line sits under a null key. For a non-HTTP connection a
            // null key at any index ends the scan.
            if (key != null || ((i == 0) && connection instanceof HttpURLConnection)) {
                try {
                    val = connection.getHeaderField(i);
                }
                catch (Exception e) {
                    getLog().exception(e);
                }
            }
            // A null key and null value together mark the end of the header list. A lookup that
            // threw also leaves the value null, so a failed status-line read at index 0 ends the
            // scan early.
            if (key == null && val == null) {
                break;
            }
            if (getLog().isDebug()) {
                getLog().debug(
                    ResourceDictionary.getMessage(MSG_INSPECTING_RESPONSE_HEADER, RequestProxyServiceImpl.class,
                                                  new String[] {String.valueOf(i), key, val}));
            }
            if ((key == null) && (i == 0) && (connection instanceof HttpURLConnection)) {
                if (getLog().isDebug()) {
                    getLog().debug(
                        ResourceDictionary.getMessage(MSG_DETECTED_HTTP_RESPONSE_CODE,
                                                      RequestProxyServiceImpl.class, val));
                }
                // The upstream status code is passed on to the client. The loop still runs
                // afterwards, so later headers and the body are still read and copied.
                response.setStatus(((HttpURLConnection)connection).getResponseCode());
                // the status line is not a header, so there is nothing to copy; move to the next entry
            } else if (val != null && key != null) {
                // Exclusion names are stored lower-cased in init, so the lookup lower-cases too,
                // making the match case-insensitive.
                if (!_responseExclusionSet.contains(key.toLowerCase())) {
                    if (getLog().isDebug()) {
                        getLog().debug(
                            ResourceDictionary.getMessage(MSG_SETTING_RESPONSE_HEADER, RequestProxyServiceImpl.class,
                                                          new String[] {key, val}));
                    }
                    // addHeader keeps earlier values, so when the target repeats a header
                    // name every value reaches the client.
                    response.addHeader(key, val);
                } else {
                    if (getLog().isDebug()) {
                        getLog().debug(
                            ResourceDictionary.getMessage(MSG_NOT_SETTING_RESPONSE_HEADER,
                                                          RequestProxyServiceImpl.class, new String[] {key, val}));
                    }
                }
            }
        }
        // Headers are copied before the body, because once the servlet output stream is written
        // and committed, later header changes are ignored.
        if ((connection instanceof HttpURLConnection)
            && (((HttpURLConnection)connection).getResponseCode() >= 400)) {
            InputStream errorStream = ((HttpURLConnection)connection).getErrorStream();
            if (errorStream != null) {
                transfer(errorStream, response.getOutputStream());
            }
        } else {
            transfer(connection.getInputStream(), response.getOutputStream());
        }
    }

    private void transfer(InputStream input, OutputStream output)
      throws IOException {
        int read = -1;
        byte buff[] = ByteBufferPool.checkout(TRANSFER_BUFFER_SIZE);
        try {
            // Copies until end of stream, using at most one buffer length per read. A read of 0
            // bytes writes nothing and loops again.
            while ((read = input.read(buff, 0, buff.length)) != -1) {
                output.write(buff, 0, read);
            }
            // The output is closed only after a clean copy; if an IOException is thrown it stays
            // open, while the pooled buffer is still returned.
            output.close();
        } finally {
            // The buffer goes back to the pool on every path, so a failed copy does not drain the
            // pool.
            ByteBufferPool.checkin(buff);
        }
    }
}
