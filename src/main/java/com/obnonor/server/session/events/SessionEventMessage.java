/*
 * Holds a session id and an event id and converts them to and from a small XML document, the
 * payload of session lifecycle messages. For session "s1" and id 5, toXml gives
 * <sesion-event><session-id>s1</session-id><event-id>5</event-id></sesion-event>, and fromXml
 * reads those two child elements back.
 */
package com.obnonor.server.session.events;

import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.text.MessageFormat;

public class SessionEventMessage implements XmlSerializable {

    public static final String SESSION_EVENT_TAG = "sesion-event";

    private static final String SESSION_EVENT_ID_TAG = "event-id";
    private static final String SESSION_ID_TAG = "session-id";

    private static final MessageFormat ELEMENT_FORMAT = 
        new MessageFormat("<{0}>{1}</{0}>");

    private String _sessionId = null;
    /**
     * Stays -1 until set by the constructor or found in parsed XML.
     */
    private long _eventId = -1;

    /**
     * Parses the XML at once; a parse failure surfaces as ParserException.
     */
    public SessionEventMessage(String xml) 
        throws ParserException {
        
        fromXml(xml);
    }

    public SessionEventMessage(String sessionId, long eventId) {
        _sessionId = sessionId;
        _eventId = eventId;
    }

    // MessageFormat is not thread safe, so use of the shared instance is synchronized
    public String toXml() {
        synchronized(ELEMENT_FORMAT) {
            StringBuffer body = 
                new StringBuffer(ELEMENT_FORMAT.format(
                                          new Object[] {SESSION_ID_TAG,
                                                        _sessionId}));
            // The id goes in as a String so MessageFormat applies no locale digit grouping.
            body.append(ELEMENT_FORMAT.format(new Object[] {SESSION_EVENT_ID_TAG,
                                                            String.valueOf(_eventId)}));
            return ELEMENT_FORMAT.format(new Object[] {SESSION_EVENT_TAG, body.toString()});
        }
    }                                    

    /**
     * Reads the root's children by local name and skips any other elements; the root's own name is
     * not checked. A missing child leaves that field as it was, and a non-numeric event id throws
     * NumberFormatException.
     */
    public void fromXml(String xml) 
        throws ParserException {
        
        Document eventDoc = ParserFactory.getParser().parseXml(xml);
        Element root = eventDoc.getRootElement();
        int childCount = root.getChildCount();
        String localName = null;
        Element el = null;
        for(int i = 0; i < childCount; i++) {
            el = (Element) root.getChildAt(i);
            localName = el.getLocalName();
            
            if(localName.equals(SESSION_ID_TAG)) {
                _sessionId = el.getFirstTextChild();
            }
            else if(localName.equals(SESSION_EVENT_ID_TAG)) {
                _eventId = Long.valueOf(el.getFirstTextChild()).longValue();
            }
        }
    }

    public String getSessionId() {
        return _sessionId;
    }

    public long getEventId() {
        return _eventId;
    }
}
