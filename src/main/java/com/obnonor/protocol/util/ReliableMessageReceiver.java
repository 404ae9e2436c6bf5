package com.obnonor.protocol.util;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.session.SessionConfig;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ExtendedParser;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is responsible for caching incoming out-of-order reliable messages and executing them in
 * order.
 */
public class ReliableMessageReceiver {

    /**
     * The current ID that we expect to receive for the next reliable message. Synchronized
     * on this object.
     */
    private int _expectedId;

    /**
     * The last ack ID previously sent to the server. Synchronized
     * on this object.
     */
    private int _lastAckIdSentToServer;

    /**
     * The largest ID of the messages currently cached. Synchronized
     * on this object.
     */
    private int _largestCachedMessageId;

    /**
     * Cache used to hold messages not yet received in order.
     * Synchronized on this object.
     */
    private IncomingReliableMessageCache _incomingMessageCache;

    /**
     * The session's document registry. Passed to the parser when executing messages.
     */
    private DocumentRegistry _documentRegistry = null;

    /**
     * A ExtendedParser instance.
     */
    private ExtendedParser _parser;


    /**
     * Constructor.
     *
     * @param session the current client session
     */
    public ReliableMessageReceiver(ClientSessionImpl session) {
        _expectedId = 1;
        _lastAckIdSentToServer = -1;
        _largestCachedMessageId = -1;
        _parser = (ExtendedParser) ParserFactory.getParser();
        _documentRegistry = session.getDocumentRegistry();

        SessionConfig config = session.getSessionConfig();
        long ttl = config.getMessageTimeToLive();
        long cacheCleanupTaskPeriod = config.getCacheCleanupTaskPeriod();
        _incomingMessageCache = new IncomingReliableMessageCache(ttl, cacheCleanupTaskPeriod);
    }


    /**
     * Stores the given reliable message in the cache and executes the messages
     * in the cache if they are in the correct order. As soon as a gap in the sequence of message IDs
     * is found, this method stops executing messages
     *
     * @param message the newly received message
     */
    public synchronized void onReliableMessageReceived(Element message) throws ParserException {
        // parse id from message 
        int id = Integer.parseInt(message.getAttribute("seqno"));

        // IDs below the expected one match neither branch and are dropped, so a duplicate of a
        // message that already ran is never executed twice.
        if (id == _expectedId) {
            // Executing the expected message also drains every consecutive cached message behind
            // it.
            onExpectedMessageReceived(message);
        }
        else if (id >= _expectedId) {  // Received an out-of-order message we need to cache

            // track the largest id held in the cache
            if (_largestCachedMessageId < id)
                _largestCachedMessageId = id;

            // The cache is keyed by the boxed ID, and later lookups build a new Integer with the
            // same value, so the key relies on equals rather than identity.
            Integer newId = new Integer(id);
            _incomingMessageCache.addMessage(message,newId);
        }
    }


    /**
     * Returns the last ack message id that was sent to the server.
     *
     * @return the last ack message id that was sent to the server
     */
    public synchronized int getLastAckIdSentToServer() {
        return _lastAckIdSentToServer;
    }


    /**
     * Sets the last ack message id that was sent to the server
     *
     * @param id the id to set
     */
    public synchronized void setLastAckIdSentToServer(int id) {
        _lastAckIdSentToServer = id;
    }


    /**
     * Returns the message ID that we are first expecting to receive.
     *
     * @return the next message ID expected
     */
    public synchronized int getExpectedMessageId() {
        return _expectedId;
    }


    /**
     * Returns message id gaps.
     *
     * @return a Hashtable with enumeration key set to the start message ids, and enumeration values as the end ids.
     */
    public Hashtable getNakRanges() {
        // The returned Vector is never null, so the null check below never fires; an empty Vector
        // yields an empty Hashtable rather than null.
        Vector missedMessageIds = getMissedMessageIds();
        if (missedMessageIds == null) {
            return null;
        }

        // Each key is the first missing ID of a run and its value is the last. For example,
        // missing IDs 3, 4, 5, 8 give {3=5, 8=8}.
        Hashtable ranges = new Hashtable();
        Integer currentRangeStart = null;

        for (int i = 0; i < missedMessageIds.size(); i++) {
            Integer id = (Integer)missedMessageIds.elementAt(i);

            if (currentRangeStart == null) {  // This is the first start id
                currentRangeStart = id;
                ranges.put(id, id);
            }
            else {  // update the current range
                Integer currentRangeEnd = (Integer)ranges.get(currentRangeStart);
                // Only a gap-free step of one extends the current run; any cached message in
                // between starts a new run.
                if (id.intValue() == (currentRangeEnd.intValue() + 1)) {  // consecutive id, so update the range
                    ranges.put(currentRangeStart, id);
                }
                else {  // we encountered a new range (with no cached messages in b/w the last and current range),
                        // so need to create a new range element
                    currentRangeStart = id;
                    ranges.put(id, id);
                }
            }
        }

        return ranges;
    }


    /**
     * Resets the state of this object, so that the cache gets cleared and the message id is reset to 1
     */
    public synchronized void reset() {
        // The cache is cleared before the counters are reset so no stale out-of-order message
        // survives into the new sequence starting at 1.
        _incomingMessageCache.clear();
        _expectedId = 1;
        _lastAckIdSentToServer = -1;
        _largestCachedMessageId = -1;
    }


    /**
     * Stops the timer task for auto-expiring cached messages.
     */
    public synchronized void deinit() {
        // This only stops the expiry timer; cached messages and counters are left unchanged.
        _incomingMessageCache.stopCleanupTask();
    }


    /**
     * Called when we receive a message we have been expecting. Executes the message, and then
     * executes the messages until a gap in the sequence of message IDs is found
     *
     * @param message the received message
     */
    private void onExpectedMessageReceived(Element message) throws ParserException {

        // executeMessage advances _expectedId, so each lookup below asks for the ID that follows
        // the one just run.
        executeMessage(message);

        // now if there are adjacent messages already in the cache, we can execute
        // them in order too
        Element msg = _incomingMessageCache.getMessage(new Integer(_expectedId));

        // The loop stops at the first gap; messages beyond it wait in the cache until the missing
        // ID arrives.
        while (msg != null) {
            executeMessage(msg);
            msg = _incomingMessageCache.getMessage(new Integer(_expectedId));
        }
    }


    /**
     * Returns a Vector of Integer objects representing message ids that are missed
     *
     * @return A vector of Integer objects representing message ids that are missed
     */
    private synchronized Vector getMissedMessageIds() {
        // IDs run from the expected one up to the largest ever cached. Cached messages that
        // expired still count, so their IDs show up as missed here. When nothing has been cached,
        // -1 keeps the loop from running.
        Vector v = new Vector();

        for (int i = _expectedId; i <= _largestCachedMessageId; i++) {
	    Integer msgId = new Integer(i);
            if (!_incomingMessageCache.contains(msgId))
                v.addElement(msgId);
        }

        return v;
    }


    /**
     * Executes each child of the given message with the parser. Also
     * increments the {@link #_expectedId} counter, as well as removes the message from the
     * cache.
     *
     * @param message  the message to execute
     */
    private void executeMessage(Element message) throws ParserException {
        try {
            // A failure in one child abandons the rest of that message's children, but later
            // messages still run.
            for(int i = 0; i < message.getChildCount(); i++) {

                Element toExecute = (Element)message.getChildAt(i);
                _parser.process(toExecute, _documentRegistry);
            }
        } catch(Throwable e) {
            // errors are only logged; execution continues with the next message
            e.printStackTrace();
        } finally {
            // The finally block advances the sequence even when processing throws, so one bad
            // message cannot stall everything queued behind it.
            synchronized(this) {
                _expectedId++;
            }

            // The seqno is parsed again from the message itself; a message run straight off the
            // wire is never cached, so removal is then a no-op.
            int msgId =  Integer.parseInt(message.getAttribute("seqno"));
            _incomingMessageCache.removeMessage(new Integer(msgId));
        }
    }
}
