/*
 * Bridge for a pane laid out by NBorderLayout. Gap attributes go to the layout manager, and each
 * child's border position attribute becomes its region constraint. createLayoutManager supplies
 * the layout that attributeSet casts back.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.component.NBorderLayout;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.xal.LayoutPaneBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

public class BorderPaneBridge extends LayoutPaneBridge implements XalTokens {
	
	/**
	 * Parallel to BORDER_VALUES by index: the token at position i maps to the region at position
	 * i, so both arrays must keep the same order and length.
	 */
	private static final String[] BORDER_NAMES = {
			BORDER_POSITION_EAST,
			BORDER_POSITION_WEST,
			BORDER_POSITION_NORTH,
			BORDER_POSITION_SOUTH,
			BORDER_POSITION_CENTER
			};
	
	private static final String[] BORDER_VALUES = {
			"East", 
			"West", 
			"North", 
			"South",  
			"Center"
			};

		
	public void attributeSet(AttributeChangeEvent aCAE) throws com.obnonor.client.tags.AttributeConversionException {
		NBorderLayout borderLayout = (NBorderLayout)this.getLayoutManager();
        String name = aCAE.getName();
        String value = aCAE.getNewValue();
		// Names are compared by reference, so the event name must be the same XalTokens constant
		// instance.
		if (name == VERTICAL_GAP) {
			borderLayout.setVgap(XalAttributeConverter.toMeasure(value));
		} else if (name == HORIZONTAL_GAP) {
			borderLayout.setHgap(XalAttributeConverter.toMeasure(value));
		} else { 
			super.attributeSet(aCAE);
		}
	}


	public Object getConstraintForChild(ContainerBridge child) {
			Element element = child.getElement();
			String valueString = element.getAttribute(BORDER_POSITION);
			Object value;
			try {
				// For example, BORDER_POSITION_WEST sits at index 1 and yields West.
				value = AttributeConverter.toObjectFromEnum(valueString, BORDER_NAMES, BORDER_VALUES);
			} catch (AttributeConversionException e) {
				// A missing or unknown position is reported, and the child falls back to the
				// center region.
				reportInvalidXmlException(BORDER_POSITION, valueString, element, e);
				value = "Center";
			}
		return value; 
	}


    protected void createLayoutManager() {
        this.setLayoutManager(new NBorderLayout());    	
    }

}
