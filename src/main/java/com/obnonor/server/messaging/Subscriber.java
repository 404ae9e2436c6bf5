package com.obnonor.server.messaging;

/**
 * This interface is in the messaging API to allow clients of Obnonor
 * to listen for incoming messages for a given topic.
 * 
 */
public interface Subscriber {

	/**
	 * Returns the topics on which this subscriber wishes to receive messages.
	 */
	public Topic[] getTopics();

	/**
	 * This method will be called when a message is received that this Subscriber is
	 * interested in.
	 */
	public void onMessage(Message message);
}
