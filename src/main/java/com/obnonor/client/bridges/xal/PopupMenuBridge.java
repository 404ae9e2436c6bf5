/*
 * Binds a popup menu element to an NPopupMenu that is marked as a context popup when created. The
 * shared contextPopup attribute can later change that flag, and all other attributes go to
 * PanelBridge.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.NPopupMenu;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

public class PopupMenuBridge extends PanelBridge
{
   public PopupMenuBridge()
   {
   }

   protected void createUiComponent()
   {
      setUiComponent(new NPopupMenu(getApplicationContext()));

      // Mark the popup menu as a context popup
      NPopupMenu ui = (NPopupMenu)getUiComponent();
      ui.setAsContextPopup(true);
   }

   // ***   Tag implementation   ********************************
   public void attributeSet(AttributeChangeEvent evt) throws AttributeConversionException
   {
      String name = evt.getName();
      String value = evt.getNewValue();

      // Holding an NPopupMenu in an NPopup variable means the context-popup setter is the same one
      // PopupBridge uses.
      NPopup popup = (NPopup)getUiComponent();

      if (name == PopupBridge.CONTEXT_POPUP)
      {
         boolean b = AttributeConverter.toBoolean(value);
         popup.setAsContextPopup(b);
      }
      else
      {
         super.attributeSet(evt);
      }
   }
}
