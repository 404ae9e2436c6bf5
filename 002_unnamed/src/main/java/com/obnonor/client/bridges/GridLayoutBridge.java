/*
 * Backs its container with a SpanGridLayout, applying column count, uniform width and gaps from
 * attribute changes and ignoring any other attribute name. For each child container,
 * getConstraintForChild builds a fresh GridConstraints from the child's own element attributes. A
 * parent bridge such as DesktopPaneBridge passes that constraint along when it adds the child
 * component.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.GridConstraints;
import unnamed.PropertyNames;
import unnamed.SpanGridLayout;

/**
 * Layout bridge backed by a SpanGridLayout. Child elements may declare
 * spans, fill, indent and alignment constraints.
 */

public  class GridLayoutBridge  extends LayoutBridge implements PropertyNames {

    /**
     * This is the value list for toIntFromEnum, paired with the fillValues names when vAlign and
     * hAlign are read.
     */
    private static final int[] GRID_ALIGN_VALUES = new int[] {
            0, 1, 2, 3
    };

    /**
     * Initializes the GridLayout layout manager.
     */
    protected void createLayoutManager() {
        setLayoutManager(new SpanGridLayout());
    }

    /**
     * Applies a changed attribute to the layout manager.
     */
    public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
        SpanGridLayout layoutManager = (SpanGridLayout) getLayoutManager();

        String name = e.getName();
        String value = e.getNewValue();

        // Names are compared by reference with the PropertyNames constants; unmatched names change
        // nothing.
        if (name == columns) {
            layoutManager.setColumns(AttributeConverter.toInteger(value));
        } else if (name == evenlySpace) {
            layoutManager.setUniformWidth(AttributeConverter.toBoolean(value));
        } else if (name == gapVertical) {
            layoutManager.setRowGap(AttributeConverter.toInteger(value));
        } else if (name == gapHorizontal) {
            layoutManager.setColumnGap(AttributeConverter.toInteger(value));
        }
    }

    /**
     * Retrieves the corresponding constraint object for a <code>ContainerBridge</code>.
     */
    public Object getConstraintForChild(ContainerBridge kid) {
        GridConstraints child = new GridConstraints();
        Element e = kid.getElement();
        // name and value are updated before each read, so the error report names the attribute
        // that failed.
        String name = null, value = null;
        // A single try covers every read, so the first failing conversion stops the rest. With
        // columnSpan="2" and rowSpan="x", spanY becomes 2, the rowSpan failure is reported with
        // value "x", and the fill, padding and offset fields keep their defaults. The partly
        // filled constraint is still returned.
        try {
            // If any constraints are missing, the default values will be used..
            name = columnSpan;
            value = e.getAttribute(name);
            if (value != null) child.spanY = AttributeConverter.toInteger(value);
            name = rowSpan;
            value = e.getAttribute(name);
            if (value != null) child.spanX = AttributeConverter.toInteger(value);
            name = vGrabSpace;
            value = e.getAttribute(name);
            if (value != null) child.fillX = AttributeConverter.toBoolean(value);
            name = hGrabSpace;
            value = e.getAttribute(name);
            if (value != null) child.fillY = AttributeConverter.toBoolean(value);
            name = hIndent;
            value = e.getAttribute(name);
            if (value != null) child.padding = AttributeConverter.toInteger(value);
            name = vAlign;
            value = e.getAttribute(name);
            if (value != null) {
                child.offsetX = AttributeConverter.toIntFromEnum(value, fillValues, GRID_ALIGN_VALUES);
            }
            name = hAlign;
            value = e.getAttribute(name);
            if (value != null) {
                child.offsetY = AttributeConverter.toIntFromEnum(value, fillValues, GRID_ALIGN_VALUES);
            }

        } catch (Exception ex) {
            reportInvalidXmlException(name, value, e, ex);
        }
        return child;
    }
}
