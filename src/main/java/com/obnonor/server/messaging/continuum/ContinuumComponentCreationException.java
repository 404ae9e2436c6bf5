package com.obnonor.server.messaging.continuum;

import com.obnonor.server.messaging.MessagingComponentCreationException;

/**
 * exception thrown when creation of Continuum dispatcher or receiver fails.
 * 
 */
public class ContinuumComponentCreationException extends MessagingComponentCreationException {

	/**
	 * create a new ContinuumComponentCreationException
	 * 
	 * @param msgId - message id of a resource string describing the error.
	 */
	public ContinuumComponentCreationException(String msgId) {
		// The message id is kept as given and resolved later through the base class, so it should
		// match one of the resource ids declared below.
		super(msgId);
	}

	/**
	 * create a new ContinuumComponentCreationException
	 * 
	 * @param msgId - message id of a resource string describing the error.
	 * @param arg - single argument to filter to a format string with msgId.
	 */
	public ContinuumComponentCreationException(String msgId, String arg) {
		// The single argument fills the format string that msgId names, for example an address or
		// a class name.
		super(msgId, arg);
	}

	/**
	 * create a new ContinuumComponentCreationException
	 * 
	 * @param msgId - message id of a resource string describing the error.
	 * @param args - the set of arguments to filter to a format string with msgID.
	 */
	public ContinuumComponentCreationException(String msgId, String[] args) {
		super(msgId, args);
	}

	/**
	 * create a new ContinuumComponentCreationException
	 * 
	 * @param msgId - message id of a resource string describing the error.
	 * @param t - nested exception.
	 */
	public ContinuumComponentCreationException(String msgId, Throwable t) {
		// The nested cause is kept so the original failure, such as an UnknownHostException, stays
		// visible to callers.
		super(msgId, t);
	}

	/**
	 * create a new ContinuumComponentCreationException
	 * 
	 * @param msgId - message id of a resource string describing the error.
	 * @param arg - single arg.
	 * @param t - nested exception.
	 */
	public ContinuumComponentCreationException(String msgId, String arg, Throwable t) {
		super(msgId, arg, t);
	}

	/**
	 * create a new ContinuumComponentCreationException
	 * 
	 * @param msgId - message id of a resource string describing the error.
	 * @param args - array of args.
	 * @param t - nested exception.
	 */
	public ContinuumComponentCreationException(String msgId, String[] args, Throwable t) {
		// This form joins a formatted message with a cause; the factory uses the single-argument
		// version to report which class failed.
		super(msgId, args, t);
	}
	
	/** resource message id used if the pluggable receiver or dispatcher couldn't be created.  */
	public final static String CLASS_INSTANTIATION_FAILURE = "classInstantiationFailure";

	/** resource message id for an I/O exception.  */
	public final static String IO_EXCEPTION = "ioException";

	/** resource message id for an invalid multicast address. */
	public final static String INVALID_MULTICAST_ADDRESS = "invalidMulticastAddress";

	/** resource message id for an invalid subnet mask. */
	public final static String INVALID_SUBNET_MASK = "invalidSubnetMask";

	/** resource message id for an invalid bind address */
	public final static String INVALID_BIND_ADDRESS = "invalidBindAddress";

	/** resource message id for an unknown host */
	public final static String UNKNOWN_HOST = "unknownHost";
}
