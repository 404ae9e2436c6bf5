/*
 * Callbacks reporting when the push connection opens, drops with a cause, reconnects or closes.
 */
package com.obnonor.client.netservice;

public interface PushConnectionListener {

	public void pushConnectionEstablished();

    public void pushConnectionLost(Exception ex);

    public void pushConnectionAttemptingReconnect();

    public void pushConnectionClosed();
	
}
