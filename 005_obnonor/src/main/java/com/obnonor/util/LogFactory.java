package com.obnonor.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class LogFactory {

    //============================================================================
    // PRIVATE ATTRIBUTES
    //============================================================================

    /**
     * Name of the server-side Logger class.
     * If the class is found, an object of its type will be returned from the
     * static factory method.
     */
    private static final String SERVER_LOG_CLASS = "com.obnonor.common.log.Logger";

    /**
     * SimpleDateFormat is not thread-safe, and this single instance is shared by every ConsoleLog,
     * so each use locks it.
     * Timestamps show time of day only.
     */
    private static final SimpleDateFormat CLIENT_DATE_FORMAT = new SimpleDateFormat( "HH:mm:ss" );

    //============================================================================
    // CLASS ATTRIBUTES
    //============================================================================

    private static Hashtable s_nameToConsoleLog = new Hashtable();

    static Class stringClass;

    //============================================================================
    // STATIC METHODS
    //============================================================================

    /**
     * Creates and returns a Log for use with ObnoNor.  If the server Logger class is
     * not found, or the caller is running within an applet or client application,
     * a ConsoleLog will be returned.  Otherwise an instance of the server Logger class
     * will be returned by utilizing the static public getInstance( String ) method of the
     * ObnoNor Logger class.
     */
    public static Log getLog(String name) {
        // Client code always gets a console log, even if the server Logger class could be loaded.
        if (Utils.isRunningOnClient()) {
            return getConsoleLog(name);
        }
        else {
            // A null result is treated as the class being absent, and the method falls back to the
            // console log.
            Class c = Utils.getClass(SERVER_LOG_CLASS);
            if (c == null) {
                return getConsoleLog(name);
            }
            else {
                return getServerLog(c, name);
            }
        }
    }

    //============================================================================
    // PRIVATE METHODS
    //============================================================================

    private static Log getConsoleLog( String name ) {
        // The check and the insert are done under one lock, so each name maps to exactly one
        // ConsoleLog and callers share its debug flag.
        synchronized( s_nameToConsoleLog ) {
            if ( !s_nameToConsoleLog.containsKey( name ) ) {
                s_nameToConsoleLog.put( name, new ConsoleLog( name ) );
            }
            return (Log)s_nameToConsoleLog.get( name );
        }
    }

    private static Log getServerLog( Class loggerClass, String name ) {
        try {
            // Only a method declared directly on the logger class is found, not one it inherits.
            // The method must be static, because it is invoked with a null target.
            Method m = loggerClass.getDeclaredMethod( "getInstance", stringClass == null? (stringClass = loadClass("java.lang.String")) : stringClass );
            Object result = m.invoke( null, name );
            // The result must implement Log. If it does not, a ClassCastException escapes, since
            // only the three reflective exceptions are caught.
            return (Log)result;
        }
        catch( NoSuchMethodException e ) {
            System.err.println( "Although running on the server, the static getInstance() method " +
                        "on the com.obnonor.common.log.Logger class could not be found.");
            e.printStackTrace();
        }
        catch( IllegalAccessException e ) {
            System.err.println( "Although running on the server, the static getInstance() method " +
                        "on the com.obnonor.common.log.Logger class could not be accessed.");
            e.printStackTrace();
        }
        catch( InvocationTargetException e ) {
            System.err.println( "There was an exception calling the server Log's getInstance( String name ) method.");
            e.printStackTrace();
        }

        // This fallback log is not cached, so each failed call creates a new ConsoleLog with debug
        // off.
        return new ConsoleLog( name );
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //============================================================================
    // INNER CLASSES
    //============================================================================

    private static final class ConsoleLog implements Log {
        private String  _name = null;
        /**
         * Debug output is off by default. setDebug affects only this instance.
         */
        private boolean _isDebug = false;

        public ConsoleLog( String name ) {
            _name = name;
        }

        public boolean isDebug() {
            return _isDebug;
        }

        public void setDebug(boolean debug) {
            _isDebug = debug;
        }

        public void debug( String message ) {
            if ( isDebug() ) {
                output( "Debug", message );
            }
        }

        public void info( String message ) {
            output( "Info", message );
        }

        public void error( String message ) {
            outputErr( "Error", message );
        }

        public void exception( Throwable e ) {
            e.printStackTrace();
        }

        public void exception( String message, Throwable e ) {
            outputErr( "Exception", message );
            e.printStackTrace();
        }

        private void output( String type, String message ) {
            System.out.println( format( type, message ) );
        }

        private void outputErr( String type, String message ) {
            System.err.println( format( type, message ) );
        }

        private String format( String type, String message ) {
            // The capacity estimate is 35 characters for the fixed text and the timestamp plus the
            // name, for example "[Info - 12:00:00 (x): msg]". A null message throws
            // NullPointerException here.
            StringBuffer buffer = new StringBuffer( 35 + type.length() + message.length() );
            String time;
            synchronized( CLIENT_DATE_FORMAT ) {
                time = CLIENT_DATE_FORMAT.format( new Date() );
            }
            buffer.append( "[" ).append( type ).append( " - " )
                .append( time )
                .append( " (" ).append( _name ).append( "): " )
                .append( message )
                .append( "]" );
            return buffer.toString();
        }
    }
}
