/*
 * Connects the root of the UI document to a ClientPanel. A child element whose peer reports
 * isTopLevel becomes the panel's root container, and removing the element whose peer is the
 * panel's root pane clears it. Each stylesheet's definitions are appended under the document root.
 * init replays every stylesheet already in the session's registry, so stylesheets loaded before
 * this bridge still reach the document.
 */
package com.obnonor.client.applet;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.stylesheet.StylesheetListener;
import com.obnonor.client.stylesheet.StylesheetRegistry;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;

import unnamed.StyleSheet;
import unnamed.SyncStateListener;
import unnamed.wn;

public class AppletContentBridge extends AbstractTagImpl implements StylesheetListener {

    private ClientPanel panel;
    private ClientSessionImpl session;

    public ClientPanel getPanel() {
        return panel;
    }

    public AppletContentBridge(ClientPanel panel, ClientSessionImpl session) {
        this.panel = panel;
        this.session = session;
    }

    public void init() {
        StylesheetRegistry registry = session.getStyleSheetCache();
        for (int i = 0; i < registry.getStylesheetCount(); i++) {
            stylesheetAdded(registry.getStylesheet(i).getName());
        }
    }

    public void onChildAdded(StructureChangeEvent sev) {
        // Events of type 1 are skipped, as in the removal handler below.
        if (sev.getType() == 1) {
            return;
        }

        Element childEl = (Element) sev.getChange();
        wn child =
        (wn) session.getUiContentHandler().convertElementToPeer(childEl, wnClass != null ? wnClass : (wnClass = wn.class));
        // A peer that is null or not top-level is not installed in the panel.
        if (child != null && child.isTopLevel()) {
            getPanel().setRootContainer(child);
        }
    }

    public void onChildRemoved(StructureChangeEvent sev) {
        if (sev.getType() == 1) {
            return;
        }

        Element childEl = (Element) sev.getChange();
        Container child =
        (Container) session.getUiContentHandler().convertElementToPeer(childEl,
        containerClass != null ? containerClass
        : (containerClass = loadClass("java.awt.Container")));
        // The removed element's peer is compared by identity with the panel's root pane, and
        // afterChildRemoved runs in either case.
        if (child == getPanel().getRootPane()) {
            getPanel().setRootContainer(null);
        }

        afterChildRemoved(sev);
    }

    public void stylesheetRemoved(String nodeId) {
    }

    public void stylesheetAdded(String nodeId) {
        // The stylesheet is looked up by its id; one with no definitions adds nothing to the
        // document.
        StyleSheet stylesheet = session.getStyleSheetCache().findStylesheet(nodeId);

        final Document domDoc = getUiDocument();

        synchronized (domDoc.getDomSynchronizationObject()) {
            Element rootEl = stylesheet.getDefs();
            if (rootEl == null) {
                return;
            }
            boolean state = false;

            // Exceptions from appendChild are printed and dropped, and finally pops the sync state
            // so push and pop stay balanced.
            try {
                // turn off
                SyncStateListener.pushSyncState(state);

                domDoc.getRootElement().appendChild(rootEl);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // turn back on
                SyncStateListener.popSyncState(state);
            }
        }
    }

    static Class wnClass;
    static Class containerClass;

    /**
     * Wraps ClassNotFoundException as NoClassDefFoundError; the class objects above are loaded
     * once and cached statically.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
