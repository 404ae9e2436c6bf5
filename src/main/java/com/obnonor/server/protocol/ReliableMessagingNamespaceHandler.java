/*
 * Handles the reliable-messaging tags of the client–server protocol: wrapped reliable messages,
 * acks, naks and nak failures. receiveDispatch first resolves the server session for the request.
 * With a session, it routes the element by local name to one handler. Without a session, it drops
 * the element and logs it only at debug level. The handlers reach three per-session objects, the
 * receiver, the outgoing message bucket and the client communicator, through a protocol service
 * looked up once and held in a static field.
 */
package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.protocol.ProtocolException;
import com.obnonor.server.protocol.util.ClientCommunicator;
import com.obnonor.server.protocol.util.ClientServerProtocolService;
import com.obnonor.server.protocol.util.ReliableMessageBucket;
import com.obnonor.server.protocol.util.ReliableMessageReceiver;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.ServerSession;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceHandler;

public class ReliableMessagingNamespaceHandler extends NamespaceHandler
{
    private static final String RELIABLE_MESSAGE_WRAPPER_TAG_NAME = "reliable-message-wrapper";
    private static final String MESSAGE_ACK_TAG_NAME = "message-ack";
    private static final String MESSAGE_NAK_TAG_NAME = "message-nak";
    private static final String NAK_FAILURE_TAG_NAME = "nak-failure";

    private static final String SEQ_NO = "seqno";
    private static final String MESSAGE_PROCESSING_FAILED_DUE_SESSION_TIMEOUT = "msgProcessFailedDueSessionTimeout";
    private static ClientServerProtocolService s_cspService = null;

    private static Log s_log = LogFactory.getLog("ReliableMessaging");

    public boolean isTagHandled(String tagName)
    {
        // Must name the same four tags that receiveDispatch routes. A tag accepted here but not
        // routed there ends in a ProtocolException.
        return RELIABLE_MESSAGE_WRAPPER_TAG_NAME.equals(tagName)
                || MESSAGE_ACK_TAG_NAME.equals(tagName)
                || MESSAGE_NAK_TAG_NAME.equals(tagName)
                || NAK_FAILURE_TAG_NAME.equals(tagName);
    }

    public void receiveDispatch(Element element, DocumentRegistry registry) throws ObnonorException
    {
        ServerSession serverSession = ServerProtocolNamespaceHandler.handleInitializationOfRequest(element);

        // Without a session no requests can be processed; this implies the session has timed out.
        if ( serverSession != null ){
            registry = serverSession.getDocumentRegistry();
            if (RELIABLE_MESSAGE_WRAPPER_TAG_NAME.equals(element.getLocalName())){
                handleReliableMessage(element, serverSession);
            }else if (MESSAGE_ACK_TAG_NAME.equals(element.getLocalName())){
                handleAck(element, serverSession);

            }else if (MESSAGE_NAK_TAG_NAME.equals(element.getLocalName())){
                handleNak(element, serverSession);

            }else if (NAK_FAILURE_TAG_NAME.equals(element.getLocalName())) {
                handleNakFailure(element, serverSession);

            }else{
                throw new ProtocolException("unknownElementInHandler", new String[]{element.getLocalName(), "ReliableMessagingNamespaceHandler"});
            }

            return;
        }

        // If we don't have a session, it implies the session has timed out and we should just ignore any commands being sent.
        if ( s_log.isDebug() ){
            // The message arguments are this handler's Class object and the element's XML. The
            // Class is loaded once through loadClass and kept in a static field.
            s_log.debug(ResourceDictionary.getMessage(MESSAGE_PROCESSING_FAILED_DUE_SESSION_TIMEOUT,
                    reliableMessagingNamespaceHandlerClass == null ? (reliableMessagingNamespaceHandlerClass=loadClass("com.obnonor.server.protocol.ReliableMessagingNamespaceHandler")) : reliableMessagingNamespaceHandlerClass, element.toXml(true)));
        }

    }

    private void handleReliableMessage(Element element, ServerSession serverSession) throws ObnonorException
    {
        getReceiver(serverSession).onReliableMessageReceived(element);
    }

    private void handleAck(Element element, ServerSession serverSession) throws ObnonorException
    {
        // A missing or non-numeric seqno throws NumberFormatException before the bucket or the
        // stats are touched. Otherwise the bucket is told of the ack first, then the receiver's
        // stats record it.
        Integer seqno = new Integer(element.getAttribute(SEQ_NO));
        getBucket(serverSession).onMessageAck(seqno);
        getReceiver(serverSession).getStats().ackReceived(seqno);
    }

    private void handleNak(Element element, ServerSession serverSession) throws ObnonorException
    {
        int start = -1;
        int end = -1;

        // A nak carries either a seqno attribute, giving a range of one, or a first child element
        // with start and end attributes.
        if ( element.getAttribute(SEQ_NO) == null ){
            Element seqnoInterval = (Element)element.getChildAt(0);

            start = Integer.parseInt(seqnoInterval.getAttribute("start"));
            end   = Integer.parseInt(seqnoInterval.getAttribute("end"));
        }else{
            start = Integer.parseInt(element.getAttribute(SEQ_NO));
            end = start;
        }

        ClientCommunicator clientCommunicator = getClientCommunicator(serverSession);
        ReliableMessageBucket outgoingCache = getBucket(serverSession);

        // The range is raised to start at 1 and stops below the communicator's current sequence
        // number. For example, start 0, end 10 and a current number of 6 visit 1 through 5. An end
        // below the start visits none.
        for (int i = Math.max(start, 1); i <= end && i < clientCommunicator.getCurrentSequenceNumber(); i++)
        {
            getReceiver(serverSession).getStats().nakReceived(i);

            String message = outgoingCache.getMessage(new Integer(i));
            // A number no longer in the outgoing cache cannot be resent, so the client gets a nak
            // failure for it. Otherwise the message is resent and its cache timestamp is reset.
            if (message == null) {
                clientCommunicator.nakFailure(i);
            } else {
                clientCommunicator.resendReliableMessage(message);
                outgoingCache.resetMessageTimestamp(new Integer(i));
            }
        }
    }

    private void handleNakFailure(Element element, ServerSession serverSession) throws ObnonorException
    {
        getReceiver(serverSession).handleNakFailure(element, serverSession);
    }

    private static ReliableMessageReceiver getReceiver(ServerSession serverSession)
    {
        return getClientServerProtocolService().getReliableMessageReceiver(serverSession);
    }

    private static ReliableMessageBucket getBucket(ServerSession serverSession)
    {
        return getClientServerProtocolService().getReliableMessageBucket(serverSession);
    }

    private static ClientCommunicator getClientCommunicator(ServerSession serverSession){
        return getClientServerProtocolService().getClientCommunicator(serverSession);
    }


    /**
     * Synchronized so that concurrent first calls share one cached lookup. The same service then
     * serves every session.
     */
    private static synchronized ClientServerProtocolService getClientServerProtocolService(){
        if ( s_cspService == null ){
            s_cspService = (ClientServerProtocolService)ServiceManager.getServiceByInterface(clientServerProtocolServiceClass == null ? (clientServerProtocolServiceClass=loadClass("com.obnonor.server.protocol.util.ClientServerProtocolService")) : clientServerProtocolServiceClass);
        }
        return s_cspService;
    }

    // ----------------------------------------------------------------------
    // Required inner class methods
    // ----------------------------------------------------------------------

    static Class reliableMessagingNamespaceHandlerClass;
    static Class clientServerProtocolServiceClass;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so a missing class shows up as an
     * unchecked error at first use. The two static Class fields cache its results.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
