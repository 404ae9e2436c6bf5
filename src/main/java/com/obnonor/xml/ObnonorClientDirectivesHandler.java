package com.obnonor.xml;

import com.obnonor.client.ClientSession;
import com.obnonor.client.displayservice.impl.UiUpdateListenerImpl;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.xupdate.UpdateException;
import com.obnonor.xml.xupdate.XmlUpdate;

/**
* This is the handler for xUpdate constructs in xml when used as directives
* on the client. Update failures are logged before being rethrown.
*/
public class ObnonorClientDirectivesHandler extends ObnonorDirectivesHandler {
    /**
     * The registry must be a DocumentHandler, because the UI update listener needs its client
     * session's display service.
     */
    public void receiveDispatch( Element elem, DocumentRegistry registry ) throws UpdateException {
        ClientSession session = ((DocumentHandler)registry).getClientSession();
        UiUpdateListenerImpl uiUpdateListenerImpl = new UiUpdateListenerImpl( session.getDisplayService() );
        try {
            // The listener is set on XmlUpdate before delegating, so updates run by the parent
            // handler notify the UI.
            XmlUpdate.setUiUpdateListener( uiUpdateListenerImpl );
            super.receiveDispatch( elem, registry );
        } catch ( UpdateException uex ){
            // Logged here and then rethrown, so the caller still sees the failure.
            LogFactory.getLog("DirectivesHandler").error(uex.getMessage());
            throw uex;
        }
    }
}
