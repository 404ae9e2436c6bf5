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
 * The command executor that opens a push connection.
 * 
 * Creates the push connection through the push connection manager.
 */
public class OpenPushConnectionExecutor extends ServerProtocolExecutor {

	/**
	 * Same cast as in the close executor: the manager must be a PushConnectionManagerImpl or
	 * construction fails.
	 */
	private PushConnectionManagerImpl _manager = (PushConnectionManagerImpl) ServiceManager.getPushConnectionManager();

	/**
	 * Creates a push connection for the request and response.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @param session
	 *            the session
	 * @exception ObnonorException
	 */
	public void executeCommand(Element element, DocumentRegistry registry, ObnonorServletRequestWrapper request, ObnonorServletResponseWrapper response, ServerSession session)
			throws ObnonorException {

		// Opening is keyed on the request and response; the session and the command element are
		// not passed to the manager.
		_manager.createPushConnection(request, response);
	}

}
