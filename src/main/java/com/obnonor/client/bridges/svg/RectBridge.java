/*
 * Maps the x, y, width and height attributes of an SVG rect element onto a Rect component,
 * converting each to an integer, and passes all other attributes, such as fill and stroke, up to
 * SvgBridge.
 */
package com.obnonor.client.bridges.svg;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.svg.Rect;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

/**
 * RectBridge
 */
public class RectBridge extends SvgBridge
{
  protected void createUiComponent()
  {
    setUiComponent(new Rect(getApplicationContext()));
  }

  public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
  {
    String attributeName = e.getName();
    String attributeValue = e.getNewValue();
    Rect panel = (Rect)getUiComponent();

    // These constants come from XmlTokens rather than SvgBridge, and the match is by reference, so
    // the event name must be the same interned instance.
    if (attributeName == XmlTokens.X)
    {
      panel.setX(AttributeConverter.toInteger(attributeValue));
    }
    else if (attributeName == XmlTokens.Y)
    {
      panel.setY(AttributeConverter.toInteger(attributeValue));
    }
    else if (attributeName == XmlTokens.WIDTH)
    {
      panel.setWidth(AttributeConverter.toInteger(attributeValue));
    }
    else if (attributeName == XmlTokens.HEIGHT)
    {
      panel.setHeight(AttributeConverter.toInteger(attributeValue));
    }
    else
    {
      super.attributeSet(e);
    }
  }
}
