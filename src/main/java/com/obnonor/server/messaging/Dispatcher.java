/*
 * Common path for sending messages. dispatch starts a performance timer and checks the message's
 * destination and topic, then hands it to the subclass's send. The timer is stopped in a finally
 * block, so rejected or failed sends are timed too. Subclasses implement only send and may assume
 * both checks passed.
 */
package com.obnonor.server.messaging;

import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;

public abstract class Dispatcher implements MessagingConstants {
    private PerformanceMeter _perfMeter = null;
    
    protected Dispatcher(PerformanceMeter pPerfMeter) {
        _perfMeter = pPerfMeter;
    }
    
    protected abstract void send(Message pMessage) throws MessageDispatchException;
    
    public final void dispatch(Message pMessage) throws MessageDispatchException {
        // The meter given to the constructor must be non-null, or every dispatch throws
        // NullPointerException here.
        Token token = _perfMeter.start("dispatch()");
        try {
            checkMessageValidity(pMessage);
            send(pMessage);
        }
        finally {
            _perfMeter.stop(token);
        }
    }
    
    private void checkMessageValidity(Message pMessage) throws MessageDispatchException {
        checkDestination(pMessage);
        checkTopic(pMessage);
    }

    private void checkDestination(Message pMessage) throws MessageDispatchException {
        if (pMessage.getDestination() == null) {
            throw new MessageDispatchException("noDestination");
        }
    }

    private void checkTopic(Message pMessage) throws MessageDispatchException {
        // The null check must come first, because isDispatchable is called on the topic next.
        if (pMessage.getTopic() == null) {
            throw new MessageDispatchException("noTopic");
        }
        // A topic that is not dispatchable, such as a wildcard, is rejected before send.
        if (!pMessage.getTopic().isDispatchable()) {
            throw new MessageDispatchException("wildcardTopic", pMessage.getTopic().toString());
        }
    }
}
