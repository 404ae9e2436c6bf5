package com.obnonor.client.applet;

import java.applet.Applet;
import java.awt.im.InputMethodRequests;
import java.util.Hashtable;

public class AppletClientPanel extends ClientPanel {

    /**
     * Protected: built by subclass or package code only.
     */
    protected AppletClientPanel(Applet applet, Hashtable htOpts) {
        super(applet, htOpts);
    }

    public InputMethodRequests getInputMethodRequests() {
        return this._clientSession.getApplicationContext().getImeManager();
    }

    /**
     * The input method manager is unregistered before the superclass teardown, while the session
     * is still reachable.
     */
    public void destroy() {
        this._clientSession.getApplicationContext().unregisterImeManager();

        super.destroy();
    }
}
