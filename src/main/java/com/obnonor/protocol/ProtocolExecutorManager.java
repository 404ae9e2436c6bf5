/*
 * Maps command elements, by local name, to the ProtocolExecutor instances that run them. The
 * single instance is built on the first getInstance() call, and its constructor reads a classpath
 * properties file. The "ProtocolExecutorManager.commands" entry lists command and class-name
 * pairs, and each class is turned into an executor through its static getInstance() or, failing
 * that, its no-arg constructor. Instances are cached per class name, so several commands naming
 * one class share one executor. After construction, executeCommand only reads the map and
 * delegates to the matching executor.
 */
package com.obnonor.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class maps protocol commands to the classes that implement them.
 * It is implemented as a singleton.
 */
public class ProtocolExecutorManager
{

    /**
     * Resource path from the classpath root, read through this class's class loader rather than as
     * a file path.
     */
    private static final String PROPERTIES_FILE =
        "com/obnonor/protocol/ProtocolExecutorManager.properties";

    /**
     * Created lazily, and only inside the synchronized getInstance().
     */
    private static ProtocolExecutorManager s_instance = null;
    private static Log s_log = LogFactory.getLog("ProtocolExecutorManager");



//------------------------------------------------

    // the main repository of the protocol executors
    // this Maps a protocol commands to the protocol executor
    private Hashtable _commandToExecutorsMap;

    /**
     * Class name to executor instance; only getExecutorFromClassname fills it, so getInstance() or
     * the constructor runs at most once per class name.
     */
    private Hashtable _classnameToInstancesMap;

    /**
     * Synchronized so two threads calling for the first time cannot each build a manager and read
     * the properties twice.
     */
    public static synchronized ProtocolExecutorManager getInstance()
    {
        if( s_instance == null )
            s_instance = new ProtocolExecutorManager();

        return s_instance;
    }

    /**
     * Private so getInstance() is the only way to obtain a manager; if the resource is absent,
     * both maps stay empty and no command is registered.
     */
    private ProtocolExecutorManager()
    {
        // initialize the map
        _commandToExecutorsMap = new Hashtable();
        _classnameToInstancesMap = new Hashtable();


        // loads the command mapping from the properties file
        InputStream is = (protocolExecutorManagerClass == null ? (protocolExecutorManagerClass = classForName("com.obnonor.protocol.ProtocolExecutorManager")) : protocolExecutorManagerClass).getClassLoader().getResourceAsStream( PROPERTIES_FILE );
        Properties props = new Properties( );

        try
        {
            // A null stream means the resource was not found; this is not an error and simply
            // leaves the manager with no commands.
            if( is != null )
            {
                props.load( is );
                // Only runs after a successful load; if load throws, the exception is logged and
                // the maps stay empty.
                loadConfigFromProperties( props );
            }
        }
        catch( IOException ioe )
        {
            s_log.exception("An IOException occured when reading the ProtocolExecutorManager.properties file.",ioe);
        }
    }


    // -------------------------------------------------------------------------
    // Invoke the correct Protocol Executor Class for the command

    public void executeCommand( Element command, DocumentRegistry xmlDoc ) throws IllegalArgumentException, ObnonorException
    {
        // Callers that want a ProtocolException for an unknown command must call
        // isCommandRegistered first; this path throws IllegalArgumentException instead.
        if( ! isCommandRegistered( command ) ){

            throw new IllegalArgumentException("The command supplied is not valid");
        }

        // The key is the local name only, so the namespace of the command element plays no part in
        // choosing the executor.
        ProtocolExecutor executor = (ProtocolExecutor)_commandToExecutorsMap.get( command.getLocalName() );
        executor.executeCommand( command, xmlDoc );
    }

    public boolean isCommandRegistered( Element cmd )
    {
        // A null element counts as unregistered, which makes executeCommand reject it.
        if ( cmd == null ) return false;
        return (_commandToExecutorsMap.get(cmd.getLocalName()) != null);
    }



    // -------------------------------------------------------------------------
    // Loads the configuration (command to Protocol Executor mapping) from the properties file

    private void loadConfigFromProperties( Properties props )
    {
        String        value      ;
        StringTokenizer toker    ;
        String        token      ;
        StringTokenizer innerToker;
        String        innerToken ;
        String        commandName;
        String        classname;

        // This property must be present: the tokenizer below needs a non-null string.
        value = props.getProperty("ProtocolExecutorManager.commands");

        // Entries are comma-separated; for example "updates com.obnonor.protocol.UpdatesExecutor,
        // foo a.B" yields the entries "updates com.obnonor.protocol.UpdatesExecutor" and "foo
        // a.B".
        toker = new StringTokenizer(value,",");


        while( toker.hasMoreTokens() )
        {
            // Reset for each entry so a name from the previous entry cannot leak into this one.
            commandName =null;
            classname = null;

            token = toker.nextToken( ).trim( );
            // Each entry is split on spaces: the first word becomes the command name and the
            // second the class name.
            innerToker = new StringTokenizer( token," " );

            while( innerToker.hasMoreTokens( ) )
            {
                innerToken = innerToker.nextToken().trim();

                if( "".equals( innerToken ) )
                    continue;

                // Once a command name is held, the next word is the class name and any further
                // words in the entry are ignored.
                if( commandName != null ) { // gets the rest of the token -- hopefully just one token left
                    classname = innerToken;
                    break;
                } else // stores the command  name
                     {
                    commandName = innerToken;
                }
            }

            // For a duplicate command name, the first mapping is kept and the later one is only
            // logged, never loaded.
            if(_commandToExecutorsMap.get(commandName) != null)
            {
                s_log.error("The handler for namespace " + commandName + " is defined twice, the first one will take precedance.");
            }
            else { // adds the mapping.
                // A null result means the class could not be loaded or made into an executor, and
                // the reason was logged inside.
                ProtocolExecutor exec = getExecutorFromClassname( classname );

                // executors that failed to load were already logged
                if( exec != null )
                    _commandToExecutorsMap.put( commandName, exec );
            }
        }
    }

    /**
     * Returns a <code>ProtocolExecutor</code> created using the provided classname.
     * @param classname the fully qualified name of class to use.
     * @return a <code>ProtocolExecutor</code> created from the given classname
     *         object, or null
     */
    private ProtocolExecutor getExecutorFromClassname( String classname )
    {
        // A cache hit returns the shared instance without reloading the class.
        if( _classnameToInstancesMap.containsKey( classname ) ) {
            return (ProtocolExecutor)_classnameToInstancesMap.get( classname );
        }

        Class handlerClass;
        ClassLoader cl;
        // Classes are loaded through NamespaceHandlerManager's loader; when that loader is null,
        // Class.forName with this class's loader is used instead.
        cl = (namespaceHandlerManagerClass == null ? (namespaceHandlerManagerClass = classForName("com.obnonor.xml.NamespaceHandlerManager")) : namespaceHandlerManagerClass).getClassLoader();
        if( cl == null )
        {
            try
            {
                handlerClass = Class.forName( classname );
            }
            catch( ClassNotFoundException cnfe )
            {
                s_log.exception("Could not load class: "+classname,cnfe);
                return null;
            }
        }
        else
        {
            try
            {
                handlerClass = cl.loadClass( classname );
            }
            catch( ClassNotFoundException cnfe )
            {
                s_log.exception("Could not load class: "+classname,cnfe);
                return null;
            }
        }

        Method getInstanceMethod = null;

        // This tries getInstance( )
        // if we get a NoSuchMethodException then we know to instantiate it ourselves

        try
        {
            // Null parameter types select a public no-arg getInstance(), and invoking it with a
            // null target calls it as a static method.
            getInstanceMethod = handlerClass.getMethod("getInstance",null);

            Object o = getInstanceMethod.invoke( null, null );


                // An object that is not a ProtocolExecutor is rejected, so a wrong class name
                // cannot be cached or mapped.
                if( o != null && !(o instanceof ProtocolExecutor))
                {
                    s_log.error("The class "+classname+" must be an " +
                                    "instance of ProtocolExecutor");
                    return null;
                }

                _classnameToInstancesMap.put(classname,o);
                return (ProtocolExecutor)o;
        }
        catch( NoSuchMethodException nsme )
        { }
        catch( SecurityException se )
        {
            s_log.exception( "An error occured while accessing the getInstance( ) method of "+classname,se );
        }
        catch( IllegalArgumentException iae )
        {
            s_log.exception( "An error occured while invoking getInstance( ) on the protocol executor "+classname,iae);
        }
        catch( InvocationTargetException ite )
        {
            s_log.exception( "An error occured while invoking getInstance( ) on the protocol executor "+classname,ite);
        }
        catch( IllegalAccessException iae )
        {
            s_log.exception( "An error occured while invoking getInstance( ) on the protocol executor"+classname,iae);
        }

        // Reached when there is no getInstance() or when calling it failed with a logged error; in
        // either case the public no-arg constructor is tried next.
        try
        {
            // This needs an accessible no-arg constructor; otherwise one of the exceptions below
            // is logged and null is returned.
            Object o = handlerClass.newInstance();

                if( o != null && !(o instanceof ProtocolExecutor))
                {
                    s_log.error("The class "+classname+" must be an " +
                                    "instance of ProtocolExecutor");
                    return null;
                }

                _classnameToInstancesMap.put(classname,o);

                return (ProtocolExecutor)o;
        }
        catch( InstantiationException ie )
        {
            s_log.exception("An error occured while trying to instantiate the protocol executor using the no-arg constructor of the class "+classname,ie);
        }
        catch( IllegalAccessException iae )
        {
            s_log.exception("An error occured while trying to instantiate the protocol executor using the no-arg constructor of the class "+classname,iae);
        }

        // Null tells loadConfigFromProperties to leave the command unmapped.
        return null;
    }


/**
 * Class objects cached on first use by classForName, so each name is looked up once per JVM.
 */
static Class protocolExecutorManagerClass;

static Class namespaceHandlerManagerClass;

/**
 * Turns a ClassNotFoundException into a NoClassDefFoundError; that is an Error, so catch blocks
 * for Exception in callers do not catch it.
 */
static Class classForName( String className )
{
    try
    {
        return Class.forName( className );
    }
    catch( ClassNotFoundException e )
    {
        throw new NoClassDefFoundError( e.getMessage() );
    }
}
}
