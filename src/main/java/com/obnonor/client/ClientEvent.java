package com.obnonor.client;

import com.obnonor.util.UrlUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class carries string parameters, which are sent to the server as a query string, and object
 * attributes, which stay on the client.
 */
public class ClientEvent {
	private Object _source = null;
	private Hashtable _parameters = new Hashtable();
	/**
	 * Attribute access is not synchronized on the event, unlike parameter access. Hashtable's own
	 * locking is all it has, and a null name or value passed to setAttribute throws instead of
	 * being ignored.
	 */
	private Hashtable _attributes = new Hashtable();

	/**
	 * Constructs a ClientEvent.
	 * 
	 * @param source
	 *            The Object that serves as the source of this event.
	 */
	public ClientEvent(Object source) {
		_source = source;
	}

	/**
	 * @return the event source.
	 */
	public Object getSource() {
		return _source;
	}

	/**
	 * Fetches the ClientEvent parameter value that maps to the specified name
	 * or null if the name doesn't exist.
	 * 
	 * @param paramName
	 *            The parameter name to search for
	 */
	public synchronized String getParameter(String paramName) {
		return (String) _parameters.get(paramName);
	}

	/**
	 * Enumerates all the parameter names.
	 */
	public synchronized Enumeration getParameterNames() {
		return _parameters.keys();
	}

	/**
	 * Adds or replaces a parameter with the specified name and value. If the
	 * specified name or value are null, the parameter is dropped.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @param value
	 *            The value for the parameter.
	 */
	public synchronized void setParameter(String name, String value) {
		// Hashtable rejects null keys and values, so pairs containing a null are silently dropped
		// instead of throwing.
		if (name == null || value == null) {
			return;
		}
		_parameters.put(name, value);
	}

	/**
	 * Creates an url query string (name=value&name2=value2&...) based on the
	 * parameter name and value pairs. Both name and value will be url-encoded.
	 * The empty (0-length) string is returned if no parameters are specified.
	 * Doesn't include the question mark before the query string.
	 */
	public synchronized String getQueryString() {
		String retVal = "";
		// The parameter order follows Hashtable enumeration order, not insertion order. For
		// example, a=1 and b=2 may come out as "b=2&a=1".
		Enumeration keys = _parameters.keys();
		boolean includeAmp = false;
		while (keys.hasMoreElements()) {
			String name = (String) keys.nextElement();
			String value = (String) _parameters.get(name);
			if (!includeAmp) {
				retVal += (UrlUtils.encode(name) + "=" + UrlUtils.encode(value));
			} else {
				retVal += ("&" + UrlUtils.encode(name) + "="
						+ UrlUtils.encode(value));
			}
			// Every pair after the first is prefixed with "&", so there is no leading or trailing
			// separator.
			includeAmp = true;
		}
		return retVal;
	}

	/**
	 * An attribute is an arbitrary object associated with a ClientEvent.
	 * Unlike ClientEvent parameters, which are string values that are carried
	 * across HTTP, attributes can be any arbitary Java object, but are not
	 * carried across HTTP. They can be used to communicate transient state
	 * within the client.
	 */
	public Object getAttribute(String name) {
		return _attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		_attributes.put(name, value);
	}

	/**
	 * The exception a failed request ended with, kept as the attribute "failureCause".
	 */
	public void setFailureCause(Exception cause) {
		setAttribute("failureCause", cause);
	}

	/**
	 * The string form is the query string, so an event with no parameters prints as "".
	 */
	public String toString() {
		return getQueryString();
	}

	/**
	 * SubcomponentNames provides the names of window subcomponents that can
	 * be reported as the source of an event:
	 * <UL>
	 * <LI>WINDOW_CLOSE : Indicates that the source of the event was the window 
	 *		close button. </LI>
	 * <LI>WINDOW_MINIMIZE : Indicates that the source of the event was the 
	 *		window minimize button. </LI>
	 * <LI>WINDOW_MAXIMIZE : Indicates that the source of the event was the 
	 *		window maximize button. </LI>
	 * <LI>WINDOW_TITLEBAR : Indicates that the source of the event was the 
	 *		window title bar. </LI>
	 * </UL>
	 * @see com.obnonor.client.ClientEvent
	 *
	 */
	public static class SubcomponentNames {
		/** Indicates that the the window close button has been pressed. */
		public static final String WINDOW_CLOSE = "Close Button";

		/** Indicates that the window minimize button has been pressed. */
		public static final String WINDOW_MINIMIZE = "Minimize Button";

		/** Indicates that the window maximize button has been pressed. */
		public static final String WINDOW_MAXIMIZE = "Maximize Button";

		/** Indicates that the window title bar has been pressed. */
		public static final String WINDOW_TITLEBAR = "Titlebar";
	}
}
