/*
 * A ParserException subtype, so any catch of ParserException also catches it. Every constructor
 * forwards its arguments unchanged to the ParserException constructor with the same parameter
 * list.
 */
package com.obnonor.xml;

import java.util.Locale;

public class EmptyDocumentException extends ParserException 
{
    /**
     * Package-private key, visible only to code in com.obnonor.xml.
     */
    static final String DOC_HAS_NO_START_TAG = "documentHasNoStartTag";

    public EmptyDocumentException( String key )
    {
        super(key);
    }

    public EmptyDocumentException( String key, Throwable cause )
    {
        super( key, cause);
    }

    public EmptyDocumentException( String key, String arg, Throwable cause )
    {
        super(key, arg, cause);
    }

    public EmptyDocumentException( String key, String arg )
    {
        super(key, arg);
    }

    public EmptyDocumentException( String key, String[] args )
    {
        super(key, args);
    }

    public EmptyDocumentException( String key, String[] args, Throwable cause)
    {
        super(key, args, cause);
    }

    public EmptyDocumentException( String key, String[] args, Throwable cause, Locale locale)
    {
        super(key, args, cause, locale);
    }
    
    public EmptyDocumentException( String key,  String[] args, Locale locale)
    {
        super(key, args, locale );
    }
}
