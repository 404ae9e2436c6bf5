/*
 * Declares the desktop network service: the inherited NetService calls plus synchronous and
 * asynchronous retrievals that each take a RetrievalPolicy choosing how a request is served, a
 * setter for the policy used when none is given, and a connection state with listeners to watch
 * it.
 */
package com.obnonor.client.desktop.netservice;

import com.obnonor.client.desktop.netservice.strategies.RetrievalPolicy;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetService;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;

public interface DesktopNetService extends NetService {

	HttpResponse retrieve(String url, RetrievalPolicy retrievalPolicy) throws NetServiceException;
	HttpResponse retrieve(HttpRequest request, RetrievalPolicy retrievalPolicy) throws NetServiceException;
	
	HttpResponse retrieveAndProcess(String url, RetrievalPolicy retrievalPolicy) throws NetServiceException;
	HttpResponse retrieveAndProcess(HttpRequest request, RetrievalPolicy retrievalPolicy) throws NetServiceException;

	/**
	 * Asynchronous variants return at once, and the outcome reaches the given listener instead of
	 * coming back as a return value.
	 */
	void retrieveAsynchronously(String url, NetServiceListener listener, RetrievalPolicy retrievalPolicy);
	void retrieveAsynchronously(HttpRequest request, NetServiceListener listener, RetrievalPolicy retrievalPolicy);
	
	void retrieveAndProcessAsynchronously(String url, NetServiceListener listener, RetrievalPolicy retrievalPolicy);
	void retrieveAndProcessAsynchronously(HttpRequest request, NetServiceListener listener, RetrievalPolicy retrievalPolicy);
		
	void setDefaultRetrievalPolicy(RetrievalPolicy retrievalPolicy);
	
	boolean isConnected();
	void addConnectionListener(ConnectionListener connectionListener);
	boolean removeConnectionListener(ConnectionListener connectionListener);

}
