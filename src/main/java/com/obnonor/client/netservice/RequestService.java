package com.obnonor.client.netservice;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A service used to asynchronously send HTTP requests to the server. The service also
 * allows the client to create an HTTP Request that can be configured externally.
 * 
 */
public interface RequestService {

    /**
     * @param location
     *            the uri that should load into the browser.  <code>location</code> can be a relative
     *            local URI, a full HTTP uri, or a mailto style uri.
     *             <p>
     *             For example:
     *             <table border="1" cellspacing="0" cellpadding="5">
     *             <tr>
     *             <td><code>page1.jsp?screen=1</code></td>
     *             <td><code>data.txt</code></td>
     *             </tr>
     *             <tr>
     *             <td>(Local page is loaded)</td>
     *             <td>(Raw document opened in editor)</td>
     *             </tr>
     *             </table>
     */
    public void openBrowser(String location) throws MalformedURLException;

    /**
     * Opens the browser with the given target.
     * @param location
     *            the uri that should load into the browser. 
     * @param target 
     * @throws MalformedURLException
     */
    public void openBrowser(String location, String target) throws MalformedURLException;
    
    /**
     * Same as the two-argument form but also places and sizes the new window; it declares no
     * MalformedURLException.
     */
    public void openBrowser(String location, String target, int x, int y, int height, int width);

    /**
     * Return the fully qualified URL (no relative path information included)
     * 
     * @return the fully qualified URL of the server.
     */
    public URL getServerUrl();

    /**
     * Return the fully qualified URL for the given location.
     * 
     * @param location
     *            formatted as either a local relative URI or a fully qualified URL.
     * @return the fully qualified URL for the location.
     * @throws MalformedURLException
     */
    public URL createFullyQualifiedUrl(String location) throws MalformedURLException;

    /**
     * Create a fully qualified URL using the provided server URL and the location.
     * 
     * @param serverUrl
     *            the base server URL
     * @param location
     * @return
     * @throws MalformedURLException
     */
    public URL createFullyQualifiedUrl(String serverUrl, String location) throws MalformedURLException;

    /**
     * Create a fully qualified URL using the provided server URL, context, and location.
     * 
     * @param serverUrl
     *            the base server URL
     * @param rootContext
     *            usually the client's server root context.
     * @param location
     * @param prependContextPath
     *            set to TRUE if the context path should be prepended to the location.
     * @return
     * @throws MalformedURLException
     */
    public URL createFullyQualifiedUrl(String serverUrl, String rootContext, String location, boolean prependContextPath)
            throws MalformedURLException;

    /**
     * Create an HTTP Request object using <code>url</code> as the request uri.
     * 
     * @param url
     *            the url of the request
     * @return an HTTP Request object that can be used to retrieve data asynchronously.
     */
    public HttpRequest createHttpRequest(String url);

    // HTTP Protocol services

    /**
     * Send an HTTP request to the server and process the retrieved data.
     * The request will block in this method until completed.
     * For a non-blocking version, see {@link #retrieveAndProcessAsynchronously(HttpRequest, NetServiceListener)}
     * 
     * @return an HTTP response encapsulating the results of the request that was made.
     * @throws NetServiceException
     * @see #retrieveAndProcessAsynchronously(HttpRequest, NetServiceListener)
     */
    public HttpResponse retrieveAndProcess(HttpRequest request) throws NetServiceException;

    /**
     * Send an HTTP request to the server and process the retrieved data.
     * <code>listener</code> will be called when the data is available.
     * 
     * @see #retrieveAndProcess(HttpRequest)
     */
    public void retrieveAndProcessAsynchronously(HttpRequest request, NetServiceListener listener);
    
    /**
     * Convenience method to call {@link #retrieveAndProcess(HttpRequest)}
     * 
     * @return an HTTP response encapsulating the results of the request that was made.
     * @throws NetServiceException            
     * @see #retrieveAndProcess(HttpRequest)
     */
    public HttpResponse retrieveAndProcess(String uri) throws NetServiceException;

    /**
     * Convenience method to call {@link #retrieveAndProcessAsynchronously(HttpRequest, NetServiceListener)}
     */
    public void retrieveAndProcessAsynchronously(String uri, NetServiceListener listener);

    /**
     * Send an HTTP request to the server.  The request will block until the server returns a result.
     * This method does no content processing.
     * @return an HTTP response encapsulating the results of the request that was made.
     * @throws NetServiceException
     * @see #retrieve(String)
     */
    public HttpResponse retrieve(HttpRequest request) throws NetServiceException;

    /**
     * Send an HTTP request to the server.  The listener will be called when the server responds.
     * 
     * @see #retrieve(HttpRequest)
     */
    public void retrieveAsynchronously(HttpRequest request, NetServiceListener listener);
    
    /**
     * Convenience method for calling {@link #retrieve(HttpRequest)}
     * @see #retrieve(HttpRequest)
     */
    public HttpResponse retrieve(String uri) throws NetServiceException;

    /**
     * Convenience method for calling {@link #retrieveAsynchronously(HttpRequest, NetServiceListener)}
     * @see #retrieveAsynchronously(HttpRequest, NetServiceListener)
     */
    public void retrieveAsynchronously(String uri, NetServiceListener listener);

}
