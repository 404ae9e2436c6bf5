package com.obnonor.client.desktop.netservice.strategies;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;

import java.awt.Image;

/**
 * Chain of Responsibility based mechanism for retrieving
 * HTTP objects from either the local or remote filesystem.
 *
 */
public interface RetrievalStrategy {

    /**
     * Each implementation either returns a result or passes the call to its successor; only the
     * terminal strategy throws when it has nothing to return.
     */
    HttpResponse retrieve(HttpRequest request) throws NetServiceException;
    HttpResponse retrieveAndProcess(HttpRequest request) throws NetServiceException;
    HttpResponse getXInclude(HttpRequest request, String id) throws NetServiceException;
    Image loadImage(String src) throws NetServiceException;
}
