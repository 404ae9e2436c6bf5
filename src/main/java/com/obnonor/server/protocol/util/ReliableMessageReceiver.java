package com.obnonor.server.protocol.util;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentImpl;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ElementImpl;
import com.obnonor.xml.ExtendedParser;
import com.obnonor.xml.Parser;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The object that is responsible for keeping track of
 * all received reliable protocol messages and notifying
 * the client of the current page/session state.
 */
public class ReliableMessageReceiver {

    /**
     * Resource key for the debug line logged on a duplicate. It is formatted with the received id
     * and the expected id.
     */
    private static final String MSG_DUP = 
        "msgAlreadyReceived";

    private static final String SEQ_NO =
        "seqno";

    private static Log s_log = LogFactory.getLog ("ReliableMessaging");

    private DocumentRegistry _documentRegistry = null;
    /**
     * Sequence numbers start at 1. This is the next in-order id to execute, and it only grows, by
     * one per executed message.
     */
    private int _expectedId = 1;

    private IncomingReliableMessageCache _incomingMessageCache = null;
    private ExtendedParser _parser = null;

    private ReliableMessageReceiverStats _stats = null;

    public ReliableMessageReceiver (ServerSession session, PerformanceMeter perfMeter) {
        _parser = (ExtendedParser) ParserFactory.getParser();

        _documentRegistry = session.getDocumentRegistry();

        SessionConfig config = session.getSessionConfig();
        long ttl = config.getMessageTimeToLive();
        long cacheCleanupPeriod = config.getCacheCleanupTaskPeriod();
        // Holds messages that arrived ahead of _expectedId until the gap before them is filled.
        // Both timing values come from the session config.
        _incomingMessageCache = 
            new IncomingReliableMessageCache (ttl, cacheCleanupPeriod, perfMeter);

        _stats = new ReliableMessageReceiverStats();
    }

    /**
     * This method should be called when the session is failing over
     * and we want that session information to be kept inside this
     * ReliableMessageReceiver.
     */
    public void update (ServerSession session) {
        // Only the cache timing is refreshed from the new session's config. The expected id and
        // the cached messages are kept.
        SessionConfig config = session.getSessionConfig();
        long newTTL = config.getMessageTimeToLive();
        long cacheCleanupPeriod = config.getCacheCleanupTaskPeriod();

        _incomingMessageCache.setMessageTimeToLive (newTTL);
        _incomingMessageCache.setCacheCleanupPeriod (cacheCleanupPeriod);
        _incomingMessageCache.scheduleCleanupTask();
    }


    /**
     * Handler method called when a reliable message is received.
     * When this method has been executed, we are guaranteed that
     * the message has been executed on the server.
     */
    public synchronized void onReliableMessageReceived (Element message) throws ParserException {
        _stats.incTotalReceived();

        // A missing or non-numeric seqno throws NumberFormatException here, after the total
        // counter was already incremented.
        int id = Integer.parseInt (message.getAttribute (SEQ_NO));
        Integer idAsObj = new Integer (id);

        // Any arrival of this id, whether in order, duplicate or early, answers a NAK sent for it.
        _stats.removeNakIdSentToClient (idAsObj); // irrelevant now -- only do this once!

        if (id == _expectedId) {
            onExpectedMessageReceived (message);
        } else if (id < _expectedId) {
            // if it was less than the id we were expecting,
            // then it was probably a replay that was necessary and
            // hit the server.  
            // Should be ok to just throw away this message.
            _stats.incDupsReceived();
            if (s_log.isDebug()) {
                s_log.debug (ResourceDictionary.getMessage (MSG_DUP, ReliableMessageReceiver.class, new String[] { String.valueOf(id), String.valueOf(_expectedId) }));
            }
        } else {
            // if it was more than the one we were expecting, then
            // we want to cache it for later.
            _stats.incReceivedOutOfOrder();
            // Waits in the cache until _expectedId reaches it. For example, with 3 expected, 5
            // waits for 3 and 4 to run.
            _incomingMessageCache.addMessage (message, new Integer(id));
        }

    }


    /**
     * Occurs when the client was not able to produce the message, but responded that he 
     * dropped the request and is moving on.
     *
     * This method will be executed the same as if it were the message, but the client
     * will instead signal the no-op.
     *
     * THIS MUST BE CALLED INSIDE A SYNCHRONIZED BLOCK!!!, and the
     * sequence numbers should be removed from the nak queue before
     * synchronizing on this object to make sure that it still exists.
     */
    public void handleNakFailure (Element element, ServerSession session) throws ObnonorException {
        _stats.incNakFailuresReceived();

        Element noopMessage = null;
        
        // The no-op has the same seqno and no children, so executing it only advances _expectedId
        // past the failed id.
        Document doc = ParserFactory.getParser().createEmptyDocument();
        noopMessage = doc.createElement ("reliable-message-wrapper", "rmsg", "http://obnonor.com/reliableMessaging");
        // The no-op borrows the original's owner document, because onExpectedMessageReceived reads
        // the request parser through it.
        noopMessage.setAttribute ("seqno", element.getAttribute(SEQ_NO));
        ((ElementImpl) noopMessage).setOwnerDocument ((DocumentImpl) element.getOwnerDocument());

        // onReliableMessageReceived is synchronized, and Java locks are re-entrant, so a caller
        // already holding this object's lock does not block here.
        onReliableMessageReceived (noopMessage);
    }


    /**
     * @return the id expected to next be received.
     */
    public synchronized int getExpectedMessageId () {
        return _expectedId;
    }


    /**
     * @return a mapping of NAK ranges.  keys are range starts and the values are
     * range ends.
     */
    public synchronized Map getNakRanges () {
        // Relies on the cached ids coming in ascending order. For example, with 3 expected and 5,
        // 6 and 9 cached, the result is {3=4, 7=8}. An empty cache gives an empty map, and nothing
        // beyond the largest cached id is reported.
        int[] cachedIds = _incomingMessageCache.getCachedMessageIds();

        Hashtable ranges = new Hashtable();
        int rangeStart = _expectedId;

        for (int i = 0; i < cachedIds.length; i++) {
            int id = cachedIds[i];
            if (id < rangeStart) {
                // Ids below the current start are already executed or already covered.
                continue;
            }
            if (id > rangeStart) {
                // every id from rangeStart up to this cached id is missing
                ranges.put (new Integer(rangeStart), new Integer(id - 1));
            }
            // Stops before id + 1 overflows to Integer.MIN_VALUE.
            if (id == Integer.MAX_VALUE) {
                break;
            }
            rangeStart = id + 1;
        }
        
        return ranges;
    }

    /**
     *
     * Clean up any resources / threads that need to be cleaned up
     */ 
    public void deinit () {
        // Stops the cleanup timer only. Cached messages are left in the cache.
        _incomingMessageCache.stopCleanupTask();
    }

    /**
     * @return the stats of this component
     */ 
    public ReliableMessageReceiverStats getStats () {
        return _stats;
    }

    /**
     * @return the IncomingReliableMessageCache used by this sesson
     */ 
    public IncomingReliableMessageCache getIncomingMessageCache () {
        return _incomingMessageCache;
    }


    /**
     * This method is called when the message we were expecting
     * does arrive.  It is the responsibility of this method to
     * check in the cache for any messages that had arrived
     * prematurely and to process those as well.
     */ 
    private void onExpectedMessageReceived (Element message) throws ParserException {
        // process this one
        executeMessage (message);

        // process any cached messages
        Parser requestParser = ((DocumentImpl)message.getOwnerDocument()).getParser();
        // Each executeMessage call increments _expectedId, so this drains consecutive cached ids
        // and stops at the first gap. For example, after 3 runs with 4 and 5 cached and 6 missing,
        // 4 and 5 run.
        Element nextMessage = _incomingMessageCache.getMessage (new Integer(_expectedId));
        while (nextMessage != null) {
            // A cached message came from an earlier request whose parser may no longer be
            // registered. It borrows the current request's wrappers while it executes.
            boolean parserReregistered = reregisterParserIfNeeded (requestParser, nextMessage);
           
            try {
                executeMessage (nextMessage);
            } finally {
                if (parserReregistered) {
                    // Only a registration made just above is undone, so the earlier request's own
                    // registration is left alone.
                    unregisterParser (nextMessage);
                }
            }
            
            nextMessage = _incomingMessageCache.getMessage (new Integer(_expectedId));
        }
    }


    private boolean reregisterParserIfNeeded (Parser requestParser, Element msg) {
        boolean parserReregistered = false;
        RequestResponseRegistry registry = RequestResponseRegistry.getInstance();
        Parser messageParser = ((DocumentImpl)msg.getOwnerDocument()).getParser();
        if (registry.isParserRegistered (messageParser) == false) {			
            ObnonorServletRequestWrapper currentRequestWrapper  = RequestResponseRegistry.getInstance().getRequest (requestParser);
            ObnonorServletResponseWrapper currentResponseWrapper = RequestResponseRegistry.getInstance().getResponse (requestParser);
            registry.registerRequestAndResponse (messageParser, currentRequestWrapper, currentResponseWrapper);

            parserReregistered = true;
        }

        return parserReregistered;
    }


   private void unregisterParser (Element msg) {
       RequestResponseRegistry registry = RequestResponseRegistry.getInstance();
       Parser parser = ((DocumentImpl)msg.getOwnerDocument()).getParser();
       registry.unregisterRequestAndResponse (parser);
   }


    /**
     * @return list of Integers that designate all messages ids that this receiver
     * has missed.
     */
    private Vector getMissedMessageIds () {
        // For example, with 3 expected and 5 and 6 cached, the result is [3, 4].
        Vector v = new Vector();

        int largestCachedMessageId = _incomingMessageCache.getLargestCachedMessageId();
        for (int i = _expectedId; i <= largestCachedMessageId; i++) {
            Integer msgId = new Integer (i);
            if (_incomingMessageCache.contains (msgId) == false) {
                v.addElement (msgId);
            }
        }

        return v;
    }


    /**
     * Executes the message given.
     * 
     * It is the responsibility of this method to catch and deal accordingly
     * with any exceptions that may occur at processing time.
     */
    private void executeMessage (Element message) throws ParserException {
        Integer messageSeqNo = null;

        // Any exception from a child is logged and swallowed, and the rest of that message's
        // children are skipped.
        try {
            messageSeqNo = Integer.valueOf (message.getAttribute (SEQ_NO));

            // Children are processed in document order.
            for (int i = 0; i < message.getChildCount(); i++) {
                Element toExecute = (Element) message.getChildAt (i);
                _parser.process (toExecute, _documentRegistry);
            }
        } catch (Throwable e) {
            s_log.exception (e);
        } finally {
            // Runs whatever the outcome, so a failing message is never retried and never blocks
            // later ids.
            _expectedId++;
            _incomingMessageCache.removeMessage (messageSeqNo);
        }
    }

}
