/*
 * Drives an NCardLayout. A show attribute switches the visible card by name, and each child is
 * added under its name attribute as its constraint.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NCardLayout;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

public class CardLayoutBridge extends LayoutBridge implements XmlTokens
{
    protected void createLayoutManager()
    {
        setLayoutManager(new NCardLayout());                        
    }
    
    public void attributeSet(AttributeChangeEvent e)
                     throws AttributeConversionException
    {
        NCardLayout layout = (NCardLayout) getLayoutManager();                                            
        String attributeName = e.getName();
        String attributeValue  = e.getNewValue();
        
        // Only the show attribute acts; any other attribute set on the layout element is ignored.
        if (attributeName == SHOW) 
        {
            layout.show(attributeValue);    
        }                            
    }

    public Object getConstraintForChild(ContainerBridge containerBridge)
    {
        Element element = containerBridge.getElement();
        String layoutPos = element.getAttribute(NAME);

        //  If no name is provided for this element, fall through to a null
        //  string as the name.
        // --------------------------------------------------------------------
        if (layoutPos != null)
        {
            return layoutPos;
        }
        else
        {
            // A child with no name is reported and given the literal string "null" as its key, so
            // all unnamed children share that same constraint.
            reportInvalidXmlException(NAME, "null", element, 
                new AttributeConversionException("name", "non-null value",
                    null));
        }
        return "null";
    }
}
