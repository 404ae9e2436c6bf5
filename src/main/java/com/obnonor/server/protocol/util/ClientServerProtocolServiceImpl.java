/*
 * Keeps, per session id, the objects a client connection needs: a ping registry, a client
 * communicator, a listener proxy that forwards published messages to that communicator, and, when
 * reliable messaging is on, an outgoing message bucket, an incoming message receiver and a parser
 * listener. createNecessaryComponents builds them in dependency order when a session starts and
 * destroyNecessaryComponents removes them when it ends, while the other methods look components up
 * by session id or ServerSession. Reliable-messaging helpers turn the receiver's state into acks
 * and naks sent through the communicator. Status output reports session counts plus sender and
 * receiver statistics for a configurable number of reliable sessions.
 */
package com.obnonor.server.protocol.util;

import com.obnonor.common.util.Configuration;
import com.obnonor.messaging.MessageListener;
import com.obnonor.server.messaging.MessagingService;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserListener;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Default implementation of ClientServerProtocolService.
 * <br>
 * Maintains instances of ClientCommunicator, MessageListener, PingRegistry, ReliableMessageBucket
 * and ReliableMessageReceiver on a per-session basis.
 * <p>
 *
 */
public class ClientServerProtocolServiceImpl extends ServiceImpl implements ClientServerProtocolService
{

	/////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	/////////////////////////////////////////////////////////////////////////////////////////////

	private static final String SERVICE_XPATH = "/server/client-server-protocol-service";
	/**
	 * Setting that limits how many sessions the status details describe; it holds either a number
	 * or the word all.
	 */
	private static final String NUM_SESSION_STATS_TO_DISPLAY_XPATH = SERVICE_XPATH + "/display-stats-for-n-sessions";

	/////////////////////////////////////////////////////////////////////////////////////////////
	// STATIC VARIABLES
	/////////////////////////////////////////////////////////////////////////////////////////////

	// the singleton instance
	private static ClientServerProtocolServiceImpl s_instance = new ClientServerProtocolServiceImpl();

	/////////////////////////////////////////////////////////////////////////////////////////////
	// INSTANCE VARIABLES
	/////////////////////////////////////////////////////////////////////////////////////////////

	// Mapping between session ids and per-session components
	private Map _sessionIdToClientCommunicators = Collections.synchronizedMap( new HashMap() );
	/**
	 * Every map here is keyed by session id and wrapped by Collections.synchronizedMap, so single
	 * get, put and remove calls are atomic, while iterating a map requires holding that map's own
	 * lock.
	 */
	private Map _sessionIdToClientProxies = Collections.synchronizedMap( new HashMap() );
	private Map _sessionIdToPingRegistries = Collections.synchronizedMap( new HashMap() );
	private Map _sessionIdToReliableMessageReceivers = Collections.synchronizedMap( new HashMap() );
	private Map _sessionIdToReliableMessageBuckets = Collections.synchronizedMap( new HashMap() );
	private Map _sessionIdToReliableParserListeners = Collections.synchronizedMap( new HashMap() );

	/**
	 * Upper bound on sessions listed in the status details; init overwrites it from configuration.
	 */
	private int _maxSessionStatsToDisplay = 1;

	/////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	/////////////////////////////////////////////////////////////////////////////////////////////

	private ClientServerProtocolServiceImpl() {}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// STATIC METHODS
	/////////////////////////////////////////////////////////////////////////////////////////////

	public static ClientServerProtocolServiceImpl getInstance()
	{
		// The instance is created when the class loads and the constructor is private, so every
		// caller shares the same set of maps.
		return s_instance;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// OVERRIDDEN METHODS
	/////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * @see com.obnonor.server.services.ServiceImpl#init()
	 */
	protected void init()
	{
		String temp = Configuration.getStringFromConfig(NUM_SESSION_STATS_TO_DISPLAY_XPATH, "obnonor.xml", "1");

		// The word all, in any letter case, lifts the limit to Integer.MAX_VALUE; any other text
		// must parse as an int, or parseInt throws NumberFormatException out of init.
		if (temp.equalsIgnoreCase("all"))
		{
			_maxSessionStatsToDisplay = Integer.MAX_VALUE;
		}
		else
		{
			_maxSessionStatsToDisplay = Integer.parseInt(temp);
		}
	}

	/**
	 * @return a text description of this service
	 */
	public String getDescription()
	{
		return ResourceDictionary.getMessage("ClientServerProtocolServiceDescription", ClientServerProtocolServiceImpl.class);
	}

	/**
	 * @see com.obnonor.server.services.ServiceImpl#getStatusDetails()
	 */
	protected String getStatusDetails()
	{
		int totalSessions = 0;
		int totalReliableSessions = 0;
		// totalSessions counts sessions that have a communicator, while totalReliableSessions
		// counts only those that also have a message bucket.
		String statusDetails = getDetailsForNSessions(_maxSessionStatsToDisplay);

		synchronized(_sessionIdToClientCommunicators)
		{
			totalSessions = _sessionIdToClientCommunicators.size();
		}

		synchronized(_sessionIdToReliableMessageBuckets)
		{
			totalReliableSessions = _sessionIdToReliableMessageBuckets.size();
		}

		// The message template receives its three arguments in this order: total sessions,
		// reliable sessions, then the per-session detail text.
		return ResourceDictionary.getMessage("ClientServerProtocolServiceStatusDetails", ClientServerProtocolServiceImpl.class,
				new String[] {
				String.valueOf(totalSessions),
				String.valueOf(totalReliableSessions),
				statusDetails
				});
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// INTERFACE METHODS
	/////////////////////////////////////////////////////////////////////////////////////////////

	// ClientCommunicator methods

	public void addClientSubscription( ServerSession session, String topic )
	{
		// Uses a meter entry named after the topic, and removeClientSubscription removes the entry
		// with that same name.
		Token token = getPerformanceMeter().start( "CLIENT-SUBSCRIPTION[" + topic + "]" );
		getPerformanceMeter().stop( token );

		// The session must already have a proxy from createNecessaryComponents; otherwise proxy is
		// null and the next call throws NullPointerException, and the same holds in the two
		// methods below.
		ClientMessageListenerProxy proxy = (ClientMessageListenerProxy)_sessionIdToClientProxies.get( session.getSessionId() );
		proxy.addSubscribedTopic( topic );
	}

	public void removeClientSubscription( ServerSession session, String topic )
	{
		getPerformanceMeter().remove( "CLIENT-SUBSCRIPTION[" + topic + "]" );

		ClientMessageListenerProxy proxy = (ClientMessageListenerProxy)_sessionIdToClientProxies.get( session.getSessionId() );
		proxy.removeSubscribedTopic( topic );
	}

	public boolean isSessionSubscribed( ServerSession session, String topic )
	{
		ClientMessageListenerProxy proxy = (ClientMessageListenerProxy)_sessionIdToClientProxies.get( session.getSessionId() );

		// Answers from the proxy's own topic set, not from the messaging service.
		return proxy.getSubscribedTopics().contains( topic );
	}

	public ClientCommunicator getClientCommunicator( ServerSession session )
	{
		String sessionId = session.getSessionId();

		// Returns null when no communicator exists for the session, for example before
		// createNecessaryComponents or after destroyNecessaryComponents.
		return (ClientCommunicator)_sessionIdToClientCommunicators.get( sessionId );
	}

	public ClientCommunicator getClientCommunicator( String sessionId )
	{
		return (ClientCommunicator)_sessionIdToClientCommunicators.get( sessionId );
	}

	public MessageListener getClientMessageListenerProxy( ServerSession session )
	{
		String sessionId = session.getSessionId();

		return (MessageListener)_sessionIdToClientProxies.get( sessionId );
	}

	public MessageListener getClientMessageListenerProxy( String sessionId )
	{
		return (MessageListener)_sessionIdToClientProxies.get( sessionId );
	}

	// PingRegistry methods

	public PingRegistry getPingRegistry( ServerSession session )
	{
		String sessionId = session.getSessionId();

		return (PingRegistry)_sessionIdToPingRegistries.get( sessionId );
	}

	public PingRegistry getPingRegistry( String sessionId )
	{
		return (PingRegistry)_sessionIdToPingRegistries.get( sessionId );
	}

	// ReliableMessageBucket methods

	public ReliableMessageBucket getReliableMessageBucket( ServerSession session )
	{
		String sessionId = session.getSessionId();

		return (ReliableMessageBucket)_sessionIdToReliableMessageBuckets.get( sessionId );
	}

	public ReliableMessageBucket getReliableMessageBucket( String sessionId )
	{
		return (ReliableMessageBucket)_sessionIdToReliableMessageBuckets.get( sessionId );
	}

	// ReliableMessageReceiver methods

	public ReliableMessageReceiver getReliableMessageReceiver( ServerSession session )
	{
		String sessionId = session.getSessionId();

		return (ReliableMessageReceiver)_sessionIdToReliableMessageReceivers.get( sessionId );
	}

	public ReliableMessageReceiver getReliableMessageReceiver( String sessionId )
	{
		return (ReliableMessageReceiver)_sessionIdToReliableMessageReceivers.get( sessionId );
	}

	/**
	 * @see com.obnonor.server.protocol.util.ClientServerProtocolService#sendLargestAkToClient(String)
	 */
	public void sendLargestAkToClient(String sessionId)
	{
		ReliableMessageReceiver receiver = (ReliableMessageReceiver)_sessionIdToReliableMessageReceivers.get(sessionId);
		ClientCommunicator communicator = (ClientCommunicator)_sessionIdToClientCommunicators.get(sessionId);
		// Nothing is sent unless the session has both a receiver and a communicator, which
		// requires that reliable messaging was set up for it.
		if(communicator != null && receiver != null)
		{
			int expectedMsgId = receiver.getExpectedMessageId();
			// Acks the id just before the one the receiver still expects, so an expected id of 8
			// sends an ack for 7.
			communicator.ackMessage(expectedMsgId - 1);
		}
	}

	public void sendNaksToClient( String sessionId )
	{
		ReliableMessageReceiver receiver = (ReliableMessageReceiver)_sessionIdToReliableMessageReceivers.get(sessionId);
		ClientCommunicator communicator = (ClientCommunicator)_sessionIdToClientCommunicators.get(sessionId);
		// Like the ack path, this does nothing for sessions lacking a receiver or a communicator.
		if ( receiver != null && communicator != null)
		{
			Map nakRanges = receiver.getNakRanges();
			// Each entry maps the first id of a gap to its last id; a null map means there is
			// nothing to nak.
			if ( nakRanges != null )
			{
				Iterator iter = nakRanges.keySet().iterator();
				while( iter.hasNext() )
				{
					Integer start = (Integer)iter.next();
					Integer end = (Integer)nakRanges.get(start);
					// A one-id gap such as 5 to 5 goes out as a single nak and one stats entry.
					if ( start.equals( end ) )
					{
						communicator.nakMessage( start );
						receiver.getStats().addNakIdSentToClient(start);
					}
					else
					{
						// A wider gap, say 4 to 6, records ids 4, 5 and 6 in the receiver's stats
						// one by one but reaches the client as a single range nak.
						for( int i=start; i<=end.intValue(); i++)
							receiver.getStats().addNakIdSentToClient(new Integer(i));
						communicator.nakMessages( start, end );
					}
				}
			}
		}
	}

	/**
	 * Creates a ClientCommunicator, PingRegistry, and MessageListenerProxy for the provided ServerSession,
	 * and calls createReliableMessagingComponents if reliable messaging is enabled for it.
	 * Called upon session creation.
	 *
	 * @param session the ServerSession associated with this user
	 */
	public void createNecessaryComponents( ServerSession session )
	{
		String sessionId = session.getSessionId();
		SessionConfig config = session.getSessionConfig();

		// CREATE PING REGISTRY AND CLIENT COMMUNICATOR
		PingRegistry pingRegistry = new PingRegistry( getPerformanceMeter() );
		_sessionIdToPingRegistries.put( sessionId, pingRegistry );

		// The communicator is given the ping registry created just above, so that registry has to
		// exist first.
		ClientCommunicator cc = new ClientCommunicator( session, getPerformanceMeter(), pingRegistry, null );
		// The communicator must be stored before the proxy is built, because the proxy fetches it
		// back through getClientCommunicator, which reads this map.
		_sessionIdToClientCommunicators.put( sessionId, cc );

		// Create message listener proxy
		ClientMessageListenerProxy cmlp = new ClientMessageListenerProxy( getClientCommunicator( session ), getPerformanceMeter()  );
		_sessionIdToClientProxies.put( sessionId, cmlp );

		// Reliable components come last because createReliableMessagingComponents looks up the
		// communicator stored above.
		if (config.isReliableMessagingEnabled())
			createReliableMessagingComponents(session);
	}

	public boolean isReliableMessagingInitializedForSession( String sessionId )
	{
		// A receiver entry serves as the marker; createReliableMessagingComponents adds it as its
		// final step.
		return _sessionIdToReliableMessageReceivers.containsKey( sessionId );
	}

	/**
	 * Creates a ReliableMessageBucket, associates it with the ClientCommunicator for
	 * the provided ServerSession, registers a ParserListener for incoming message processing
	 * and creates a ReliableMessageReceiver for the provided ServerSession. Called by
	 * createNecessaryComponents if reliable messaging is turned on for the provided ServerSession.
	 *
	 * @param session the ServerSession associated with this user
	 */
	public void createReliableMessagingComponents( ServerSession session )
	{
		ReliableMessageBucket rmb = null;
		SessionConfig config = session.getSessionConfig();
		String sessionId = session.getSessionId();

		long ttl = config.getMessageTimeToLive();
		long cacheCleanupPeriod = config.getCacheCleanupTaskPeriod();

		// Create the bucket
		rmb = new ReliableMessageBucket(ttl, cacheCleanupPeriod, getPerformanceMeter());

		// associate this with the existing client communicator so that all messages
		// sent to the client are cached.
		ClientCommunicator cc = (ClientCommunicator)_sessionIdToClientCommunicators.get( sessionId );
		// Requires a communicator already registered for the session; without one cc is null and
		// this call throws NullPointerException.
		cc.setReliableMessageBucket( rmb );

		// register it
		_sessionIdToReliableMessageBuckets.put( sessionId, rmb );

		// now create the parser listener
		ParserListener listener = new ReliableMessagingParserListener( sessionId );
		// The same listener object is also kept in a map so destroyReliableMessagingComponents can
		// pass it back to the registry for removal.
		ParserListenerRegistry.addParserListenerForSession( sessionId, listener );

		// register it
		_sessionIdToReliableParserListeners.put( sessionId, listener );

		// set up the incoming message cache
		ReliableMessageReceiver rmr = new ReliableMessageReceiver( session, getPerformanceMeter() );
		// Because the receiver is stored last, isReliableMessagingInitializedForSession only
		// reports true after the bucket and parser listener are already registered.
		_sessionIdToReliableMessageReceivers.put( sessionId, rmr );
	}

	public void updateReliableMessagingComponents( ServerSession session )
	{
		String sessionId = session.getSessionId();
		// Both the bucket and the receiver must exist, so this may only be called for sessions
		// whose reliable components were created.
		ReliableMessageBucket rmb = (ReliableMessageBucket)_sessionIdToReliableMessageBuckets.get( sessionId );

		rmb.update( session );

		ReliableMessageReceiver receiver = (ReliableMessageReceiver)_sessionIdToReliableMessageReceivers.get(sessionId);
		receiver.update(session);
	}

	/**
	 * Removes the resources for the provided ServerSession.
	 * Called upon session destruction.
	 *
	 * @param session the ServerSession associated with this user
	 */
	public void destroyNecessaryComponents( ServerSession session )
	{
		_sessionIdToClientCommunicators.remove( session.getSessionId() );

		// destroy the client proxy
		ClientMessageListenerProxy proxy = (ClientMessageListenerProxy)_sessionIdToClientProxies.remove( session.getSessionId() );
		// Destroying the proxy unsubscribes it from every topic it recorded, so the messaging
		// service stops delivering to this session; it assumes a proxy exists, since no null check
		// precedes the call.
		proxy.destroy();

		// remove the ping registry for this client
		_sessionIdToPingRegistries.remove( session.getSessionId() );

		// remove resources associated with reliable messaging
		destroyReliableMessagingComponents( session );
	}

	/**
	 * Removes the reliable messaging resources for the provided ServerSession.
	 *
	 * @param session the ServerSession associated with this user
	 */
	public void destroyReliableMessagingComponents( ServerSession session )
	{
		// remove the bucket from the registry and stop it
		String sessionId = session.getSessionId();
		// Each lookup in this method is null-checked, so sessions without reliable components
		// simply skip the matching step.
		ReliableMessageBucket bucket = (ReliableMessageBucket)_sessionIdToReliableMessageBuckets.remove( sessionId );
		if (bucket != null)
			bucket.stopBucketCleanup();

		// remove it from the client communicator
		ClientCommunicator cc = (ClientCommunicator)_sessionIdToClientCommunicators.get( sessionId );
		if (cc != null)
			cc.setReliableMessageBucket( null );

		// deinit/remove the receiver for this session
		ReliableMessageReceiver receiver = (ReliableMessageReceiver)_sessionIdToReliableMessageReceivers.remove( sessionId );
		if (receiver != null)
			receiver.deinit();

		// finally, remove the ParserListener used for ReliableMessageProcessing
		Object listener = _sessionIdToReliableParserListeners.remove( sessionId );
		if (listener != null)
			ParserListenerRegistry.removeParserListenerForSession( sessionId, listener );
	}

	private String getDetailsForNSessions(int maxSessions)
	{
		StringBuffer details = new StringBuffer();
		int count = 0;
		// The receivers map stays locked for the whole iteration, which the synchronized map's key
		// view requires; only sessions with a receiver, meaning reliable sessions, get listed.
		synchronized(_sessionIdToReliableMessageReceivers)
		{
			Set keySet = _sessionIdToReliableMessageReceivers.keySet();
			// count rises once per session and the loop stops at maxSessions: with a limit of 1
			// and three reliable sessions, only the first key in HashMap's unspecified iteration
			// order is described.
			for( Iterator i = keySet.iterator(); i.hasNext() && count < maxSessions; count++)
			{
				String sessionId = (String)i.next();
				details.append("\nSession:").append(sessionId).append("\n");
				// Sender details also need a bucket and a communicator for this id, both of which
				// createReliableMessagingComponents registers alongside the receiver.
				details.append("\t").append(getSenderDetails(sessionId));
				details.append("\t").append(getReceiverDetails(sessionId));
			}
		}
		return details.toString();
	}

	private String getReceiverDetails(String sessionId)
	{
		ReliableMessageReceiver receiver = (ReliableMessageReceiver)_sessionIdToReliableMessageReceivers.get(sessionId);
		// The receiver is always present here, since the only caller passes keys taken from the
		// receivers map.
		int incomingCacheSize = receiver.getIncomingMessageCache().getSize();
		ReliableMessageReceiverStats stats = receiver.getStats();
		int totalReceived = stats.getTotalReceived();
		int totalReceivedOutOfOrder = stats.getReceivedOutOfOrder();
		int totalDupsReceived = stats.getDupsReceived();
		int highestAckReceived = stats.getLargestAckReceived();
		// The two id sets are rendered through String.valueOf, giving their toString form, such as
		// [3, 4].
		Set nakIdsReceived = stats.getNakIdsReceivedFromClient();
		int totalNakFailuresReceived = stats.getNakFailuresReceived();
		Set nakIdsSent = stats.getNakIdsSentToClient();

		return ResourceDictionary.getMessage("ReceiverDetails", ClientServerProtocolServiceImpl.class,
			new String[] {
			String.valueOf(totalReceived),
			String.valueOf(totalReceivedOutOfOrder),
			String.valueOf(totalDupsReceived),
			String.valueOf(highestAckReceived),
			String.valueOf(nakIdsReceived),
			String.valueOf(totalNakFailuresReceived),
			String.valueOf(incomingCacheSize),
			String.valueOf(nakIdsSent)
			});
	}

	private String getSenderDetails(String sessionId)
	{
		ReliableMessageBucket bucket = (ReliableMessageBucket)_sessionIdToReliableMessageBuckets.get(sessionId);
		ClientCommunicator communicator = getClientCommunicator(sessionId);
		ClientCommunicatorStats stats = communicator.getStats();
		// Counts every sequence number below the current one as sent, so a current value of 11
		// reports 10.
		int totalSent = communicator.getCurrentSequenceNumber() - 1 ;
		int totalResent = stats.getTotalReliableMessagesResent();
		int largestAckSent = stats.getLargestAckIdSentToClient();
		int outgoingCacheSize = bucket.getNumMessagesInBucket();
		int totalCacheMisses = bucket.getNumMessagesThatFailedRetreival();
		int totalMessagesRemovedForTimeout = bucket.getNumMessagesRemovedBecauseOfTimeout();

		return ResourceDictionary.getMessage("SenderDetails", ClientServerProtocolServiceImpl.class,
			new String[] {
			String.valueOf(totalSent),
			String.valueOf(totalResent),
			String.valueOf(totalCacheMisses),
			String.valueOf(outgoingCacheSize),
			String.valueOf(largestAckSent),
			String.valueOf(totalMessagesRemovedForTimeout)
			});
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// INNER CLASSES
	/////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * MessageListener that forwards published messages to the client through its ClientCommunicator
	 * and keeps track of the topics it is subscribed to.
	 */
	private static class ClientMessageListenerProxy extends MessageListener
	{
		private ClientCommunicator _clientComm = null;
		private PerformanceMeter _perfMeter = null;

		/**
		 * Topics added through addClientSubscription; destroy walks this set to unsubscribe, and
		 * isSessionSubscribed reads it.
		 */
		private Set _subscribedTopics = Collections.synchronizedSet( new HashSet() );

		public ClientMessageListenerProxy( ClientCommunicator clientCommunicator, PerformanceMeter perfMeter )
		{
			super();

			_clientComm = clientCommunicator;
			_perfMeter = perfMeter;
		}

		/**
		 * Add a topic to our Set of subscribed topics.
		 *
		 * @param topic the topic to add
		 */
		public void addSubscribedTopic( String topic )
		{
			_subscribedTopics.add( topic );
		}

		/**
		 * Remove a topic from our Set of subscribed topics.
		 *
		 * @param topic the topic to remove
		 */
		public void removeSubscribedTopic( String topic )
		{
			_subscribedTopics.remove( topic );
		}

		/**
		 * Returns the subscribedTopics.
		 * @return Set of subscribed topics
		 */
		public Set getSubscribedTopics()
		{
			// Returns the live synchronized set itself rather than a copy, so callers see later
			// changes and can alter it.
			return _subscribedTopics;
		}

		/**
		 * Unsubscribes this proxy from all of its subscribed topics.
		 */
		public void destroy()
		{
			MessagingService svc = ServiceManager.getMessagingService();
			for( Iterator i = _subscribedTopics.iterator(); i.hasNext(); )
			{
				// Unsubscribes this very instance, which is the listener object
				// SubscriptionExecutor registered for each topic.
				svc.unsubscribe( (String)i.next(), this );
			}
		}

		public void onMessage( String channelTopic, byte[] message )
		{
			// Every onMessage overload follows this pattern: time the call under a label naming
			// the payload type and pass the payload to the communicator's matching publishMessage,
			// with stop in finally so the token is closed even when publishing throws.
			Token token = _perfMeter.start( "ClientProxy.onMessage( byte[] )" );
			 try
			 {
			 	_clientComm.publishMessage( channelTopic, message );
			 }
			 finally
			 {
			 	_perfMeter.stop( token );
			 }
		}

		public void onMessage( String channelTopic, Document message )
		{
			Token token = _perfMeter.start( "ClientProxy.onMessage( Document )" );
			try
			{
				_clientComm.publishMessage( channelTopic, message );
			}
			finally
			{
				_perfMeter.stop( token );
			}
		}

		public void onMessage( String channelTopic, Element message )
		{
			Token token = _perfMeter.start( "ClientProxy.onMessage( Element )" );
			try
			{
				_clientComm.publishMessage( channelTopic, message );
			}
			finally
			{
				_perfMeter.stop( token );
			}
		}

		public void onMessage( String channelTopic, Serializable message )
		{
			Token token = _perfMeter.start( "ClientProxy.onMessage( Serializable )" );
			try
			{
				_clientComm.publishMessage( channelTopic, message );
			}
			finally
			{
				_perfMeter.stop( token );
			}
		}

		public void onMessage( String channelTopic, String message )
		{
			Token token = _perfMeter.start( "ClientProxy.onMessage( String )" );
			try
			{
				_clientComm.publishMessage( channelTopic, message );
			}
			finally
			{
				_perfMeter.stop( token );
			}
		}

		public void onMessage( String channelTopic, XmlSerializable message )
		{
			Token token = _perfMeter.start( "ClientProxy.onMessage( XmlSerializable )" );
			try
			{
				_clientComm.publishMessage( channelTopic, message );
			}
			finally
			{
				_perfMeter.stop( token );
			}
		}
	}
}
