/*
 * Runs a handle-event or handle-xinclude command by forwarding the request to the element's url.
 * Before forwarding, it creates a fresh document prefix, sends it in a response header, and
 * prepares the response to absorb the returned DOM under that prefix, for either the whole page or
 * one xinclude id. If forwarding fails, the failure is first passed to the DOM absorber as an
 * IOException and then rethrown.
 */
package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.forwarder.RequestForwardingService;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.session.ServerSession;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.UidProvider;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Forwards a <i>handle-event</i> or <i>handle-xinclude</i> command to its url.
 * 
 * Before forwarding, absorption of the returned dom is set up on the response
 * with a new document prefix, which is also sent in a response header.
 * Exceptions during the forward are passed on to the dom absorber.
 */
public class HandleEventExecutor extends ServerProtocolExecutor {
	private static final String EXCEPTION_WHEN_INVOKING_PAGE = "exceptionWhileInvokingPage";
	private static final String DOC_PREFIX_HEADER_NAME = "X-Document-Prefix";
	private static final String HANDLE_EVENT_TAG_NAME = "handle-event";
	private static final String HANDLE_XINCLUDE_TAG_NAME = "handle-xinclude";
	/**
	 * This instance field can read the static cache declared below it, because static fields are
	 * initialized when the class loads, before any instance exists. The service is resolved once
	 * per executor instance.
	 */
	private RequestForwardingService _forwardingService = (RequestForwardingService) ServiceManager.getServiceByInterface(requestForwardingServiceClass == null ? (requestForwardingServiceClass = classForName("com.obnonor.server.servlet.forwarder.RequestForwardingService"))
			: requestForwardingServiceClass);
	static Class requestForwardingServiceClass;
	static Class handleEventExecutorClass;

	public void executeCommand(Element element, DocumentRegistry registry, ObnonorServletRequestWrapper request, ObnonorServletResponseWrapper response,
			ServerSession session) throws ObnonorException {
		touchSession(session);
		String tagName = element.getLocalName();

		String url = element.getAttribute("url");
		String xincludeId = element.getAttribute("includeId");
		try {

			// Each call gets a new prefix. The header is set before forwarding, because the
			// forwarded page may commit the response, and a servlet container ignores headers set
			// after that.
			String docPrefix = UidProvider.createId();
			response.setHeader(DOC_PREFIX_HEADER_NAME, docPrefix);

			// If the tag is neither handle-event nor handle-xinclude, no absorption is set up, but
			// the request is still forwarded. The xinclude variant also receives the includeId
			// attribute.
			if (HANDLE_EVENT_TAG_NAME.equals(tagName))
				response.setUpDomAbsorption(session.getDocumentRegistry(), docPrefix);

			else if (HANDLE_XINCLUDE_TAG_NAME.equals(tagName))
				response.setUpXincludeDomAbsorption(session.getDocumentRegistry(), docPrefix, xincludeId);

			_forwardingService.forward(url, request, response);
		} catch (ServletException e) {
			// A ServletException is wrapped in an IOException whose message holds the exception
			// class name, the url and the original message, because the absorber is handed an
			// IOException.
			response.propogateExceptionToDomAbsorber(new IOException(ResourceDictionary.getMessage(EXCEPTION_WHEN_INVOKING_PAGE,
					handleEventExecutorClass == null ? (handleEventExecutorClass = classForName("com.obnonor.server.protocol.HandleEventExecutor")) : handleEventExecutorClass,
					new String[] { e.getClass().getName(), url, e.getMessage() })));
			// Checked failures are rethrown as ServerProtocolException with the url and the
			// request's context path as message arguments.
			throw new ServerProtocolException("servletExceptionOccuredDuringForward", new String[] { url, request.getContextPath() }, e);
		} catch (IOException e) {
			// An IOException is handed to the absorber as it is, without wrapping.
			response.propogateExceptionToDomAbsorber(e);
			throw new ServerProtocolException("ioExceptionOccuredDuringForward", new String[] { url, request.getContextPath() }, e);
		} catch (RuntimeException e) {
			response.propogateExceptionToDomAbsorber(new IOException(ResourceDictionary.getMessage(EXCEPTION_WHEN_INVOKING_PAGE,
					handleEventExecutorClass == null ? (handleEventExecutorClass = classForName("com.obnonor.server.protocol.HandleEventExecutor")) : handleEventExecutorClass,
					new String[] { e.getClass().getName(), url, e.getMessage() })));
			// A RuntimeException is reported to the absorber in wrapped form but rethrown
			// unchanged, so callers see the original type.
			throw e;
		}

	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
