/*
 * Bridges a separator element to an NSeparator whose orientation comes from the element's local
 * name. A line-colour attribute sets the separator colour, and removing it passes null.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NSeparator;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

public class SeparatorBridge extends PanelBridge
{
    protected void createUiComponent()
    {
        // 200: vertical, 100: horizontal
        int orientation = 200;
        // Only a horizontal-separator element gets 100; any other name keeps the vertical value
        // 200.
        if (getElement().getLocalName().equals(XmlTokens.HORIZONTAL_SEPARATOR))
            orientation =  100;
        setUiComponent(new NSeparator(getApplicationContext(), orientation));
    }

    public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
    {
        String attributeName = e.getName();
        String attributeValue = e.getNewValue();
        NSeparator separator = (NSeparator)getUiComponent();
        if (attributeName == XmlTokens.LINE_COLOR)
            separator.setSeparatorColor(AttributeConverter.toColor(attributeValue));
        else
            super.attributeSet(e);
    }

    public void onAttributeRemoved(AttributeChangeEvent e)
    {
        String attributeName = e.getName();
        NSeparator separator = (NSeparator)getUiComponent();
        // Removing the line colour passes null to the separator; other attribute removals go to
        // the panel bridge.
        if (attributeName == XmlTokens.LINE_COLOR)
            separator.setSeparatorColor(null);
        else
            super.onAttributeRemoved(e);
    }
}
