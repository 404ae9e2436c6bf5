/*
 * Connects a border-style layout manager to XML. Two attributes set the layout's gaps. Each
 * child's position attribute is converted, through two parallel arrays, to a region name such as
 * "East", and that name is the child's constraint. createLayoutManager must run before
 * attributeSet, which casts the stored manager to LayoutUtil.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.EditorLabels;
import unnamed.LayoutUtil;

public class BorderLayoutBridge extends LayoutBridge implements EditorLabels {

    /**
     * Order matters here: each entry pairs with the entry at the same index in positionNames.
     */
    private static final String[] positionValues =
    {
        EditorLabels.east, EditorLabels.west, EditorLabels.north, EditorLabels.south, EditorLabels.centerAlias
    };
    private static final String[] positionNames =
    {
        "East", "West", "North", "South", "Center"
    };

    protected void createLayoutManager() {
        this.setLayoutManager(new LayoutUtil());
    }

    public void attributeSet(AttributeChangeEvent aev) throws AttributeConversionException {
        LayoutUtil layout = (LayoutUtil) this.getLayoutManager();

        String name = aev.getName();
        String value = aev.getNewValue();

        // Names are compared by reference, so the event's name must be the very String instance
        // held by the constant. Any other attribute is ignored here.
        if (name == gapVertical) {
            layout.setVgap(AttributeConverter.toInteger(value));
        } else if (name == gapHorizontal) {
            layout.setHgap(AttributeConverter.toInteger(value));
        }
    }

    public Object getConstraintForChild(ContainerBridge cont) {
        Element contentXml = cont.getElement();
        String str = contentXml.getAttribute(EditorLabels.borderPosition);

        try {
            Object obj = AttributeConverter.toObjectFromEnum(str, positionValues, positionNames);
            return obj;
        } catch (AttributeConversionException e) {
            reportInvalidXmlException(EditorLabels.borderPosition, str, contentXml, e);
            // A missing or unrecognised position is reported, and the child falls back to the
            // center region.
            return "Center";
        }
    }
}
