package com.obnonor.server.protocol.util;

import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.InitialSessionConfig;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.events.ServerSessionListener;

/**
 * The PreSessionListener is handled by the Client/Server protocol
 * to pre-construct things like the clientCommunicator, perfMeter,
 * etc.  It is important that code here be safe to call on both 
 * onSessionCreation and onSessionFailover.
 */
public class PreSessionListener implements ServerSessionListener {

    /**
     * Looked up from ServiceManager on first use, then shared by every listener through this
     * static field.
     */
    private static ClientServerProtocolServiceImpl s_cspService = null;

    private static ClientServerProtocolServiceImpl getClientServerProtocolService () {
        if (s_cspService == null) {
            s_cspService = (ClientServerProtocolServiceImpl) 
                ServiceManager.getServiceByInterface (ClientServerProtocolService.class);
        }

        return s_cspService;
    }   


    public PreSessionListener () {
    }

    public void onSessionCreation (ServerSession session, InitialSessionConfig config) {
        // The protocol components must exist before any events for the session are processed.
        getClientServerProtocolService().createNecessaryComponents(session);
    }

    public void onSessionInvalidation (ServerSession session) {
    }


    /**
     * Runs the same component setup as onSessionCreation, so that setup must tolerate being
     * repeated for one session.
     */
    public void onSessionFailover (ServerSession session) {
        // create the necessary components because
        // on a onSessionFailover they have been destroyed
        // but all the code in Pre needs to run before we model
        // the events we received.
        getClientServerProtocolService().createNecessaryComponents (session);

        // make sure to add that we are forcing the client to remodel the component
        // hierarchy since we are failing over 
        ClientCommunicator cc = getClientServerProtocolService().getClientCommunicator (session);
        // The communicator is fetched only after the components were recreated above.
        cc.sessionFailedover();
    }
}
