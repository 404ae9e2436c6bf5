/*
 * Supplies a WrapLayout to its container and updates the layout's gaps, orientation and alignment
 * as the matching attributes change. Other attribute names are ignored and are not passed to the
 * superclass. attributeSet casts the layout manager to WrapLayout, so createLayoutManager must
 * have run first.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.PropertyNames;
import unnamed.WrapLayout;

/**
 * Layout bridge that arranges items in rows, backed by a WrapLayout.
 *
 * @see WrapLayout
 */

public class FlowLayoutBridge extends LayoutBridge implements PropertyNames {


    /**
     * These are the value lists passed to toIntFromEnum alongside the orientations and
     * LayoutBridge.ALIGN_NAMES name lists.
     */
    private static final int[] FLOW_ALIGN_VALUES = {2, 1};
    private static final int[] ALIGN_NAME_VALUES = {0, 1, 2};


    /**
     * Initialize the WrapLayout manager.
     */
    protected void createLayoutManager() {
        setLayoutManager(new WrapLayout());
    }

    /**
     * Applies a changed attribute to the layout manager.
     */
    public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
        WrapLayout layoutManager = (WrapLayout) getLayoutManager();

        String name = e.getName();
        String value = e.getNewValue();
        // Names are compared by reference with the PropertyNames constants.
        if (name == gapVertical) {
            layoutManager.setVgap(AttributeConverter.toInteger(value));
        } else if (name == gapHorizontal) {
            layoutManager.setHgap(AttributeConverter.toInteger(value));
        } else if (name == orientation) {
            layoutManager.setOrientation(AttributeConverter.toIntFromEnum(value, orientations, FLOW_ALIGN_VALUES));
        } else if (name == align) {
            layoutManager.setAlignment(AttributeConverter.toIntFromEnum(value, LayoutBridge.ALIGN_NAMES, ALIGN_NAME_VALUES));
        }
    }
}
