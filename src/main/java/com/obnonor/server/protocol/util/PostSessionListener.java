package com.obnonor.server.protocol.util;

import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.InitialSessionConfig;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.SessionConstants;
import com.obnonor.server.session.events.ServerSessionListener;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.ResourceDictionary;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The PostSessionListener is to perform cleanup operations that
 * must take place after the client has served its purpose.  This
 * includes operations that should wait until the application 
 * server fully invalidates the sesison so that we don't send
 * messages to an application server that is in the midst or 
 * failing-over the session.
 *
 * It is the responsibility of this class to cleanup and destroy
 * any state associated with a particular user.
 */
public class PostSessionListener implements ServerSessionListener, SessionConstants {

    private static ClientServerProtocolServiceImpl s_cspService = null;

    /**
     * The set holds session ids, not sessions. An id leaves the set when that session's
     * invalidation is handled.
     */
    private static Set s_sessionsInvalidatedOnClient = Collections.synchronizedSet (new HashSet());

    /**
     * Some sessions may be invalidated by the application
     * code on the client.  This method tells the server listener
     * that the client was responsible for invalidating the server
     * session, and, therefore, this object doesn't need to
     * invalidate the client.
     */
     public static void setInvalidatedOnClientSide (ServerSession session) {
         // This must be called before the session's invalidation is handled. Otherwise
         // onSessionInvalidation also calls sessionTimeout() on the client.
         s_sessionsInvalidatedOnClient.add (session.getSessionId());
     }

    private static ClientServerProtocolServiceImpl getClientServerProtocolService () {
        // The service is looked up on first use and cached. A null result is looked up again on
        // the next call.
        if (s_cspService == null) {
            s_cspService = (ClientServerProtocolServiceImpl) 
                ServiceManager.getServiceByInterface (ClientServerProtocolService.class);
        }

        return s_cspService;
    }   


    public PostSessionListener () {
    }

    public void onSessionCreation (ServerSession session, InitialSessionConfig config) {
        // Creation and failover both go through the same component setup.
        adjustSessionResources (session, config);
    }


    /**
     * Basically,  code here will compensate for a client that
     * timedout or went away.  It is important that all actions
     * performed in this method are safe to perform even if
     * a session was not created.
     */
    public void onSessionInvalidation (ServerSession session) {
        // The communicator is looked up before the branch because both paths send pending protocol
        // content through it.
        ClientCommunicator cc = getClientServerProtocolService().getClientCommunicator (session);

        if (s_sessionsInvalidatedOnClient.contains(session.getSessionId())) {
            // since the client invalidated the server session, 
            // we don't need to invalidate the client; just
            // remove it from the set.
            s_sessionsInvalidatedOnClient.remove (session.getSessionId());
           
            // send any events out as the cleanup was explicitly on the client side
            ProtocolContent protocolContent = cc.constructProtocolForServer();
  
            if (protocolContent != null) {
                // make sure any ProtocolContent written out to the session
                // from outside an object thread is sent down
                protocolContent.notifyObjects();
            }
        } else {
            // send any events out
            ProtocolContent protocolContent = cc.constructProtocolForServer();
  
            if (protocolContent != null) {
                // make sure any ProtocolContent written out to the session
                // from outside an object thread is sent down
                protocolContent.notifyObjects();
            }

            // since the cleanup was not on the client side
            // initiate cleanup on the client side and perform
            // notification to app code
            cc.sessionTimeout();
        }

        // This runs on both paths, after pending content has been sent, so the components are
        // destroyed last.
        getClientServerProtocolService().destroyNecessaryComponents (session);
    }


    public void onSessionFailover (ServerSession session) {
        // After failover, the session's own config decides which reliable messaging components
        // must exist here.
        adjustSessionResources (session, session.getSessionConfig());
    }

    
    /**
     * Makes sure that all necessary components to support the state of
     * the session are created.
     */ 
    private void adjustSessionResources (ServerSession session, SessionConfig config) {
        String sessionId = session.getSessionId();
        // There are four cases. If the components exist and the config disables them, they are
        // destroyed; if they exist and are enabled, they are updated. If they are absent and
        // enabled, they are created; if absent and disabled, only a debug message is logged.
        ClientServerProtocolServiceImpl service = getClientServerProtocolService();

        // handle the reliable messaging components.  Based
        // upon whether or not the configuration previously 
        // had reliability turned on or not.
        if (service.isReliableMessagingInitializedForSession (sessionId)) {
            if (config.isReliableMessagingEnabled() == false) {				
                service.destroyReliableMessagingComponents (session);
            } else {
                service.updateReliableMessagingComponents (session);
            }
        } else {
            if (config.isReliableMessagingEnabled() == true) {
                service.createReliableMessagingComponents (session);
            } else {
                if (s_log.isDebug()) {
                    s_log.debug (ResourceDictionary.getMessage (
                        "reliableMessagingDisabled", PostSessionListener.class));
                }
            }
        } 
    }
}
