/*
 * A toolbar that acts as a menu bar and marks each added child with the menu bar item class name.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;

public class MenuBarBridge extends ToolbarBridge
{
   // Constructor
   public MenuBarBridge()
   {
   }

   protected void createUiComponent()
   {
      super.createUiComponent(100);
   }

   // ***   Tag implementation   ***

   protected void handleComponentBridgeAdded(StructureChangeEvent evt, AwtComponentBridge childBridge)
   {
      Element child = (Element)evt.getChange();

      // MENU_BAR_ITEM is prepended to the child's existing class attribute, and the result is
      // written back to the child element.
      String baseRef = child.getAttribute(XalTokens.CLASSNAME);
      String ref = PanelBridge.prependClassName(baseRef, XalTokens.MENU_BAR_ITEM);
      child.setAttribute(XalTokens.CLASSNAME, ref);
   }
}
