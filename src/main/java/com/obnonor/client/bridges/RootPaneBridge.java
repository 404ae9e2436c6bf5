/*
 * Reuses the desktop-pane bridge but builds its component through NDesktopPane.createRootPane, so
 * the session must be a ClientSessionImpl.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.component.NDesktopPane;

/**
 * RootPane version of the DesktopPane.
 */
public class RootPaneBridge extends DesktopPaneBridge
{
    protected void createUiComponent()
    {
        NDesktopPane rootPane = NDesktopPane.createRootPane(((ClientSessionImpl) getSession()).getApplicationContext());
        setUiComponent(rootPane);
    }
}
