/*
 * Builds the outgoing protocol XML for a session. Acknowledgements and raw commands wait in a
 * pending list. Document updates wait in per-namespace buffers. Four queues hold published topic
 * messages, reliable commands, direct commands and priority commands. Each public sender formats a
 * command from a MessageFormat template, buffers it, sets flushPending and notifies the notifier
 * object; buildResponse later drains every buffer into one message and clears the flags. With
 * reliable messaging on, reliable, update and publish content first goes into a sequence-numbered
 * envelope, numbered and recorded through the abstract nextSeqNo and recordSentBatch. Public
 * methods other than the constructor lock the builder, so queuing and draining never interleave.
 */
package unnamed;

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

public abstract class ProtocolMessageBuilder implements NamespaceConstants {

	/**
	 * Each {n} is filled from the n-th array element. Callers encode plain values with XmlUtils,
	 * but the body arguments of the topic, serializable and register templates receive markup that
	 * is already built.
	 */
	private static final MessageFormat protocolOpenFormat = new MessageFormat("<protocol sessionId=\"{0}\">");

	private static final MessageFormat protocolEmptyFormat = new MessageFormat("<protocol sessionId=\"{0}\" />");

	private static final MessageFormat commandListFormat = new MessageFormat("<csp:command-list sessionId=\"{0}\" xmlns:csp=\"http://obnonor.com/protocol\">");

	private static final MessageFormat pingFormat = new MessageFormat("<csp:ping id=\"{0}\"/>");

	private static final MessageFormat pingReplyFormat = new MessageFormat("<csp:ping-reply id=\"{0}\"/>");

	private static final MessageFormat updatesFormat = new MessageFormat("<xu:modifications document=\"{0}\" xmlns:xu=\"http://obnonor.com/xupdate\">");

	private static final MessageFormat topicMessageFormat = new MessageFormat("<csp:message topic=\"{0}\" encoding=\"{1}\">{2}</csp:message>");

	/**
	 * publishText splits every "]]>" in its text before filling this template, so the text cannot
	 * end the section early.
	 */
	private static final MessageFormat cdataFormat = new MessageFormat("<![CDATA[{0}]]>");

	private static final MessageFormat serializableFormat = new MessageFormat("<csp:obnonorXmlSerializable class=\"{0}\">{1}</csp:obnonorXmlSerializable>");

	/**
	 * Holds only the opening tag; buildResponse closes it after the nested command list.
	 */
	private static final MessageFormat reliableWrapperFormat = new MessageFormat("<rmsg:reliable-message-wrapper seqno=\"{0}\" xmlns:rmsg=\""
			+ "http://obnonor.com/reliableMessaging" + "\">");

	private static final MessageFormat messageAckFormat = new MessageFormat("<rmsg:message-ack seqno=\"{0}\" xmlns:rmsg=\""
			+ "http://obnonor.com/reliableMessaging" + "\"/>");
	private static final MessageFormat messageNakFormat = new MessageFormat("<rmsg:message-nak seqno=\"{0}\" xmlns:rmsg=\""
			+ "http://obnonor.com/reliableMessaging" + "\"/>");

	/**
	 * Negative acknowledgement for a whole range, from a start sequence number to an end sequence
	 * number.
	 */
	private static final MessageFormat seqnoIntervalNakFormat = new MessageFormat("<rmsg:message-nak xmlns:rmsg=\""
			+ "http://obnonor.com/reliableMessaging" + "\"><rmsg:seqno-interval start=\"{0}\" end=\"{1}\" /></rmsg:message-nak>");

	private static final MessageFormat nakFailureFormat = new MessageFormat("<rmsg:nak-failure seqno=\"{0}\" xmlns:rmsg=\"" + "http://obnonor.com/reliableMessaging" + "\"/>");

	private static final MessageFormat registerDocumentFormat = new MessageFormat("<csp:register-document name=\"{0}\" location=\"{1}\">{2}</csp:register-document>");

	private static final MessageFormat unregisterDocumentFormat = new MessageFormat("<csp:unregister-document name=\"{0}\"/>");

	private static Log log = LogFactory.getLog("Protocol");

	/**
	 * The constructor creates all four queues, passing type codes 0, 1, 2 and 4; the default
	 * createQueue ignores both the id and the type.
	 */
	private CommandQueue publishQueue = null;

	private CommandQueue reliableQueue = null;

	private CommandQueue directQueue = null;

	private CommandQueue priorityQueue = null;

	/**
	 * Acks, naks and raw commands, written straight after the protocol tag and never inside the
	 * reliable envelope.
	 */
	private Vector pendingCommands = new Vector();

	/**
	 * Maps a document namespace to its update buffer. Entries are created by getUpdateBuffer and
	 * never removed here; only their XML is emptied.
	 */
	private Hashtable updatesByTopic = new Hashtable();

	private boolean pushOpenRequested = false;

	/**
	 * Set on every queuing path and cleared by buildResponse; volatile, so a read outside the
	 * builder lock sees the latest write.
	 */
	private volatile boolean flushPending = false;

	private NxSession session = null;

	/**
	 * May be null; queuing then only buffers and nothing is notified.
	 */
	private Object notifier = null;

	private boolean pingPending = false;

	public ProtocolMessageBuilder(NxSession session, Object notifier) {
		this.session = session;
		this.notifier = notifier;
		// Queues are created with the session id as it is at construction, which may still be
		// null.
		publishQueue = createSessionQueue((short) 0);
		reliableQueue = createSessionQueue((short) 1);
		directQueue = createSessionQueue((short) 2);
		priorityQueue = createSessionQueue((short) 4);
	}

	/**
	 * Called once per buildResponse, and only when a reliable envelope is actually written.
	 */
	protected abstract int nextSeqNo();

	/**
	 * Given the sequence number and the exact envelope text appended to the outgoing message.
	 */
	protected abstract void recordSentBatch(int seqNo, String msg);

	/**
	 * Only sets flags; buildResponse appends the open-push-connection element at the end of the
	 * next command list and then clears the request.
	 */
	public synchronized void requestPushOpen() {
		pushOpenRequested = true;
		flushPending = true;
	}

	public synchronized void closePushConnection() {
		sendDirect("<csp:close-push-connection/>");
	}

	public synchronized void sendPing(String data) {
		pingPending = true;
		sendDirect(pingFormat.format(new String[] { XmlUtils.encode(data) }));
	}

	public synchronized void sendPingReply(String data) {
		sendDirect(pingReplyFormat.format(new String[] { XmlUtils.encode(data) }));
	}

	/**
	 * Each "]]>" becomes "]]]]><![CDATA[>", which closes the section after "]]" and reopens it
	 * before ">", so "a]]>b" becomes "a]]]]><![CDATA[>b". MessageFormat writes a null argument as
	 * "null".
	 */
	public synchronized void publishText(String topic, String string) {
		queuePublish(topic, "UTF8", cdataFormat.format(new String[] { string == null ? string : string.replace("]]>", "]]]]><![CDATA[>") }));
	}

	/**
	 * Base64 output needs no CDATA escaping.
	 */
	public synchronized void publishBytes(String topic, byte[] byteArray) {
		String base64encoded = new String(Base64.encode(byteArray));
		queuePublish(topic, "BASE64", cdataFormat.format(new String[] { base64encoded }));
	}

	/**
	 * The object is Java-serialized and then Base64-encoded. If serialization fails, the error is
	 * logged and nothing is queued.
	 */
	public synchronized void publishSerializable(String topic, Serializable object) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			oos.close();
			String base64encoded = new String(Base64.encode(baos.toByteArray()));
			queuePublish(topic, "SERIALIZABLE", cdataFormat.format(new String[] { base64encoded }));
		} catch (IOException ie) {
			log.exception("The object you tried to publish caused an error during serialization", ie);
		}
	}

	/**
	 * Unlike the other publish forms, the XML is entity-encoded inside a class-named element
	 * instead of a CDATA section.
	 */
	public synchronized void publishXmlSerializable(String topic, XmlSerializable object) {
		String xml = object.toXml();
		queuePublish(topic, "XMLSERIALIZABLE", serializableFormat.format(new String[] { object.getClass().getName(), XmlUtils.encode(xml) }));
	}

	public synchronized void publishElement(String topic, Element objNxml) {
		queuePublish(topic, "XMLELEMENT", cdataFormat.format(new String[] { objNxml.toXml(false) }));
	}

	public synchronized void publishDocument(String topic, Document objDoc) {
		queuePublish(topic, "XMLDOCUMENT", cdataFormat.format(new String[] { objDoc.toXml(false) }));
	}

	/**
	 * Acks and naks bypass the queues, so they lead the next message and stay outside any reliable
	 * envelope.
	 */
	public synchronized void sendAck(int seqno) {
		addPending(messageAckFormat.format(new String[] { XmlUtils.encode(String.valueOf(seqno)) }));
	}

	public synchronized void sendNak(int seqno) {
		addPending(messageNakFormat.format(new String[] { XmlUtils.encode(String.valueOf(seqno)) }));
	}

	public synchronized void sendNakInterval(int firstSeqno, int lastSeqno) {
		addPending(seqnoIntervalNakFormat.format(new String[] { XmlUtils.encode(String.valueOf(firstSeqno)),
				XmlUtils.encode(String.valueOf(lastSeqno)) }));
	}

	public synchronized void sendNakFailure(int seqno) {
		addPending(nakFailureFormat.format(new String[] { String.valueOf(seqno) }));
	}

	/**
	 * Inserted verbatim, with no encoding, at the head of the next message.
	 */
	public synchronized void sendRawCommand(String commandData) {
		addPending(commandData);
	}

	/**
	 * Registration uses location "both" and goes through queueCommand, so it travels in the
	 * reliable or the direct queue depending on the session config.
	 */
	public synchronized void registerDocument(String namespace, Document doc) {
		queueDocumentRegistration(namespace, "both", doc);
	}

	public synchronized void unregisterDocument(String namespace) {
		queueCommand(unregisterDocumentFormat.format(new String[] { namespace }));
	}

	/**
	 * Drains everything in a fixed order. Pending commands come first. With reliable messaging on,
	 * reliable commands, updates and published messages follow inside an envelope. A command list
	 * then holds direct commands, updates, published messages, priority commands and the push-open
	 * request.
	 */
	public synchronized String buildResponse() {
		StringBuffer msg = new StringBuffer();
		// Without a session id, the protocol and command-list tags are written with no sessionId
		// attribute.
		if (session.getSessionId() == null) {
			msg.append("<protocol>");
		} else {
			msg.append(protocolOpenFormat.format(new String[] { session.getSessionId() }));
		}
		appendPending(msg);
		StringBuffer content = new StringBuffer();
		if (session.getSessionConfig().isReliableMessagingEnabled()) {
			appendReliable(content);
			appendUpdates(content);
			appendQueued(content);
		}
		// If update namespaces are registered but every buffer is empty, content is exactly the
		// empty updates element. It is then dropped and no sequence number is used.
		if (content.length() > 0 && !content.toString().equals("<csp:updates></csp:updates>")) {
			StringBuffer wrapper = new StringBuffer();
			int seqno = nextSeqNo();
			wrapper.append(reliableWrapperFormat.format(new String[] { XmlUtils.encode(String.valueOf(seqno)) }));
			wrapper.append(commandListFormat.format(new String[] { session.getSessionId() }));
			wrapper.append(content);
			wrapper.append("</csp:command-list>");
			wrapper.append("</rmsg:reliable-message-wrapper>");
			msg.append(wrapper.toString());
			recordSentBatch(seqno, wrapper.toString());
		}
		if (session.getSessionId() == null) {
			msg.append("<csp:command-list xmlns:csp=\"http://obnonor.com/protocol\">");
		} else {
			msg.append(commandListFormat.format(new String[] { XmlUtils.encode(session.getSessionId()) }));
		}
		// In reliable mode the publish queue is already empty here. appendUpdates still writes an
		// empty updates element whenever any namespace is registered. Without reliable messaging,
		// these calls carry all updates and published messages.
		appendDirect(msg);
		appendUpdates(msg);
		appendQueued(msg);
		appendPriority(msg);
		// Consumed once; a new requestPushOpen is needed to send it again.
		if (pushOpenRequested) {
			msg.append("<csp:open-push-connection/>");
			pushOpenRequested = false;
		}
		msg.append("</csp:command-list>");
		msg.append("</protocol>");
		// Every buffer has been emptied by this point, so both flags are reset.
		flushPending = false;
		pingPending = false;
		return msg.toString();
	}

	/**
	 * Override point for queue creation; this default ignores the session id and the type code.
	 */
	protected CommandQueue createQueue(String sessionId, short qType) {
		return new CommandQueue();
	}

	protected CommandQueue createSessionQueue(short qType) {
		return createQueue(session.getSessionId(), qType);
	}

	/**
	 * With reliable messaging the command gets a sequence-numbered envelope; otherwise it falls
	 * back to the direct queue.
	 */
	protected void queueCommand(String commandData) {
		if (session.getSessionConfig().isReliableMessagingEnabled()) {
			reliableQueue.add(commandData);
			flushPending = true;
			notifyWriter();
		} else {
			sendDirect(commandData);
		}
	}

	protected void sendDirect(String commandData) {
		directQueue.add(commandData);
		flushPending = true;
		notifyWriter();
	}

	/**
	 * Priority commands come after direct, update and publish content in the command list, not
	 * before it.
	 */
	protected void sendPriority(String commandData) {
		priorityQueue.add(commandData);
		flushPending = true;
		notifyWriter();
	}

	protected void queueDocumentRegistration(String namespace, String location, Document doc) {
		// Holds the shared static template's lock while formatting, on top of the builder lock
		// already held by registerDocument.
		synchronized (registerDocumentFormat) {
			queueCommand(registerDocumentFormat.format(new String[] { XmlUtils.encode(namespace), XmlUtils.encode(location),
					cdataFormat.format(new String[] { doc.toXml(false) }) }));
		}
	}

	private void queuePublish(String topic, String encoding, String content) {
		String command = topicMessageFormat.format(new String[] { XmlUtils.encode(topic), XmlUtils.encode(encoding), content });
		publishQueue.add(command);
		flushPending = true;
		notifyWriter();
	}

	/**
	 * Gets or lazily creates one buffer per namespace through the subclass factory; appendUpdates
	 * later reads and empties its XML buffer.
	 */
	public synchronized BaseElementListener getUpdateBuffer(String documentNamespace) {
		BaseElementListener updateBuffer = (BaseElementListener) updatesByTopic.get(documentNamespace);
		if (updateBuffer == null) {
			updateBuffer = createUpdateBuffer();
			updatesByTopic.put(documentNamespace, updateBuffer);
		}
		return updateBuffer;
	}

	protected abstract BaseElementListener createUpdateBuffer();

	/**
	 * Wakes the writer without adding any content.
	 */
	protected void requestFlush() {
		flushPending = true;
		notifyWriter();
	}

	/**
	 * Skips namespaces whose buffer is empty. Each non-empty buffer is copied and then truncated
	 * with setLength(0), so its content is sent only once.
	 */
	private void appendUpdates(StringBuffer msg) {
		if (updatesByTopic.isEmpty())
			return;
		msg.append("<csp:updates>");
		Enumeration namespaceEnum = updatesByTopic.keys();
		while (namespaceEnum.hasMoreElements()) {
			String namespace = (String) namespaceEnum.nextElement();
			StringBuffer pendingUpdates = ((BaseElementListener) updatesByTopic.get(namespace)).getXmlBuffer();
			if (pendingUpdates.length() > 0) {
				msg.append(updatesFormat.format(new String[] { XmlUtils.encode(namespace) }));
				msg.append(pendingUpdates);
				msg.append("</xu:modifications>");
				pendingUpdates.setLength(0);
			}
		}
		msg.append("</csp:updates>");
	}

	/**
	 * Entries are copied in insertion order and then cleared, so each command is sent only once;
	 * the same pattern applies to the other queues and the pending list.
	 */
	private void appendDirect(StringBuffer msg) {
		if (directQueue.size() > 0) {
			for (int i = 0; i < directQueue.size(); i++) {
				msg.append((String) directQueue.get(i));
			}
			directQueue.clear();
		}
	}

	private void appendPriority(StringBuffer msg) {
		if (priorityQueue.size() > 0) {
			for (int i = 0; i < priorityQueue.size(); i++) {
				msg.append((String) priorityQueue.get(i));
			}
			priorityQueue.clear();
		}
	}

	private void appendQueued(StringBuffer msg) {
		if (publishQueue.size() > 0) {
			for (int i = 0; i < publishQueue.size(); i++) {
				msg.append((String) publishQueue.get(i));
			}
			publishQueue.clear();
		}
	}

	private void appendReliable(StringBuffer msg) {
		if (reliableQueue.size() > 0) {
			for (int i = 0; i < reliableQueue.size(); i++) {
				msg.append((String) reliableQueue.get(i));
			}
			reliableQueue.clear();
		}
	}

	private void appendPending(StringBuffer msg) {
		if (pendingCommands.size() > 0) {
			for (int i = 0; i < pendingCommands.size(); i++) {
				msg.append((String) pendingCommands.elementAt(i));
			}
			pendingCommands.removeAllElements();
		}
	}

	private void addPending(String command) {
		pendingCommands.addElement(command);
		flushPending = true;
		notifyWriter();
	}

	/**
	 * Object.notify needs the monitor held, hence the synchronized block; it wakes at most one
	 * waiting thread.
	 */
	private void notifyWriter() {
		if (notifier != null) {
			synchronized (notifier) {
				notifier.notify();
			}
		}
	}

}
