/*
 * Turns a client's subscribe or unsubscribe command into two matching changes: the session's
 * listener proxy, held by the client-server protocol service, records or drops the topic, and the
 * messaging service registers or removes that same proxy for the topic. executeCommand reads the
 * topic attribute, fetches the session's proxy, and picks the action from the element's local
 * name. Both services are looked up once through ServiceManager and cached in static fields that
 * all instances share.
 */
package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.messaging.MessageListener;
import com.obnonor.server.messaging.MessagingService;
import com.obnonor.server.protocol.util.ClientServerProtocolService;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.session.ServerSession;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;

/**
 * Handles subscribe and unsubscribe commands from the client, registering or
 * removing the session's message listener proxy for the given topic.
 *
 * <p>Format : <code>&lt;subscribe topic=""/&gt;</code> or <code>&lt;unsubscribe topic=""/&gt;</code></p>
 */
public class SubscriptionExecutor extends ServerProtocolExecutor
{

	/////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	/////////////////////////////////////////////////////////////////////////////////////////////

	// The tags that this ProtocolExecutor is handling

	private static final String SUBSCRIBE_TAG_NAME = "subscribe";
	private static final String UNSUBSCRIBE_TAG_NAME = "unsubscribe";

	private static final String TOPIC_ATTRIBUTE_NAME = "topic";

	/////////////////////////////////////////////////////////////////////////////////////////////
	// STATIC VARIABLES
	/////////////////////////////////////////////////////////////////////////////////////////////

	private static ClientServerProtocolService s_cspService = null;
	/**
	 * Both cached services start null and are filled on first use by the getters below, so code
	 * should reach them through those getters rather than these fields.
	 */
	private static MessagingService s_messagingService = null;

	/**
	 * @see com.obnonor.server.protocol.ServerProtocolExecutor#executeCommand(Element,DocumentRegistry,ObnonorServletRequestWrapper,
	 * ObnonorServletResponseWrapper,ServerSession)
	 */
	public void executeCommand(Element commandElement, DocumentRegistry docRegistry, ObnonorServletRequestWrapper request,
			ObnonorServletResponseWrapper response, ServerSession serverSession) throws ObnonorException
	{
		String topic = commandElement.getAttribute(TOPIC_ATTRIBUTE_NAME);
		// A missing topic attribute aborts the command with an unchecked exception carrying a
		// localized message, before any service is touched.
		if (topic == null)
			throw new RuntimeException(ResourceDictionary.getMessage("nullTopicsNotAllowed", SubscriptionExecutor.class));
		ClientServerProtocolService svc = getClientServerProtocolService();
		// This proxy is the same MessageListener object handed to the messaging service, so an
		// unsubscribe removes exactly the listener that subscribe added.
		MessageListener ml = svc.getClientMessageListenerProxy(serverSession);
		// Any other local name matches neither branch and the command does nothing.
		if (SUBSCRIBE_TAG_NAME.equals(commandElement.getLocalName()))
		{
			// The topic is recorded on the proxy before the messaging service registration; the
			// proxy's destroy later walks that recorded set to unsubscribe when the session ends.
			svc.addClientSubscription(serverSession,topic);
			getMessagingService().subscribe(topic,ml);
		}
		else if (UNSUBSCRIBE_TAG_NAME.equals(commandElement.getLocalName()))
		{
			svc.removeClientSubscription(serverSession,topic);
			getMessagingService().unsubscribe(topic,ml);
		}
	}

	/**
	 * Fetches the service by interface on the first call and returns the cached reference
	 * afterwards.
	 */
	private static ClientServerProtocolService getClientServerProtocolService()
	{
		if (s_cspService == null)
		{
			s_cspService = (ClientServerProtocolService)ServiceManager.getServiceByInterface(ClientServerProtocolService.class);
		}
		return s_cspService;
	}

	private static MessagingService getMessagingService()
	{
		if (s_messagingService == null)
		{
			s_messagingService = ServiceManager.getMessagingService();
		}
		return s_messagingService;
	}
}
