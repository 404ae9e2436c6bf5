package com.obnonor.client.bridges;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.PluginDocumentHandler;
import com.obnonor.xml.Element;

import java.util.Vector;

/**
 * The Defs element is a container for definitions whose children are
 * parsed by the session's UI content handler.
 */

public class DefsBridge extends AbstractTagImpl {

    /**
     * Passes each child of this element to the session's UI content handler.
     */
    public void init() {
        // Children are handed over in document order, so later definitions are parsed after
        // earlier ones.
        PluginDocumentHandler contentHandler = ((ClientSessionImpl) getSession()).getUiContentHandler();
        Vector children = getElement().getChildren();
        for (int i = 0; i < children.size(); i++) {
            contentHandler.parseChild((Element) children.elementAt(i));
        }
    }
}
