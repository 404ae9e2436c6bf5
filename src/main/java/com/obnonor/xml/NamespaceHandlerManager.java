package com.obnonor.xml;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Maintains a mapping between a namespace URI and its namespace handler.
 * The mapping is loaded from a properties file.
 */
public class NamespaceHandlerManager
{
    /** Name of the properties file specifying the namespace handlers */
    private static final String PROPERTIES_FILE = "com/obnonor/xml/NamespaceHandlerManager.properties";

    /** Singleton instance for this class. */
    private static NamespaceHandlerManager s_instance = null;

    /** Maps namespace URIs (the keys) to NamespaceHandler objects (the values). */
    private Hashtable _namespaceToHandlersMap = new Hashtable( );

    private Log _logger = LogFactory.getLog( "NamespaceHandlerManager" );

    /**
     * Lazily creates a single shared instance. The method is synchronized so that two threads
     * cannot both build one and load the config twice.
     */
    public static synchronized NamespaceHandlerManager getInstance( )
    {
        if ( s_instance == null ) {
            s_instance = new NamespaceHandlerManager( );
        }
        return s_instance;
    }

    private NamespaceHandlerManager( )
    {
        // load property files
        loadConfig( );
    }

    /**
     * Hands the supplied parser, which is pointing at a start tag, off to the
     * NamespaceHandler registered for the namespace of that tag.
     *
     * @param parser The parser positioned on the start tag
     * @param parent Element that the parsed Element belongs to
     * @throws IllegalArgumentException The namespace of the current tag has no registered handler.
     */
    public void dispatch( ParserImpl parser, Element parent, DocumentImpl ownerDoc, DocumentRegistry registry, Vector parserListeners ) throws IllegalArgumentException, ParserException
    {
        // The namespace must already be registered, otherwise the caller gets
        // IllegalArgumentException rather than a ParserException.
        if ( isNamespaceRegistered( parser.getNamespace( ) ) ) {
            NamespaceHandler handler = ( NamespaceHandler ) _namespaceToHandlersMap.get( parser.getNamespace( ) );
            handler.receiveDispatch( parser, parent, ownerDoc, registry, parserListeners );
        }
        else
            throw new IllegalArgumentException( "The namespace supplied is not valid." );
    }

    /**
     * Dispatches the element to the handler for its namespace so that it can be
     * processed as an instruction.
     *
     * @param elem The element to be processed as an instruction with the supplied registry.
     * @param registry The registry passed on to the handler.
     * @throws IllegalArgumentException The namespace of <code>elem</code> has no registered handler.
     */
    public void dispatch( Element elem, DocumentRegistry registry ) throws IllegalArgumentException, ParserException
    {
        if ( isNamespaceRegistered( elem.getNamespaceUri( ) ) ) {
            NamespaceHandler handler = ( NamespaceHandler ) _namespaceToHandlersMap.get( elem.getNamespaceUri( ) );
            try {
                handler.receiveDispatch( elem, registry );
            }
            catch ( ObnonorException ne ) {
                // No parser position is available here, so -1 is passed for both line and column.
                throw new ParserException( ParserException.NAMESPACE_HANDLER_FAILURE, new String[] { handler.getClass( ).getName( ), "-1", "-1" }, ne );
            }
        }
        else
            throw new IllegalArgumentException( "The namespace supplied [" + elem.getNamespaceUri( ) + "] is not valid." );
    }

    /**
     * Find out if a handler is registered for a namespace.
     * @param ns The namespace you want to ask about.
     */
    public boolean isNamespaceRegistered( String ns )
    {
        // A namespace counts as registered only when its handler is non-null.
        return ( _namespaceToHandlersMap.get( ns ) != null );
    }

    /**
     * Asks the namespace handler for the given namespace if it supports the given localName.
     * Returns false if no handler is registered for the namespace.
     */
    public boolean isTagHandled( String ns, String localName )
    {
        NamespaceHandler handler = ( NamespaceHandler ) _namespaceToHandlersMap.get( ns );

        if ( handler == null )
            return false;

        return handler.isTagHandled( localName );
    }

    /**
     * Passes a tag that is not handled in its namespace on to the handler of that namespace.
     *
     * @param e The element with the unhandled tag.
     * @throws ParserException If no handler is registered for the namespace, or the handler fails.
     */
    public void handleUnknownTagInNamespace( Element e, DocumentRegistry registry ) throws ParserException
    {
        NamespaceHandler handler = ( NamespaceHandler ) _namespaceToHandlersMap.get( e.getNamespaceUri( ) );
        if ( handler == null ) {
            // Without a handler, the serialized element is passed in place of a class name as the
            // first message parameter.
            throw new ParserException( ParserException.NAMESPACE_HANDLER_FAILURE, new String[] { e.toXml( true ), "-1", "-1" } );
        }
        else {
            try {
                handler.handleUnknownTagInNamespace( e, registry );
            }
            catch ( ParserException pe ) {
                // Rethrown as is, so a ParserException from the handler is not wrapped a second
                // time.
                throw pe;
            }
            catch ( ObnonorException ne ) {
                throw new ParserException( ParserException.FAILURE_TO_EXECUTE_INSTRUCTION, ne );
            }
        }
    }

    private void loadConfig( )
    {
        ClassLoader cl = getClass( ).getClassLoader( );
        InputStream is = null;
        if ( cl == null )
            is = ClassLoader.getSystemResourceAsStream( PROPERTIES_FILE );
        else
            is = cl.getResourceAsStream( PROPERTIES_FILE );
        Properties props = new Properties( );
        try {
            props.load( is );
        }
        catch ( IOException ioe ) {
            ioe.printStackTrace( );
        }
        // The value has the form "namespaceUri className, namespaceUri className". Entries are
        // split on commas, and each entry is split on spaces.
        String value = props.getProperty( "NamespaceHandlerManager.namespaces" );
        StringTokenizer toker = new StringTokenizer( value, "," );
        while ( toker.hasMoreTokens( ) ) {
            String namespace = null;
            String classname = null;
            String token = toker.nextToken( ).trim( );
            StringTokenizer innerToker = new StringTokenizer( token, " " );
            while ( innerToker.hasMoreTokens( ) ) {
                String innerToken = innerToker.nextToken( ).trim( );
                // Repeated spaces produce no empty tokens with StringTokenizer; this check guards
                // against them anyway.
                if ( "".equals( innerToken ) ) continue;
                // The first word is the namespace and the second is the class name. Any further
                // words in the entry are ignored.
                if ( namespace != null ) {
                    classname = innerToken;
                    break;
                }
                namespace = innerToken;
            }
            if ( namespace == null ) continue;
            // With duplicates, the first entry in the file wins and later ones are only logged.
            if ( _namespaceToHandlersMap.get( namespace ) != null ) {
                _logger.error( "The handler for namespace " + namespace + " is defined twice, the first one will take precedence." );
                continue;
            }
            NamespaceHandler h = getHandlerFromClassname( classname );
            if ( h != null )
                _namespaceToHandlersMap.put( namespace, h );
        }
    }

    /** Register the given NamespaceHandler for the given namespace */
    public void setHandlerForNamespace( String namespace, NamespaceHandler handler )
    {
        // Same rule as the config file: an existing registration is never replaced.
        if ( _namespaceToHandlersMap.get( namespace ) != null ) {
            _logger.error( "The handler for namespace " + namespace + " is defined twice, the first one will take precedence." );
            return;
        }
        _namespaceToHandlersMap.put( namespace, handler );
    }

    private NamespaceHandler getHandlerFromClassname( String classname )
    {
        Class handlerClass = null;
        ClassLoader cl = NamespaceHandlerManager.class.getClassLoader( );
        try {
            // A null class loader means the bootstrap loader, so loading goes through
            // Class.forName instead.
            if ( cl == null ) // system class loader is being used
                handlerClass = Class.forName( classname );
            else
                handlerClass = cl.loadClass( classname );
        }
        catch ( ClassNotFoundException cnfe ) {
            _logger.exception( "Could not load class: " + classname, cnfe );
            return null;
        }
        // first try to get an instance from the getInstance() method
        Method getInstanceMethod = null;
        try {
            // A public static getInstance() is preferred over the constructor, which lets a
            // handler be a singleton.
            getInstanceMethod = handlerClass.getMethod( "getInstance", null );

            Object o = getInstanceMethod.invoke( null, null );
            // A null result passes this check and is returned as null.
            if ( o != null && !( o instanceof NamespaceHandler ) ) {
                _logger.error( "The class " + classname + " must be an " +
                               "instance of NamespaceHandler" );
                return null;
            }
            return ( NamespaceHandler ) o;
        }
        catch ( NoSuchMethodException nsme ) {
            // we'll just try making an instance with the no-arg constructor
        }
        catch ( SecurityException se ) {
            _logger.exception( "An error occured while accessing the getInstance( ) method of " + classname, se );
        }
        catch ( IllegalArgumentException iae ) {
            _logger.exception( "An error occured while invoking getInstance( ) on the namespace handler " + classname, iae );
        }
        catch ( InvocationTargetException ite ) {
            _logger.exception( "An error occured while invoking getInstance( ) on the namespace handler " + classname, ite );
        }
        catch ( IllegalAccessException iae ) {
            _logger.exception( "An error occured while invoking getInstance( ) on the namespace handler " + classname, iae );
        }

        // fall back to the no-arg constructor
        try {
            // Reached when getInstance is missing or failed to run; the class is then created with
            // its no-arg constructor.
            Object o = handlerClass.newInstance( );
            if ( o != null && !( o instanceof NamespaceHandler ) ) {
                _logger.error( "The class " + classname + " must be an " +
                               "instance of NamespaceHandler" );
                return null;
            }
            return ( NamespaceHandler ) o;
        }
        catch ( InstantiationException ie ) {
            _logger.exception( "An error occured while trying to instantiate the namespace handler using the no-arg constructor of the class " + classname, ie );
        }
        catch ( IllegalAccessException iae ) {
            _logger.exception( "An error occured while trying to instantiate the namespace handler using the no-arg constructor of the class " + classname, iae );
        }

        // Null means no handler could be created. Every failure has been logged before this point.
        return null;
    }
}
