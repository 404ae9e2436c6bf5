package com.obnonor.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Factory class for generating Logs given a name argument.
 *
 * @see Log
 */
public class LogFactory
{
    /**
     * Resolved by name, so there is no compile-time dependency; if the class is absent, getLog
     * falls back to a ConsoleLog.
     */
    private static final String SERVER_LOG_CLASS = "com.obnonor.common.log.Logger";
    /**
     * One shared SimpleDateFormat used by every ConsoleLog.format call; SimpleDateFormat is not
     * thread-safe, so each use synchronizes on it.
     */
    private static final SimpleDateFormat CLIENT_DATE_FORMAT =
	new SimpleDateFormat( "HH:mm:ss" );

    private static Hashtable s_nameToConsoleLog = new Hashtable();

    /**
     * Get Log instance.
     *
     * @param name the name of the Log
     */
    public static Log getLog( final String name )
    {
	// The client check comes first, so the server class is never looked up on the client.
	if ( Utils.isRunningOnClient() )
	{
	    return getConsoleLog( name );
	}

	final Class c = Utils.getClass( SERVER_LOG_CLASS );

	/*
	 * If the server logger class doesn't exist, fall back to the console log.
	 */
	if ( c == null )
	{
	    return getConsoleLog( name );
	}

	return getServerLog( c, name );
    }

    /**
     * This creates a Log that writes data to the java console.  This is used
     * on the client side; on the server side, we load Obnonor's server logger.
     */
    private static Log getConsoleLog( final String name )
    {
	// One ConsoleLog per name is cached, so its debug flag persists across getLog calls with that
	// name.
	ConsoleLog console = null;

	/*
	 *  if we have no record of a logger for this name,
	 *  then create one and store it.
	 */
	synchronized ( s_nameToConsoleLog )
	{
	    // The check and put happen under one lock so two threads cannot create separate logs for
	    // the same name.
	    if ( !s_nameToConsoleLog.containsKey( name ) )
	    {
		s_nameToConsoleLog.put( name, new ConsoleLog( name ) );
	    }

	    console = (ConsoleLog)s_nameToConsoleLog.get( name );
	}

	return console;
    }

    /**
     * This loads Obnonor's server Log.
     * We load it with reflection to prevent dependencies.
     */
    private static Log getServerLog( final Class c, final String name )
    {
	try
	{
	    /*
	     * stcMethod should be the static Logger.getInstance( String name ) method.
	     */
	    final Method stcMethod = c.getDeclaredMethod( "getInstance", new Class[]
	    {
		String.class
	    } );

	    // getInstance must be static, since the target is null, and its result must implement Log
	    // or this cast throws ClassCastException.
	    return (Log)stcMethod.invoke( null, new Object[]
	    {
		name
	    } );
	}
	catch ( NoSuchMethodException e )
	{
	    System.err.println( "Although running on the server, " +
		"the static getInstance() method on the " +
		SERVER_LOG_CLASS + " class could not be found." );
	    e.printStackTrace();
	}
	catch ( IllegalAccessException e )
	{
	    System.err.println( "Although running on the server, " +
		"the static getInstance() method on the " +
		SERVER_LOG_CLASS + " class could not be accessed." );
	    e.printStackTrace();
	}
	catch ( InvocationTargetException e )
	{
	    System.err.println(
		"There was an exception calling the server Log's " +
		"getInstance( String name ) method." );
	    e.printStackTrace();
	}

	/*
	 * If we got here, then we messed up.  Return a Console log so we can at least log something.
	 */
	return new ConsoleLog( name );
    }

    /**
     * This implementation relies on System.out for debug and info,
     * and on System.err for errors and exceptions.
     */
    private static final class ConsoleLog implements Log
    {
	/**
	 * The name, or category, for this Log object
	 */
	private String _name = null;

	/**
	 * Storage for debug status
	 */
	private boolean _isDebug = false;

	/**
	 * Constructor.
	 */
	public ConsoleLog( final String name )
	{
	    _name = name;
	}

	/**
	 * Returns the debug status of this object.
	 */
	public boolean isDebug()
	{
	    return _isDebug;
	}

	/**
	 * Sets the debug status of this object.
	 */
	public void setDebug( final boolean debug )
	{
	    _isDebug = debug;
	}

	/**
	 * Simply use System.out if we have debug enabled.
	 */
	public void debug( final String msg )
	{
	    if ( isDebug() )
	    {
		output( "Debug", msg );
	    }
	}

	/**
	 * Simply use System.out
	 */
	public void info( final String msg )
	{
	    output( "Info", msg );
	}

	/**
	 * Simply use System.err
	 */
	public void error( final String msg )
	{
	    outputErr( "Error", msg );
	}

	/**
	* Outputs a fatal exception, one which has occurred
	* as a result of code running out of control.
	*/
	public void exception( final Throwable ex )
	{
	    // Writes only the stack trace, with no prefix, and ignores the debug flag.
	    ex.printStackTrace();
	}

	/**
	* Outputs an exception with a message
	*/
	public void exception( final String msg, final Throwable ex )
	{
	    outputErr( "Exception", msg );
	    ex.printStackTrace();
	}

	private void output( final String name, final String msg )
	{
	    System.out.println( format( name, msg ) );
	}

	private void outputErr( final String name, final String msg )
	{
	    System.err.println( format( name, msg ) );
	}

	private String format( final String name, final String msg )
	{
	    // 35 covers the brackets, separators and HH:mm:ss time; a null name or msg throws a
	    // NullPointerException here.
	    StringBuffer buffer = new StringBuffer( 35 + name.length() + msg.length() );
	    // Prepare the output buffer
	    buffer.append( "[" );
	    buffer.append( name );
	    buffer.append( " - " );
	    synchronized ( CLIENT_DATE_FORMAT )
	    {
		buffer.append( CLIENT_DATE_FORMAT.format( new java.util.Date() ) );
	    }
	    // Append the log name
	    buffer.append( " (" );
	    buffer.append( _name );
	    buffer.append( "): " );
	    // Pretty print
	    buffer.append( msg );
	    // Close the string
	    buffer.append( "]" );

	    // For example, "[Info - 14:03:09 (FormatUtils): hello]".
	    return buffer.toString();
	}
    }
}
