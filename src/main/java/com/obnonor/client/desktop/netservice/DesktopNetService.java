package com.obnonor.client.desktop.netservice;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetService;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;

/**
 * Interface to the client service for desktops.
 */

public interface DesktopNetService extends NetService {

    /**
     * Synchronously retrieves data using the specified URL.
     * @param url The URL of the resource to be retrieved.
     * @param retrievalPolicy The retrieval policy indicating whether to
     * retrieve the resource locally, remotely or both.
     * @return The HttpResponse.
     * @throws NetServiceException Iff the retrieval fails.
     */
    public HttpResponse retrieve(String url, RetrievalPolicy retrievalPolicy) throws NetServiceException;

    /**
     * Synchronously retrieves data using the specified HttpRequest.
     * @param request The HttpRequest.
     * @param retrievalPolicy The retrieval policy indicating whether to
     * retrieve the resource locally, remotely or both.
     * @return The HttpResponse.
     * @throws NetServiceException Iff the retrieval fails.
     */
    public HttpResponse retrieve(HttpRequest request, RetrievalPolicy retrievalPolicy) throws NetServiceException;

    /**
     * Synchronously retrieves and processes data using the specified URL.
     * @param url The URL of the resource to be retrieved and processed.
     * @param retrievalPolicy The retrieval policy indicating whether to
     * retrieve the resource locally, remotely or both.
     * @return The HttpResponse.
     * @throws NetServiceException Iff the retrieval fails.
     */
    public HttpResponse retrieveAndProcess(String url, RetrievalPolicy retrievalPolicy) throws NetServiceException;

    /**
     * Synchronously retrieves and processes data using the specified HttpRequest.
     * @param request The HttpRequest.
     * @param retrievalPolicy The retrieval policy indicating whether to
     * retrieve the resource locally, remotely or both.
     * @return The HttpResponse.
     * @throws NetServiceException Iff the retrieval fails.
     */
    public HttpResponse retrieveAndProcess(HttpRequest request, RetrievalPolicy retrievalPolicy) throws NetServiceException;

    /**
     * Asynchronously retrieves data using the specified URL.
     * @param url The URL of the resource to be retrieved.
     * @param listener Listener for receiving callbacks when the retrieval
     * completes or fails.
     * @param retrievalPolicy The retrieval policy indicating whether to
     * retrieve the resource locally, remotely or both.
     */
    public void retrieveAsynchronously(String url, NetServiceListener listener, RetrievalPolicy retrievalPolicy);

    /**
     * Asynchronously retrieves data using the specified HttpRequest.
     * @param request The HttpRequest.
     * @param listener Listener for receiving callbacks when the retrieval
     * completes or fails.
     * @param retrievalPolicy The retrieval policy indicating whether to
     * retrieve the resource locally, remotely or both.
     */
    public void retrieveAsynchronously(HttpRequest request, NetServiceListener listener, RetrievalPolicy retrievalPolicy);

    /**
     * Asynchronously retrieves and processes data using the specified URL.
     * @param url The URL of the resource to be retrieved and processed.
     * @param listener Listener for receiving callbacks when the retrieval
     * completes or fails.
     * @param retrievalPolicy The retrieval policy indicating whether to
     * retrieve the resource locally, remotely or both.
     */
    public void retrieveAndProcessAsynchronously(String url, NetServiceListener listener, RetrievalPolicy retrievalPolicy);

    /**
     * Asynchronously retrieves and processes data using the specified HttpRequest.
     * @param request The HttpRequest.
     * @param listener Listener for receiving callbacks when the retrieval
     * completes or fails.
     * @param retrievalPolicy The retrieval policy indicating whether to
     * retrieve the resource locally, remotely or both.
     */
    public void retrieveAndProcessAsynchronously(HttpRequest request, NetServiceListener listener, RetrievalPolicy retrievalPolicy);

    /**
     * Sets the default retrieval policy.
     * @param retrievalPolicy The default retrieval policy indicating whether to
     * retrieve the resource locally, remotely or both.
     */
    public void setDefaultRetrievalPolicy(RetrievalPolicy retrievalPolicy);

    /**
     * Returns true if connected.
     * @return True if connected.
     */
    public boolean isConnected();

    /**
     * Adds the specified connection listener.
     * @param connectionListener The connection listener.
     */
    public void addConnectionListener(ConnectionListener connectionListener);

    /**
     * Removes the specified connection listener.
     * @param connectionListener The connection listener.
     * @return True if successfully removed.
     */
    public boolean removeConnectionListener(ConnectionListener connectionListener);
}
