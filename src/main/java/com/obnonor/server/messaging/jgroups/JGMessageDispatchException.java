package com.obnonor.server.messaging.jgroups;

import com.obnonor.server.messaging.MessageDispatchException;

/**
 * This class represents any exception that may have occurred during the 
 * process of sending a message from some originator to its destination.
 * This exception is only for "transmission" related problems, and does
 * not cover client specific delivery problems.
 */
public class JGMessageDispatchException
    extends MessageDispatchException
{
    /**
     * Message id for a failed send.
     */
    final static String SEND_FAILURE = "sendFailure";

    /**
     * Constructors differ only in the argument and cause forms passed to MessageDispatchException.
     */
    public JGMessageDispatchException(String msgId)
    {
        super(msgId);
    }
    
    public JGMessageDispatchException(String msgId, String arg)
    {
        super(msgId, arg);
    }
    
    public JGMessageDispatchException(String msgId, String[] args)
    {
        super(msgId, args);
    }
    
    public JGMessageDispatchException(String msgId, Throwable t)
    {
        super(msgId, t);
    }
    
    public JGMessageDispatchException(String msgId, String arg, Throwable t)
    {
        super(msgId, arg, t);
    }
}
