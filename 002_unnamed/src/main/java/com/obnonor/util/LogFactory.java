package com.obnonor.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Factory that creates <code>Log</code> objects.  If the
 * Obnonor "server" classes are available at runtime, this factory
 * will create appropriate working server <code>Log</code> classes;
 * otherwise, a stub that sends debug messages out to the Java Console
 * is created.
 *
 */
public class LogFactory {
// constants
    private static final String SERVER_LOG_CLASS =
	"com.obnonor.common.log.Logger";
    /**
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every ConsoleLog, so
     * each use locks it.
     */
    private static final SimpleDateFormat CLIENT_DATE_FORMAT =
	new SimpleDateFormat( "HH:mm:ss" );
// static variables
    private static Hashtable s_nameToConsoleLog = new Hashtable();
// methods

    /**
     * Retrieves a <code>Log</code> with the given <code>name</code>.
     * @param name The name of the <code>Log</code>.  Usually this is the
     * fully qualified class name ( dot seperated, not path seperated )
     * of the object needing the log.
     */
    public static Log getLog( String name ) {
	// On the client the console log is always used, even if the server logger class happens to be
	// loadable.
	if ( Utils.isRunningOnClient() )
	    return getConsoleLog( name );
	// The server logger is looked up by name, so this class compiles and runs without the server
	// classes present.
	Class serverLogClass = Utils.getClass( SERVER_LOG_CLASS );
	if ( serverLogClass == null )
	    return getConsoleLog( name );
	else
	    return getServerLog( serverLogClass, name );
    }

    private static Log getConsoleLog( String name ) {
	// Check-then-put must happen under one lock so two threads asking for the same name get the
	// same ConsoleLog instance.
	synchronized( s_nameToConsoleLog ) {
	    if ( !s_nameToConsoleLog.containsKey( name ) )
		s_nameToConsoleLog.put( name, new ConsoleLog( name ) );
	    return (Log)(s_nameToConsoleLog.get( name ));
	}
    }

    /**
     * Reflection failures never propagate; each is reported on stderr and a fresh, uncached
     * ConsoleLog is returned instead.
     */
    private static Log getServerLog( Class serverLogClass, String name ) {
	try {
	    Method m = serverLogClass.getDeclaredMethod( "getInstance", //$NON-NLS-1$
		new Class[] { String.class } );
	    // The static getInstance method is invoked with a null target, and its result must
	    // implement Log or this cast throws ClassCastException.
	    return (Log)(m.invoke( null, new Object[]{ name } ));
	} catch ( NoSuchMethodException e ) {
	    System.err.println( //$NON-NLS-1$
		"Although running on the server, the static " + //$NON-NLS-1$
		"getInstance() method on the " + SERVER_LOG_CLASS + //$NON-NLS-1$
		" class could not be found."  ); //$NON-NLS-1$
	    e.printStackTrace();
	} catch ( IllegalAccessException e ) {
	    System.err.println( //$NON-NLS-1$
		"Although running on the server, the static " + //$NON-NLS-1$
		"getInstance() method on the " + SERVER_LOG_CLASS + //$NON-NLS-1$
		" class could not be accessed." ); //$NON-NLS-1$
	    e.printStackTrace();
	} catch ( InvocationTargetException e ) {
	    System.err.println( "There was an exception calling the " + //$NON-NLS-1$
		"server Log's getInstance( String name ) method.");
	    e.printStackTrace();
	}
	// Reached only after a caught failure; this fallback is not stored in the console log cache.
	return new ConsoleLog( name );
    }

// inner classes
    private static final class ConsoleLog
	implements Log {
	private String _name = null;
	/**
	 * Debug output starts off, so debug() prints nothing until setDebug(true) is called.
	 */
	private boolean _isDebug = false;

	public ConsoleLog( String name ) {
	    _name = name;
	}

        /**
         * Debug mode status.
         *
         * @return true if debug messages are to be displayed
         */
	public boolean isDebug() { return _isDebug;}

        /**
         * Invoked to turn on or off debug messages.
         *
         * @param b debug mode (true = on, false = off)
         */
	public void setDebug( boolean b ) { _isDebug = b; }

        /**
         * Invoked to write a debug message (only if debug setting is set).
         *
         * @param msg The debug message to write.
         */
	public void debug( String msg ) {
	    if ( isDebug() )
		output( "Debug", msg ); //$NON-NLS-1$
	}

        /**
         * Writes a information message.
         *
         * @param msg The information message to write.
         */
	public void info( String msg ) {
	    output( "Info", msg ); //$NON-NLS-1$
	}

	/**
	 * Writes an error message.
	 *
	 * @param msg The error message to write.
	 */
	public void error( String msg ) {
	    outputErr( "Error", msg ); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see Log#exception(java.lang.Throwable)
	 */
	public void exception(Throwable t) {
		// The stack trace goes to stderr with no label, time or log name.
		t.printStackTrace();
	}

	/**
	 * Writes information about an error that occured to the error log.
	 *
	 * @param msg The message describing the exception.
	 * @param t The exception that occured.
	 */
	public void exception( String msg, Throwable t ) {
	    outputErr( "Exception", msg ); //$NON-NLS-1$
	    t.printStackTrace();
	}
	private void output( String prepend, String s ) {
	    System.out.println( format( prepend, s ) );
	}
	private void outputErr( String prepend, String s ) {
	    System.err.println( format( prepend, s ) );
	}
	private String format( String label, String s ) {
	    // The 35 covers the brackets, separators and "HH:mm:ss" time around the log name; the
	    // buffer grows if the name is longer. A null label or message throws NullPointerException
	    // here.
	    String time;
	    synchronized( CLIENT_DATE_FORMAT ) {
		time = CLIENT_DATE_FORMAT.format( new Date() );
	    }
	    StringBuffer sb = new StringBuffer( 35 + label.length() + s.length() ).append( "[" ).append(label) //$NON-NLS-1$
		.append(" - " ).append( time ) //$NON-NLS-1$
		.append( " (" ).append( _name ).append( "): " ) //$NON-NLS-1$ //$NON-NLS-2$
		.append( s ).append( ']' ); //$NON-NLS-1$
	    return sb.toString();
	}
    }
}
