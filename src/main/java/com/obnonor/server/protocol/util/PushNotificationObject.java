/*
 * Holds an error flag that starts false; errorOccured sets it and nothing here clears it.
 */
package com.obnonor.server.protocol.util;

public class PushNotificationObject {
	
	private boolean _errorOccured = false;
	
	public PushNotificationObject() {};
	
	public void errorOccured() { _errorOccured = true; };
	public boolean didErrorOccur() { return _errorOccured; }

}
