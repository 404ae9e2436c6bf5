package com.obnonor.client.net;

/**
 *  This indicates that the blocking connection has timed out or was interrupted. The method in which it 
 *  was raised is interrupted, INCOMPLETE, and may not be called again successfully (generally, it should terminate).
 *
 * @see com.obnonor.client.net.factory.HttpFactory HttpFactory
 */
public class TimeoutException extends InterruptedException {

	/*(-*
	 * Constructs
	 */
	public TimeoutException(){
		// Being an InterruptedException, it must be caught or declared separately from
		// IOException.
		super();
	}

	/*(-*
	 * Constructs
	 */
	public TimeoutException(String msg){
		super(msg);
	}

}
