/*
 * Base for box-layout panes. Pack and align attributes are mapped onto an NBoxLayout, and a
 * child's flex attribute becomes its Integer constraint. Subclasses choose the orientation through
 * getBoxLayout, which createLayoutManager calls before forcing alignment to START.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.component.NBoxLayout;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.xal.LayoutPaneBridge;
import com.obnonor.xml.events.AttributeChangeEvent;

public abstract class BoxPaneBridge extends LayoutPaneBridge implements XalTokens {
	
	/**
	 * Index i of PACK_NAMES maps to entry i here; ALIGN_VALUES adds STRETCH as a fourth entry for
	 * BOX_ALIGN_NAMES.
	 */
	private static final int[] PACK_VALUES = { NBoxLayout.START, NBoxLayout.CENTER, NBoxLayout.END };

	private static final int[] ALIGN_VALUES = { NBoxLayout.START, NBoxLayout.CENTER, NBoxLayout.END, NBoxLayout.STRETCH };
	
	public void attributeSet(AttributeChangeEvent aCAE) throws com.obnonor.client.tags.AttributeConversionException {
		NBoxLayout boxLayout = (NBoxLayout)this.getLayoutManager();

		String name = aCAE.getName();
		String value = aCAE.getNewValue();
		if (name == PACK) {
			boxLayout.setPack(AttributeConverter.toIntFromEnum(value, PACK_NAMES, PACK_VALUES));
		} else if (name == ALIGN) {
			boxLayout.setAlignment(AttributeConverter.toIntFromEnum(value, BOX_ALIGN_NAMES, ALIGN_VALUES));
		} else { 
			super.attributeSet(aCAE);
		}
	}
	
	
    protected void createLayoutManager() {
        NBoxLayout boxLayout = this.getBoxLayout();
        // Alignment starts at START until an align attribute arrives.
        boxLayout.setAlignment(NBoxLayout.START);
        this.setLayoutManager(boxLayout);
    }
    
    abstract protected NBoxLayout getBoxLayout();
	
	
	public Object getConstraintForChild(ContainerBridge child) {
		Object result = null;
			// A flex of 2 yields Integer 2; a missing flex yields null, and a non-numeric one
			// prints the error and also yields null.
			String value = child.getElement().getAttribute(FLEX);
			if (value != null) {
                try {
						result = new Integer(value);
                } catch (Exception e) {
					e.printStackTrace();
                }
            }
		return result;
	}
}
