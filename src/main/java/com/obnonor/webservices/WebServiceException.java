/*
 * Exception for web-service failures identified by a message id, with optional arguments and
 * locale passed to ObnonorException. A cause is not passed to ObnonorException. Instead its stack
 * trace is captured as text when the exception is built and printed after the exception's own
 * trace by every printStackTrace overload.
 */
package com.obnonor.webservices;

import com.obnonor.exceptions.ObnonorException;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * Web service exception class.
 */
public class WebServiceException extends ObnonorException
{
    public static final String BEAN_CONVERSION_FAILURE = "beanConversionFailure";
	public static final String PARSER_EXCEPTION = "parserException";
	public static final String TARGET_NAMESPACE_NOT_FOUND = "targetNamespaceNotFound";
	public static final String COULDNT_OBTAIN_COMPILER = "couldntObtainCompiler";
	public static final String COMPILATION_ERRORS = "compilationErrors";
	public static final String COULDNT_OBTAIN_CLASSES = "couldntObtainClasses";
	public static final String GENERATION_FAILURE = "generationFailure";
	public static final String OBNONOR_BEAN_GENERATION_FAILURE = "nxBeanGenFail";
	public static final String UNKNOWN_SERVICE = "unknownService";
    public static final String INVALID_ENDPOINT = "invalidEndpoint";
    public static final String CONNECTION_FAILED = "connectionFailed";
    public static final String METHOD_NOT_FOUND = "methodNotFound";
    
	/**
	 * Text of the cause's stack trace; stays null for constructors without a Throwable, so only
	 * this exception's trace prints.
	 */
	private String _causedByTrace = null;
    
    public WebServiceException(String messageId, String[] arguments, Locale locale) 
    {
        super(messageId, arguments, locale);
    }

	public WebServiceException(String messageId)
	{
		super(messageId);
	}

	public WebServiceException(String messageId, String argument)
	{
		super(messageId, argument);
	}
		
	public WebServiceException(String messageId, Throwable t)
	{
		super(messageId);
		_causedByTrace = getCausedByStackTrace(t);
	}

	public WebServiceException(String messageId, String[] arguments) 
	{		
		super(messageId, arguments);
	}

	public WebServiceException(String messageId, String argument, Throwable t)
	{
		super(messageId, argument);
		_causedByTrace = getCausedByStackTrace(t);
	}

	public WebServiceException(String messageId, String[] arguments, Throwable t) 
	{		
		super(messageId, arguments);
		_causedByTrace = getCausedByStackTrace(t);
	}
	
	/**
	 * The overrides are final, so subclasses cannot drop the appended cause; here the cause text
	 * goes to standard error after a "Caused by..." line.
	 */
	public final void printStackTrace()
	{
		super.printStackTrace();

		if (_causedByTrace != null)
		{
			System.err.println("Caused by...");
			System.err.println(_causedByTrace);
		}
	}

	/**
	 * Writes to the same writer as the main trace, so both parts stay together.
	 */
	public final void printStackTrace(PrintWriter pw)
	{
		super.printStackTrace(pw);

		if (_causedByTrace != null)
		{
			pw.println("Caused by...");
			pw.println(_causedByTrace);
		}
	}

	public final void printStackTrace(PrintStream ps)
	{
		super.printStackTrace(ps);

		if (_causedByTrace != null)
		{
			ps.println("Caused by...");
			ps.println(_causedByTrace);
		}
	}

	/**
	 * Renders the full trace of t, including its nested causes, into a string; t must not be null
	 * or printStackTrace throws NullPointerException.
	 */
	private String getCausedByStackTrace(Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}
}
