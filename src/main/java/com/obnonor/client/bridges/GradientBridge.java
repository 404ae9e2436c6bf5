/*
 * Builds an NGradient from an element's x1, x2, y1 and y2 percentage attributes and its stop
 * children during init, and hands it out through getGradient. Each attribute is converted in its
 * own try block, so a bad value is reported and skipped without stopping the rest. An absent
 * attribute leaves that NGradient setting at its default. getGradient returns null until init has
 * run.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NGradient;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.util.Vector;

public class GradientBridge extends AbstractTagImpl implements XmlTokens {

   /**
    * @see com.obnonor.client.tags.AbstractTagImpl#init()
    */
   public void init() {
      Element element = getElement();
	   _gradient = new NGradient();
	   String value;
	   value = element.getAttribute(X1);
	   // A null value means the attribute is absent, so the setter is skipped rather than given a
	   // converted null.
	   try {
	      if (value != null) {
	         _gradient.setX1(AttributeConverter.toPercentage(value));
	      }
	   }
	   catch (AttributeConversionException ex) {
	      reportInvalidXmlException(X1, value, element, ex);
	   }
	   value = element.getAttribute(X2);
	   try {
	      if (value != null) {
	         _gradient.setX2(AttributeConverter.toPercentage(value));
	      }
	   }
	   catch (AttributeConversionException ex) {
	      reportInvalidXmlException(X2, value, element, ex);
	   }
	   value = element.getAttribute(Y1);
	   try {
	      if (value != null) {
	         _gradient.setY1(AttributeConverter.toPercentage(value));
	      }
	   }
	   catch (AttributeConversionException ex) {
	      reportInvalidXmlException(Y1, value, element, ex);
	   }
	   value = element.getAttribute(Y2);
	   try {
	      if (value != null) {
	         _gradient.setY2(AttributeConverter.toPercentage(value));
	      }
	   }
	   catch (AttributeConversionException ex) {
	      reportInvalidXmlException(Y2, value, element, ex);
	   }
	   // Each child is cast to Element, so the children vector is expected to hold only Element
	   // instances.
	   Vector children = element.getChildren();
	   for (int i = 0; i < children.size(); i++) {
	      Element child = (Element) children.elementAt(i);
         // Only children whose local name equals STOP are read; all other children are ignored.
         if (child.getLocalName().equals(STOP)) {
	         // handle stop children elements as well
	         String stopAttribute = child.getAttribute(STOP_OFFSET);
	         double stopOffset;
	         // The offset is converted before the color. If either conversion fails, the error is
	         // reported against the child and continue skips the stop, so a half-built stop is
	         // never added.
	         try {
	            stopOffset = AttributeConverter.toPercentage(stopAttribute);
	         }
	         catch (AttributeConversionException ex) {
	            reportInvalidXmlException(STOP_OFFSET, stopAttribute, child, ex);
               continue;
	         }
	         Color stopColor;
	         try {
	            stopAttribute = child.getAttribute(STOP_COLOR);
	            stopColor = AttributeConverter.toColor(stopAttribute);
	         }
	         catch (AttributeConversionException ex) {
	            reportInvalidXmlException(STOP_COLOR, stopAttribute, child, ex);
               continue;
	         }
	         // Stops are added in document order, one per valid stop child.
	         _gradient.addStop(stopOffset, stopColor);
   }
	   }
   }

   /**
    * Gets the gradient instance contained by this tag.
    * 
    * @return The gradient instance.
    */
   public NGradient getGradient() {
	   // Returns null if init has not yet been called.
	   return _gradient;
   }
	
   /**
    * The gradient instance contained by this tag.
    */
   private NGradient _gradient;

}
