/*
 * Process-wide map from session id to a Vector of parser listeners, with every method synchronized
 * on the class. Adding creates the Vector on first use and ignores a listener already present by
 * equals. Removal returns the listener only when it was found, otherwise null, and leaves an empty
 * Vector in place. removeAll drops the entry and returns its Vector, or null.
 */
package com.obnonor.server.protocol.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ParserListenerRegistry
{
    private static Map _sessionIdToListeners = new HashMap ();

	public static synchronized Vector getParserListenersForSession (String sessionId)
	{
		// Returns the stored Vector itself, so later adds and removes for the session show up in
		// it; null if none was ever added.
		return (Vector)
			_sessionIdToListeners.get (sessionId);
	}

	public static synchronized void addParserListenerForSession (
		String sessionId,
		Object listener
	)
	{
		Vector listeners = (Vector) _sessionIdToListeners.get (sessionId);
		if ( listeners == null )
		{
			listeners = new Vector();
			_sessionIdToListeners.put( sessionId, listeners );
		}

		if ( !listeners.contains( listener ) )
		{
			listeners.addElement( listener );
		}
	}

	public static synchronized Object removeParserListenerForSession (
		String sessionId,
		Object listener
	)
	{
		Vector listeners = (Vector) _sessionIdToListeners.get( sessionId );
		if( listeners != null )
		{
			boolean removed = listeners.remove( listener );
			if ( removed  )
			{
				return listener;
			}
		}
		
		return null;
	}

	public static synchronized Vector removeAllParserListenersForSession (
		String sessionId
	)
	{
		Vector listeners = (Vector)
			_sessionIdToListeners.remove (sessionId);
		return listeners;
	}
}
