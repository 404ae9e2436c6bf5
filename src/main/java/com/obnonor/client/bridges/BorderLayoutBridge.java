/*
 * Connects a border layout element to an NBorderLayout. Gap attributes set the layout's spacing,
 * and each child's position attribute is translated into an AWT BorderLayout constraint.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NBorderLayout;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.BorderLayout;

/**
 *  Bridge class to handle interaction between a component with an
 *  XML "nx:borderlayout" and an NBorderLayout
 *
 */
public class BorderLayoutBridge extends LayoutBridge implements XmlTokens
{
    /**
     * Parallel to BORDER_VALUES: the name at index i converts to the value at index i, so both
     * arrays must keep the same order.
     */
    private static final String[] BORDER_NAMES = {
        BORDER_POSITION_EAST,
        BORDER_POSITION_WEST,
        BORDER_POSITION_NORTH,
        BORDER_POSITION_SOUTH,
        BORDER_POSITION_CENTER,
    };
    
    private static final String[] BORDER_VALUES = {
        BorderLayout.EAST,
        BorderLayout.WEST,
        BorderLayout.NORTH,
        BorderLayout.SOUTH,
        BorderLayout.CENTER,
    };

    protected void createLayoutManager()
    {
        setLayoutManager(new NBorderLayout());    
    }
    
    public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
    {
        NBorderLayout layout = (NBorderLayout) getLayoutManager();
        String attributeName = e.getName();
        String attributeValue  = e.getNewValue();
    
        // Attribute names are compared by reference against the token constants. Any attribute
        // other than the two gaps is ignored here.
        if (attributeName == VERTICAL_GAP)
        {
            layout.setVgap(AttributeConverter.toInteger(attributeValue));
        }
        else if (attributeName == HORIZONTAL_GAP)
        {
            layout.setHgap(AttributeConverter.toInteger(attributeValue));
        }
    }

    public Object getConstraintForChild(ContainerBridge containerBridge)
    {
        Element element = containerBridge.getElement();
        String layoutPos = element.getAttribute(BORDER_POSITION);
        try
        {
            return AttributeConverter.toObjectFromEnum(layoutPos, BORDER_NAMES, BORDER_VALUES);
        }
        catch (AttributeConversionException ex)
        {
            reportInvalidXmlException(BORDER_POSITION, layoutPos, element, ex);
            // A position that fails conversion is reported, and the child is still placed, in the
            // centre.
            return BorderLayout.CENTER;
        }

    }

}
