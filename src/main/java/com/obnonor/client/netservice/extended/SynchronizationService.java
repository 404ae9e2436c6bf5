package com.obnonor.client.netservice.extended;

import com.obnonor.client.netservice.ConnectionListener;
import com.obnonor.client.netservice.NetServiceException;

import java.net.ProtocolException;

public interface SynchronizationService {

	// Methods used for explicit server push control

	/**
	 * Open a persistent connection with the server and start receiving any pushed
	 * updates.
	 * 
	 * @throws ProtocolException
	 * @throws NetServiceException
	 */
	public void openPushConnection() throws ProtocolException, NetServiceException;

	/**
	 * Close an open persistent connection with the server and stop receiving
	 * pushed updates.
	 */
	public void closePushConnection();

    /**
	 * Runs the synchronization procedure.
	 * 
	 * @throws NetServiceException
	 */
	public void synchronize() throws NetServiceException;
    
    /**
     * Starts polling the synchronize procedure.
     */
    public void startPolling();
    
    /**
     * Stops polling the synchronize procedure.
     * 
     * @throws ProtocolException
     */
    public void stopPolling() throws ProtocolException;
    
    /**
     * @param listener
     *            a listener being added to receive session change
     *            notifications.
     */
    public void addServerSessionListener(ServerSessionListener listener);

    /**
     * @param listener
     *            a listener being removed from receiving session
     *            change notifications.
     */
    public void removeServerSessionListener(ServerSessionListener listener);
    
    /**
     * Connection listeners are told when the push connection drops and when it comes back.
     */
    public void addConnectionListener(ConnectionListener listener);
    
    /**
     * Polling listeners hear the outcome of each polling request made after startPolling.
     */
    public void addPollingRequestListener(PollingRequestListener listener);
    
    public void removePollingRequestListener(PollingRequestListener listener);
    
    public void removeConnectionListener(ConnectionListener listener);
    
    /**
     * Reports whether openPushConnection has left a connection open that closePushConnection has
     * not yet closed.
     */
    public boolean isPushConnectionOpen();
}
