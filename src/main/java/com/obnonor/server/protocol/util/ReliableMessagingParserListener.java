/*
 * A parser listener bound to one session id that, once a parse ends, asks the client/server
 * protocol service to send the client the largest acknowledged sequence number and then the
 * outstanding NAKs. During parsing it accepts every element and does nothing else.
 */
package com.obnonor.server.protocol.util;

import com.obnonor.server.services.ServiceManager;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentImpl;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceConstants;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserImpl;
import com.obnonor.xml.ParserListener;

import java.util.Vector;

public class ReliableMessagingParserListener extends ParserListener implements NamespaceConstants  {

    private String _sessionId = null;


    private static ClientServerProtocolService s_protocolService = null;

    public ReliableMessagingParserListener (String sessionId) {
        _sessionId = sessionId;
    }

    public boolean onElementCreation
	(Element element, Element parent, int index, DocumentImpl ownerDocument, DocumentRegistry registry, ParserImpl parser, Vector parserListeners, boolean isThisElementHandledByANamespaceHandler) 
		throws ParserException {
        
            // Returns true for every element, so this listener never alters parsing; its work
            // happens only in onParseEnd.
            return true;
    }

    public void onParseStart (DocumentRegistry registry) {
    }

    /**
     * Sends any / all sequencing or failure information to the
     * client.  We do this by sending out the NAKs and largest
     * contig messages id that was received.
     */
    public void onParseEnd (Document doc, DocumentRegistry registry) {
        ClientServerProtocolService protocolService = getClientServerProtocolService();

        protocolService.sendLargestAkToClient (_sessionId);
        protocolService.sendNaksToClient (_sessionId);
    }


    /**
     * Looks the service up through ServiceManager on first use, then reuses it from a static field
     * shared by every instance of this listener.
     */
    private static ClientServerProtocolService getClientServerProtocolService () {
        if (s_protocolService == null) {
            s_protocolService = (ClientServerProtocolService) 
                ServiceManager.getServiceByInterface (ClientServerProtocolService.class);
        }

        return s_protocolService;
    }
}
