/*
 * Service contract that maps a session, given either as a ServerSession or as its id string, to
 * its protocol helpers: communicator, listener proxy, ping registry, reliable-message receiver and
 * bucket. Each of these lookups is offered in both key forms. It also triggers sending the largest
 * ack and pending naks to a client, and keeps per-session topic subscriptions.
 */
package com.obnonor.server.protocol.util;

import com.obnonor.messaging.MessageListener;
import com.obnonor.server.services.Service;
import com.obnonor.server.session.ServerSession;

public interface ClientServerProtocolService
	extends Service
{
	public ClientCommunicator getClientCommunicator (ServerSession session);
	public ClientCommunicator getClientCommunicator (String sessionId);
	public MessageListener getClientMessageListenerProxy (ServerSession session);
	public MessageListener getClientMessageListenerProxy (String sessionId);
	public PingRegistry getPingRegistry (String sessionId);
	public PingRegistry getPingRegistry (ServerSession session);
	public ReliableMessageReceiver getReliableMessageReceiver (String sessionId);
	public ReliableMessageReceiver getReliableMessageReceiver (ServerSession session);
	public ReliableMessageBucket getReliableMessageBucket (String sessionId);
	public ReliableMessageBucket getReliableMessageBucket (ServerSession session);
    /**
     * Both send methods take only the session id; there is no ServerSession overload.
     */
    public void sendLargestAkToClient (String sessionId);
    public void sendNaksToClient (String sessionId);
	public void addClientSubscription (ServerSession session, String topic);
	public void removeClientSubscription (ServerSession session, String topic);
	public boolean isSessionSubscribed (ServerSession session, String topic);
	 
}
