package com.obnonor.xml.events;

import com.obnonor.exceptions.ObnonorRuntimeException;

/**
 * An exception that is thrown when a
 * DomChangeEvent associated with an
 * Element is rejected for any reason
 * by some object listening for that
 * change.
 *
 */
public class ChangeRejectedException extends ObnonorRuntimeException
{
	/**
	 * Id of message that is thrown if a ChangeRejectedException
	 * is thrown setting an attribute value as null.
	 */
	public static final String CHANGE_ATTRIBUTE_TO_NULL = "listenerChangedAttributeToNull";

	/**
	 * Id of message that is thrown if a StructureChangeEvent is rejected
	 * setting a value as null.
	 */
	public static final String CHANGE_CHILD_TO_NULL	    = "listenerChangedChildToNull";

	/**
	 * Id of message that is thrown when a StructureChangeEvent or
	 * AttributeChangeEvent is rejected with a reason that the
	 * exception was thrown.
	 */
	public static final String REJECTED_WITH_REASON	    = "rejectedWithReason";

	/**
	 * Id of message that is thrown when a change of the root node
	 * is disallowed.
	 */
	public static final String MSG_ID_ROOT_NODE_CHANGE_DISALLOWED	= "rootNodeChangeDisallowed";

	/**
	 * Stays null when the constructor taking only an id and a cause is used.
	 */
	private DomChangeEvent _event = null;

	/**
	 * Set the message that provids the cause of the rejection
	 *
	 * @param msgId <code>String</code> The ID of the message that
	 * specifies the reason for the rejection
	 */
	public ChangeRejectedException(String msgId, String cause )
	{
		super(msgId,cause);
	}

	/**
	 * Set the message that provids the cause of the rejection
	 *
	 * @param msgId
	 */
	public ChangeRejectedException(String msgId,String cause, DomChangeEvent event )
	{
		super(msgId,cause);
		// The event is kept so that catchers can see which change was rejected through getEvent.
		_event = event;
	}

	/**
	 * Set the message that provids the cause of the rejection
	 *
	 * @param msgId
	 */
	public ChangeRejectedException(String msgId,DomChangeEvent event )
	{
		super(msgId);
		_event = event;
	}

	/**
	 * Set the message that provids the cause of the rejection
	 *
	 * @param msgId
	 */
	public ChangeRejectedException(String msgId,Throwable t, DomChangeEvent event )
	{
		super(msgId,t);
		_event = event;
	}

	/**
	 * @return
	 */
	public DomChangeEvent getEvent()
	{
		// Returns null when the exception was built without an event.
		return _event;
	}
}
