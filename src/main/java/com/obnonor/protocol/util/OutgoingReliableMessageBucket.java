/*
 * Holds sent protocol messages as strings keyed by sequence number until an acknowledgement
 * removes them. Each entry carries a timestamp taken when it is added, which resetMessageTimestamp
 * can move to the current time. Every method locks the inherited _seqnoToMessageMap only around
 * map access.
 */
package com.obnonor.protocol.util;

import java.util.Date;
import java.util.Enumeration;

/**
 * Used in an implementation of a reliable message protocol.
 * Intended for handling the outgoing messages of the protocol.
 */
public class OutgoingReliableMessageBucket extends ReliableMessageBucket {
    
    public OutgoingReliableMessageBucket (long messageExpirationTimeout,
        long messageExpirationPollingInterval) {
            
        super(messageExpirationTimeout, messageExpirationPollingInterval);
    }
    
    public void addMessage (String message, Integer seqno) {
        long timestamp = System.currentTimeMillis();
        final OutgoingReliableMessage orm = new OutgoingReliableMessage(
            timestamp, message);
        
        synchronized (_seqnoToMessageMap) {
	        _seqnoToMessageMap.put(seqno, orm);
        }
    }
    
    public String getMessage (Integer seqno) {
        OutgoingReliableMessage orm = null;
     
        synchronized (_seqnoToMessageMap) {
            orm = (OutgoingReliableMessage)_seqnoToMessageMap.get
            	(seqno);
        }
        
        if (orm == null) {
            return null;
        }
        
        return orm.getMessage();
    }

    /**
     * An unknown sequence number is ignored; only an existing entry gets a fresh timestamp.
     */
    public void resetMessageTimestamp (Integer seqno) {
        OutgoingReliableMessage message = null;
        
        synchronized (_seqnoToMessageMap) {
            message = (OutgoingReliableMessage)_seqnoToMessageMap.get(seqno);
        }
        
        if (message != null) {
            // new Date().getTime() gives the same current-millisecond value used in addMessage.
            message.setTimestamp(new Date().getTime());
        }
    }

    /**
     * Acknowledgements are cumulative: every stored entry at or below the acked number is dropped.
     */
    public void onMessageAck (Integer seqno) {
        int ackSeqno = seqno.intValue();
        
        synchronized (_seqnoToMessageMap) {
            Enumeration keys = _seqnoToMessageMap.keys();
            while (keys.hasMoreElements()) {
                Integer key = (Integer)keys.nextElement();
                // For example, with entries 3, 4, 6 and 7 stored, an ack of 5 removes 3 and 4 and
                // keeps 6 and 7.
                if (key.intValue() <= ackSeqno) {
                    _seqnoToMessageMap.remove(key);
                }
            }
        }
    }
    
    private static class OutgoingReliableMessage extends ReliableMessage {
        
        private String _message = null;
        
        public OutgoingReliableMessage (long timestamp, String message) {
        	super(timestamp);
            _message = message;
        }

        
        public String getMessage () {
            return _message;
        }
    }
}
