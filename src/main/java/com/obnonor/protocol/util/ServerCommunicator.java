package com.obnonor.protocol.util;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.session.ClientInfo;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Document;

import java.text.MessageFormat;

/**
 * Helper class that provides the ability to refer to the various events that a client can send
 * to the server using high level methods like handleEvent. This
 * class also takes care of message grouping so that multiple changes are
 * sent over together.
 */
public class ServerCommunicator extends MessageCollector {

    /**
     * counter used to assign numbers to server messages.
     */
    private int _messageCounter = 1;


    /**
     * The format used to generate the single-message packaging tags used by #getResource
     */
    private final static MessageFormat GET_RESOURCE_TAG_FORMAT =
        new MessageFormat("<csp:get-resource url=\"{0}\" />");
  
    /**
     * The format used to generate the single-message packaging tags used by #handleEvent
     */
    private final static MessageFormat HANDLE_EVENT_TAG_FORMAT =
        new MessageFormat("<csp:handle-event url=\"{0}\" />");

    /**
     * The format used to generate the single-message packaging tags used by #subscribe
     */
    private final static MessageFormat SUBSCRIBE_TAG_FORMAT =
        new MessageFormat("<csp:subscribe topic=\"{0}\" />");

    /**
     * The format used to generate the single-message packaging tags used by #unsubscribe
     */
    private final static MessageFormat UNSUBSCRIBE_TAG_FORMAT =
        new MessageFormat("<csp:unsubscribe topic=\"{0}\" />");

    /**
     * The format used to generate the single-message packaging tags used by #createSession
     */
    private final static MessageFormat CREATE_SESSION_TAG_FORMAT =
        new MessageFormat("<csp:create-session>{0}</csp:create-session>");

    /**
     * The single-message packaging tag used by #exitSession
     */
    private final static String EXIT_SESSION_TAG = "<csp:exit-session />";

    /**
     * The format used to generate the single-message packaging tags used by #handleXinclude
     */
    private final static MessageFormat HANDLE_XINCLUDE_TAG_FORMAT =
        new MessageFormat("<csp:handle-xinclude includeId=\"{0}\" url=\"{1}\" />");


    /**
     * Kept as a field because addReliableMessageToBucket casts it to ClientSessionImpl to reach
     * the bucket.
     */
    private ClientSession _clientSession;
    
    /**
     * Constructor.
     */
    public ServerCommunicator(ClientSession clientSession, Object lock) {
        super(clientSession, lock);
        _clientSession = clientSession;
    }


    /**
     * Returns the next sequence number for messages being sent to the server.
     *
     * @return the next sequence number for messages sent to the server
     */
    protected int getNextSequenceNumber() {
        // Post-increment hands out 1, 2, 3 and so on; this method itself is not synchronized.
        return _messageCounter++;
    }


    /**
     * Returns a DOM change list for this object
     *
     * @return a DOM change list for this object
     */
    protected DomChangeList createDomChangeList() {
        // Changes are collected by the attribute-collapsing list rather than the plain one.
        return new AttributeCollapsingDomChangeList(this);
    }


    /**
     * Adds this message to the reliable messaging bucket
     *
     * @param seqno the sequence number of the reliable message
     * @param message the reliable message
     */
    protected void addReliableMessageToBucket(int seqno, String message) {
        ReliableMessageBucket _reliableMessageBucket = null;
        // The cast assumes the session is a ClientSessionImpl; a null bucket means the message is
        // simply not stored.
        _reliableMessageBucket = ((ClientSessionImpl)_clientSession).getBucket();

        if (_reliableMessageBucket != null) {
            // Messages are keyed by sequence number in the bucket.
            _reliableMessageBucket.addMessage(message, new Integer(seqno));
        }
    }


    /**
     * Resets the sequence id counter.
     */
    public synchronized void resetSequenceNumber() {
        // Sending restarts at 1, matching a receiver whose counters were reset.
        _messageCounter = 1;
    }


    /**
     * Fires an event with the given URL on the server
     *
     * @param url the URL for the event to be fired
     */
    public synchronized void handleEvent(String url) {
        // The URL is XML-encoded so quotes or ampersands cannot break the url attribute.
        addPostDomChangeMessage(HANDLE_EVENT_TAG_FORMAT.format(new String[]{ XmlUtils.encode(url) }));
    }


    /**
     * Requests the server to send up the document at the given URL.
     *
     * @param url the URL of the document to be retrieved
     */
    public synchronized void getResource(String url) {
        addPostDomChangeMessage(GET_RESOURCE_TAG_FORMAT.format(new String[]{ XmlUtils.encode(url) }));
    }


    /**
     * Subscribes to the given topic.
     *
     * @param topic the topic to which this client has a callback
     */
    public synchronized void subscribe(String topic) {
        // Subscribe and unsubscribe go through the reliable path, while events and resource
        // requests do not.
        addReliableMessage(SUBSCRIBE_TAG_FORMAT.format(new String[]{ XmlUtils.encode(topic) }));
    }


    /**
     * Unsubscribes from the given topic.
     *
     * @param topic the topic for which the callback is to removed
     */
    public synchronized void unsubscribe(String topic) {
        addReliableMessage(UNSUBSCRIBE_TAG_FORMAT.format(new String[]{ XmlUtils.encode(topic) }));
    }


    /**
     * Creates a server session with the given value
     *
     * @param info description of the client creating the session
     */
    public synchronized void createSession(ClientInfo info) {
        // Queued ahead of DOM changes, unlike the other requests, which follow them. The client
        // info XML goes in as the element body and is not encoded.
        addPreDomChangeMessage(CREATE_SESSION_TAG_FORMAT.format(new String[]{ info.toXml() }));
    }


    /**
     * Exits the session.
     */
    public synchronized void exitSession() {
        // Queued after pending DOM changes so they reach the server before the session ends.
        addPostDomChangeMessage(EXIT_SESSION_TAG);
    }


    /**
     * Registers a document with the given name with the server
     *
     * @param name the identifier
     * @param doc the document
     */
    public synchronized void registerDocumentForServer(String name, Document doc) {
        registerDocument(name, "server", doc);
    }


    /**
     * Sends request to Xinclude only the specified xinclude statement from the
     * document with the specified URL.
     *
     * @param xincludeId the unique id of the xinclude statement.
     * @param url the document url to xinclude
     */
    public synchronized void handleXinclude(String xincludeId, String url) {
        // Like the other requests, both values are XML-encoded before they are inserted into
        // the attribute text.
        addPostDomChangeMessage(HANDLE_XINCLUDE_TAG_FORMAT.format(new String[]{ XmlUtils.encode(xincludeId), XmlUtils.encode(url) }));
    }
}
