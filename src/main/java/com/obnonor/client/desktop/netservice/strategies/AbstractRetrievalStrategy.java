/*
 * Base for the links of a retrieval chain: each link keeps the next strategy to hand a request to
 * and the client session it reads services from. Subclasses call these final accessors when they
 * cannot serve a request themselves.
 */
package com.obnonor.client.desktop.netservice.strategies;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.desktop.netservice.DesktopRequestServiceImpl;
import com.obnonor.util.LogFactory;

/**
 * Chain of Responsibility based mechanism for retrieving
 * HTTP objects from either the local or remote filesystem.
 *
 */
public abstract class AbstractRetrievalStrategy implements RetrievalStrategy {

    private RetrievalStrategy _successor;
    private ClientSessionImpl _clientSession;

    protected AbstractRetrievalStrategy(RetrievalStrategy successor,
                                        ClientSessionImpl clientSession) {
        _successor = successor;
        _clientSession = clientSession;
    }

    public final RetrievalStrategy getNextStrategy() {
        return _successor;
    }

    public final ClientSessionImpl getClientSession() {
        return _clientSession;
    }

    public final DesktopRequestServiceImpl getRequestService() {
        // The cast holds only when the session's request service is a DesktopRequestServiceImpl;
        // otherwise a ClassCastException is thrown when this is called.
        return ((DesktopRequestServiceImpl) (_clientSession.getRequestService()));
    }

    public final void logException(Throwable exception) {
        LogFactory.getLog("RetrievalStrategy").exception(exception);
    }
}
