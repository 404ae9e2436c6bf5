package com.obnonor.server.pushconnection;

import com.obnonor.server.services.Service;
import com.obnonor.server.session.InvalidSessionException;
import com.obnonor.server.session.ServerSession;

/**
 * Manages active PushConnections.  This is an adjunct to the SessionManager.
 */

public interface PushConnectionManager extends Service
{
    /**
     * Look up a push connection given its session.
     *
     * @param session The session
     * @return Returns the push connection for the session.
     * @throws InvalidSessionException is thrown if, for whatever reason, it's invalid.
     */
    public PushConnection findBySession(ServerSession session) throws InvalidSessionException;

    /**
     * Look up a push connection given its session identifier.
     *
     * @param id Session id
     * @return Returns the push connection for the session with the specified id.
     * @throws InvalidSessionException is thrown if, for whatever reason, it's invalid.
     */
    public PushConnection findById(String id) throws InvalidSessionException;

    /**
     * Add or retain a push connection for the given session.
     *
     * @param session The session associated with the request.
     *
     * @throws InvalidSessionException If you try to establish a push connection with a session
     * that's not routed to some kind of a real, active session.
     */
    public void establishPushConnection(ServerSession session) throws InvalidSessionException;

    /**
     * Establish a push connection directly from a session id.
     *
     * @param id The session id associated with the push connection we wish to establish
     * @throws InvalidSessionException If the session id does not identify a valid session.
     */
    public void establishPushConnection(String id) throws InvalidSessionException;

    /**
     * For accounting, can be useful in debugging and performance tuning.
     * @return How many pushconnections we have active.
     */
    public int getPushConnectionCount();

    /**
     * For monitoring payload delivery
     */
    public void addPushConnectionListener(PushConnectionListener lis);

    /**
     * The boolean result presumably tells whether the listener was found and removed;
     * implementations define what happens with a listener that was never added.
     */
    public boolean removePushConnectionListener(PushConnectionListener lis);

}
