/*
 * Checked failure raised when a JMS dispatcher cannot deliver a message; each constructor passes
 * its message key, arguments and cause unchanged to the general dispatch exception.
 */
package com.obnonor.server.messaging.jms;

import com.obnonor.server.messaging.MessageDispatchException;

public class JMSMessageDispatchException
extends MessageDispatchException { 
    /**
     * Key that the dispatcher's send uses when a checked exception occurs, passed along with the
     * message text and its cause.
     */
    static final String SEND_FAILURE = "sendFailure";
    
    public JMSMessageDispatchException(String msgId) {
        super(msgId);
    }
    
    public JMSMessageDispatchException(String msgId,
                                       String arg) {
        super(msgId, arg);
    }
    
    public JMSMessageDispatchException(String msgId,
                                       String[] args) {
        super(msgId, args);
    }
    
    public JMSMessageDispatchException(String msgId, 
                                       Throwable t) {
        super(msgId, t);
    }
    
    public JMSMessageDispatchException(String msgId,
                                       String arg,
                                       Throwable t) {
        super(msgId, arg, t);
    }
}
