package com.obnonor.server.messaging.continuum;

/**
 * Central repository for Continuum Messaging System constants.
 * 
 */
public interface ContinuumConstants {
	/** constant value signalling that the msg is meant for IPv4 encoding. */
	final static byte IPV4 = (byte) 0;

	/** constant value signalling that the msg is meant for IPv6 encoding. */
	final static byte IPV6 = (byte) -1;

	/** constant for the current version of the messaging protocol.*/
	final static byte CONTINUUM_VERSION = (byte) 0;

	/**
	 * time value (in ms) for the latency tolerance of dispatchers.
	 */
	final static long LATENCY_TOLERANCE = 3750L;

	/** maximum payload size of a message. */
	final static int MAX_PAYLOAD_SIZE = 65472;

	/**
	 * timestamp taken when this class was loaded.
	 */
	final static long CLASSLOADER_ID = System.currentTimeMillis();
}
