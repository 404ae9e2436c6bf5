package com.obnonor.client;

/**
 * Class which should be used to handle exceptions thrown by the client
 * framework. For more information, see
 * {@link ClientSession#addExceptionHandler(ExceptionHandler)}
 */
public abstract class ExceptionHandler {

	/**
	 * Stays null until setSession is called, so getSession must not be relied on before
	 * registration.
	 */
	private ClientSession _clientSession;

	/**
	 * Called when the client framework encounters an exception
	 * 
	 * @return if it returns true, it won't notify other exceptionHandlers.
	 */
	public abstract boolean handleException(ExceptionContext e);

	public final ClientSession getSession() {
		return _clientSession;
	}

	/**
	 * Subclasses that override this method must call super, or getSession will return null.
	 */
	public void setSession(ClientSession s) {
		_clientSession = s;
	}
}
