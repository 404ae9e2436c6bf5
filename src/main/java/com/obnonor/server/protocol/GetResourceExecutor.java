/*
 * Takes a url attribute from the command element, checks that it is present and parses it, then
 * hands the request and response to the request proxy service. A missing attribute, a malformed
 * URL and an I/O failure while proxying each become a ServerProtocolException with its own message
 * id.
 */
package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.proxy.RequestProxyService;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.session.ServerSession;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Proxy requests to resources on behalf of the client.
 * 
 * The request is transferred to the RequestProxyService
 */
public class GetResourceExecutor extends ServerProtocolExecutor {
	static Class requestProxyServiceClass;

	public void executeCommand(Element element, DocumentRegistry registry,
			ObnonorServletRequestWrapper request,
			ObnonorServletResponseWrapper response, ServerSession session)
			throws ObnonorException {
		// The session is touched before validation, so it is touched even when the command is
		// rejected.
		touchSession(session);

		String urlString = element.getAttribute("url");
		// An element with no url attribute fails with missingAttribute and the arguments "url" and
		// the executor name.
		if (urlString == null) {
			throw new ServerProtocolException(
					"missingAttribute", new String[] {
							"url", "GetResourceExecutor" });
		}
		URL url = null;
		try {

			// A string without a known protocol, such as "docs/a.xml", throws
			// MalformedURLException. That produces malformedAttribute with the raw string among
			// its arguments.
			url = new URL(urlString);

		} catch (MalformedURLException e) {

			throw new ServerProtocolException(
					"malformedAttribute", new String[] {
							"url", urlString,
							"GetResourceExecutor" }, e);

		}
		// The proxy service is looked up through ServiceManager on every call. Only its Class
		// object is cached.
		RequestProxyService rps = (RequestProxyService) ServiceManager.getServiceByInterface(requestProxyServiceClass == null ? (requestProxyServiceClass = classForName("com.obnonor.server.proxy.RequestProxyService")) : requestProxyServiceClass);
		try {

			rps.proxyRequest(url, request, response);

		} catch (IOException e) {
			// The IOException is kept as the nested cause, together with the original URL string.
			throw new ServerProtocolException(
					"failedToProxyUrl", urlString, e);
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
