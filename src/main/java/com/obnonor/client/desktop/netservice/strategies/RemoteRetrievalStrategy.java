/*
 * Fetches resources through the session's desktop request service, calling its super-prefixed
 * method for each operation. When the service throws a NetServiceException, the error is logged
 * and the same request goes to the successor. With NullRetrievalStrategy as the successor, the
 * caller then sees a new URL error whose cause is not the original exception.
 */
package com.obnonor.client.desktop.netservice.strategies;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;

import java.awt.Image;

/**
 * Implementation of the {@link RetrievalStrategy} interface that
 * obtains HTTP objects from the remote Obnonor Server.
 *
 */
public class RemoteRetrievalStrategy extends AbstractRetrievalStrategy {

    public RemoteRetrievalStrategy(RetrievalStrategy successor,
                                   ClientSessionImpl clientSession) {
        super(successor, clientSession);
    }

    public HttpResponse retrieve(HttpRequest request)
                throws NetServiceException {

        try {
            return getRequestService().superRetrieve(request);
        }
        catch(NetServiceException ex) {
            // Only NetServiceException triggers the fallback; unchecked exceptions from the
            // service propagate without reaching the successor.
            logException(ex);
            return getNextStrategy().retrieve(request);
        }
    }

    public HttpResponse retrieveAndProcess(HttpRequest request)
                throws NetServiceException {

        try {
            return getRequestService().superRetrieveAndProcess(request);
        }
        catch(NetServiceException ex) {
            logException(ex);
            return getNextStrategy().retrieveAndProcess(request);
        }
    }

    public Image loadImage(String src)
                throws NetServiceException {

        try {
            // Unlike the local strategy, this class keeps no image cache of its own.
            return getRequestService().superLoadImage(src);
        }
        catch(NetServiceException ex) {
            logException(ex);
            return getNextStrategy().loadImage(src);
        }
    }

    public HttpResponse getXInclude(HttpRequest request, String id)
                throws NetServiceException {

        try {
            return getRequestService().superGetXInclude(request, id);
        }
        catch(NetServiceException ex) {
            logException(ex);
            return getNextStrategy().getXInclude(request, id);
        }
    }
}
