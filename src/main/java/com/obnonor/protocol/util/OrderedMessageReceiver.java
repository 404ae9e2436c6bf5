package com.obnonor.protocol.util;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.session.SessionConfig;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.DocumentParser;

/**
 * Receives and acknowledges messages in order
 */
public class OrderedMessageReceiver {

    private DocumentRegistry documentRegistry = null;             // Registry handed to the parser.
    private int expectedSeqNo = 1;                                // Next seqno expected in order.
    private IncomingReliableMessageCache messageCache = null;     // Cache of out-of-order messages.
    private DocumentParser parser = (DocumentParser) ParserFactory.getParser();

    // Fields used to store message acknowledgement related information.
    //
    private int lastAckedSeqNo = -1;                              // Last acknowledged seqno.
    private int highestSeqNo = -1;                                // Highest received seqno.


    /**
     * Creates a new OrderedMessageReceiver object 
     * 
     * @param session The <code>ClientSessionImpl</code> to use
     */
    public OrderedMessageReceiver(ClientSessionImpl session) {
        this.documentRegistry = session.getDocumentRegistry();
        SessionConfig sessionConfig = session.getSessionConfig();
        long ttl = sessionConfig.getMessageTimeToLive();
        long period = sessionConfig.getCacheCleanupTaskPeriod();
        this.messageCache = new IncomingReliableMessageCache(ttl, period);
    }


    /**
     * Receives <em>element</em> allowing all buffered messages in sequence to proceed
     * 
     * @param element
     */
    public synchronized void receive(Element element) {
        // A missing or non-numeric seqno attribute throws NumberFormatException to the caller, and
        // nothing is cached or delivered.
        int seqno = Integer.parseInt(element.getAttribute("seqno"));
        if (seqno == expectedSeqNo) {
            // Any seqno below expectedSeqNo falls through both branches and is dropped, so
            // duplicates of already dispatched messages are ignored.
            deliverPending(element);
        } else if (seqno >= expectedSeqNo) {
            // highestSeqNo only grows here; it bounds the scan in findMissingSeqNos and goes back
            // to -1 only on reset.
            if (highestSeqNo < seqno) {
                highestSeqNo = seqno;
            }
            Integer key = new Integer(seqno);
            messageCache.addMessage(element, key);
        }
    }


    /**
     * Returns the Last Acknowledged Sequence Number
     * 
     * @return the Last Acknowledged Sequence Number
     */
    public synchronized int getLastAckedSeqNo() {
        return lastAckedSeqNo;
    }


    /**
     * Sets the Last Acknowledged Sequence Number
     */
    public synchronized void setLastAckedSeqNo(int seqno) {
        lastAckedSeqNo = seqno;
    }


    public synchronized int getExpectedSeqNo() {
        return expectedSeqNo;
    }


    /**
     * Returns a hashtable containing all ranges of missing sequence numbers
     *
     * @return a Hashtable containing ranges of missing sequence numbers
     */
    public Hashtable getGapRanges() {
        // findMissingSeqNos never returns null, so this check never triggers and an empty Vector
        // yields an empty Hashtable.
        Vector gaps = findMissingSeqNos();
        if (gaps == null) {
            return null;
        }

        // Keys are range starts and values are inclusive range ends, so with gaps 3,4,5,8 the
        // table holds 3->5 and 8->8.
        Hashtable ranges = new Hashtable();
        Integer rangeStart = null;
        for (int i = 0; i < gaps.size(); i++) {
            Integer seqno = (Integer) gaps.elementAt(i);
            if (rangeStart == null) {
                // We are not currently tracking any range so this missing seqno
                // becomes the start of a new range.
                rangeStart = seqno;
                ranges.put(seqno, seqno);
            } else {
                Integer end = (Integer) ranges.get(rangeStart);
                // This works only because gaps arrive in ascending order, which findMissingSeqNos
                // guarantees.
                if (seqno.intValue() == (end.intValue() + 1)) {
                    // extend the current range.
                    ranges.put(rangeStart, seqno);
                } else {
                    rangeStart = seqno;
                    ranges.put(seqno, seqno);
                }
            }
        }
        return ranges;
    }


    /**
     * Restores the same starting state as a new instance, so the next accepted message must again
     * have seqno 1.
     */
    public synchronized void reset() {
        messageCache.clear();
        expectedSeqNo = 1;
        lastAckedSeqNo = -1;
        highestSeqNo = -1;
    }


    public synchronized void purgeExpired() {
        messageCache.new CleanupTask().run();
    }


    /**
     * Dispatches <em>element</em>, then keeps dispatching cached messages starting
     * with <em>expectedSeqNo</em> until a message is not found in the cache.
     */
    private void deliverPending(Element element) {
        // dispatchElement advances expectedSeqNo by one, so the cache lookup below asks for the
        // message that follows this one.
        dispatchElement(element);

        Element next = messageCache.getMessage(new Integer(expectedSeqNo));
        // Stops at the first seqno not yet cached; later cached messages wait until that one
        // arrives through receive.
        while (next != null) {
            dispatchElement(next);
            next = messageCache.getMessage(new Integer(expectedSeqNo));
        }
    }


    /**
     * Finds the missing sequence numbers between <em>expectedSeqNo</em>
     * and <em>highestSeqNo</em>
     */
    private synchronized Vector findMissingSeqNos() {
        // The scan covers expectedSeqNo through highestSeqNo inclusive. If nothing is cached
        // beyond the expected seqno, highestSeqNo is lower and the result is empty.
        Vector result = new Vector();

        int i = expectedSeqNo;
        while (i <= highestSeqNo) {
             Integer key = new Integer(i);
             if (messageCache.contains(key) == false) {
                 result.addElement(key);
             }
             i++;
        }
        return result;
    }


    /**
     * Dispatches the child elements of the specified element
     */
    private void dispatchElement(Element element) {
        // A failing child is logged and the rest of this message's children are skipped, but the
        // finally block still advances the sequence so later messages are not blocked.
        try {
            for (int i = 0; i < element.getChildCount(); i++) {
                Element child = (Element) element.getChildAt(i);
                parser.parseElement(child, documentRegistry);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            synchronized(this) {
                expectedSeqNo += 1;
            }
            String seqNoString = element.getAttribute("seqno");
            int seqNo = Integer.parseInt(seqNoString);

            // The cached copy is removed under the element's own seqno, which also covers a
            // message delivered straight from receive that was never cached.
            messageCache.removeMessage(new Integer(seqNo));
        }
    }
}
