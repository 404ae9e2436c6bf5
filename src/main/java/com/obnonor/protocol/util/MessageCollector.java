/*
 * Buffers a session's outgoing protocol commands and turns them, on demand, into one protocol XML
 * string. Producers call the publish, ping, ack/nak, register and push-connection methods, which
 * append preformatted tags to separate queues and set the new-content flag, and all but
 * openPushConnection wake one thread waiting on the notification object. constructProtocol empties
 * the queues in a fixed order: reliable-messaging control tags first. When reliable messaging is
 * enabled, a sequence-numbered wrapper follows, holding reliable commands, DOM updates and
 * published messages. The plain command list comes last. Subclasses supply sequence numbers,
 * storage for sent reliable messages and change lists, and they may supply the queues.
 */
package com.obnonor.protocol.util;

import com.obnonor.session.NxSession;
import com.obnonor.util.Base64;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.XmlSerializable;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class MessageCollector implements NamespaceConstants {

	/**
	 * Queue-type codes handed to getQueue so an override can tell the requested queues apart.
	 */
	public static final short MESSAGING = 0;
	public static final short RELIABLE = 1;
	public static final short PRE_DOM = 2;
	public static final short DOM = 3;
	public static final short POST_DOM = 4;

	private static final MessageFormat PROTOCOL_START_TAG_FORMAT =
			new MessageFormat("<protocol sessionId=\"{0}\">");
	private static final MessageFormat EMPTY_PROTOCOL =
	        new MessageFormat("<protocol sessionId=\"{0}\" />");
	private static final String PROTOCOL_NOSESSIONID_START_TAG = "<protocol>";
	private static final String PROTOCOL_END_TAG = "</protocol>";

	private static final MessageFormat COMMAND_LIST_START_TAG_FORMAT =
	        new MessageFormat("<csp:command-list sessionId=\"{0}\" " +
			                "xmlns:csp=\"http://obnonor.com/protocol\">");
	private static final String COMMAND_LIST_NOSESSIONID_TAG =
			"<csp:command-list xmlns:csp=\"http://obnonor.com/protocol\">";
	private static final String COMMAND_LIST_END_TAG = "</csp:command-list>";

	private static final String OPEN_PUSH_CONNECTION_TAG = "<csp:open-push-connection/>";
	private static final String CLOSE_PUSH_CONNECTION_TAG = "<csp:close-push-connection/>";

	private static final MessageFormat PING_TAG_FORMAT =
			new MessageFormat("<csp:ping id=\"{0}\"/>");
	private static final MessageFormat PING_REPLY_TAG_FORMAT =
			new MessageFormat("<csp:ping-reply id=\"{0}\"/>");

	private static final String UPDATES_START_TAG = "<csp:updates>";
	private static final String UPDATES_END_TAG = "</csp:updates>";
	private static final MessageFormat MODIFICATIONS_DOCUMENT_START_TAG_FORMAT =
			new MessageFormat("<xu:modifications document=\"{0}\" "+
					"xmlns:xu=\"http://obnonor.com/xupdate\">");
	private static final String MODIFICATIONS_END_TAG = "</xu:modifications>";

	/**
	 * The third argument is inserted unescaped, so callers pass content that is already inside
	 * CDATA or already XML-encoded, while topic and encoding are encoded by the private
	 * publishMessage.
	 */
	private static final MessageFormat MESSAGE_TAG_FORMAT =
			new MessageFormat("<csp:message topic=\"{0}\" encoding=\"{1}\">"+
					"{2}</csp:message>");
	/**
	 * The String overload splits "]]>" first: "a]]>b" becomes <![CDATA[a]]]]><![CDATA[>b]]>, two
	 * sections whose text joins back to a]]>b.
	 */
	private static final MessageFormat CDATA_TAG_FORMAT =
			new MessageFormat("<![CDATA[{0}]]>");
	private static final MessageFormat XMLSERIALIZABLE_TAG_FORMAT =
			new MessageFormat("<csp:obnonorXmlSerializable class=\"{0}\">" +
	                       "{1}</csp:obnonorXmlSerializable>");

	private static final MessageFormat RELIABLE_MESSAGE_START_TAG_FORMAT =
			new MessageFormat("<rmsg:reliable-message-wrapper seqno=\"{0}\" " +
					"xmlns:rmsg=\"http://obnonor.com/reliableMessaging\">");
	private static final String RELIABLE_MESSAGE_END_TAG =
			"</rmsg:reliable-message-wrapper>";

	private static final MessageFormat MESSAGE_ACK_TAG_FORMAT =
			new MessageFormat("<rmsg:message-ack seqno=\"{0}\" " +
                "xmlns:rmsg=\"http://obnonor.com/reliableMessaging\"/>");
	private static final MessageFormat MESSAGE_NAK_SINGLE_TAG_FORMAT =
			new MessageFormat("<rmsg:message-nak seqno=\"{0}\" " +
                "xmlns:rmsg=\"http://obnonor.com/reliableMessaging\"/>");
	private static final MessageFormat MESSAGE_NAK_INTERVAL_TAG_FORMAT =
			new MessageFormat("<rmsg:message-nak "+
					"xmlns:rmsg=\"http://obnonor.com/reliableMessaging\">" +
					     "<rmsg:seqno-interval start=\"{0}\" end=\"{1}\" />" +
					 "</rmsg:message-nak>");
	private static final MessageFormat NAK_FAILURE_TAG_FORMAT =
            new MessageFormat("<rmsg:nak-failure seqno=\"{0}\" " +
	            "xmlns:rmsg=\"http://obnonor.com/reliableMessaging\"/>");

  private static final MessageFormat REGISTER_DOCUMENT_TAG_FORMAT =
			new MessageFormat("<csp:register-document name=\"{0}\""
			                + " location=\"{1}\">{2}</csp:register-document>");

  private static final MessageFormat UNREGISTER_DOCUMENT_TAG_FORMAT =
			new MessageFormat("<csp:unregister-document name=\"{0}\"/>");


	private static Log s_log = LogFactory.getLog("Protocol");

	public static String constructEmptyProtocol(String sessionId) {

		// A static method holds no instance lock, and MessageFormat is not thread-safe, so the
		// shared format itself is locked while it formats.
		synchronized (EMPTY_PROTOCOL) {
			return EMPTY_PROTOCOL.format(new String[] {sessionId});
		}
	}
	/**
	 * These four queues come from getQueue in the constructor and are never reassigned.
	 */
	private BoundedVector _messagingMessages = null;
	private BoundedVector _cspReliableMessages = null;
	private BoundedVector _preDomChangeCspMessages = null;
	private BoundedVector _postDomChangeCspMessages = null;
	/**
	 * Holds ack, nak, nak-failure and resent messages, which constructProtocol writes outside any
	 * command list.
	 */
	private Vector _rmsgMessages = new Vector();
	/**
	 * Maps a document name to its change list, filled lazily by getDomChangeList; entries are
	 * never removed.
	 */
	private java.util.Hashtable _domUpdates = new java.util.Hashtable();
	private boolean _wasOpenPushConnectionCalled = false;
	/**
	 * Volatile so that isThereNewContent can be read without taking the instance lock.
	 */
	private volatile boolean _isThereNewContent = false;
	private NxSession _session = null;
	/**
	 * May be null; when set, each notifying add wakes one thread waiting on it.
	 */
	private Object _notificationObject = null;
	private boolean _isPingPending = false;

	public MessageCollector(NxSession session, Object notification) {
		_session = session;
		_notificationObject = notification;

		// getQueue is overridable and runs here, inside the base constructor, so an override
		// executes before the subclass's own field initializers.
		_messagingMessages = this.getQueue(MESSAGING);
		_cspReliableMessages = this.getQueue(RELIABLE);
		_preDomChangeCspMessages = this.getQueue(PRE_DOM);
		_postDomChangeCspMessages = this.getQueue(POST_DOM);
	}

	protected abstract int getNextSequenceNumber();

	protected abstract void addReliableMessageToBucket(int seqno, String message);

	/**
	 * Only raises flags and wakes no waiter; the open tag is appended once, at the end of the next
	 * command list.
	 */
	public synchronized void openPushConnection() {
		_wasOpenPushConnectionCalled = true;
		_isThereNewContent = true;
	}

	public synchronized void closePushConnection() {
		addPreDomChangeMessage(CLOSE_PUSH_CONNECTION_TAG);
	}

	public synchronized void ping(String pingId) {
		// Stays true until the next constructProtocol call, which clears it whether or not the
		// ping tag was already sent.
		this._isPingPending = true;
		addPreDomChangeMessage(PING_TAG_FORMAT.format(
		        new String[] {XmlUtils.encode(pingId)}));
	}

	public synchronized boolean isPingPending() {
		return this._isPingPending;
	}

	public synchronized void pingReply(String pingId) {
		addPreDomChangeMessage(PING_REPLY_TAG_FORMAT.format(
		        new String[] {XmlUtils.encode(pingId)}));
	}

	/**
	 * Content is placed inside CDATA; any "]]>" in it is split across two CDATA sections.
	 */
	public synchronized void publishMessage(String topic, String content) {

		// wrap the content in a CDATA section, labelled as UTF8
		publishMessage(topic, "UTF8", CDATA_TAG_FORMAT.format(
		        new String[] {content == null ? content
		                : content.replace("]]>", "]]]]><![CDATA[>")}));
	}

	/**
	 * The Base64 text needs no "]]>" handling inside CDATA, because Base64 output has no '>'
	 * character.
	 */
	public synchronized void publishMessage(String topic, byte[] content) {
		String encodedContent = new String(Base64.encode(content));
		publishMessage(topic, "BASE64", CDATA_TAG_FORMAT.format(
		        new String[] {encodedContent}));
	}

	public synchronized void publishMessage(String topic, Serializable object) {

		try {
			// Standard Java serialization writes the object into an in-memory buffer, which is
			// then Base64-encoded as for byte arrays.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			// Closing flushes the stream's buffered data, so toByteArray must come after it.
			oos.close();

			// Base 64 encode the outputstream buffer and place
			// it into a CDATA element
			String encodedContent = new String(Base64.encode(baos.toByteArray()));
			publishMessage(topic, "SERIALIZABLE", CDATA_TAG_FORMAT
			        .format(new String[] {encodedContent}));
		} catch (IOException e) {
			s_log.exception("The object you tried to publish caused an error " +
					      "during serialization", e);
		}
	}

	public synchronized void publishMessage(String topic,
	                                        XmlSerializable object) {
		String content = object.toXml();
		// The XML is escaped with XmlUtils.encode rather than put in CDATA, and the class name
		// lets the receiver pick the type.
		String xmlSerializableTag = XMLSERIALIZABLE_TAG_FORMAT.format(new String[] {
            object.getClass().getName(), XmlUtils.encode(content)});
		publishMessage(topic, "XMLSERIALIZABLE", xmlSerializableTag);
	}

	public synchronized void publishMessage(String topic, Element element) {
		publishMessage(topic, "XMLELEMENT",
		               CDATA_TAG_FORMAT.format(new String[] {element.toXml(false)}));
	}

	public synchronized void publishMessage(String topic, Document document) {
		publishMessage(topic, "XMLDOCUMENT",
		               CDATA_TAG_FORMAT.format(new String[] {document.toXml(false)}));
	}

	public synchronized void ackMessage(int seqno) {

		// The seqno is turned into a String first, because MessageFormat would format a Number
		// with locale grouping, for example 1234 as "1,234".
		String msg = MESSAGE_ACK_TAG_FORMAT.format
		(new String[] {XmlUtils.encode(String.valueOf(seqno))});
		addRmsgNamespaceMessage(msg);
	}

	public synchronized void nakMessage(int seqno) {

		String msg = MESSAGE_NAK_SINGLE_TAG_FORMAT.format
		(new String[] {XmlUtils.encode(String.valueOf(seqno))});
		addRmsgNamespaceMessage(msg);
	}

	/**
	 * The interval becomes one nak with start and end attributes.
	 */
	public synchronized void nakMessages(int seqnoStart,
	                                             int seqnoEnd) {

		String msg = MESSAGE_NAK_INTERVAL_TAG_FORMAT.format
		(new String[] {XmlUtils.encode(String.valueOf(seqnoStart)),
		               XmlUtils.encode(String.valueOf(seqnoEnd))});
		addRmsgNamespaceMessage(msg);
	}

	public synchronized void nakFailure(int seqno) {

		String msg = NAK_FAILURE_TAG_FORMAT.format(new String[] {
		        String.valueOf(seqno)});
		addRmsgNamespaceMessage(msg);
	}

	/**
	 * Queues an already formed reliable message so that it is sent again.
	 */
	public synchronized void resendReliableMessage(String message) {
		// The text goes into the rmsg queue unchanged, so it keeps its original wrapper and
		// sequence number and takes no new one.
		addRmsgNamespaceMessage(message);
	}

	public synchronized void registerDocumentForClientAndServer(String name, Document document) {

    registerDocument(name, "both", document);
  }

	public synchronized void unregisterDocument(String name) {

    // Goes through addReliableMessage, so it is sequence-numbered only when reliable messaging is
    // enabled.
    addReliableMessage(UNREGISTER_DOCUMENT_TAG_FORMAT.format(new String[]{XmlUtils.encode(name)}));
  }

	public synchronized String constructProtocol() {

		StringBuffer sbuf = new StringBuffer();

		// A session without an id yields start tags that lack the sessionId attribute.
		if (_session.getSessionId() == null) {
		    sbuf.append(PROTOCOL_NOSESSIONID_START_TAG);
		} else {
		    sbuf.append(PROTOCOL_START_TAG_FORMAT.format(
		            new String[] {_session.getSessionId()}));
        }

		// Acks and naks come first, before either command list.
		writeRmsgMessages(sbuf);

		if (_session.getSessionConfig().isReliableMessagingEnabled()) {

			// create another SBuf that will have all of the reliable messages
			// contained within it. don't add to the messagebucket yet until
			// it is confirmed that there are actually reliable messages
			// These writers empty the DOM updates and messaging queues here, so the later
			// calls below for the plain command-list find them empty when reliable messaging
			// is on.
			StringBuffer content = new StringBuffer();
			this.writeCspReliableMessages(content);
			this.writeDomUpdatesTag(content);
			this.writeMessagingMessages(content);
			// If the change lists give no updates, writeDomUpdatesTag still emits an empty updates
			// pair when any document is registered. That exact string alone is treated as no
			// content, so no sequence number is used.
			if (content.length() > 0
					&& !content.toString().equals(UPDATES_START_TAG + UPDATES_END_TAG)) {

				StringBuffer sbuf2 = new StringBuffer();
				// The sequence number is drawn only once content is known to exist, so numbers are
				// not spent on empty polls.
				int seqno = getNextSequenceNumber();
				sbuf2.append(RELIABLE_MESSAGE_START_TAG_FORMAT.format(
				        new String[] {
					        XmlUtils.encode(String.valueOf(seqno))}));

				// create the command-list that will contain the reliable messages
				sbuf2.append(COMMAND_LIST_START_TAG_FORMAT.format(new String[] { _session
                        .getSessionId()}));

				sbuf2.append(content);

				sbuf2.append(COMMAND_LIST_END_TAG);
				sbuf2.append(RELIABLE_MESSAGE_END_TAG);

				sbuf.append(sbuf2.toString());
				// The same wrapped text that is sent is handed to the subclass, so it can later be
				// resent as is through resendReliableMessage.
				addReliableMessageToBucket(seqno, sbuf2.toString());
			}
		}

		if (_session.getSessionId() == null) {
            sbuf.append(COMMAND_LIST_NOSESSIONID_TAG);
        } else {
            sbuf.append(COMMAND_LIST_START_TAG_FORMAT.format(
                    new String[] {XmlUtils.encode(
                    _session.getSessionId())}));
        }

		// Order inside the plain list: pre-DOM commands such as pings, close-push and reliable
		// tags that fell back, then DOM updates, then published messages, then post-DOM commands.
		this.writePreDomChangeMessages(sbuf);
		this.writeDomUpdatesTag(sbuf);
		this.writeMessagingMessages(sbuf);
		this.writePostDomChangeMessages(sbuf);

		// The flag is cleared after use, so open-push-connection is emitted once for each
		// openPushConnection call.
		if (_wasOpenPushConnectionCalled) {
			sbuf.append(OPEN_PUSH_CONNECTION_TAG);
			_wasOpenPushConnectionCalled = false;
		}

		sbuf.append(COMMAND_LIST_END_TAG);
		sbuf.append(PROTOCOL_END_TAG);

		// Both flags are cleared only after every queue has been drained into the returned string.
		_isThereNewContent = false;
		_isPingPending = false;
		return sbuf.toString();
	}

	public String constructEmptyProtocol() {
	    return constructEmptyProtocol(_session.getSessionId());
	}

	public Object getNotificationObject() {
		return _notificationObject;
	}

	public boolean isThereNewContent() {
		return _isThereNewContent;
	}

	/**
	 * The default ignores both arguments and gives a new empty queue.
	 */
	protected BoundedVector getQueue(String sessionId, short type) {
	    return new BoundedVector();
	}

	protected BoundedVector getQueue(short type) {
		return getQueue(_session.getSessionId(), type);
	}

	protected void addReliableMessage(String msg) {

		// When enabled, the message waits for the sequence-numbered wrapper in constructProtocol;
		// otherwise it travels in the plain command list ahead of DOM updates.
		if (_session.getSessionConfig().isReliableMessagingEnabled()) {
			_cspReliableMessages.addElement(msg);
			_isThereNewContent = true;
			notifyObject();
		} else {
			// Reliable delivery is not enabled, so add the element to
			// the list of pre-DOM-change messages
			addPreDomChangeMessage(msg);
		}
	}

	protected void addPreDomChangeMessage(String msg) {
		_preDomChangeCspMessages.addElement(msg);
		_isThereNewContent = true;
		notifyObject();
	}

	protected void addPostDomChangeMessage(String msg) {
		_postDomChangeCspMessages.addElement(msg);
		_isThereNewContent = true;
		notifyObject();
	}

	protected void registerDocument(String name, String location, Document doc) {

		// Locks the shared format because this protected method may be called without the instance
		// lock.
		synchronized (REGISTER_DOCUMENT_TAG_FORMAT) {

			String tag = REGISTER_DOCUMENT_TAG_FORMAT.format(
					new String[] {XmlUtils.encode(name),
		                          XmlUtils.encode(location),
		                          CDATA_TAG_FORMAT.format(new String[] {doc.toXml(false)})});
			addReliableMessage(tag);
		}
	}

	private void publishMessage(String topic, String encoding, String content) {

		// The private overload shared by all public publishMessage variants; content must already
		// be escaped or in CDATA.
		String tag = MESSAGE_TAG_FORMAT.format(new String[] {
            XmlUtils.encode(topic), XmlUtils.encode(encoding), content});
		_messagingMessages.addElement(tag);
		_isThereNewContent = true;
		notifyObject();
	}

	/**
	 * Lazily creates one change list per document name and returns that same instance on every
	 * later call.
	 */
	public synchronized DomChangeList getDomChangeList(String documentName) {
		DomChangeList list = (DomChangeList) _domUpdates.get(documentName);
		if (list == null) {
			list = this.createDomChangeList();
			_domUpdates.put(documentName, list);
		}
		return list;
	}

	protected abstract DomChangeList createDomChangeList();

	public DomChangeList getUiChangeList() {
		return getDomChangeList("nxml");
	}

	/**
	 * Called when a change list records a change; it queues nothing and only signals that
	 * constructProtocol has work.
	 */
	protected void domChanged() {
		_isThereNewContent = true;
		notifyObject();
	}

	private void writeDomUpdatesTag(StringBuffer sbuf) {
		if (_domUpdates.isEmpty()) {
			return;
		} else {
			sbuf.append(UPDATES_START_TAG);
			// Hashtable enumeration order is unspecified, so the modifications for several
			// documents can appear in any order.
			for (Enumeration e = _domUpdates.keys(); e.hasMoreElements(); ) {
				String documentName = (String) e.nextElement();
				DomChangeList changeList = (DomChangeList) _domUpdates.get(documentName);
				StringBuffer updatesString = changeList.getUpdatesAsString();
				// A document whose change list has nothing to report gets no modifications
				// element.
				if (updatesString.length() > 0) {
					sbuf.append(MODIFICATIONS_DOCUMENT_START_TAG_FORMAT.format(
					        new String[] {XmlUtils.encode(documentName)}));
					sbuf.append(updatesString);
					sbuf.append(MODIFICATIONS_END_TAG);
				}
			}
			sbuf.append(UPDATES_END_TAG);
		}
	}

	/**
	 * Writes the queued tags in the order they were added, then empties the queue; the other queue
	 * writers work the same way.
	 */
	private void writePreDomChangeMessages(StringBuffer sbuf) {
		if (_preDomChangeCspMessages.size() > 0) {
			for (int i = 0; i < _preDomChangeCspMessages.size(); i++) {
				sbuf.append((String) _preDomChangeCspMessages.elementAt(i));
			}
			_preDomChangeCspMessages.removeAllElements();
            return;
		}
	}

	private void writePostDomChangeMessages(StringBuffer sbuf) {
		if (_postDomChangeCspMessages.size() > 0) {
			for (int i = 0; i < _postDomChangeCspMessages.size(); i++) {
				sbuf.append((String) _postDomChangeCspMessages.elementAt(i));
			}
			_postDomChangeCspMessages.removeAllElements();
            return;
		}
	}

	private void writeMessagingMessages(StringBuffer sbuf) {
		if (_messagingMessages.size() > 0) {
			for (int i = 0; i < _messagingMessages.size(); i++) {
				sbuf.append((String) _messagingMessages.elementAt(i));
			}
			_messagingMessages.removeAllElements();
            return;
		}
	}

	private void writeCspReliableMessages(StringBuffer sbuf) {
		if (_cspReliableMessages.size() > 0) {
			for (int i = 0; i < _cspReliableMessages.size(); i++) {
				sbuf.append((String) _cspReliableMessages.elementAt(i));
			}
			_cspReliableMessages.removeAllElements();
            return;
		}
	}

	private void writeRmsgMessages(StringBuffer sbuf) {
		if (_rmsgMessages.size() > 0) {
			for (int i = 0; i < _rmsgMessages.size(); i++) {
				sbuf.append((String) _rmsgMessages.elementAt(i));
			}
			_rmsgMessages.removeAllElements();
            return;
		}
	}

	private void addRmsgNamespaceMessage(String msg) {
		_rmsgMessages.addElement(msg);
		_isThereNewContent = true;
		notifyObject();
	}

	private void notifyObject() {
		if (_notificationObject != null) {
			// notify requires holding the object's monitor, otherwise it throws
			// IllegalMonitorStateException.
			synchronized (_notificationObject) {
				_notificationObject.notify();
			}
		}
	}
}
