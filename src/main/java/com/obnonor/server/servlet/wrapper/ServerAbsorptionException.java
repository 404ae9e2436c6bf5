/*
 * Exception thrown when the XML absorption splitter cannot start its server-side parse. Each
 * constructor passes a message id, with optional string arguments and a cause, unchanged to
 * ObnonorRuntimeException.
 */
package com.obnonor.server.servlet.wrapper;

import com.obnonor.exceptions.ObnonorRuntimeException;

public class ServerAbsorptionException extends ObnonorRuntimeException
{
	/**
	 * Package-private message ids. The splitter passes one of them with the string "true" or
	 * "false", which tells whether an xinclude id was given.
	 */
	static final String SUBMIT_TO_THREAD_POOL_FAILED = "threadPoolSubmitFail";
	static final String GET_SYNCHRONIZED_DATASETS_FAILED = "getSynchronizedDatasetsFailed";
	static final String FAILURE_TO_CONSTRUCT_SYNTAX_SHORTCUT_LISTENER = "syntaxShortcutListenerInstantiationFailed";
	
	public ServerAbsorptionException(String msgId)
	{
		super(msgId);
	} // ServerAbsorptionException()

	public ServerAbsorptionException(String msgId, Throwable t)
	{
		super(msgId, t);
	} // ServerAbsorptionException()

	public ServerAbsorptionException(String msgId, String arg)
	{
		super(msgId, arg);
	} // ServerAbsorptionException()

	public ServerAbsorptionException(String msgId, String[] args)
	{
		super(msgId, args);
	} // ServerAbsorptionException()

	public ServerAbsorptionException(String msgId, String arg, Throwable t)
	{
		super(msgId, arg, t);
	} // ServerAbsorptionException()

	public ServerAbsorptionException(String msgId, String[] args, Throwable t)
	{
		super(msgId, args, t);
	} // ServerAbsorptionException()
} // class ServerAbsorptionException
