package com.obnonor.client;

import com.obnonor.util.LogFactory;

/**
 * Writes exception logs to the console.
 */
public class ConsoleExceptionHandler extends ExceptionHandler {
	/**
	 * Always returns true, so handlers that come after this one are not notified.
	 */
	public boolean handleException(ExceptionContext e) {
		LogFactory.getLog(e.getServiceName()).exception(e.getException());
		return true;
	}
}
