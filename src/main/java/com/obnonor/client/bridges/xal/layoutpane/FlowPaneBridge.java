package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.component.NFlowLayout;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.xal.LayoutPaneBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.LayoutManager;

/**
 * Base for flow-layout panes that maps gap and alignment attributes onto the layout manager;
 * subclasses choose the orientation through getFlowLayout.
 */
public abstract class FlowPaneBridge extends LayoutPaneBridge implements XalTokens {
    
    private static final int[] ALIGN_VALUES = { NFlowLayout.START, NFlowLayout.CENTER, NFlowLayout.END, };
    
    public void attributeSet(AttributeChangeEvent pAttribute) throws AttributeConversionException {
        // The cast requires getFlowLayout to return an NFlowLayout, although its declared type is
        // only LayoutManager.
        NFlowLayout nFlow = (NFlowLayout)this.getLayoutManager();

		String name = pAttribute.getName();
		String value = pAttribute.getNewValue();
		if (name == VERTICAL_GAP) {
			nFlow.setVgap(XalAttributeConverter.toMeasure(value));
		} else if (name == HORIZONTAL_GAP) {
			nFlow.setHgap(XalAttributeConverter.toMeasure(value));
		} else if (name == ALIGN) {
			// Alignment names from LayoutPaneBridge map by index to START, CENTER and END.
			nFlow.setAlignment(AttributeConverter.toIntFromEnum(value, LayoutPaneBridge.ALIGN_NAMES, ALIGN_VALUES));
		} else { 
			super.attributeSet(pAttribute);
		}
    }
	
	
    protected void createLayoutManager() {
        this.setLayoutManager(this.getFlowLayout());
    }
    
    abstract protected LayoutManager getFlowLayout();
}
