/*
 * Packs one server session into an XML message for a backup node and rebuilds it from that XML on
 * the receiving side. The outgoing constructor takes a snapshot of three things: the session's own
 * XML, its HTTP max inactive interval, and a registered event message for each document in the
 * session's server and shared registries. It records the local application as the origin. toXml
 * writes the session XML, then the server-docs, shared-docs, max-inactive, origin-app and
 * backup-app elements, all inside a session-msg root. fromXml walks that root's children and
 * refills the same fields, so both methods must agree on the tag names.
 */
package com.obnonor.server.clustering.backup.assignment;

import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.Destination;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.ServerSessionImpl;
import com.obnonor.server.session.SessionConstants;
import com.obnonor.server.xml.ServerDocumentRegistry;
import com.obnonor.server.xml.events.DocumentConstants;
import com.obnonor.server.xml.events.DocumentEventDispatcher;
import com.obnonor.server.xml.events.DocumentEventMessage;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.events.DocumentEvent;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SessionMessage implements XmlSerializable, SessionConstants, DocumentConstants {
    public static final String SESSION_MESSAGE_TAG           = "session-msg";
    private static final String SERVER_DOCUMENTS_TAG         = "server-docs";
    private static final String SHARED_DOCUMENTS_TAG         = "shared-docs";
    private static final String ORIGIN_APP_TAG               = "origin-app";
    private static final String BACKUP_APP_TAG               = "backup-app";
    private static final String MAX_INACTIVE_INTERVAL_TAG    = "max-inactive";
    /**
     * MessageFormat is not thread-safe, and this instance is static and shared by every message,
     * so toXml holds its monitor while formatting.
     */
    private static final MessageFormat ELEMENT_FORMAT        = new MessageFormat("<{0}>{1}</{0}>");

    /**
     * Holds the session element as XML text, copied as-is into toXml's output; on the parsing side
     * it is the whole sn child, tags included.
     */
    private String _sessionXml                               = null;
    private Application _originApp;
    private Application _backupApp;
    /**
     * Both sets hold DocumentEventMessage objects, and both constructors create them, so toXml
     * never meets a null set. The getters return these same sets, not copies.
     */
    private Set _serverDocuments                             = null;
    private Set _sharedDocuments                             = null;

    /**
     * Seconds, as read from the HTTP session; stays 0 if parsed XML has no max-inactive element.
     */
    private int _maxInactiveInterval                         = 0;

    public SessionMessage(String xml) throws ParserException {
        fromXml(xml);
    }

    /**
     * Interval and session XML are read through ServerSessionImpl, so a session of any other
     * ServerSession class fails here with ClassCastException.
     */
    public SessionMessage(ServerSession session, Application backupApp) {
        _backupApp = backupApp;
        _originApp = Application.LOCAL_APPLICATION;
        _serverDocuments = new HashSet();
        _sharedDocuments = new HashSet();

        _maxInactiveInterval = ((ServerSessionImpl)session).getHttpSession().getMaxInactiveInterval();
        _sessionXml = ((ServerSessionImpl)session).toXml();
        // Must run after both sets are created, because it adds into them.
        addDocumentMessages(session);
    }

    public String getSessionXml() {
        return _sessionXml;
    }

    public int getMaxInactiveInterval() {
        return _maxInactiveInterval;
    }

    public Application getOriginApplication() {
        return _originApp;
    }

    public Application getBackupApplication() {
        return _backupApp;
    }

    public Set getServerDocumentMessages() {
        return _serverDocuments;
    }

    public Set getSharedDocumentMessages() {
        return _sharedDocuments;
    }

    public String toXml() {
        // The session XML goes first inside the root, ahead of the generated elements; fromXml
        // finds it again only by its local name sn.
        StringBuffer body = new StringBuffer(_sessionXml);

        StringBuffer serverDocsBuffer = new StringBuffer();

        DocumentEventMessage docMessage = null;
        // Each set is locked while it is walked, so code that locks the same set (obtained through
        // the getters) cannot change it mid-iteration.
        synchronized(_serverDocuments) {
            Iterator iter = _serverDocuments.iterator();
            while(iter.hasNext()) {
                docMessage = (DocumentEventMessage) iter.next();
                serverDocsBuffer.append(docMessage.toXml());
            }
        }

        StringBuffer commonDsetBuffer = new StringBuffer();
        synchronized(_sharedDocuments) {
            Iterator iter = _sharedDocuments.iterator();
            while(iter.hasNext()) {
                docMessage = (DocumentEventMessage) iter.next();
                commonDsetBuffer.append(docMessage.toXml());
            }
        }

        synchronized (ELEMENT_FORMAT) {
            // With an interval of 1800, the max-inactive element wraps the text 1800, and the
            // whole body then becomes the content of one session-msg element.
            body.append(ELEMENT_FORMAT.format(new Object[]{SERVER_DOCUMENTS_TAG, serverDocsBuffer}));
            body.append(ELEMENT_FORMAT.format(new Object[]{SHARED_DOCUMENTS_TAG, commonDsetBuffer}));
            body.append(ELEMENT_FORMAT.format(new Object[]{MAX_INACTIVE_INTERVAL_TAG, String.valueOf(_maxInactiveInterval)}));
            body.append(ELEMENT_FORMAT.format(new Object[]{ORIGIN_APP_TAG, _originApp.getAddressString()}));
            body.append(ELEMENT_FORMAT.format(new Object[]{BACKUP_APP_TAG, _backupApp.getAddressString()}));
            return ELEMENT_FORMAT.format(new Object[]{SESSION_MESSAGE_TAG, body});
        }
    }

    /**
     * Both document sets are replaced before reading, so parsing into an existing instance drops
     * their earlier contents; other fields keep their old values when their element is missing.
     */
    public void fromXml(String xml) throws ParserException {
        Document eventDoc      = ParserFactory.getParser().parseXml(xml);
        Element root           = eventDoc.getRootElement();
        int childCount         = root.getChildCount();
        String localName       = null;
        DocumentEventMessage docMessage = null;

        _serverDocuments = new HashSet();
        _sharedDocuments = new HashSet();

        for (int i = 0; i < childCount; i++) {
            Element child    = (Element) root.getChildAt(i);
            localName        = child.getLocalName();
            // sn is the local name of the session element that toXml writes first; it is kept as
            // XML text here and not parsed any further.
            if ("sn".equals(localName)) {
                _sessionXml = child.toXml(false);
            } else if (ORIGIN_APP_TAG.equals(localName)) {
                // The cast requires the address string to denote an Application destination.
                _originApp = (Application)Destination.parseAddress(child.getFirstTextChild());
            } else if (BACKUP_APP_TAG.equals(localName)) {
                _backupApp = (Application)Destination.parseAddress(child.getFirstTextChild());
            } else if (SERVER_DOCUMENTS_TAG.equals(localName)) {
                for(int j = 0; j < child.getChildCount(); j++) {
                    Element dsetEl = (Element)child.getChildAt(j);
                    // Each child of the wrapper element becomes one DocumentEventMessage, rebuilt
                    // from that child's own XML.
                    docMessage = new DocumentEventMessage(dsetEl.toXml(false));
                    _serverDocuments.add(docMessage);
                }
            } else if (SHARED_DOCUMENTS_TAG.equals(localName)) {
                for(int j = 0; j < child.getChildCount(); j++) {
                    Element dsetEl = (Element)child.getChildAt(j);
                    docMessage = new DocumentEventMessage(dsetEl.toXml(false));
                    _sharedDocuments.add(docMessage);
                }
            } else if (MAX_INACTIVE_INTERVAL_TAG.equals(localName)) {
                // Non-numeric text throws NumberFormatException, which is unchecked and not a
                // ParserException.
                _maxInactiveInterval = (Integer.valueOf(child.getFirstTextChild())).intValue();
            }
        }
    }

    /**
     * Builds one event of type registered for every document name in each of the two registry
     * locations. Server-only names go into _serverDocuments and shared names into
     * _sharedDocuments; each event carries the document found under that name. The registry must
     * be a ServerDocumentRegistry, or the cast fails.
     */
    void addDocumentMessages(ServerSession session) {
        ServerDocumentRegistry registry = (ServerDocumentRegistry)session.getDocumentRegistry();
        Document document = null;
        DocumentEventMessage docEventMessage = null;

        String[] names = registry.getDocumentNames(DocumentLocation.SERVER);
        DocumentEvent event = null;

        for(int i = 0; i < names.length; i++) {
            String name = names[i];
            document = registry.findDocument(name);
            event = new DocumentEvent(name, document, DocumentLocation.SERVER);
            docEventMessage = DocumentEventDispatcher.createMessage(event, "registered", session);
            _serverDocuments.add(docEventMessage);
        }

        names = registry.getDocumentNames(DocumentLocation.CLIENT_AND_SERVER_SHARED);
        for(int i = 0; i < names.length; i++) {
            String name = names[i];
            document = registry.findDocument(name);
            event = new DocumentEvent(name, document, DocumentLocation.CLIENT_AND_SERVER_SHARED);
            docEventMessage = DocumentEventDispatcher.createMessage(event, "registered", session);
            _sharedDocuments.add(docEventMessage);
        }
    }
}
