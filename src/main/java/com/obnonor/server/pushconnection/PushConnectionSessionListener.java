/*
 * Ends a session's push connection when the session is invalidated; creation and failover are
 * ignored. The manager is fetched from ServiceManager on the first invalidation and cached.
 */
package com.obnonor.server.pushconnection;

import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.InitialSessionConfig;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.events.ServerSessionListener;

public class PushConnectionSessionListener implements ServerSessionListener
{
    private PushConnectionManagerImpl _pushConnectionManager = null;

    public PushConnectionSessionListener()
    {
    }

    public void onSessionCreation(ServerSession session, InitialSessionConfig sessionConfig)
    {
    }

    /**
     * Synchronized so concurrent invalidations share one lookup of the manager.
     */
    public synchronized void onSessionInvalidation(ServerSession session)
    {
        if (_pushConnectionManager == null)
        {
            _pushConnectionManager = (PushConnectionManagerImpl)ServiceManager.getPushConnectionManager();
        }

        _pushConnectionManager.endPushConnection(session);
    }

    public void onSessionFailover(ServerSession session)
    {
    }
}
