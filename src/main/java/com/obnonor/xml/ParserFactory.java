package com.obnonor.xml;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.Utils;

/**
 * Factory class for XML parsers.
 */
public class ParserFactory
{
    /** Name of the class that gets instantiated as the XML parser */
    private static final String PARSER_IMPL_CLASS = "com.obnonor.xml.ParserImpl";

    /** Class that gets instantiated as the XML parser */
    private static Class s_parserClass = null;

    private static Log s_log = LogFactory.getLog( "ParserFactory" );

    /**
     * Creates a new instance of an object that implements the <code>Parser</code>
     * interface, or returns null if it cannot be created.
     */
    public synchronized static Parser getParser( )
    {
        // The class is cached only after it is found. If the lookup fails it returns null, and the
        // next call tries again.
        if ( s_parserClass == null ) {
            s_parserClass = Utils.getClass( PARSER_IMPL_CLASS );
        }

        if ( s_parserClass == null ) {
            return null;
        }

        try {
            // Every call returns a new parser. Only the Class object is shared between calls.
            return ( Parser ) s_parserClass.newInstance( );
        }
        catch ( IllegalAccessException iae ) {
            s_log.exception( iae );
        }
        catch ( InstantiationException ie ) {
            s_log.exception( ie );
        }

        // Callers must handle null: it is returned when the class cannot be found or instantiated.
        return null;
    }
}
