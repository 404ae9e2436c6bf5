/*
 * Gives these failures a type of their own: it extends ParserException, so any catch of
 * ParserException also receives it, and each constructor forwards its arguments unchanged to the
 * ParserException constructor with the same parameters.
 */
package com.obnonor.xml;

import java.util.Locale;

public class EmptyDocumentException extends ParserException {
    /**
     * Message id with no access modifier, so only classes in com.obnonor.xml can pass it as msgId
     * to these constructors.
     */
    static final String DOC_HAS_NO_START_TAG = "documentHasNoStartTag";

    public EmptyDocumentException( String msg ) {
        super( msg );
    }

    public EmptyDocumentException( String msg, Throwable rootcause ) {
        super( msg, rootcause );
    }

    public EmptyDocumentException( String msgId, String param, Throwable exception ) {
        super( msgId, param, exception );
    }

    public EmptyDocumentException( String msgId, String param ) {
        super( msgId, param );
    }

    public EmptyDocumentException( String msgId, String[] params ) {
        super( msgId, params );
    }

    public EmptyDocumentException( String msgId, String[] params, Throwable exception ) {
        super( msgId, params, exception );
    }

    public EmptyDocumentException( String msgId, String[] params, Throwable exception, Locale uselocale ) {
        super( msgId, params, exception, uselocale );
    }

    public EmptyDocumentException( String msgId, String[] params, Locale uselocale ) {
        super( msgId, params, uselocale );
    }
}
