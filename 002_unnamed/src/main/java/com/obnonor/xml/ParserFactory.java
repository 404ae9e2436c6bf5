package com.obnonor.xml;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.Utils;

/**
 * The static method <code>getParser( )</code> creates a new Parser by loading
 * the implementation class by name. It returns null if the class cannot be
 * loaded or instantiated.
 */
public class ParserFactory
{
    /**
     * The implementation is loaded by name at run time, so getParser returns null if this class is
     * missing from the class path.
     */
    private static final String PARSER_IMPL_CLASS = "com.obnonor.xml.gl";

    private static Class s_parserClass = null;
    private static Log s_log = LogFactory.getLog( "ParserFactory" );
    
    public static synchronized Parser getParser( )
    {
        if ( s_parserClass == null )
        {
            // A failed lookup is not cached, so each call tries to load the class again until it
            // succeeds.
            s_parserClass = Utils.getClass( PARSER_IMPL_CLASS );
        }

        if ( s_parserClass == null )
        {
            return null;
        }

        try
        {
            // Every call returns a new parser instance; only the Class object is cached.
            return (Parser)s_parserClass.newInstance( );
        }
        catch ( IllegalAccessException iae )
        {
            s_log.exception( iae );
        }
        catch ( InstantiationException ie )
        {
            s_log.exception( ie );
        }

        return null;
    }
}
