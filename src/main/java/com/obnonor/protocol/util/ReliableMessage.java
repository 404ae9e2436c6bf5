package com.obnonor.protocol.util;

/**
 * Used in an implementation of a reliable message protocol.
 * Intended for handling the messages of the protocol.
 */
public abstract class ReliableMessage {

	 /**
	  * Timestamp of the message.
	  */
	 private long _timestamp = -1;
	
	 /**
	  * The timestamp is in milliseconds since the epoch and is used to decide when the message
	  * expires.
	  */
	 public ReliableMessage (long timestamp) {
	     _timestamp = timestamp;
	 }
    
	public final long getTimestamp () {
        return _timestamp;
    }
    
    /**
     * Resetting the timestamp postpones the message's expiry.
     */
    public final void setTimestamp (long timestamp) {
        _timestamp = timestamp;
    }
}
