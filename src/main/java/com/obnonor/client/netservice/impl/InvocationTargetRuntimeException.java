/*
 * Unchecked exception identified by a message id, with optional string arguments and an optional
 * cause, all handled by ObnonorRuntimeException.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.exceptions.ObnonorRuntimeException;

public class InvocationTargetRuntimeException extends ObnonorRuntimeException
{
	public static final String INVOCATION_EXCEPTION = "invocationTargetExceptionOccurred";
	
	/**
	 * Each constructor hands its message id, arguments and cause straight to
	 * ObnonorRuntimeException.
	 */
	public InvocationTargetRuntimeException(final String msgId)
	{
	    super(msgId);
	}
	
	public InvocationTargetRuntimeException(final String msgId, final String msgArgument)
	{
	    super(msgId, msgArgument);
	}
	
	public InvocationTargetRuntimeException(final String msgId, final String arg, final Throwable cause)
    {
        super(msgId, arg, cause);
    }
	
	/**
	 * The array overloads carry several message arguments, while the String overloads carry
	 * exactly one.
	 */
	public InvocationTargetRuntimeException(final String msgId, final String[] args)
	{
	    super(msgId, args);
	}
	
	public InvocationTargetRuntimeException(final String msgId, final String[] args, final Throwable cause)
    {
        super(msgId, args, cause);
    }
    
    /**
     * Carries a cause but no message arguments.
     */
    public InvocationTargetRuntimeException(final String msgId, final Throwable  cause)
    {
        super(msgId, cause);
    }
}
