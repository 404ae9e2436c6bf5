/*
 * Messaging exception thrown when a request gets no response, carrying the timeout and the
 * request's text.
 */
package com.obnonor.server.messaging;

public class RequestTimedOutException extends MessagingException
{
	private static final String TIMEOUT = "timeout";
			
	public RequestTimedOutException(Message request, long reqTimeout)
	{
		super( TIMEOUT, new String[]{ String.valueOf( reqTimeout ), request.toString() });
	}
}
