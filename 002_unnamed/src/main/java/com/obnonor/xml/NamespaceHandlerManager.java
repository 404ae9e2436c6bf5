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
 * A singleton that maps each namespace URI to its handler. The map is filled from a properties
 * file on first use, and setHandlerForNamespace can add more.
 */
public class NamespaceHandlerManager
{    
    private static final String PROPERTIES_FILE = "com/obnonor/xml/NamespaceHandlerManager.properties";
    private static NamespaceHandlerManager s_instance = null;
    
    private Hashtable _namespaceToHandlersMap = new Hashtable( );
    private Log _logger = LogFactory.getLog( "NamespaceHandlerManager" );
    
    /**
     * Static method returns singleton instance of this class
     */
    public static synchronized NamespaceHandlerManager getInstance( )
    {
        // getInstance is synchronized, so this check cannot create two instances at once.
        if ( s_instance == null )
            s_instance = new NamespaceHandlerManager( );

        return s_instance;
    }

    private NamespaceHandlerManager( )
    {
        loadConfig( );
    }

	/**
	 * Called from the parser to hand the current tag to the handler
	 * registered for its namespace.
	 */
    public void dispatch(gl parser, Element element, XmlDocumentImpl theDocument, 
		DocumentRegistry docRegistry, Vector attr) throws ParserException
    {
        // If this is not a valid namespace then throw an exception
        if ( isNamespaceRegistered( parser.getCurrentNamespaceUri( ) ) == false )
            throw new IllegalArgumentException( "The namespace supplied is not valid." );

		// Fails with NullPointerException if the handler was registered as null, which happens
		// when its class could not be loaded.
		NamespaceHandler handler = (NamespaceHandler) _namespaceToHandlersMap.get( parser.getCurrentNamespaceUri( ) );
		handler.receiveDispatch( parser, element, theDocument, docRegistry, attr );
	}

	/**
	 * Dispatches an element to the handler registered for its namespace.
	 */
    public void dispatch( Element element, DocumentRegistry docRegistry )
        throws ParserException
    {
        // If this is not a valid namespace then throw an exception
        if ( isNamespaceRegistered(element.getNamespaceUri( )) == false )
        {
            throw new IllegalArgumentException( "The namespace supplied [" + element.getNamespaceUri( )+ "] is not valid." );
        }
        
		NamespaceHandler handler = (NamespaceHandler)_namespaceToHandlersMap.get( element.getNamespaceUri( ) );

        try
        {
            handler.receiveDispatch( element, docRegistry );
        }
        catch ( ObnonorException ne )
        {
            // Element dispatch has no parser position to report, so -1 is used for both line and
            // column.
            throw new ParserException( ParserException.NAMESPACE_HANDLER_FAILURE,
                new String [] {handler.getClass( ).getName(), "-1", "-1"}, ne );
        }
    }
    
    /**
     * Allows outsiders to determine if namespace has a handler loaded.
     */ 
    public boolean isNamespaceRegistered( String namespaceUri )
    {
        return (_namespaceToHandlersMap.get( namespaceUri ) != null );
    }
    
    public boolean isTagHandled( String namespaceUri, String localName )
    {
        NamespaceHandler handler = (NamespaceHandler)_namespaceToHandlersMap.get( namespaceUri );

        if ( handler == null )
            return false;
            
		return handler.isTagHandled( localName );
    } 
    
    public void handleUnknownTagInNamespace( Element element, DocumentRegistry docRegistry )
        throws ParserException
    {
		NamespaceHandler handler = (NamespaceHandler)_namespaceToHandlersMap.get( element.getNamespaceUri( ) );

        // When no handler is registered, the exception message carries the element's XML in place
        // of a handler class name.
        if ( handler == null )
            throw new ParserException(ParserException.NAMESPACE_HANDLER_FAILURE,
                new String [] { element.toXml( true ), "-1", "-1" } );
		try
        {
            handler.handleUnknownTagInNamespace( element, docRegistry );
		}
        catch ( ParserException pe )
        {
            throw pe;
        }
        catch ( ObnonorException ne )
        {
            throw new ParserException(ParserException.FAILURE_TO_EXECUTE_INSTRUCTION, ne);
        }
    }
    
    /**
     * Reads entries of the form "uri className" separated by commas. For example, "urn:a com.x.H,
     * urn:b com.y.K" gives two mappings. When a URI appears twice, the first entry is kept.
     */
    private void loadConfig( )
    {
		ClassLoader cl = getClass( ).getClassLoader( );
		InputStream is;
		if ( cl == null ) 
			is = ClassLoader.getSystemResourceAsStream( PROPERTIES_FILE );
		else
			is = cl.getResourceAsStream( PROPERTIES_FILE );
			
		Properties prop = new Properties( );
		
		try 
		{
			// If the resource is missing, is is null and load throws NullPointerException, which
			// this catch does not handle.
			prop.load( is ); 
		}
		catch ( IOException e ) 
		{ 
			e.printStackTrace( ); 
		}
		
		// grab the string property that contains the namespaces
		// in the following form:
		// {namespace_url classname, namespace_url classname, ..., }
		String namespaceList = prop.getProperty( "NamespaceHandlerManager.namespaces" );
		
		// put the namespace-handler associates into the hashtable
		StringTokenizer tokenizer = new StringTokenizer( namespaceList, "," );
		while ( tokenizer.hasMoreTokens( ) )
		{
            String token = null;
            String namespaceUrl = null;
            String className = null;

            // For each namespace/class entry grab to delimited
            // values from the list
            token = tokenizer.nextToken( ).trim( );

            // Splitting on spaces and skipping empty tokens lets any number of spaces separate the
            // URI from the class name. Any tokens after the class name are ignored.
            StringTokenizer tokenizer2 = new StringTokenizer( token, " ");

            while ( tokenizer2.hasMoreTokens( ) )
            {
                token = tokenizer2.nextToken( ).trim( );

                // Skip empty tokens
                if ( token.equals("") )
                    continue;

                if ( namespaceUrl == null )
                {
                    namespaceUrl = token;
                }
                // The token after the namespaceUrl is the class name
                else
                {
                    className = token;
                    break;
                }
            }

            if ( namespaceUrl == null )
                continue;

            // An entry that holds only a URI leaves className null; getHandlerFromClassname is
            // then called with null.
            if ( _namespaceToHandlersMap.get( namespaceUrl ) != null )
            {
                _logger.error("The handler for namespace " + namespaceUrl +
                    " is defined twice, the first one will take precedence.");
            }
            else
            {
                // pass the name of the class in to get the actual namespace handler
                NamespaceHandler handler = getHandlerFromClassname( className );
                // A handler that failed to load is not stored, so isNamespaceRegistered returns
                // false for it.
                if ( handler != null )
                    _namespaceToHandlersMap.put( namespaceUrl, handler );
            }
        }
    }
    /**
     * The first registration wins, so a second call for the same namespace is ignored apart from
     * an error in the log.
     */
    public void setHandlerForNamespace( String namespace, NamespaceHandler handler )
    {
        if ( _namespaceToHandlersMap.get( namespace ) != null )
        {
            _logger.error("The handler for namespace " + namespace + 
            " is defined twice, the first one will take precedence.");
        }
        else
        {
            _namespaceToHandlersMap.put( namespace, handler);
        }
    }
    /*
     * Takes a classname string as a parameter, tries to instantiate
     * a NamespaceHandler specified by the classname string
     * Returns the generated NamespaceHandler or null if an error occurs.
     */
    private NamespaceHandler getHandlerFromClassname(String className)
    {
        Class cls = null;
        Object obj = null;

        // Classes are loaded through this class's own loader, so handler classes must be visible
        // to it.
        ClassLoader classLoader = NamespaceHandlerManager.class.getClassLoader();

        // Try to load the class
        try 
        {
            if ( classLoader != null )
                cls = classLoader.loadClass( className );
            else
                cls = Class.forName( className );
        }
        catch ( ClassNotFoundException e )
        {
            _logger.exception(
                "Could not load class: " + className, e );
            return null;
        }

        // Try to grab the getInstance method - ONLY valid in Singleton instances
        Method mthdGetInstance = null;
        
        try
        {
            Class[] params = { };
            // A public static no-arg getInstance() is tried first, so singleton handlers are
            // shared rather than created again.
            mthdGetInstance = cls.getMethod("getInstance", params );

            // Try to invoke the getInstance method
            try
            {
                // If getInstance is an instance method, invoking it with a null target throws
                // NullPointerException, which is not caught here.
                obj = mthdGetInstance.invoke( null, null );
                
                // A null result is returned as it is, and the namespace is then left out of the
                // map.
                if ( obj == null || (obj instanceof NamespaceHandler) )
                    return (NamespaceHandler)obj;
                
                _logger.error( "The class " + className + " must be an " +
                    "instance of NamespaceHandler"  );
                
                return null;
            }
            catch ( IllegalArgumentException iae )
            {
                _logger.exception(
                    "An error occured while invoking getInstance( ) on the namespace handler " + 
                    className, iae );
            }
            catch ( InvocationTargetException ite )
            {
                _logger.exception(
                    "An error occured while invoking getInstance( ) on the namespace handler " + 
                    className, ite );
            }
            catch ( IllegalAccessException iae )
            {
                _logger.exception(
                    "An error occured while invoking getInstance( ) on the namespace handler " + 
                    className, iae );
            }
        }
        catch ( NoSuchMethodException nsme )
        {
            // It is acceptable for the getInstance method to not exist
        }
        catch ( SecurityException se )
        {
            _logger.exception(
                "An error occured while accessing the getInstance( ) method of " +
                className, se );
        }

        // If we got to this point our last attempt at instantiating a NamespaceHandler
        // failed.  Let's try the last resort -- the no-arg constructor.
        try
        {
            // Needs an accessible no-arg constructor; otherwise the error is logged and null is
            // returned.
            obj = cls.newInstance( );
            
            if ( obj == null || (obj instanceof NamespaceHandler) )
                return (NamespaceHandler)obj;
            
            _logger.error( "The class " + className + " must be an " +
                "instance of NamespaceHandler"  );
            return null;
        }
        catch ( InstantiationException ie)
        {
            _logger.exception(
                "An error occured while trying to instantiate the namespace handler using the no-arg " +
                "constructor of the class " + className, ie );
        }
        catch ( IllegalAccessException iae )
        {
            _logger.exception(
                "An error occured while trying to instantiate the namespace handler using the no-arg " +
                "constructor of the class " + className, iae );
        }

        // If we could not get a NamespaceHandler object from the classname return null
        return null;
    }
}
