package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.pushconnection.PushConnectionManagerImpl;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.session.ServerSession;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;

/**
 * The server side command executor for the <i>close-push-connection</i> command.
 * 
 * Ends the push connection of the session through the push connection manager.
 */
public class ClosePushConnectionExecutor extends ServerProtocolExecutor {

	/**
	 * The cast requires the push connection manager from ServiceManager to be a
	 * PushConnectionManagerImpl; any other implementation fails with ClassCastException when the
	 * executor is created.
	 */
	private PushConnectionManagerImpl _manager = (PushConnectionManagerImpl) ServiceManager.getPushConnectionManager();

	/**
	 * Ends the push connection of the given session.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @param session
	 *            the session whose push connection is ended
	 * @exception ObnonorException
	 */
	public void executeCommand(Element element, DocumentRegistry registry, ObnonorServletRequestWrapper request, ObnonorServletResponseWrapper response, ServerSession session)
			throws ObnonorException {

		// Element, registry, request and response are ignored; only the session selects which push
		// connection ends.
		_manager.endPushConnection(session);
	}

}
