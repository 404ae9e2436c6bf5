/*
 * Gives the desktop-pane bridge a ChildPeer component built from the session's UI manager.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientSessionImpl;

import unnamed.ChildPeer;

public class RootPaneBridge extends DesktopPaneBridge {
    protected void createUiComponent() {
        ChildPeer menu = ChildPeer.create(((ClientSessionImpl) getSession()).getUiManager());
        setUiComponent(menu);
    }
}
