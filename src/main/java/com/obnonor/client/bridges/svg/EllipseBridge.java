/*
 * Maps attribute changes on SVG ellipse and circle elements onto an Ellipse component. init()
 * decides from the element whether it is a circle, and attributeSet uses that flag to choose
 * between one radius and separate x and y radii, handing every other attribute to SvgBridge.
 */
package com.obnonor.client.bridges.svg;

import com.obnonor.client.svg.Ellipse;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

/**
 * EllipseBridge
 */
public class EllipseBridge extends SvgBridge
{
  /**
   * True for circle elements, decided once in init() from the element's local name before
   * super.init() runs.
   */
  private boolean _isCircle = false;

  public EllipseBridge()
  {
  }

  public void init()
  {
    // check if this is a circle
    if (getElement().getLocalName().equals("circle"))
    {
      _isCircle = true;
    }

    super.init();
  }

  protected void createUiComponent()
  {
    setUiComponent (new Ellipse(getApplicationContext()));
  }

  public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
  {
    String attributeName = e.getName();
    String attributeValue = e.getNewValue();
    Ellipse panel = (Ellipse)getUiComponent();

    // Names are compared by reference, so a branch matches only when the event name is the same
    // interned string as the constant. An rx on a circle, or an r on an ellipse, skips its branch
    // and reaches the superclass.
    if (attributeName == CENTER_X)
    {
      panel.setCenterX(AttributeConverter.toInteger(attributeValue));
    }
    else if (attributeName == CENTER_Y)
    {
      panel.setCenterY(AttributeConverter.toInteger(attributeValue));
    }
    else if ((attributeName == RADIUS_X) && !_isCircle)
    {
      panel.setRadiusX(AttributeConverter.toInteger(attributeValue));
    }
    else if ((attributeName == RADIUS_Y) && !_isCircle)
    {
      panel.setRadiusY(AttributeConverter.toInteger(attributeValue));
    }
    else if ((attributeName == RADIUS) && _isCircle)
    {
      panel.setRadius(AttributeConverter.toInteger(attributeValue));
    }
    else
    {
      super.attributeSet(e);
    }
  }
}
