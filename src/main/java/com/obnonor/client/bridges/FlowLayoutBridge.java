/*
 * Creates an NFlowLayout as the layout manager and copies gap, orientation and alignment
 * attributes from attribute change events onto it. createLayoutManager must have run before
 * attributeSet, because attributeSet casts whatever getLayoutManager returns to NFlowLayout.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NFlowLayout;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.events.AttributeChangeEvent;

public class FlowLayoutBridge extends LayoutBridge implements XmlTokens {

   /**
    * Creates an instance of {@link NFlowLayout}.
    * 
    * @see com.obnonor.client.tags.LayoutBridge#createLayoutManager()
    */
   protected void createLayoutManager() {
      setLayoutManager(new NFlowLayout());
   }

   /**
    * @see com.obnonor.client.tags.LayoutBridge#attributeSet(AttributeChangeEvent)
    */
   public void attributeSet(AttributeChangeEvent event)
      throws AttributeConversionException {

      NFlowLayout flowLayout = (NFlowLayout) getLayoutManager();

      String attributeName = event.getName();
      String attributeValue = event.getNewValue();

      // Names are compared by identity, so a branch matches only when the event name is the same
      // String instance as the token constant. Names matching no branch are ignored here and never
      // reach the superclass.
      if (attributeName == VERTICAL_GAP) {
         flowLayout.setVgap(AttributeConverter.toInteger(attributeValue));
      }
      else if (attributeName == HORIZONTAL_GAP) {
         flowLayout.setHgap(AttributeConverter.toInteger(attributeValue));
      }
      else if (attributeName == ORIENTATION) {
         flowLayout.setOrientation(
            AttributeConverter.toIntFromEnum(
               attributeValue, ORIENTATION_NAMES, ORIENTATION_VALUES));
      }
      else if (attributeName == ALIGN) {
         flowLayout.setAlignment(
            AttributeConverter.toIntFromEnum(
               attributeValue, LayoutBridge.ALIGN_NAMES, ALIGN_VALUES));
      }     
   }
   
   /**
    * The converter pairs these entries with ORIENTATION_NAMES by position, so their order must
    * match that array.
    */
   private static final int[] ORIENTATION_VALUES = {
      NFlowLayout.HORIZONTAL, NFlowLayout.VERTICAL,
   };

   /**
    * START, CENTER and END pair with LayoutBridge.ALIGN_NAMES by position.
    */
   private static final int[] ALIGN_VALUES = {
      NFlowLayout.START, NFlowLayout.CENTER, NFlowLayout.END,
   };
	
}
