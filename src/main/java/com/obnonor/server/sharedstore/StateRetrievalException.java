/*
 * Exception for failed state retrieval: every constructor passes a message id, an argument array,
 * an optional cause and an optional locale up to ObnonorException, and a helper renders the stack
 * trace as text.
 */
package com.obnonor.server.sharedstore;

import com.obnonor.exceptions.ObnonorException;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Carries a message id and its arguments, as with the other Obnonor exceptions. The constants are
 * the ids of the supported message types.
 */
public class StateRetrievalException
	extends ObnonorException
	{
	public final static String
		UNEXPECTED_RETURN_VALUE_TYPE = "unexpectedReturnValue";
	
	public final static String
		METHOD_CALL_ERROR = "methodCallError";
		
	public final static String 
		MESSAGING_ERROR = "messagingError";
	
	public final static String
		PARSING_ERROR = "parsingError";
		
	public StateRetrievalException(String msgId, String [] args, Locale loc)
		{
		super(msgId, args, null, loc);	
		}

	/**
	 * Single-argument forms wrap the value in a one-element array, and forms with no arguments
	 * pass an empty array instead of null.
	 */
	public StateRetrievalException(String msgId)
		{
		super(msgId, new String [] {}, (Throwable) null);
		}
	
	public StateRetrievalException(String msgId, String msgArgument)
		{
		super(msgId, new String[] {msgArgument});	
		}
	
	public StateRetrievalException(String msgId, Throwable cause)
		{
		super(msgId, new String[] {}, cause);
		}
	
	public StateRetrievalException(String msgId, String[] args)
		{
		super(msgId, args, (Throwable) null);
		}

	/**
	 * Forms that take a cause along with arguments pass the JVM default locale explicitly.
	 */
	public StateRetrievalException(String msgId, String arg, Throwable cause)
		{
		super(msgId, new String[] {arg}, cause, Locale.getDefault());
		}
	
	public StateRetrievalException(String msgId, String[] args, Throwable cause)
		{
		super(msgId, args, cause, Locale.getDefault());	
		}
	
	public String getStackTraceAsString()
		{
		ByteArrayOutputStream out = new ByteArrayOutputStream (100);
		PrintWriter wr = new PrintWriter(out);
		printStackTrace(wr);
		// PrintWriter buffers its output, so it must be flushed before the bytes are read;
		// toString then decodes them with the platform default charset.
		wr.flush();
		return out.toString();
		}
	}
