/*
 * Callbacks for when a connection is lost and when it comes back.
 */
package com.obnonor.client.netservice;

public interface ConnectionListener {
	
	public void onDisconnect();
	
	public void onReconnect();

}
