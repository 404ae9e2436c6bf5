package com.obnonor.server.resourcepool;

import com.obnonor.exceptions.ObnonorException;

/**
 * Thrown when a concrete ResourcePool fails to create or hand out
 * an underlying resource encapsulated within the pool.
 */
public class ResourceCreationException extends ObnonorException
{
	public static final String CHECKOUT_WHEN_SHUTDOWN = "checkoutFailPoolShutdown";

	public ResourceCreationException(String msg)
	{
		super(msg);
	}

	/**
	 * The arg parameter is accepted but not passed to the superclass, so only msg reaches
	 * ObnonorException.
	 */
	public ResourceCreationException(String msg, String arg)
	{
		super(msg);
	}
}
