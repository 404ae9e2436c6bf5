/*
 * Ends every retrieval chain: each operation fails with a NetServiceException carrying only the
 * requested URI or image source. A request that no earlier strategy served therefore surfaces as a
 * URL error.
 */
package com.obnonor.client.desktop.netservice.strategies;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;

import java.awt.Image;

/**
 * Terminating element of the retrieval chain.
 *
 */
public class NullRetrievalStrategy implements RetrievalStrategy {

    public HttpResponse retrieve(HttpRequest request)
                throws NetServiceException {

        return throwNetServiceException(request.getUri());
    }

    public HttpResponse retrieveAndProcess(HttpRequest request)
                throws NetServiceException {

        return throwNetServiceException(request.getUri());
    }

    public Image loadImage(String src)
                throws NetServiceException {

        // The helper always throws, so the return below is never reached.
        throwNetServiceException(src);
        return null;
    }

    public HttpResponse getXInclude(HttpRequest request, String id)
                throws NetServiceException {

        return throwNetServiceException(request.getUri());
    }

    /**
     * Declared to return HttpResponse so callers can write the return and the throw as one
     * statement; it never returns normally.
     */
    private HttpResponse throwNetServiceException(String uri)
                throws NetServiceException {

        throw new NetServiceException("netServiceUrlError",
                                      new String[] { uri });
    }
}
