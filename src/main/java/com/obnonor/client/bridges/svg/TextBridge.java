/*
 * Binds an SVG text element to a Text component and sets its position from the x and y attributes.
 * Because it extends LabelBridge rather than SvgBridge, other attributes follow label handling,
 * and the transform, fill and stroke branches of SvgBridge do not apply.
 */
package com.obnonor.client.bridges.svg;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.bridges.LabelBridge;
import com.obnonor.client.svg.Text;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

/**
 * TextBridge
 */
public class TextBridge extends LabelBridge
{
  protected void createUiComponent()
  {
    Text text = new Text(getApplicationContext());
    setUiComponent(text);
  }

  public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
  {
    String attributeName = e.getName();
    String attributeValue = e.getNewValue();
    Text panel = (Text)getUiComponent();

    if (attributeName == XmlTokens.X)
    {
      panel.setX(AttributeConverter.toInteger(attributeValue));
    }
    else if (attributeName == XmlTokens.Y)
    {
      panel.setY(AttributeConverter.toInteger(attributeValue));
    }
    else
    {
      super.attributeSet(e);
    }
  }
}
