package com.obnonor.server.pushconnection;

import com.obnonor.server.session.ServerSession;

import javax.servlet.http.HttpServletRequest;

/**
 * Listens for Push Connections
 */
public interface PushConnectionListener {

    /**
     * Called when a push connection is established for the given request.
     */
    public void onConnect(PushConnection pushConnection, HttpServletRequest request);

    /**
     * Called when the push connection of the given session is disconnected.  The listener is
     * responsible for figuring out what is being disconnected.
     */
    public void onDisconnect(ServerSession session);


}
