package com.obnonor.client;

import com.obnonor.client.mco.Container;
import com.obnonor.client.mco.McoException;
import com.obnonor.client.mco.ParseResult;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.util.EscapeSyntaxException;
import com.obnonor.xml.Element;

/**
 * This per-session class provides the event firing capability in the client,
 * used any place where a command packaged in an URL needs to be processed.
 */
public class EventHandler implements NetServiceListener {
	/**
	 * URL schemes that are recognized when routing events.
	 */
	public static final String MCO_PREFIX = "mco://";
	public static final String CLASSPATH_PREFIX = "classpath://";
	public static final String MACRO_PREFIX = "macro://";

	public static final String ROOT_PANE = "rootPane";
	public static final String SERVICE_NAME = "EventHandler";

	/**
	 * The event currently being processed. It is overwritten by each fire or resolve call, so it
	 * is only meaningful during that call.
	 */
	private ClientEvent _clientEvent;

	private ClientSessionImpl _clientSession;

	EventHandler(ClientSessionImpl s) {
		_clientSession = s;
	}

	/**
	 * @return the ClientEvent associated with the event that is currently being
	 *         processed.
	 */
	public ClientEvent getClientEvent() {
		return _clientEvent;
	}

	/*
	 * NetServiceListener interface to handle file retrieval from the server.
	 */

	public void requestCompleted(String uri, HttpResponse response) {
		// Removes the glass pane that was pushed before the asynchronous request started.
		_clientSession.getDisplayService().popGlassPane();
	}

	public void requestFailed(String uri, NetServiceException exception) {
		_clientSession.getDisplayService().popGlassPane();

		// The failure is classed by whether the URI contains the classpath prefix, and that
		// decides which exception type is reported.
		if (uri.indexOf(CLASSPATH_PREFIX) == -1) {
			_clientSession.handleException(
					ExceptionContext.SERVER_EVENT_HANDLER_FAILURE, exception);
		} else {
			_clientSession.handleException(
					ExceptionContext.CLASSPATH_EVENT_HANDLER_FAILURE, exception);
		}
	}

	/*
	 * Mco resolution methods.
	 */

	/**
	 * Resolves an MCO argument string using the session's MCO argument parser.
	 * 
	 * @param argumentString
	 *            The object name of the target
	 * @param eventElement
	 *            The element that specified the event
	 * @param clientEvent
	 *            The ClientEvent to be fired
	 * 
	 * @return The resolved object
	 * 
	 * @exception McoException
	 * @exception EscapeSyntaxException
	 */
	public Object resolveMcoArgument(String argumentString,
			Element eventElement, ClientEvent clientEvent) throws McoException,
			EscapeSyntaxException {

		_clientEvent = clientEvent;

		return resolveMcoArgument(argumentString, eventElement);

	}

	/**
	 * Determines whether the specified event is targeted to a Container-managed
	 * MCO. This is determined by parsing out the container key and seeing
	 * if such a container is registered with the session. If so,
	 * then the event value is returned as-is; otherwise, works by determining
	 * if the event value is a string of the form objectName.methodName(). This
	 * is used to determine whether an event should be handled by the MCO
	 * resolver or not.
	 * 
	 * @param eventValue
	 *            The event to be qualified
	 * 
	 * @return A string representation of the object name, which is either the
	 *         event value itself if it was determined to be an MCO expression,
	 *         or null otherwise
	 */
	public String qualifyObjectUrl(String eventValue) {

		// Check if it has a container handler

		int prefixBoundary = eventValue.indexOf("://");

		// A "://" at index 0 is treated as having no prefix, so the value falls through to the
		// objectName.methodName() check.
		if (prefixBoundary > 0) {

			String prefix = eventValue.substring(0, prefixBoundary);

			Container container = _clientSession.getContainer(prefix);

			if (container != null) {

				if (container == _clientSession.getMacroContainer()) {

					if (eventValue.indexOf("(") == -1) {

						eventValue += ".execute()";

					}

				}

				// Any registered container prefix is accepted as-is, without further syntax
				// checks.
				return eventValue;

			}

		}

		// Otherwise accept objectName.methodName() calls on objects in the
		// system container

		int periodIndex = eventValue.indexOf(".");
		if (periodIndex == -1) {
			return null;
		}
		int parenIndex = eventValue.indexOf("(");
		// The first "(" must come after the first ".", so "f(a.b)" is rejected.
		if (parenIndex == -1 || parenIndex < periodIndex) {
			return null;
		}
		int questionIndex = eventValue.indexOf("?");
		// A "?" before the "(" marks a server URL with a query string, so the value is not treated
		// as a call.
		if (eventValue.endsWith(")")
				&& (questionIndex == -1 || questionIndex > parenIndex)) {
			String apiName = eventValue.substring(0, parenIndex);
			// The API name is everything before the last "." preceding the "(". For example,
			// "a.b.c()" gives "a.b", which must exist in the system container.
			apiName = apiName.substring(0, apiName.lastIndexOf("."));
			if (_clientSession.getSystemContainer().get(apiName) != null) {
				return eventValue;
			}
		}
		return null;

	}

	/*
	 * End mco resolution methods.
	 */

	/**
	 * Fires an event.
	 * 
	 * @param eventName
	 *            The identifier of the event
	 * @param eventValue
	 *            The target of the event, either an MCO, a server file, or a
	 *            classpath resource
	 * @param eventElement
	 *            The Element that specified the event firing
	 * @param clientEvent
	 *            The ClientEvent to be fired
	 * 
	 * @return The object returned by a successful event
	 */
	public Object fireEvent(String eventName, String eventValue,
			Element eventElement, ClientEvent clientEvent) {

		// Trim surrounding whitespace from the value
		eventValue = eventValue.trim();

		_clientSession.signalLog(clientEvent);

		Object returnValue = null;

		_clientEvent = clientEvent;

		String objectEvent = qualifyObjectUrl(eventValue);

		if (objectEvent != null) {

			try {

				// Both branches push a glass pane, and the finally block pops exactly one, so the
				// push and pop stay balanced even when the call throws.
				if (_clientSession.getApplicationContext()
						.displayWaitCursorForMcoCalls()) {
					_clientSession.getDisplayService().pushGlassPane();
				} else {
					// Push a glass pane without setting the wait cursor
					_clientSession.getDisplayService().pushGlassPane(null);
				}
				// Only McoException and EscapeSyntaxException are reported here. Any other runtime
				// exception propagates to the caller after the glass pane is popped.
				returnValue = handleObjectEvent(objectEvent, eventElement);

			} catch (McoException e) {

				_clientSession.handleException(
						ExceptionContext.MCO_EVENT_HANDLER_FAILURE, e);

			} catch (EscapeSyntaxException e) {
				_clientSession.handleException(
						ExceptionContext.MCO_EVENT_HANDLER_FAILURE, e);
			} finally {

				// Remove cursor and event blocking glass pane
				_clientSession.getDisplayService().popGlassPane();

			}

		} else if (eventValue.startsWith(CLASSPATH_PREFIX)) {

			try {
				// This pane is popped as soon as the call returns. The additional pane pushed
				// inside handleClasspathEvent stays up until requestCompleted or requestFailed
				// removes it.
				_clientSession.getDisplayService().pushGlassPane();
				handleClasspathEvent(eventName, eventValue);
			} finally {
				_clientSession.getDisplayService().popGlassPane();
			}

		} else {
			// Anything else is sent to the server, even if the eventValue is
			// empty
			handleServerEvent(eventValue, clientEvent);

		}

		// Only MCO events produce a return value. Classpath and server events run asynchronously
		// and return null.
		return returnValue;
	}

	/**
	 * Callback event handler for an MCO object.
	 * <p>
	 * The format of a callback string is "objectName.methodName(paramlist)".
	 * 
	 * @throws McoException
	 *             : if the callback string is malformed or the call fails
	 * @throws EscapeSyntaxException
	 *             : if syntax codes are misused
	 */
	Object handleObjectEvent(String eventValue, Element eventElement)
			throws McoException, EscapeSyntaxException {
		int openParenPos = eventValue.indexOf("(");
		int closeParenPos = eventValue.indexOf(")");
		int periodPos = eventValue.indexOf(".");
		// This validates only the first "(", ")" and "." positions. The full syntax is left to the
		// argument parser.
		if (openParenPos == -1 || closeParenPos == -1 || periodPos == -1
				|| periodPos >= openParenPos || openParenPos >= closeParenPos) {
			throw new McoException("badParameterString",
					new String[] { eventValue });
		}

		ParseResult parseResult = _clientSession.getMcoArgumentParser()
				.parseArgument(eventValue, 0, eventElement);
		return parseResult.getResultObject();
	}

	/**
	 * Private method used to resolve string MCO strings
	 */
	private Object resolveMcoArgument(String eventValue, Element eventElement)
			throws McoException, EscapeSyntaxException {
		ParseResult parseResult = _clientSession.getMcoArgumentParser()
				.parseArgument(eventValue, 0, eventElement);
		return parseResult.getResultObject();
	}

	/**
	 * Handle event that references a classpath resource
	 */
	private void handleClasspathEvent(String eventName, String eventValue) {
		// This push is matched by the pop in requestCompleted or requestFailed once the retrieval
		// finishes.
		_clientSession.getDisplayService().pushGlassPane();
		_clientSession.getNetService().retrieveAndProcessAsynchronously(
				eventValue, this);
	}

	/*
	 * Begin internal methods.
	 */

	/**
	 * Handle event that is to be processed by the server
	 * 
	 * @param eventValue
	 *            The URL to retrieve
	 * @param clientEvent
	 *            The ClientEvent to be fired
	 */
	private void handleServerEvent(String eventValue, ClientEvent clientEvent) {
		// The query string is joined with "?", with nothing, or with "&". For example, "a.jsp"
		// becomes "a.jsp?x=1", "a.jsp?" becomes "a.jsp?x=1", and "a.jsp?y=2" becomes
		// "a.jsp?y=2&x=1".
		if (eventValue.indexOf('?') == -1) {
			eventValue += ("?" + clientEvent.getQueryString());
		} else if (eventValue.endsWith("?")) {
			eventValue += clientEvent.getQueryString();
		} else {
			eventValue += ("&" + clientEvent.getQueryString());
		}
		// This glass pane stays up until the listener callback pops it.
		_clientSession.getDisplayService().pushGlassPane();
		NetServiceImpl ns = (NetServiceImpl) _clientSession.getNetService();
		HttpRequest request = ns.createHttpRequest(eventValue);
		// The request is switched to POST only when the net service reports this flag. Otherwise
		// the method set by createHttpRequest is kept.
		if (ns.getHttpRequestMethodCompatible()) {
			request.setRequestMethod("POST");
		}
		ns.retrieveAndProcessAsynchronously(request, this);
	}
}
