/*
 * Closes the client application by posting a window-closing event for the window that holds the
 * session's client panel onto the AWT event queue, so that window's listeners handle it.
 */
package com.obnonor.client.systemservice.impl;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.systemservice.SystemService;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;

public class SystemServiceImpl implements SystemService{

    private ClientSessionImpl _session;

public void closeApplication()
    {
        // Posts a window closing event to the window holding the client panel.
        if (_session != null )
        {
            // The client panel's direct parent must be a Window, or this cast throws
            // ClassCastException.
            Window win = (Window)_session.getClientPanel().getParent();
            WindowEvent closeEvent = new WindowEvent(win, WindowEvent.WINDOW_CLOSING);
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(closeEvent);

        }
    }

    public SystemServiceImpl( ClientSessionImpl session)
    {
        _session = session;
    }
}
