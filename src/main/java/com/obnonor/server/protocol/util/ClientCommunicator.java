/*
 * Wraps the shared message collector for one server session: most public operations are
 * synchronized and timed by the PerformanceMeter, with the token stopped in a finally block so
 * failures are timed too. It hands out outgoing sequence numbers, files reliable-message XML in
 * the ReliableMessageBucket under its sequence number, records ping ids in the PingRegistry, and
 * counts acks and resends in ClientCommunicatorStats. The DOM change list is built by reflection
 * from a configured class, with SimpleDomChangeList as the fallback. constructProtocolForServer
 * pairs the protocol text with the notification objects queued since the last call, then empties
 * that queue so each object is handed over once.
 */
package com.obnonor.server.protocol.util;

import com.obnonor.common.util.Configuration;
import com.obnonor.protocol.util.BoundedVector;
import com.obnonor.protocol.util.DomChangeList;
import com.obnonor.protocol.util.MessageCollector;
import com.obnonor.protocol.util.SimpleDomChangeList;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Vector;

public class ClientCommunicator extends MessageCollector
{
	private static final MessageFormat SESSION_TIMEOUT_PROTOCOL_FORMAT =
		new MessageFormat (
		"<protocol><csp:command-list sessionId=\"{0}\" " +
		"xmlns:csp=\"http://obnonor.com/protocol\">" +
			"<csp:session-timeout /></csp:command-list></protocol>"
		);

	private static final String SESSION_REJECTED_PROTOCOL =
		"<protocol><csp:command-list " +
		"xmlns:csp=\"http://obnonor.com/protocol\">" +
		"<csp:session-rejected /></csp:command-list></protocol>";

	private static final String SESSION_TIMEOUT_TAG =
		"<csp:session-timeout />";

	private static final String SESSION_FAILEDOVER_TAG =
		"<csp:session-failedover />";

	private static final MessageFormat SESSION_CONFIG_TAG_FORMAT =
		new MessageFormat (
		"<csp:session-configuration nag=\"{0}\">{1}</csp:session-configuration>"
		);
	
	private static final String DEFAULT_DOM_CHANGE_CLASS =
		"com.obnonor.protocol.util.SimpleDomChangeList";

	// need to keep track of pings sent to clients
	private PingRegistry _pingRegistry = null;
	private ReliableMessageBucket _reliableMessageBucket = null;
	private PerformanceMeter _perfMeter = null;

	/**
	 * Next outgoing sequence number; starts at 1 and only moves forward through
	 * getNextSequenceNumber.
	 */
	private int _seqno = 1;
	
	/**
	 * Constructor for ClientCommunicator.
	 */
	public ClientCommunicator(
		ServerSession session, 
		PerformanceMeter perfMeter,
		PingRegistry pingRegistry,
		ReliableMessageBucket reliableMessageBucket)
	{
		super(session, new Object());
		
		_perfMeter = perfMeter;
		_pingRegistry = pingRegistry;
		_reliableMessageBucket = reliableMessageBucket;
		// Assigned here rather than at the field, whose null initializer runs before this body
		// does.
		_stats = new ClientCommunicatorStats ();

		_log = LogFactory.getLog (this.getClass().getName());		
	}

	// this method increments sequence numbers for outgoing messages
	protected int getNextSequenceNumber ()
	{
		// Post-increment returns the current value and then advances it: the first call gives 1,
		// the next 2, and getCurrentSequenceNumber then reports 3. Past Integer.MAX_VALUE the
		// counter wraps to a negative number.
		return _seqno++;
	}

	// this method adds reliable messages to the message bucket - the message
	// bucket stores xml for reliable messages.
	protected void addReliableMessageToBucket (
		int seqno,
		String message
	)
	{
		// The sequence number is boxed and used as the bucket key, so the XML can later be looked
		// up by the id the client acks or naks.
		_reliableMessageBucket.addMessage (
			message,
			new Integer (seqno)
		);
	}
	
	// we override this method in order to create our own domChange list,
	// using the class configured in obnonor.xml.
	private static Constructor s_domChangeListConstructor = null;
	/**
	 * Once set, this flag is never cleared, so every later instance skips reflection and uses
	 * SimpleDomChangeList.
	 */
	private static boolean s_errorLoadingDomChangeList = false;
	/**
	 * Resolves the configured class's constructor once and caches it in a static field shared by
	 * all instances. Any failure is logged, the flag is set and a SimpleDomChangeList is returned.
	 * For example, a class with no public (MessageCollector) constructor throws
	 * NoSuchMethodException here; the cache stays null, the flag is set at the check below, and
	 * this and every later call return the default list.
	 */
	protected DomChangeList createDomChangeList ()
	{
		// assume that if we cannot load the class we are trying to get
		// that we should just instantiate the default version.
		if (s_errorLoadingDomChangeList)
		{
			return new SimpleDomChangeList (this);
		}
		
		if (s_domChangeListConstructor == null)
		{
			// The default value equals the built-in class name, so an absent setting still goes
			// through reflection and builds a SimpleDomChangeList.
			String className = Configuration.getStringFromConfig (
				"/server/protocol-queues/dom-change-list/@class",
				"obnonor.xml",
				"com.obnonor.protocol.util.SimpleDomChangeList"
			);

			Class clazz = null;
			try
			{
				clazz = Class.forName (className);
			}
			catch (ClassNotFoundException notFoundEx)
			{
				_log.exception (
					"Could not find class: " + className +
					" specified in obnonor.xml under " +
					"/server/protocol-queues/dom-change-list/@class",
					notFoundEx
				);
				s_errorLoadingDomChangeList = true;
				return new SimpleDomChangeList (this);
			}

			if (clazz != null)
			{
				try
				{
					// getConstructor matches exact parameter types, so the configured class must
					// declare a public constructor taking MessageCollector itself, not a subclass
					// of it.
					s_domChangeListConstructor = clazz.getConstructor (
						( new Class [] { ClientCommunicator.messageCollectorClass == null ? (ClientCommunicator.messageCollectorClass = classForName ("com.obnonor.protocol.util.MessageCollector")):ClientCommunicator.messageCollectorClass } )
					);
				}
				catch (SecurityException e)
				{
					_log.exception (
						"Could not get proper constructor for "
						+ "dom-change-list class:" + className,
						e
					);
				}
				catch (NoSuchMethodException e)
				{
					_log.exception (
						"Could not get proper constructor for "
						+ "dom-change-list class:" + className,
						e
					);
				}
			}
		}

		// Reached with no constructor when getConstructor threw above; the exception has already
		// been logged.
		if (s_domChangeListConstructor == null)
		{
			s_errorLoadingDomChangeList = true;
			return new SimpleDomChangeList (this);
		}

		try
		{
			// Passes this communicator as the MessageCollector argument; a class that is not a
			// DomChangeList fails the cast and lands in the ClassCastException handler.
			return (DomChangeList) s_domChangeListConstructor.newInstance (
				new Object[] { this }
			);
		}
		catch (IllegalArgumentException e)
		{
			_log.exception (
				"Could not instantiate proper constructor for "
				+ "dom-change-list class:"
				+ s_domChangeListConstructor.getDeclaringClass().getName(),
				e
			);
		}
		catch (InstantiationException e)
		{
			_log.exception (
				"Could not instantiate proper constructor for "
				+ "dom-change-list class:"
				+ s_domChangeListConstructor.getDeclaringClass().getName(),
				e
			);
		}
		catch (IllegalAccessException e)
		{
			_log.exception (
				"Could not instantiate proper constructor for "
				+ "dom-change-list class:"
				+ s_domChangeListConstructor.getDeclaringClass().getName(),
				e
			);
		}
		catch (InvocationTargetException e)
		{
			_log.exception (
				"Could not instantiate proper constructor for "
				+ "dom-change-list class:"
				+ s_domChangeListConstructor.getDeclaringClass().getName(),
				e
			);
		}
		catch (ClassCastException e)
		{
			_log.exception (
				"Could not instantiate proper constructor for "
				+ "dom-change-list class:"
				+ s_domChangeListConstructor.getDeclaringClass().getName(),
				e
			);
		}

		// if all else fails, we'll try to use the SimpleDomChangeList
		s_errorLoadingDomChangeList = true;
		return new SimpleDomChangeList (this);
	}
	
	/**
	 * We override this method in order to create our 
	 * own Queue for protocol names.
	 */
	protected BoundedVector getQueue (String name, short type)
	{
		// Every queue the collector asks for is a ProtocolQueue, whatever the name and type.
		return new ProtocolQueue (name, type);
	}
	
	public synchronized void ackMessage (
		int ackSequence
	)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.ackMessage()"
		);
		
		try
		{
			super.ackMessage (ackSequence);
			// Updated only after the superclass accepts the ack; the stats keep the maximum, so an
			// older or repeated ack leaves them unchanged.
			_stats.updateLargestAckIdSentToClient( ackSequence );

		}
		finally
		{
			_perfMeter.stop (token);
		}
	}
	
	public synchronized void nakMessage (
		int reliableMessageId
	)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.nakMessage( int )"
		);
		
		try
		{
			super.nakMessage (reliableMessageId);
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}
	
	public synchronized void nakMessages (
		int firstReliableMessageId,
		int lastReliableMessageId
	)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.nakMessages( int, int )"
		);
		
		try
		{
			super.nakMessages (
				firstReliableMessageId,
				lastReliableMessageId
			);
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}

	public synchronized void closePushConnection ()
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.closePushConnection()"
		);

		try
		{
			super.closePushConnection ();
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}
	
	public synchronized void openPushConnection ()
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.openPushConnection()"
		);

		try
		{
			super.openPushConnection ();
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}

	public synchronized String constructProtocol ()
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.constructProtocol()"
		);

		try
		{
			return super.constructProtocol ();
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}

	public synchronized void ping (String pingId)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.ping()"
		);

		try
		{
			// The id is registered before the ping is queued, so a reply can be matched against
			// the registry.
			_pingRegistry.addPingId (pingId);
			super.ping (pingId);
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}
	
	public synchronized void pingWithNoReply ()
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.pingWithNoReply()"
		);

		try
		{
			// Sends a fixed id and skips the registry, so any reply to it has no registry entry.
			super.ping ("noReply");
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}
	
	public synchronized void pingReply (String pingId)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.pingReply()"
		);

		try
		{
			super.pingReply (pingId);
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}

	public synchronized void publishMessage(String topic, byte [] content)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.publishMessage( byte[] )"
		);

		try
		{
			super.publishMessage (topic, content);
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}

	public synchronized void publishMessage(String topic, Document content)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.publishMessage( Document )"
		);

		try
		{
			super.publishMessage (topic, content);
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}

	public synchronized void publishMessage(String topic, Element content)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.publishMessage( Element )"
		);

		try
		{
			super.publishMessage (topic, content);
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}

	public synchronized void publishMessage(String topic, Serializable content)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.publishMessage( Serializable )"
		);

		try
		{
			super.publishMessage (topic, content);
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}

	public synchronized void publishMessage(String topic, String content)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.publishMessage( String )"
		);

		try
		{
			super.publishMessage (topic, content);
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}

	public synchronized void publishMessage(String topic, XmlSerializable content)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.publishMessage( XmlSerializable )"
		);

		try
		{
			super.publishMessage (topic, content);
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}

	/**
	 * Objects waiting to be woken once the next server protocol is built; duplicates are allowed,
	 * and removeElement drops only the first equal entry.
	 */
	private Vector _notificationObjects = new Vector ();

	public synchronized void addNotificationObject (Object obj)
	{
		_notificationObjects.addElement (obj);
	}

	public synchronized void removeNotificationObject (Object obj)
	{
		_notificationObjects.removeElement (obj);
	}

	public synchronized void registerDocumentForClientAndServer (
		String documentID,
		Document document
	)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.registerDocumentForClientAndServer()"
		);

		try
		{
			super.registerDocumentForClientAndServer (documentID, document);
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}

	public synchronized void unregisterDocument (String documentID)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.unregisterDocument()"
		);

		try
		{
			super.unregisterDocument (documentID);
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}

	public synchronized void nakFailure (int sequence)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.nakFailure()"
		);

		try
		{
			super.nakFailure (sequence);
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}

	public synchronized void resendReliableMessage (String xml)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.resendReliableMessage()"
		);

		try
		{
			super.resendReliableMessage (xml);
			// Counted only when the resend returns normally; an exception skips the increment.
			_stats.incReliableMessagesResent ();
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}

	/**
	 * Unlike its neighbours this wrapper is not synchronized, so it takes no lock on this
	 * communicator before timing and delegating.
	 */
	public void addReliableMessage (String msg)
	{
		Token token = _perfMeter.start (
			"ClientCommunicator.addReliableMessage()"
		);

		try
		{
			super.addReliableMessage (msg);
		}
		finally
		{
			_perfMeter.stop (token);
		}
	}	
	
	/**
	 * Returns the sequence number that getNextSequenceNumber will hand
	 * out next.
	 */
	public int getCurrentSequenceNumber ()
	{
		return _seqno;
	}
	

	/**
	 * This method provides a static way of constructing the protocol
	 * message being sent to a client that notifies the client that the
	 * session has timed out.
	 */
	
	public static String constructSessionTimeoutProtocol (String sessionId)
	{
		// The session id fills the {0} attribute; for "abc" the result carries sessionId="abc" on
		// the command list.
		String protocol = SESSION_TIMEOUT_PROTOCOL_FORMAT.format (
			new String[] {sessionId}
		);
		return protocol;
	}

	/**
	 * Returns a protocol used to indicate that we will not allow a particular
	 * session request to occur.
	 */
	public static String constructSessionRejectedProtocol ()
	{
		return SESSION_REJECTED_PROTOCOL;
	}

	public void setReliableMessageBucket (ReliableMessageBucket bucket)
	{
		// Replaces the bucket used by addReliableMessageToBucket and returned by
		// getOutgoingMessageCache; messages already stored in the old bucket are not moved.
		_reliableMessageBucket = bucket;
	}

	public ReliableMessageBucket getOutgoingMessageCache ()
	{
		return _reliableMessageBucket;
	}

    private ClientCommunicatorStats _stats = null;
    
    public ClientCommunicatorStats getStats ()
    {
		return _stats;
    }
	
    private Log _log = null;

	public synchronized void sessionTimeout ()
	{
		// Queued as a post-DOM-change message, while failover and session configuration use the
		// pre-DOM-change queue.
		addPostDomChangeMessage (SESSION_TIMEOUT_TAG);
		return;
	}

	public synchronized void sessionFailedover ()
	{
		addPreDomChangeMessage (SESSION_FAILEDOVER_TAG);
	}

	public synchronized void registerDocumentForClient (
		String documentID,
		Document document
	)
	{
		// Registers under the "client" target only, whereas registerDocumentForClientAndServer
		// delegates to the superclass's own registration.
		registerDocument (documentID, "client", document);
	}
	
	public synchronized void sendSessionConfig (
		SessionConfig config,
		boolean nag
	)
	{
		// nag becomes "true" or "false" in the attribute, and the config XML is inserted unaltered
		// as the element body.
		addPreDomChangeMessage (
			SESSION_CONFIG_TAG_FORMAT.format (
				new String[] { String.valueOf (nag), config.toXml () }
			)
		);
	}

	// this method returns and clears the _notificationObjects from this
	// class, subsequent to constructing the protocol for the server.
	public synchronized ProtocolContent constructProtocolForServer ()
	{
		// Calls the superclass directly, so this build is not timed under the constructProtocol
		// label.
		String content = super.constructProtocol ();

		// Cloning and clearing under the same lock means no object can be added between the two
		// steps; the returned ProtocolContent owns the snapshot.
		Vector temp = (Vector) _notificationObjects.clone ();
		_notificationObjects.clear ();

		return new ProtocolContent (content, temp);
	}
	
	// lazily resolved MessageCollector class
	static Class messageCollectorClass;

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lazy lookup
	 * inside createDomChangeList needs no extra catch.
	 */
	static Class classForName (String name)
	{
		try
		{
			return Class.forName (name);
		}
		catch (ClassNotFoundException classNotFoundException)
		{
			throw new NoClassDefFoundError(classNotFoundException.getMessage ());
		}
	}
}
