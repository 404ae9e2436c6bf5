/*
 * Failure raised while building JMS messaging components, identified by one of the message keys
 * declared below. Every constructor passes its key, optional argument or arguments, and optional
 * cause unchanged to the general component-creation exception. Callers pick the constructor that
 * matches what the key's message needs: no values, one value, several values, and each of these
 * with or without an underlying cause.
 */
package com.obnonor.server.messaging.jms;

import com.obnonor.server.messaging.MessagingComponentCreationException;

public class JMSMessagingComponentCreationException
extends MessagingComponentCreationException {
    /**
     * These keys are package-private, so only classes in this JMS package can use them; code
     * elsewhere sees only the key carried by a thrown exception.
     */
    static final String INVALID_DESTINATION_TYPE = "invalidDestinationType";
    static final String INITIAL_CONTEXT_CREATION_ERROR = "initialContextCreationError";
    static final String DESTINATION_NOT_FOUND = "destinationNotFound";
    /**
     * This key and the nullSubscriptionName, nullConnectionFactory, nullDestination and
     * nullConnection keys below each name a required input that was null.
     */
    static final String NULL_JMS_CONFIG_ELEMENT = "nullJmsConfig";
    static final String NULL_SUBSCRIPTION_NAME = "nullSubscriptionName";
    static final String CONNECTION_CREATION_ERROR = "connectionCreationError";
    static final String CONNECTION_FAILURE = "connectionFailure";
    static final String CONNECTION_FACTORY_NOT_FOUND = "connectionFactoryNotFound";
    static final String SESSION_CREATION_ERROR = "sessionCreationError";
    static final String DISPATCHER_CREATION_ERROR = "dispatcherCreationError";
    static final String RECEIVER_CREATION_ERROR = "receiverCreationError";
    static final String INVALID_DESTINATION_CLASS = "invalidDestinationClass";
    static final String INVALID_CONNECTION_FACTORY_CLASS = "invalidConnectionFactoryClass";
    static final String NULL_CONNECTION_FACTORY = "nullConnectionFactory";
    static final String NULL_DESTINATION = "nullDestination";
    static final String NULL_CONNECTION = "nullConnection";
    static final String UNEXPECTED_EXCEPTION = "unexpectedException";
    
    public JMSMessagingComponentCreationException(String msgId) {
        super(msgId);
    }
    
    public JMSMessagingComponentCreationException(String msgId,
                                                  String arg) {
        super(msgId, arg);
    }
    
    public JMSMessagingComponentCreationException(String msgId,
                                                  String[] args) {
        super(msgId, args);
    }
    
    public JMSMessagingComponentCreationException(String msgId, 
                                                  Throwable t) {
        super(msgId, t);
    }
    
    public JMSMessagingComponentCreationException(String msgId,
                                                  String arg,
                                                  Throwable t) {
        super(msgId, arg, t);
    }
    
    /**
     * Takes several values together with a cause, for keys whose message needs more than one value
     * while wrapping an underlying exception.
     */
    public JMSMessagingComponentCreationException(String msgId,
                                                  String[] args,
                                                  Throwable t) {
        super(msgId, args, t);
    }
}
