/*
 * Binds SVG polyline and polygon elements to a matching component, picking the kind from the
 * element's local name. The points attribute becomes the component's point list, and all other
 * attributes go to SvgBridge.
 */
package com.obnonor.client.bridges.svg;

import com.obnonor.client.svg.Polygon;
import com.obnonor.client.svg.Polyline;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

/**
 * PolylineBridge
 */
public class PolylineBridge extends SvgBridge
{
  protected void createUiComponent()
  {
    // Any local name other than polyline, including polygon, gets a Polygon.
    if (getElement().getLocalName().equals("polyline"))
    {
      setUiComponent(new Polyline(getApplicationContext()));
    }
    else
    {
      setUiComponent(new Polygon(getApplicationContext()));
    }
  }

  public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
  {
    String attributeName = e.getName();
    String attributeValue = e.getNewValue();
    Polyline panel = (Polyline)getUiComponent();

    if (attributeName == POINTS)
    {
      panel.setPoints(AttributeConverter.toIntegers(attributeValue));
    }
    else
    {
      super.attributeSet(e);
    }
  }
}
