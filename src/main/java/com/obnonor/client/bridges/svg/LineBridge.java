/*
 * Binds an SVG line element to a Line component, setting its endpoints and its start and end
 * markers from attributes. The line supplies its own layout manager, which a SvgLayoutBridge wraps
 * so children can be placed on it, and unload releases that bridge before the rest of this bridge.
 */
package com.obnonor.client.bridges.svg;

import com.obnonor.client.svg.Line;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

/**
 * LineBridge
 */
public class LineBridge extends SvgBridge
{
  protected void createUiComponent()
  {
    Line line = new Line(getApplicationContext());
    // The layout bridge adopts the line's layout manager instead of creating one, and shares this
    // bridge's session.
    SvgLayoutBridge layoutBridge = new SvgLayoutBridge();

    layoutBridge.setSession(getSession());
    layoutBridge.setLayoutManager(line.getLayout());

    setUiComponent(line);
    setLayoutBridge(layoutBridge);
  }

  public void unload()
  {
    if (getLayoutBridge() != null)
    {
      getLayoutBridge().unload();
    }

    // The layout bridge is unloaded first, and only if one was set, before the superclass unloads.
    super.unload();
  }

  public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
  {
    String attributeName = e.getName();
    String attributeValue = e.getNewValue();
    Line panel = (Line)getUiComponent();

    if (attributeName == X1)
    {
      panel.setX1(AttributeConverter.toInteger(attributeValue));
    }
    else if (attributeName == Y1)
    {
      panel.setY1(AttributeConverter.toInteger(attributeValue));
    }
    else if (attributeName == X2)
    {
      panel.setX2(AttributeConverter.toInteger(attributeValue));
    }
    else if (attributeName == Y2)
    {
      panel.setY2(AttributeConverter.toInteger(attributeValue));
    }
    else if (attributeName == MARKER_START)
    {
      // The marker name is looked up in the parallel marker tables, so "#arrowhead1" becomes 1 and
      // "#arrowhead2" becomes 2.
      panel.setMarkerStart(AttributeConverter.toIntFromEnum(attributeValue, MARKER_NAMES, MARKER_VALUES));
    }
    else if (attributeName == MARKER_END)
    {
      panel.setMarkerEnd(AttributeConverter.toIntFromEnum(attributeValue, MARKER_NAMES, MARKER_VALUES));
    }
    else
    {
      super.attributeSet(e);
    }
  }
}
