package com.obnonor.client.netservice.impl;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;

/**
 * Default listener that ignores completed requests and sends failures to the session's exception
 * handler.
 */
public class DefaultNetServiceListenerImpl implements NetServiceListener {
	
	ClientSessionImpl _clientSessionImpl = null;
	
	public DefaultNetServiceListenerImpl(ClientSessionImpl csimpl){
		_clientSessionImpl = csimpl;
	}

	/**
	 * The method is called when a remote operation has completed. (Default behaviour)
	 * @param requestKeyword The request identifier or the operation full name
	 * @param response The result of operation
	 */
	public void requestCompleted(String requestKeyword, HttpResponse response) {
	}
	
	/**
	 * The method is called when a remote procedure call fails. (Default behaviour)
	 * @param requestKeyword The request identifier or operation full name
	 * @param ex Exception object
	 */
	public void requestFailed(String requestKeyword, NetServiceException ex) {
		// 12 is passed on as given to ClientSessionImpl.handleException.
		_clientSessionImpl.handleException(ExceptionContext.NET_SERVICE_REQUEST_EXCEPTION, requestKeyword, ex);
	}
}
