package com.obnonor.util;

import com.obnonor.exceptions.ObnonorException;

/**
 * This exception is generated when an escape sequence is not valid.
 */
public class EscapeSyntaxException extends ObnonorException {
/**
 * The message arguments are expected in this order: the invalid sequence, the source string, and
 * the start index of the sequence.
 */
public static final String INVALID_ESCAPE_SEQUENCE="invalidEscapeSequence"; // args: invalid sequence, source string, index of sequence start


/**
 * Creates the exception from a message id and its arguments.
 * @param msgId java.lang.String
 * @param args String[]
 */
public EscapeSyntaxException (String msgId, String[] args) {
	// The cast to Throwable picks the superclass constructor that takes a cause, and no cause is
	// given.
	super (msgId, args, (Throwable) null);
}
}
