/*
 * Binds a menu element to an NMenu button. The component is created and set up once: left-aligned,
 * with this bridge as its action listener. Only the "popup" action command fires ON_COMMAND, and a
 * child whose component is an NPopupMenu becomes the menu's popup.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NMenu;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NPopupMenu;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.awt.event.ActionEvent;

public class MenuBridge extends ButtonBridge
{
   // Constructor
   public MenuBridge()
   {
   }

   @Override
   protected void createUiComponent()
   {
      setUiComponent(new NMenu(getApplicationContext(), "", null));
   }

   @Override
   public void setUiComponent(final NPanel ui)
   {
      // The setup runs only while no component is set, so a repeat call does not add the listener
      // again.
      if (getUiComponent() == null)
      {
         super.setUiComponent(ui);

         // Set our properties
         NMenu thisMenu = (NMenu)ui;
         thisMenu.setAlignHorizontal(NRichLabel.LEFT);
         thisMenu.addActionListener(this);
      }
   }

   // ***   ActionListener implementation   ***

   public void actionPerformed(final ActionEvent event)
   {
      // Any action command other than "popup" is ignored.
      if (!"popup".equals(event.getActionCommand()))
      {
         return;
      }

      fireEvent(XalTokens.ON_COMMAND, null);
   }

   // ***   Tag implementation    ***

   public void componentBridgeAdded(final StructureChangeEvent evt, final AwtComponentBridge childBridge)
   {
      Container uiChild = childBridge.getUiComponent();
      // Children of other component types are not attached here.
      if (uiChild instanceof NPopupMenu)
      {
         ((NMenu)getUiComponent()).setPopupMenu((NPopupMenu)uiChild);
      }
   }
}
