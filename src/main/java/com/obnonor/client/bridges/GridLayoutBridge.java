package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NGridLayout;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

/**
 * Bridge to {@link NGridLayout}. This
 * bridge also builds the {@link NGridLayout.Constraint}
 * objects for its children.
 */
public class GridLayoutBridge extends LayoutBridge implements XmlTokens {

   /**
    * Creates an instance of {@link NGridLayout}
    * 
    * @see com.obnonor.client.tags.LayoutBridge#createLayoutManager()
    */
   protected void createLayoutManager() {
      setLayoutManager(new NGridLayout());
   }

   /**
    * @see com.obnonor.client.tags.LayoutBridge#attributeSet(AttributeChangeEvent)
    */
   public void attributeSet(AttributeChangeEvent event)
      throws AttributeConversionException {

      NGridLayout gridLayout = (NGridLayout) getLayoutManager();

      String attributeName = event.getName();
      String attributeValue = event.getNewValue();

      // Names are compared by reference with interned tokens; an unmatched name changes nothing.
      if (attributeName == XmlTokens.GRID_COLUMNS) {
         gridLayout.setColumns(AttributeConverter.toInteger(attributeValue));
      }
      else if (attributeName == XmlTokens.GRID_EVENLY_SPACE) {
         gridLayout.setEvenlySpace(AttributeConverter.toBoolean(attributeValue));
      }
      else if (attributeName == XmlTokens.VERTICAL_GAP) {
         gridLayout.setVGap(AttributeConverter.toInteger(attributeValue));
      }
      else if (attributeName == XmlTokens.HORIZONTAL_GAP) {
         gridLayout.setHGap(AttributeConverter.toInteger(attributeValue));
      }
   }
   
   /**
    * Generates and returns a new constraint object for the specified
    * child.
    * @param container Specified child tag impl whose corresponding
    * layout-manager child-constraint object is returned.
    * @return The child-constraint object.
    */
	public Object getConstraintForChild(ContainerBridge container) {
      // A fresh constraint per call; attributes absent from the child element keep the Constraint
      // defaults.
      NGridLayout.Constraint constraint = new NGridLayout.Constraint();
      // grab the associated child element to retrieve child constraint 
      // properties
      Element element = container.getElement();
      // check each of the constraint attributes
      String attributeName = null, attributeValue = null;
      // All attributes share one try, so the first bad value aborts the rest: attributes after it
      // keep their defaults while earlier ones stay applied, and the partly filled constraint is
      // still returned.
      try {
         // column span  
         attributeName = COLUMN_SPAN;
         attributeValue  = element.getAttribute(attributeName);
         if (attributeValue != null) {
            constraint._colSpan = AttributeConverter.toInteger(attributeValue);
         }
         // row span  
         attributeName = ROW_SPAN;
         attributeValue  = element.getAttribute(attributeName);
         if (attributeValue != null) {
            constraint._rowSpan = AttributeConverter.toInteger(attributeValue);
         }
         // grab vertical space
         attributeName = V_GRAB_SPACE;
         attributeValue = element.getAttribute(attributeName);
         if (attributeValue != null) {
            constraint._grabVerticalSpace = 
               AttributeConverter.toBoolean(attributeValue);
         }
         // grab horizontal space
         attributeName = H_GRAB_SPACE;
         attributeValue = element.getAttribute(attributeName);
         if (attributeValue != null) {
            constraint._grabHorizontalSpace = 
               AttributeConverter.toBoolean(attributeValue);
         }
         // horizontal indent
         attributeName = H_INDENT;
         attributeValue = element.getAttribute(attributeName);
         if (attributeValue != null) {
            constraint._horizontalIndent = 
               AttributeConverter.toInteger(attributeValue);
         }
         // vertical alignment
         attributeName = VALIGN;
         attributeValue = element.getAttribute(attributeName);
         if (attributeValue != null) {
            // GRID_ALIGN_NAMES maps by index onto ALIGN_VALUES, which holds four entries, 0 to 3.
            constraint._vAlign = 
               AttributeConverter.toIntFromEnum(
                  attributeValue, GRID_ALIGN_NAMES, ALIGN_VALUES);
         }
         // horizontal alignment
         attributeName = HALIGN;
         attributeValue = element.getAttribute(attributeName);
         if (attributeValue != null) {
            constraint._hAlign = 
               AttributeConverter.toIntFromEnum(
                  attributeValue, GRID_ALIGN_NAMES, ALIGN_VALUES);
         }
      } 
      catch (Exception ex) {
         reportInvalidXmlException(attributeName, attributeValue, element, ex);
      }  
      // return constraint as object
      return constraint;
	}

   /**
    * Parallel to GRID_ALIGN_NAMES; lengths and order must match.
    */
   private static final int[] ALIGN_VALUES = {
      0,
      1,
      2,
      3,     
   };
   
}
