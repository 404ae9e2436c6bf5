package com.obnonor.protocol;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.exceptions.ObnonorException;
import com.obnonor.protocol.util.ReliableMessageBucket;
import com.obnonor.protocol.util.ServerCommunicator;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceHandler;
import com.obnonor.xml.ParserFactory;

/**
 * This class handles "reliable-message-wrapper", "message-ack", "message-nak" and 
 * "nak-failure" xml tags.
 *
 */
public class ReliableMessagingNamespaceHandler extends NamespaceHandler
{
    
    
    /**
     * the tag name of reliable message wrapper 
     * Protocol root elements
     */
    private static final String RELIABLE_MESSAGE_WRAPPER_TAG_NAME 
                                = "reliable-message-wrapper";

    /**
     * the tag name of message ack
     */
    private static final String MESSAGE_ACK_TAG_NAME = "message-ack";

    /**
     * the tag name of message nak
     */
    private static final String MESSAGE_NAK_TAG_NAME = "message-nak";

    /**
     * the tag name of nak failure
     */
    private static final String NAK_FAILURE_TAG_NAME = "nak-failure";

    /**
     * returns whether or not the specified tag is handled by this handler
     *
     * @param tagName - the tag name to check
     *
     * @return true if the tag is handled by this handler
     */
    public boolean isTagHandled( String tagName )
    {
        return RELIABLE_MESSAGE_WRAPPER_TAG_NAME.equals( tagName )
                || MESSAGE_ACK_TAG_NAME.equals( tagName )
                || MESSAGE_NAK_TAG_NAME.equals( tagName )
                || NAK_FAILURE_TAG_NAME.equals( tagName );
    }

    /**
     * Dispatches the parsed element to the matching reliable messaging handler.
     *
     * @param element - the Element that was parsed.
     * @param provider - the DocumentRegistry that invoked the
     *         dispatch event.
     */  
    public void receiveDispatch(Element element, DocumentRegistry provider)
        throws ObnonorException
    {
        // The registry must be a DocumentHandler whose session is a ClientSessionImpl.
        ClientSessionImpl session = 
          (ClientSessionImpl) ((DocumentHandler) provider).getClientSession();
        // With a null session the element is dropped with only a console message; nothing is
        // thrown.
        if(session != null) {
          if ( RELIABLE_MESSAGE_WRAPPER_TAG_NAME.equals( element.getLocalName() ) ) {
            handleReliableMessage( element, session );
          } else if ( MESSAGE_ACK_TAG_NAME.equals( element.getLocalName() ) ) {
            handleAck( element, session );
          } else if ( MESSAGE_NAK_TAG_NAME.equals( element.getLocalName() ) ) {
            handleNak( element, session );
          } else if ( NAK_FAILURE_TAG_NAME.equals( element.getLocalName() ) ) {
            handleNakFailure( element, session );
          } else {
            System.err.println( "Unknown reliable message type:" + element.getLocalName() );
          }
        } else {
          System.out.println("Can't process reliable message: client session timed out");
        }
    }

    private void handleReliableMessage( Element element, ClientSessionImpl session ) 
        throws ObnonorException
    {
      session.getReceiver().onReliableMessageReceived(element);
    } 

    private void handleAck(Element e, ClientSessionImpl session) throws ObnonorException
    {
      // seqno must be a decimal integer; a missing or malformed value throws
      // NumberFormatException.
      Integer seqno = new Integer( e.getAttribute( "seqno" ) );
      session.getBucket().onMessageAck(seqno);
    }

    private void handleNak( Element element, ClientSessionImpl session ) 
        throws ObnonorException
    {
      // A nak carries either a seqno attribute or, without it, a first child giving an inclusive
      // start and end.
      int start = -1, end = -1;
      if(element.getAttribute("seqno") == null) {
        Element e = (Element) element.getChildAt(0);
        start = Integer.parseInt(e.getAttribute( "start" ) );
        end = Integer.parseInt(e.getAttribute( "end" ) );
      } else {
        start = Integer.parseInt( element.getAttribute( "seqno" ) );
        end = start;
      }

      ServerCommunicator serverCommunicator = session.getServerCommunicator();
      ReliableMessageBucket outgoingCache = session.getBucket();

      // Inclusive range: start 5, end 7 covers 5, 6 and 7; an end below start does nothing.
      for (int i = start; i <= end; i++) {
        String message = outgoingCache.getMessage(new Integer(i));
        // A message no longer in the outgoing cache cannot be resent, so the server gets a nak
        // failure for that number.
        if(message == null) {
          serverCommunicator.nakFailure(i);
        } else {
          serverCommunicator.resendReliableMessage(message);
          outgoingCache.resetMessageTimestamp(new Integer(i));
        }
      }
    }

    /**
     * Delivers an empty wrapper carrying the same seqno to the receiver as a no-op in place of the
     * message the server could not resend.
     */
    private void handleNakFailure( Element element, ClientSessionImpl session )
        throws ObnonorException
    {
      Element noopMessage = null;
      Document doc = ParserFactory.getParser().createEmptyDocument();

      noopMessage = 
        doc.createElement(RELIABLE_MESSAGE_WRAPPER_TAG_NAME,
                          "rmsg",
                          "http://obnonor.com/reliableMessaging");
      noopMessage.setAttribute(
        "seqno",
        element.getAttribute( "seqno" ) );
      session.getReceiver().onReliableMessageReceived(noopMessage);
    }
}
