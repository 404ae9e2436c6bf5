/*
 * Remembers the last two-part request made through it so that, after a session timeout, it can
 * recreate the session with postClientInfo and send that request again. A timeout handled within
 * the last 2000 ms is ignored, so a burst of timeout signals recreates the session only once.
 */
package com.obnonor.client.desktop.netservice;

import com.obnonor.client.desktop.Logs;
import com.obnonor.client.net.HttpMultipartResponse;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.RequestService;
import com.obnonor.client.netservice.impl.NetServiceInfo;
import com.obnonor.protocol.ProtocolRequestCreator;
import com.obnonor.protocol.util.ServerCommunicator;

/**
 * Use this class to send two parts request to a server
 */
public class DesktopServerCommunicator extends ServerCommunicator {
    
    private static final int RESPONSE_INTERVAL = 2000;
    
    private boolean _isSessionTimeoutHandled = false;
    private long _sessionTimeoutHandledTime = 0;
    private HttpRequest _lastUserRequest = null;
    private ProtocolRequestCreator _lastProtocolRequestCreator = null;
    private boolean _isResendingLastRequest = false;
    
    

    public DesktopServerCommunicator(NetServiceInfo info, RequestService requestService) {
        super(info, requestService);
    }

    
    /**
     * If postClientInfo throws, the flag stays unset and the next call retries; if only the resend
     * fails, the 2000 ms window already applies. Errors are printed, never thrown.
     */
    public synchronized void handleSessionTimeout() {
    	if (isSessionTimeoutAlreadyHandled()) {
    		return;
    	}
    	try {
			//create session again and get the session id
			((DesktopRequestServiceImpl)getRequestService()).postClientInfo();
			_isSessionTimeoutHandled = true;
			_sessionTimeoutHandledTime = System.currentTimeMillis();
			Logs.getDefaultLog().debug("session recreated");
			//resend last request
			resendLastRequest();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void resendLastRequest() throws NetServiceException {
    	_isResendingLastRequest = true;
    	try {
    		// Re-enters the synchronized makeTwoPartRequest on the same thread, which Java
    		// monitors allow; the flag keeps the resend from overwriting the recorded request, and
    		// the resend's result is discarded.
    		makeTwoPartRequest(_lastUserRequest, _lastProtocolRequestCreator);
    	} finally {
    		_isResendingLastRequest = false;
    	}
    }
    
    public synchronized HttpMultipartResponse makeTwoPartRequest(HttpRequest userRequest, ProtocolRequestCreator protocolRequestCreator) throws NetServiceException {
    	if (!_isResendingLastRequest) {
    		_lastUserRequest = userRequest;
    		_lastProtocolRequestCreator = protocolRequestCreator;
    	}
    	return super.makeTwoPartRequest(userRequest, protocolRequestCreator);
    }
    
    private boolean isSessionTimeoutAlreadyHandled() {
    	// For example, with a timeout handled at t=10000 ms, a call at t=11500 returns early since
    	// 1500 <= 2000, and one at t=12001 handles the timeout again.
    	return _isSessionTimeoutHandled && (System.currentTimeMillis() - _sessionTimeoutHandledTime <= RESPONSE_INTERVAL);
    }
    
}
