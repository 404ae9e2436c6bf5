/*
 * Exception thrown by MethodCallChain when a chain is malformed, has no methods, or has a method
 * count that differs from its argument arrays. It is also thrown when a target is null or a method
 * is missing, inaccessible or throws. The constants are message ids passed to ObnonorException
 * together with string arguments.
 */
package com.obnonor.server.util;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

public class MethodCallException extends ObnonorException {
	public static final String MALFORMED = "malformed";
	public static final String NO_METHODS_FOUND					= "noMethodsFound";
	public static final String METHODS_NUM_DIFFERS_FROM_ARG_ARRAYS = "methodsAndArgsSizeDiffError";
	public static final String ARGS_DIFFER_FROM_TYPES 				= "argsAndTypesSizeDiffError";
	public static final String NO_SUCH_METHOD					 	= "noSuchMethod";
	public static final String ILLEGAL_ACCESS					 	= "illegalAccess";
	public static final String METHOD_THREW_EXCEPTION 				= "methodException";
	public static final String NULL_INVOCATION_TARGET 				= "nullTarget";
	public static final String RETURN_VALUE_DESERIALIZATION_ERROR 	= "deserializationError";
	public static final String UNEXPECTED_EXCEPTION 				= "unexpectedException";


	//********************************  CONSTRUCTORS ***************************************
	public MethodCallException(String msgId, String[] args, Locale locale) {
		// Passes a null cause with the caller's locale.
		super(msgId, args, null, locale);
	}

	public MethodCallException(String msgId) {
		// Uses an empty argument array, not null.
		super(msgId, new String[] {}, (Throwable) null);
	}

	public MethodCallException(String msgId, String msgArgument) {
		super(msgId, new String[] { msgArgument });
	}

	public MethodCallException(String msgId, Throwable cause) {
		super(msgId, new String[] {}, cause);
	}

	public MethodCallException(String msgId, String[] args) {
		super(msgId, args, (Throwable) null);
	}
	
	public MethodCallException(String msgId, String arg, Throwable cause) {
		// Wraps the single argument in an array and uses the default locale.
		super(msgId, new String[] { arg }, cause, Locale.getDefault());
	}
	
	public MethodCallException(String msgId, String[] args, Throwable cause) {
		super(msgId, args, cause, Locale.getDefault());
	}


}
