/*
 * Creates the root desktop pane from the session's application context and gives its content pane
 * a border layout.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.bridges.DesktopPaneBridge;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.component.NBorderLayout;
import com.obnonor.client.component.NDesktopPane;

public class RootPaneBridge extends DesktopPaneBridge
{

   protected void createUiComponent()
   {
      // The session is cast to ClientSessionImpl to reach its application context, so any other
      // session type throws ClassCastException.
      NDesktopPane pane = NDesktopPane.createRootPane(((ClientSessionImpl)getSession()).getApplicationContext());
      pane.getContentPane().setLayout(new NBorderLayout());
      setUiComponent(pane);
   }
}
