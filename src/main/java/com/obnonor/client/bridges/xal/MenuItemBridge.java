/*
 * A menu item that reuses MenuBridge but fires ON_COMMAND for every action, not only "popup". When
 * an NPopupMenu child is added, that child becomes the item's submenu and MENU_PARENT is prepended
 * to the item's own class attribute.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NMenu;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NPopupMenu;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.awt.event.ActionEvent;

public class MenuItemBridge extends MenuBridge
{
   public MenuItemBridge()
   {
   }

   @Override
   public void setUiComponent(final NPanel ui)
   {
      if (getUiComponent() == null)
      {
         // The MenuBridge setup runs first, and then the item-specific settings below are applied.
         super.setUiComponent(ui);

         // Set our properties
         NMenu thisMenu = (NMenu)ui;
         thisMenu.setChangeMarginsOnArm(false);
         thisMenu.setAlignHorizontal(NRichLabel.LEFT);
         thisMenu.setButtonType(6);
         thisMenu.addActionListener(this);
      }
   }

   // ***   ActionListener implementation   ***

   public void actionPerformed(final ActionEvent event)
   {
      // Unlike MenuBridge, the action command is not checked.
      fireEvent(XalTokens.ON_COMMAND, null);
   }

   // ***   Tag implementation   ***

   public void componentBridgeAdded(final StructureChangeEvent evt, final AwtComponentBridge childBridge)
   {
      Container uiChild = childBridge.getUiComponent();
      if (uiChild instanceof NPopupMenu)
      {
         ((NMenu)getUiComponent()).setPopupMenu((NPopupMenu)uiChild);

         Element modelObj = getElement();

         String baseRef = modelObj.getAttribute(XalTokens.CLASSNAME);
         // This uses the PanelBridge in com.obnonor.client.bridges, named in full.
         String ref = com.obnonor.client.bridges.PanelBridge.prependClassName(baseRef, XalTokens.MENU_PARENT);

         // The class attribute is written while holding the document's DOM lock, so the write is
         // serialized with other code that holds the same lock.
         synchronized (getUiDocument().getDomSynchronizationObject())
         {
            modelObj.setAttribute(XalTokens.CLASSNAME, ref);
         }
      }
   }
}
