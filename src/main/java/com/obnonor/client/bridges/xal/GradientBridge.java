/*
 * Builds an NGradient from the element's attributes and children when init runs. Each of the four
 * coordinate attributes that is present is converted as a percentage and set on the gradient. Each
 * child whose local name is STOP adds one stop, built from its offset and color. A value that
 * fails to convert is reported and skipped, so that coordinate keeps whatever value NGradient
 * starts with. getGradient returns the gradient built by the last init, or null before init.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.bridges.GradientTagHandler;
import com.obnonor.client.component.NGradient;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.util.Vector;

/**
 * Bridge for the gradient tag.
 */

public class GradientBridge extends AbstractTagImpl 
  implements XalTokens, GradientTagHandler {

  /**
   * Replaced by a new instance on each init call, and this is the instance getGradient hands out.
   */
  private NGradient _gradient;

  public void init() {
    Element element = getElement();
    _gradient = new NGradient();
    
    String x1Value = element.getAttribute(X1);
    // Each coordinate has its own try block, so one bad value does not stop the remaining
    // coordinates from being read.
    try {
      if ( x1Value != null )
        _gradient.setX1(AttributeConverter.toPercentage(x1Value));
    }
    catch (AttributeConversionException e) {
      reportInvalidXmlException(X1, x1Value, element, e);
    }
    
    String x2Value = element.getAttribute(X2);
    try {
      if ( x2Value != null )
        _gradient.setX2(AttributeConverter.toPercentage(x2Value));
    }
    catch (AttributeConversionException e) {
      reportInvalidXmlException(X2, x2Value, element, e);
    }
    
    String y1Value = element.getAttribute(Y1);
    try {
      if ( y1Value != null )
        _gradient.setY1(AttributeConverter.toPercentage(y1Value));
    }
    catch (AttributeConversionException e) {
      reportInvalidXmlException(Y1, y1Value, element, e);
    }
    
    String y2Value = element.getAttribute(Y2);
    try {
      if ( y2Value != null )
        _gradient.setY2(AttributeConverter.toPercentage(y2Value));
    }
    catch (AttributeConversionException e) {
      reportInvalidXmlException(Y2, y2Value, element, e);
    }
    
    // Children are visited in document order, so stops reach addStop in the order they appear.
    Vector children = element.getChildren();
    for (int i = 0; i < children.size(); i++) {
      Element stop = (Element)children.elementAt(i);
      if ( stop.getLocalName().equals(STOP) ) {
        String value = stop.getAttribute(STOP_OFFSET);
        double offset;
        Color color;
        // Offset and color are converted together. If either fails, continue drops the whole stop,
        // so no partial stop reaches addStop.
        try {
          offset = AttributeConverter.toPercentage(value);
          value = stop.getAttribute(STOP_COLOR);
          color = AttributeConverter.toColor(value);
        }
        catch (AttributeConversionException e) {
          reportInvalidXmlException(STOP_OFFSET, value, stop, e);
          continue;
        }
        _gradient.addStop(offset,color);
      }
    }
  }
  
  public NGradient getGradient() {
    return _gradient;
  }

  public String[] getUrlAttributeNames() {
    return XalTokens.IMG_TAG_NAMES;
  }

}
