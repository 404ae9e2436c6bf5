package com.obnonor.server.messaging;

import java.util.Iterator;

/**
 * A handler may return any number of responses, including none, through the returned iterator.
 */
public interface RequestHandler {

	/**
	 * Returns the topics on which this subscriber wishes to receive messages.
	 */
	public Topic[] getTopics();

	/**
	 * This method will be called when a message is received that this 
	 * Responder can process.
	 * The message passed in through this method should be used to 
	 * create response Messages.  The response Messages should be 
	 * returned from the onRequest() method.  Because onRequest()
	 * returns an Iterator, more than one response Message can be sent.
	 */
	public Iterator onRequest(Message request);
}
