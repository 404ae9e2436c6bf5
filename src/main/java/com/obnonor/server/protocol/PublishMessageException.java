/*
 * Reports failures while publishing messages. Every constructor forwards its message id,
 * arguments, nested cause and locale unchanged to the matching ObnonorException constructor.
 */
package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

public class PublishMessageException extends ObnonorException
{

	public PublishMessageException(String msgId, String[] args, Locale locale)
	{
		super(msgId, args, locale);
	}

	public PublishMessageException(String msgId)
	{
		super(msgId);
	}

	public PublishMessageException(String msgId, String msgArgument)
	{
		super(msgId, msgArgument);
	}

	public PublishMessageException(String msgId, Throwable nested)
	{
		super(msgId, nested);
	}

	public PublishMessageException(String msgId, String[] args)
	{
		super(msgId, args);
	}

	public PublishMessageException(String msgId, String arg, Throwable nested)
	{
		super(msgId, arg, nested);
	}

	public PublishMessageException(String msgId, String[] args, Throwable nested)
	{
		super(msgId, args, nested);
	}

	public PublishMessageException(String msgId, String[] args, Throwable nested, Locale obnonorLocale)
	{
		super(msgId, args, nested, obnonorLocale);
	}

	/**
	 * This is a message id meant as the msgId argument. The base exception resolves it to text,
	 * with any arguments.
	 */
	static final String ERROR_OCCURED_DURING_PUBLISH = "errorOcurredDuringPublish";

}
