/*
 * Stores received protocol messages as Elements keyed by sequence number, each wrapped in a
 * ReliableMessage stamped with its arrival time. addMessage, getMessage and removeMessage share
 * the inherited _seqnoToMessageMap and hold its lock only for the map access itself.
 */
package com.obnonor.protocol.util;

import com.obnonor.xml.Element;

/**
 * Used in an implementation of a reliable message protocol.
 * Intended for handling the incoming messages of the protocol.
 */
public class IncomingReliableMessageBucket extends ReliableMessageBucket {
    
    public IncomingReliableMessageBucket (long messageExpirationTimeout,
        long messageExpirationPollingInterval) {	
        super(messageExpirationTimeout, messageExpirationPollingInterval);
    }
    
    public void addMessage (Element message, Integer seqno) {
        // The stamp is the arrival time of this message.
        long timestamp = System.currentTimeMillis();
        final IncomingReliableMessage irm = new IncomingReliableMessage(
                timestamp, message);
        
        synchronized (_seqnoToMessageMap) {
	        // A second add with the same sequence number replaces the earlier entry.
	        _seqnoToMessageMap.put(seqno, irm);
        }
    }
    
    public Element getMessage (Integer seqno) {
        IncomingReliableMessage irm = null;
        
        // The message is read after the lock is released; _message is set only in the constructor
        // here.
        synchronized (_seqnoToMessageMap) {
            irm = (IncomingReliableMessage)_seqnoToMessageMap.get(seqno);
        }
        
        // Null means nothing is stored under this sequence number.
        if (irm == null) {
            return null;
        }
        
        return irm.getMessage();
    }
    
    /**
     * Works like getMessage but also deletes the entry, so a later get or remove for the same
     * number returns null.
     */
    public Element removeMessage (Integer seqno) {
        IncomingReliableMessage irm = null;
        
        synchronized (_seqnoToMessageMap) {
            irm = (IncomingReliableMessage)_seqnoToMessageMap.remove(seqno);
        }

        if (irm == null) {
            return null;
        }
        
        return irm.getMessage();
    }
    
    private final class IncomingReliableMessage extends ReliableMessage {

        private Element _message = null;

        public IncomingReliableMessage (long timestamp, Element message) {
	        super(timestamp);
            _message = message;
        }
        
        public Element getMessage () {
            return _message;
        }
    }
}
