package com.obnonor.client.bridges.svg;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;

/**
 * SvgLayoutBridge
 */
public class SvgLayoutBridge extends LayoutBridge
{
  // attribute names
  private static final String LOCATION  = "location".intern();

  public SvgLayoutBridge()
  {
  }

  protected void createLayoutManager()
  {
    // layoutmanager will be created and set by the svg primitive
    setLayoutManager(null);
  }

  /**
   * The "location" attribute becomes a Float percentage along the shape. An invalid or missing
   * value is reported and null is returned.
   */
  public Object getConstraintForChild(ContainerBridge b)
  {
    // get layout information from element
    Element e = b.getElement();
    String layoutPos = e.getAttribute(LOCATION);
    try
    {
      return new Float(AttributeConverter.toPercentage(layoutPos));
    }
    catch(Exception ex)
    {
      reportInvalidXmlException(LOCATION, layoutPos, e, ex);
    }

    return null;
  }
}
