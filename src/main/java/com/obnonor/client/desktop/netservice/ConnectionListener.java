package com.obnonor.client.desktop.netservice;

/**
 * Interface for receiving notification of connection/disconnection events.
 */
public interface ConnectionListener {

    /**
     * Called at connection.
     */
    public void onConnect();

    /**
     * Called at disconnection.
     */
    public void onDisconnect();
}
