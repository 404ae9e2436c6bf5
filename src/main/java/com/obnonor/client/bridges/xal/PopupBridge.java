/*
 * Binds a popup element to an NPopup that uses a border layout and is a context popup by default.
 * The contextPopup attribute turns that on or off, and other attributes go to PanelBridge. Every
 * child component is placed in the Center region, at an index mapped from the element's child
 * index.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NBorderLayout;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;

public class PopupBridge extends PanelBridge
{

   /**
    * Interned so that == checks here and in PopupMenuBridge match interned attribute names.
    */
   public static final String CONTEXT_POPUP = "contextPopup".intern();

   protected void createUiComponent()
   {
      // A component that is already set is kept, and no new one is created.
      if (getUiComponent() == null)
      {
         NPopup ui = new NPopup(getApplicationContext());
         ui.setAsContextPopup(true);
         ui.setLayout(new NBorderLayout());
         setUiComponent(ui);
      }
   }

   // ***   Tag implementation   ********************************
   public void attributeSet(AttributeChangeEvent evt) throws AttributeConversionException
   {
      String name = evt.getName();
      String value = evt.getNewValue();

      NPopup popup = (NPopup)getUiComponent();

      if (name == CONTEXT_POPUP)
      {
         // The value is turned into a boolean by AttributeConverter.toBoolean.
         boolean b = AttributeConverter.toBoolean(value);
         popup.setAsContextPopup(b);
      }
      else
      {
         super.attributeSet(evt);
      }
   }

   public void componentBridgeAdded(StructureChangeEvent evt, AwtComponentBridge childBridge)
   {
      Container popup = (NPopup)getUiComponent();
      Container child = childBridge.getUiComponent();
      // The element's child index is mapped to a container index before the child is inserted.
      int layoutIdx = translateIndexToContainerIndex(evt.getIndex(), popup);
      popup.add(child, "Center", layoutIdx);
   }
}
