/*
 * Serves requests from local storage through a ResourceLoader and passes them down the chain when
 * nothing is found. Each of the four operations loads bytes for the request. Non-null bytes become
 * a 200 response whose URI is rebuilt from the session's server URL and context path. Null bytes
 * or a read error send the request to the next strategy, while a malformed URL ends the chain with
 * a NetServiceException. Images decoded here are kept in a size-bounded cache keyed by their
 * source string, so repeat loads skip the loader.
 */
package com.obnonor.client.desktop.netservice.strategies;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.desktop.netservice.ResourceLoader;
import com.obnonor.client.net.HttpResponseMutable;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.net.impl.LeastRecentlyUsedCache;
import com.obnonor.client.net.impl.UrlPathUtil;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;

/**
 * Implementation of the {@link RetrievalStrategy} interface that
 * obtains HTTP objects from the local filesystem.  Only
 * used for desktop applications.
 *
 */
public class LocalRetrievalStrategy extends AbstractRetrievalStrategy {

    // The HTTP response code given to every locally loaded resource.
    //
    private final static int DEFAULT_RESPONSE_CODE  =  200;

    // Loads the requested resources from local storage.
    //
    private ResourceLoader _resourceLoader;
    // Locally loaded images, limited to 10 MB of image data.
    private LeastRecentlyUsedCache _imageCache = new LeastRecentlyUsedCache(10L*1024*1024);

    public LocalRetrievalStrategy(RetrievalStrategy successor,
                                  ResourceLoader resourceLoader,
                                  ClientSessionImpl clientSession) {
        super(successor, clientSession);
        _resourceLoader = resourceLoader;
    }

    public HttpResponse retrieve(HttpRequest request)
                throws NetServiceException {

        try {
            // A null result means the resource is not held locally; that is a normal miss, not an
            // error.
            byte[] content = _resourceLoader.loadResource(request);
            if(content != null) {
                return createHttpResponse(request.getUri(), content);
            } else {
                return getNextStrategy().retrieve(request);
            }
        } catch(MalformedURLException ex) {
            logException(ex);
            throw new NetServiceException("netServiceUrlError",
                                          new String[] { request.getUri() }, ex, null);
        } catch(IOException ex) {
            logException(ex);
            return getNextStrategy().retrieve(request);
        }
    }

    public HttpResponse getXInclude(HttpRequest request, String id)
                throws NetServiceException {

        try {
            byte[] content = _resourceLoader.loadResource(request);
            if(content != null) {
                return createHttpResponse(request.getUri(), content);
            } else {
                return getNextStrategy().getXInclude(request, id);
            }
        } catch(MalformedURLException ex) {
            logException(ex);
            throw new NetServiceException("netServiceUrlError",
                                          new String[] { request.getUri() }, ex, null);
        } catch(IOException ex) {
            logException(ex);
            return getNextStrategy().getXInclude(request, id);
        }
    }

    public HttpResponse retrieveAndProcess(HttpRequest request)
                throws NetServiceException {

        try {
            byte[] content = _resourceLoader.loadResource(request);
            if(content != null) {
                HttpResponse response = createHttpResponse(request.getUri(), content);
                // Processing happens only for content found locally; on a miss the successor's
                // retrieveAndProcess handles the whole request.
                getClientSession().processResponse(response, Boolean.TRUE);
                return response;
            } else {
                return getNextStrategy().retrieveAndProcess(request);
            }
        } catch(MalformedURLException ex) {
            logException(ex);
            throw new NetServiceException("netServiceUrlError",
                                          new String[] { request.getUri() }, ex, null);
        } catch(IOException ex) {
            logException(ex);
            return getNextStrategy().retrieveAndProcess(request);
        } catch(InvocationTargetException ex) {
            logException(ex);
            throw new NetServiceException("netServiceUrlError",
                                          new String[] { request.getUri() },
                                          ex.getTargetException(),
                                          null);
        }
    }

    public Image loadImage(String src)
                throws NetServiceException {

        // The cache is checked first, keyed by the raw src string, so a hit skips building a
        // request and reading storage; two spellings of the same path are cached separately.
        Image image = (Image)_imageCache.get(src);
        if (image != null) {
            return image;
        }

        try {
            HttpRequest request = getRequestService().createHttpRequest(src);
            byte[] content = _resourceLoader.loadResource(request);

            if(content != null) {
                image = Toolkit.getDefaultToolkit().createImage(content);
                // The cost charged is the encoded byte count, not the decoded pixel size; for
                // example, a 50000-byte file uses 50000 of the 10485760-byte budget. Images
                // returned by the successor are not cached here.
                _imageCache.put(src, image, content.length);
                return image;
            }
            else {
                return getNextStrategy().loadImage(src);
            }
        } catch(MalformedURLException ex) {
            logException(ex);
            throw new NetServiceException("netServiceUrlError",
                                          new String[] { src }, ex, null);
        } catch(IOException ex) {
            logException(ex);
            return getNextStrategy().loadImage(src);
        }
    }

    private HttpResponse createHttpResponse(String url, byte[] content)
                throws MalformedURLException {

        HttpResponseMutable response = HttpFactory.newResponseInstance();
        // Sets the absolute URI built below rather than the request's own URI string.
        response.setUri(createFullyQualifiedUrl(url));
        response.setResponseCode(DEFAULT_RESPONSE_CODE);
        response.setContent(content);

        return response;
    }

    private String createFullyQualifiedUrl(String requestUri)
                throws MalformedURLException {

        String serverUrl =
                    getClientSession().getNetService().getServerUrl().toExternalForm();

        String applicationContextPath = getClientSession().getApplicationContextPath();

        // Passed as true so the context path is kept when joining server URL, context path and
        // request URI.
        boolean keepContextPath = true;

        return UrlPathUtil.createFullyQualifiedUrl(serverUrl,
                                                   applicationContextPath,
                                                   requestUri,
                                                   keepContextPath);
    }
}
