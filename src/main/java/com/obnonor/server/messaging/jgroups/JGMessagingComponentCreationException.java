/*
 * Defines the exception JGMessagingFactory throws when it cannot build its JGroups channel from
 * configuration; each constructor passes its message id, arguments and cause straight to
 * MessagingComponentCreationException.
 */
package com.obnonor.server.messaging.jgroups;

import com.obnonor.server.messaging.MessagingComponentCreationException;

public class JGMessagingComponentCreationException
    extends MessagingComponentCreationException
{
    /**
     * Used by JGMessagingFactory.initialize to wrap any other failure, with the instance element's
     * text as argument.
     */
    static final String CHANNEL_CREATION_FAILURE = "channelCreationFailure";
    /**
     * Thrown by ChannelConfig when the protocol text is missing or blank.
     */
    static final String INVALID_PROTOCOL_STACK = "invalidProtocolStack";
    
    public JGMessagingComponentCreationException(String msgId)
    {
        super(msgId);
    }
    
    public JGMessagingComponentCreationException(String msgId, String arg)
    {
        super(msgId, arg);
    }
    
    public JGMessagingComponentCreationException(String msgId, String[] args)
    {
        super(msgId, args);
    }
    
    public JGMessagingComponentCreationException(String msgId, Throwable t)
    {
        super(msgId, t);
    }
    
    public JGMessagingComponentCreationException(String msgId, String arg, Throwable t)
    {
        super(msgId, arg, t);
    }
    
    public JGMessagingComponentCreationException(String msgId, String[] args, Throwable t)
    {
        super(msgId, args, t);
    }
}
