package com.obnonor.util;

import com.obnonor.exceptions.ObnonorException;

/**
 *  This exception signals a syntax error when resolving escape sequences.
 */
public class EscapeSyntaxException extends ObnonorException {

    /**
     * Message key used with the arguments passed to the constructor.
     */
    public final static String INVALID_ESCAPE_SEQUENCE = "invalidEscapeSequence";

    public EscapeSyntaxException(String messageID, String[] args) {
        super(messageID, args, (Throwable) null);
    }
}
