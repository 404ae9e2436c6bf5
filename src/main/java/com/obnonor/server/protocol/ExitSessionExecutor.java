/*
 * Ends a server session when the client asks for it. It optionally logs the session id, marks the
 * session as invalidated on the client side, flags the response as a client-side invalidation, and
 * then invalidates the session.
 */
package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.protocol.util.PostSessionListener;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.session.ServerSession;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;

/**
 * Invalidates the session on request of the client.
 */
public class ExitSessionExecutor extends ServerProtocolExecutor
{
	private static final String SESSION_INVALIDATION = "sessionInvalidation";
	static Class exitSessionExecutorClass;

	public void executeCommand(Element element, DocumentRegistry registry, ObnonorServletRequestWrapper request, ObnonorServletResponseWrapper response, ServerSession session) throws ObnonorException
	{
		// The session id is read and the message is formatted only when debug logging is enabled.
		if (s_log.isDebug())
		{
			String sessionId = session.getSessionId();
			s_log.debug(ResourceDictionary.getMessage(SESSION_INVALIDATION, exitSessionExecutorClass == null ? (exitSessionExecutorClass = classForName("com.obnonor.server.protocol.ExitSessionExecutor")) : exitSessionExecutorClass, sessionId));
		}
		/**
		 * indicate that this is a client side invalidation.
		 */

		PostSessionListener.setInvalidatedOnClientSide(session);

		// This flag and the PostSessionListener mark are both set before invalidate() runs, so
		// they are already in place during invalidation.
		response.setIsClientSideInvalidation(true);

		session.invalidate();

	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
