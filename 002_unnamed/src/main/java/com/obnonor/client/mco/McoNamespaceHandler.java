package com.obnonor.client.mco;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ElementImpl;
import com.obnonor.xml.NamespaceHandler;

import java.util.Vector;

import unnamed.BeanReader;
import unnamed.SyncStateListener;

/**
 * Namespace handler for MCO tags.
 */
public class McoNamespaceHandler extends NamespaceHandler {
    // tag constants
    private static final String declarationsTag = "declarations";
    private static final String executeTag = "execute";

    // attribute and element constants
    private static final String idAttribute = "id";
    private static final String srcAttribute = "src";
    private static final String onLoadAttribute = "onLoad";
    private static final String mcoTag = "mco";

    /**
     * The non-short-circuit | calls all three equals, but the result is the same as with ||.
     */
    public boolean isTagHandled(String tagName) {
        return declarationsTag.equals(tagName) | executeTag.equals(tagName)
                | mcoTag.equals(tagName);
    }

    public void handleUnknownTagInNamespace(String tagName, String nsuri,
            DocumentRegistry docregistry) {
        ClientSessionImpl session = (ClientSessionImpl) ((DocumentHandler) docregistry)
                .getClientSession();
        session.handleException(11, 
                new InvalidXmlException("unhandledTagInNamespace",
                        new String[] { tagName, nsuri }));
    }

    public void receiveDispatch(Element element, DocumentRegistry docregistry) {
        // The pop sits in finally so the push is undone even when a handler throws.
        SyncStateListener.pushSyncState(true);

        try {
            ClientSessionImpl session = (ClientSessionImpl) ((DocumentHandler) docregistry)
                    .getClientSession();
            String tagName = element.getLocalName();

            if (tagName.equals(declarationsTag))
                handleDeclarations(element, session);
            else if (tagName.equals(executeTag))
                handleExecute(element, session);
            else if (tagName.equals(mcoTag)) {
                // A lone mco tag is loaded as a one-item batch with no parent element, which
                // loadMcos only uses in its non-element error message.
                Vector v = new Vector(1);
                v.addElement(element);
                loadMcos(null, v, session);
            } else
                session.handleException(11, new InvalidXmlException("badTag", new String[] { 
                                declarationsTag, tagName, String.valueOf(element.getLocalName()), String.valueOf(element.getParent()) }));
        } finally {
            SyncStateListener.popSyncState(true);
        }
    }

    private void handleExecute(Element element,
            ClientSessionImpl session) {
        String command = element.getFirstTextChild().trim();
        if (!command.startsWith("mco://"))
            command = "mco://" + command;
        session.getEventHandler().fireEvent("execute", command, element, null);
    }

    private void loadMcos(Element element, Vector v,
            ClientSessionImpl session) {
        McoContainer cont = session.getMcoContainer();

        Vector loadedElements = new Vector();
        for (int i = 0; i < v.size(); i++) {
            Object child = v.elementAt(i);
            if (child instanceof Element) {
                Element elem = (Element) child;
                if (!mcoTag.equals(elem.getLocalName())) {
                    session.handleException(11, new InvalidXmlException("badTag", new String[] { 
                                    mcoTag, elem.getLocalName(), InvalidXmlException.toString(elem), 
                                    InvalidXmlException.toString(elem.getParent()) }));
                    continue;
                }
                String id = elem.getAttribute(idAttribute);
                // A blank id is refused, while src is only checked for null, so an empty src still
                // reaches createObject.
                if (id == null || ElementImpl.isBlank(id)) {
                    session.handleException(11, new InvalidXmlException(
                                    "invalidXmlMissingAttribute", new String[] { idAttribute, 
                                            String.valueOf(elem), 
                                            InvalidXmlException.toString( elem.getParent()) }));
                    continue;
                }
                String src = elem.getAttribute(srcAttribute);
                if (src == null) {
                    session.handleException(11, new InvalidXmlException(
                                    "invalidXmlMissingAttribute", new String[] { srcAttribute, 
                                            String.valueOf(elem), InvalidXmlException.toString( elem.getParent()) }));
                    continue;
                }
                // replace any MCO already registered under this id
                Object existingMco = session.getMcoContainer().getMco(id);
                if (existingMco != null)
                    session.getMcoContainer().removeMco(existingMco);
                Object mco;
                try {
                    // The old MCO was removed before this call, so if creation fails the id is
                    // left with no MCO at all.
                    mco = session.getClassLoader2().createObject(src);
                } catch (Exception exception) {
                    session.handleException(11, exception);
                    continue;
                }
                cont.addMco(id, mco);
                loadedElements.addElement(child);
                continue;
            }

            // Reached for any child that is not an Element; the child is reported and not loaded.
            session.handleException(11, new InvalidXmlException(
                        "expectedElementChild", new String[] { 
                                String.valueOf(child), InvalidXmlException.toString(element) }));
        }

        // Properties are read only after the whole batch is registered, and each object is looked
        // up again by its id. With two elements sharing id "a", the second replaces the first, so
        // both elements' properties are read into the second object.
        BeanReader beanreader = new BeanReader(cont);
        for (int j = 0; j < loadedElements.size(); j++) {
            Element loadedElement = (Element) loadedElements.elementAt(j);
            Object mco = cont.getMco(loadedElement.getAttribute(idAttribute));
            try {
                beanreader.readProperties(mco, loadedElement);
            } catch (InvalidXmlException ex) {
                session.handleException(11, ex);
            }
        }

        for (int k = 0; k < loadedElements.size(); k++) {
            Element loadedElement = (Element) loadedElements.elementAt(k);
            // onLoad fires only after every property pass is done, with no element and a
            // ClientEvent wrapping the MCO; a missing attribute fires nothing.
            String onLoad = loadedElement.getAttribute(onLoadAttribute);
            if (onLoad != null) {
                Object mco = cont.getMco(loadedElement.getAttribute(idAttribute));
                session.getEventHandler().fireEvent("onLoad", onLoad, null, new ClientEvent(mco));
            }
        }
    }

    private void handleDeclarations(Element element,
            ClientSessionImpl session) {
        // The declarations element is passed on only so the error message for a non-element child
        // can name its parent.
        Vector v = element.getChildren();
        loadMcos(element, v, session);
    }
}
