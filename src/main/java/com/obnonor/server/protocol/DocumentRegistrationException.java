/*
 * Groups failures of document registration under one exception type. Every constructor passes its
 * arguments unchanged to the ObnonorException constructor with the same shape. The constants below
 * supply the message ids.
 */
package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

public class DocumentRegistrationException extends ObnonorException
{

	/**
	 * These ids are package-private, so only classes in this package can pass them as msgId. The
	 * base exception resolves each id to its message text.
	 */
	static final String WRONG_DOCUMENT_REGISTRY_INSTANCE = "wrongDocRegistryInstance";
	static final String CANNOT_REGISTER_DOCUMENT_FOR_CLIENT = "cannotRegisterClientDocument";
	static final String MALFORMED_COMMAND = "malformedCommand";
	
	/**
	 * The overloads differ only in whether they take message arguments, a nested cause and a
	 * locale. Each one is forwarded as given.
	 */
	public DocumentRegistrationException(String msgId)
	{
		super(msgId);
	}

	public DocumentRegistrationException(String msgId, String msgArgument)
	{
		super(msgId, msgArgument);
	}

	public DocumentRegistrationException(String msgId, String arg1, Throwable nested)
	{
		super(msgId, arg1, nested);
	}

	public DocumentRegistrationException(String msgId, String[] args)
	{
		super(msgId, args);
	}

	public DocumentRegistrationException(String msgId, String[] args, Locale locale)
	{
		super(msgId, args, locale);
	}

	public DocumentRegistrationException(String msgId, String[] args, Throwable nested)
	{
		super(msgId, args, nested);
	}

	public DocumentRegistrationException(String msgId, String[] args, Throwable nested, Locale locale)
	{
		super(msgId, args, nested, locale);
	}

	public DocumentRegistrationException(String msgId, Throwable nested)
	{
		super(msgId, nested);
	}

}
