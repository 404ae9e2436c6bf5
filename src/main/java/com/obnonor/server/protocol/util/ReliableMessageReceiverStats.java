/*
 * Collects counters for one reliable-message receiver. ReliableMessageReceiver bumps the
 * package-private inc methods, and it drops a NAK id sent to the client once that sequence number
 * arrives. ackReceived and nakReceived track acknowledgements and NAKs that come from the client.
 * Only the set of NAK ids received from the client is guarded by synchronization.
 */
package com.obnonor.server.protocol.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ReliableMessageReceiverStats {

    private int _totalReceived = 0;

    private int _receivedOutOfOrder = 0;

    private int _dupsReceived = 0;

    private int _acksReceived = 0;

    private int _naksReceived = 0;

    private int _nakFailuresReceived = 0;
   
    /**
     * Starts at -1 so that the first ack with any non-negative seqno replaces it.
     */
    private int _largestAckReceived = -1;    

    private Set _nakIdsSentToClient = new HashSet();

    private Set _nakIdsReceivedFromClient = new HashSet();


    ReliableMessageReceiverStats() {
    }


    public int getTotalReceived() {
        return _totalReceived;
    }


    public int getReceivedOutOfOrder() {
        return _receivedOutOfOrder;
    }


    public int getDupsReceived() {
        return _dupsReceived;
    }


    public int getAcksReceived() {
        return _acksReceived;
    }


    public int getNaksReceived() {
        return _naksReceived;
    }


    public int getNakFailuresReceived() {
        return _nakFailuresReceived;
    }


    public int getLargestAckReceived() {
        return _largestAckReceived;
    }


    /**
     * Counts the ack, keeps the highest seqno seen, and discards every recorded client NAK at or
     * below it; for example, NAKs {3, 7} followed by an ack of 5 leave {7}.
     */
    public void ackReceived(int seqno) {
        _acksReceived++; 
        
        if (seqno > _largestAckReceived) {
            _largestAckReceived = seqno;
        }

        // we need to synchronize on this set because it
        // may change while this method is changing it.
        synchronized (_nakIdsReceivedFromClient) {
            Iterator iter = _nakIdsReceivedFromClient.iterator();
            while (iter.hasNext()) {
                Integer id = (Integer)iter.next();
                if (id.intValue() <= seqno) {
                    iter.remove(); // don't need it anymore
                }
            }
        }
    }


    /**
     * Adds under the same lock that ackReceived holds while iterating, so the add cannot
     * interleave with its removal pass.
     */
    public void nakReceived(int seqno) {
        synchronized (_nakIdsReceivedFromClient) {
            _nakIdsReceivedFromClient.add(new Integer(seqno));
        }
        _naksReceived++;
    }


    /**
     * Returns the live set itself, so a caller iterating it should hold its monitor as ackReceived
     * does.
     */
    public Set getNakIdsReceivedFromClient () {
        return _nakIdsReceivedFromClient;
    }


    public Set getNakIdsSentToClient () {
        return _nakIdsSentToClient;
    }


    void addNakIdSentToClient (Integer seqno) {
        _nakIdsSentToClient.add (seqno);
    }


    void removeNakIdSentToClient (Integer seqno) {
        _nakIdsSentToClient.remove (seqno);
    }


    void incTotalReceived () {
        _totalReceived++;
    }


    void incReceivedOutOfOrder () {
        _receivedOutOfOrder++;
    }


    void incDupsReceived () {
        _dupsReceived++;
    }


    void incNakFailuresReceived () {
        _nakFailuresReceived++;
    }
}
