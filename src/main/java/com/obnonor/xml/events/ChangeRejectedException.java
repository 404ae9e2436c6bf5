/*
 * Runtime exception raised when a DOM change is refused, carrying a message id from the constants
 * below and, with most constructors, the DomChangeEvent that was refused.
 */
package com.obnonor.xml.events;

import com.obnonor.exceptions.ObnonorRuntimeException;

public class ChangeRejectedException extends ObnonorRuntimeException
{
	public static final String CHANGE_ATTRIBUTE_TO_NULL = "listenerChangedAttributeToNull";
	public static final String CHANGE_CHILD_TO_NULL = "listenerChangedChildToNull";
	public static final String REJECTED_WITH_REASON = "rejectedWithReason";
	public static final String MSG_ID_ROOT_NODE_CHANGE_DISALLOWED = "rootNodeChangeDisallowed";
	
	/**
	 * Stays null when built with the two-argument constructor.
	 */
	private DomChangeEvent _event = null;
	
	public ChangeRejectedException(String msg, String reason)
	{
		super(msg, reason);
	}
    
    public ChangeRejectedException(String msg, String reason, DomChangeEvent event)
	{
		super(msg, reason);
		_event = event;
	}
	
	public ChangeRejectedException(String msg, DomChangeEvent event)
	{
		super(msg);
		_event = event;
	}
	
	public ChangeRejectedException(String msg, Throwable rootcause, DomChangeEvent event)
	{
		super(msg, rootcause);
		_event = event;
	}
    
    public DomChangeEvent getEvent()
    {
        return _event;
    }
}
