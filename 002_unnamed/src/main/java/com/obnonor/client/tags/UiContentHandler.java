/*
 * Attaches a plugin document handler to the registry's "nxml" document and vetoes structural edits
 * of event type 2 by throwing ChangeRejectedException before a child is added or removed; every
 * other event type goes to the inherited handling.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.mco.McoContainer;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.events.ChangeRejectedException;
import com.obnonor.xml.events.StructureChangeEvent;

public class UiContentHandler extends PluginDocumentHandler {
    public UiContentHandler(final DocumentRegistry documentRegistry, final McoContainer mcoContainer,
            final ClientSessionImpl clientSession) {
        super(clientSession);

        // The document is registered under the same key it was looked up by.
        addDocument(documentRegistry.findDocument("nxml"), "nxml");
    }

    public void beforeChildAdded(final StructureChangeEvent event) {
        // Throwing here rejects the add before it happens; removal below follows the same rule.
        if (event.getType()==2) {
            throw new ChangeRejectedException("rootNodeChangeDisallowed",event);
        }
        else{
            super.beforeChildAdded(event);
        }
    }

    public void beforeChildRemoved(final StructureChangeEvent event) {
        if (event.getType()==2) {
            throw new ChangeRejectedException("rootNodeChangeDisallowed",event);
        }
        else{
            super.beforeChildRemoved(event);
        }
    }

}
