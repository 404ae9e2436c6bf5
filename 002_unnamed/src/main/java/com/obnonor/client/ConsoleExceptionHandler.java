package com.obnonor.client;

import com.obnonor.util.LogFactory;

/**
 * A ConsoleExceptionHandler services any exception passed to it
 * by logging the exception with the log of its service.
 */
public class ConsoleExceptionHandler extends ExceptionHandler {
	
	/**
	 * Logs to the log of the context's service number and always returns true, so older handlers
	 * still get the exception.
	 */
	public boolean handleException(ExceptionContext ctx) {
		LogFactory.getLog(ctx.getServiceName()).exception(ctx.getException());
		
		return true;
	}
}
