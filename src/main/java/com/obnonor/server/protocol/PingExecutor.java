/*
 * Handles both directions of the ping exchange. A ping element makes the session's client
 * communicator send a reply carrying the same id. A ping-reply element removes its id from the
 * session's ping registry. Any other tag name does nothing.
 */
package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.protocol.util.ClientCommunicator;
import com.obnonor.server.protocol.util.ClientServerProtocolService;
import com.obnonor.server.protocol.util.PingRegistry;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.session.ServerSession;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;

public class PingExecutor extends ServerProtocolExecutor
{
	/**
	 * Interning these constants lets them match a local name by reference, provided that name is
	 * interned as well. Otherwise neither branch runs.
	 */
	private static final String PING_TAG_NAME = "ping".intern();
	private static final String PING_REPLY_TAG_NAME = "ping-reply".intern();
	/**
	 * This field is shared across executors. It is filled once under the class lock in
	 * getClientServerProtcolService.
	 */
	private static ClientServerProtocolService s_cspService = null;
	static Class clientServerProtocolServiceClass;

	public void executeCommand(Element element, DocumentRegistry registry, ObnonorServletRequestWrapper request, ObnonorServletResponseWrapper response, ServerSession session)
			throws ObnonorException
	{

		// tag names are interned, so they are compared by reference
		if (PING_TAG_NAME == element.getLocalName())
		{
			// The id attribute is passed back as it is, so the reply carries the id that the ping
			// arrived with.
			ClientCommunicator cc = getClientServerProtcolService().getClientCommunicator(session);
			cc.pingReply(element.getAttribute("id"));
		}
		else if (PING_REPLY_TAG_NAME == element.getLocalName())
		{
			PingRegistry pingRegistry = getClientServerProtcolService().getPingRegistry(session);
			// Removing the id records that this ping was answered. An unknown id goes to the
			// registry unchanged.
			pingRegistry.removePingId(element.getAttribute("id"));
		}

	}

	/**
	 * Because the method is synchronized on the class, the first concurrent callers wait on one
	 * ServiceManager lookup, and every later call returns the cached service.
	 */
	private static synchronized ClientServerProtocolService getClientServerProtcolService()
	{
		if (s_cspService == null)
		{
			s_cspService = (ClientServerProtocolService) ServiceManager.getServiceByInterface(clientServerProtocolServiceClass == null ? (clientServerProtocolServiceClass = classForName("com.obnonor.server.protocol.util.ClientServerProtocolService"))
					: clientServerProtocolServiceClass);
		}
		return s_cspService;
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
