/*
 * Defines the dispatch exception type for the in-memory messaging package; each constructor passes
 * its message id, arguments and cause unchanged to MessageDispatchException.
 */
package com.obnonor.server.messaging.inmemory;

import com.obnonor.server.messaging.MessageDispatchException;

public class InMemoryDispatchException
    extends MessageDispatchException
{
    /**
     * Message id string that can be passed as the msgId argument of any constructor below.
     */
    public static final String SERIALIZATION_FAILURE = "serializationFailure";
    
    public InMemoryDispatchException(String msgId)
    {
	    super(msgId);
	}
       
    public InMemoryDispatchException(String msgId, String arg)
    {
	    super(msgId, arg);
	}
    
    public InMemoryDispatchException(String msgId, String []args)
    {
	    super(msgId, args);
	}
	
	public InMemoryDispatchException(String msgId, Throwable t)
	{
	    super(msgId, t);
	}
	
    public InMemoryDispatchException(String msgId, String arg, Throwable t)
	{
	    super(msgId, arg, t);
	}
}
