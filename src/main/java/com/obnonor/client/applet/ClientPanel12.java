package com.obnonor.client.applet;

import java.applet.Applet;
import java.awt.im.InputMethodRequests;
import java.util.Hashtable;

public class ClientPanel12 extends ClientPanel
{
    protected ClientPanel12(Applet applet, Hashtable clientSessionParams)
    {
        super(applet, clientSessionParams);
    }
    
    //-----------------------------------------------------------------------
    // Support for 1.2 InputMethods
    //-----------------------------------------------------------------------
    public InputMethodRequests getInputMethodRequests()
    {
        // Input methods talk to the application's IME manager rather than to this panel, so
        // composed text goes wherever that manager routes it. After destroy there is no session
        // (the window's dispose still asks, on JDK 17's X11 input method).
        if (_clientSession == null)
            return null;
        return _clientSession.getApplicationContext().getImeManager();
    }
    
    public void destroy()
    {
        // Unregister before the superclass tears the panel down, so the IME manager is not left
        // holding a destroyed panel.
        _clientSession.getApplicationContext().unregisterImeManager();
        super.destroy();
    }
}
