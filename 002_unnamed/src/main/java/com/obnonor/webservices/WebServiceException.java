/*
 * Defines the exception the web services layer throws, identified by a message key string and
 * optional arguments passed to ObnonorException. The constructors that take a Throwable render the
 * cause's stack trace to text once, when the exception is built, and keep it. Each of the three
 * printStackTrace overloads prints this exception's own trace first. Only when such text was kept
 * does it then print a "Caused by..." line followed by the stored trace, to the same destination.
 */
package com.obnonor.webservices;

import com.obnonor.exceptions.ObnonorException;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * Exception raised by the web services layer. When a cause is given, its stack
 * trace is printed after this exception's own.
 */
public class WebServiceException extends ObnonorException
{
	// Message keys
	public static final String BEAN_CONVERSION_FAILURE = "beanConversionFailure";
	
	/**
	 * These key constants are plain strings handed to the constructors as the key argument, so
	 * their values, not their names, are what ObnonorException receives.
	 */
	public static final String PARSER_EXCEPTION = "parserException";
	public static final String TARGET_NAMESPACE_NOT_FOUND = "targetNamespaceNotFound";
	public static final String COULDNT_OBTAIN_COMPILER = "couldntObtainCompiler";
	public static final String COMPILATION_ERRORS = "compilationErrors";
	public static final String COULDNT_OBTAIN_CLASSES = "couldntObtainClasses";
	public static final String GENERATION_FAILURE = "generationFailure";
	/**
	 * Unlike its neighbours, this key's value is not the camel-cased constant name, so any code
	 * matching on the string must use "nxBeanGenFail".
	 */
	public static final String OBNONOR_BEAN_GENERATION_FAILURE = "nxBeanGenFail";
	
	public static final String UNKNOWN_SERVICE = "unknownService";
	public static final String INVALID_ENDPOINT = "invalidEndpoint";
	public static final String CONNECTION_FAILED = "connectionFailed";
	public static final String METHOD_NOT_FOUND = "methodNotFound";
	
    /**
     * Holds the cause's full stack trace as text and stays null when no cause was given; the
     * printStackTrace overloads test it to decide whether to append anything.
     */
    private String _causedByTrace = null;
    
    public WebServiceException ( String key, String[] args, Locale locale ) { super(key, args, locale ); }
    public WebServiceException ( String key ) { super(key); }
    public WebServiceException ( String key, String arg ) { super(key, arg); }
    public WebServiceException ( String key, Throwable cause ) 
    { 
        super(key);
        _causedByTrace = getCausedByStackTrace(cause);
    }
    public WebServiceException ( String key, String[] args )
    {
        super(key, args);
    }
    public WebServiceException ( String key, String arg, Throwable cause )
    {
        super(key, arg);
        _causedByTrace = getCausedByStackTrace(cause);
    }
    public WebServiceException( String key, String[] args, Throwable cause )
    {
        super(key, args);
        _causedByTrace = getCausedByStackTrace(cause);
    }

    /**
     * Declared final, so subclasses cannot drop the appended cause text; that text goes to
     * System.err after the superclass output.
     */
    public final void printStackTrace( )
    {
        super.printStackTrace();

        if ( _causedByTrace != null )
        {
            System.err.println( "Caused by..." );
            System.err.println( _causedByTrace );
        }
    }

    public final void printStackTrace( PrintWriter pw )
    {
        super.printStackTrace( pw );

        if ( _causedByTrace != null )
        {
            pw.println( "Caused by..." );
            pw.println( _causedByTrace );
        }
    }

    public final void printStackTrace( PrintStream ps )
    {
        super.printStackTrace( ps );

        if ( _causedByTrace != null )
        {
            ps.println( "Caused by..." );
            ps.println( _causedByTrace );
        }
    }

    /**
     * Renders the trace into a StringWriter so it can be kept as one string; cause must be
     * non-null, because printStackTrace is called on it directly.
     */
    private String getCausedByStackTrace( Throwable cause )
    {
        StringWriter sw = new StringWriter();
        cause.printStackTrace( new PrintWriter( sw ) );
        return sw.toString();
    }
}
