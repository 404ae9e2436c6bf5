package com.obnonor.client.netservice.extended;

/**
 * Interface used by an event handler to receive server session changed events.
 * 
 */
public interface ServerSessionListener {

    /**
     * This method is called when the server session has been replaced.
     */
    public void onSessionInvalidation();

    /**
     * This method is called when the server session is deemed invalid.
     */
    public void onSessionRejected();

    /**
     * This method is called when the server session has been created to replace the current
     * session on a new primary failover.
     */
    public void onSessionFailover();

}
