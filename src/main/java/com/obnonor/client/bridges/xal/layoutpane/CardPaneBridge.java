/*
 * Bridge for a pane on NCardLayout, where each child is a card keyed by its name attribute and the
 * show attribute selects the visible card.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.component.NCardLayout;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.xal.LayoutPaneBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

public class CardPaneBridge extends LayoutPaneBridge implements XalTokens {
	
	protected void createLayoutManager() {
        setLayoutManager(new NCardLayout());		
	}

	/**
	 * Shows the named card; other attributes go to super.
	 * @param aChangeEvent
	 * @throws AttributeConversionException
	 */
	public void attributeSet(AttributeChangeEvent aChangeEvent) throws AttributeConversionException {
		NCardLayout nCardLayout = (NCardLayout) getLayoutManager();
		
		String name = aChangeEvent.getName();
		String value = aChangeEvent.getNewValue();
		if (name == SHOW) {
			
			// The new value is used as the card key and must match some child's CARD_NAME
			// constraint.
			nCardLayout.show(value);
			
		} else { 
			
			super.attributeSet(aChangeEvent);
			
		}
	}

	/**
	 * getConstraintForChild.
	 * @see com.obnonor.client.tags.xal.LayoutPaneBridge#getConstraintForChild(ContainerBridge)
	 */
	public Object getConstraintForChild(ContainerBridge child) {
			Element element = child.getElement();
			String value = element.getAttribute(CARD_NAME);
		// A child without a name is reported and registered under the literal string null, so
		// several unnamed children share that key.
		if(value == null ) {
			reportInvalidXmlException(CARD_NAME, "null", element, new AttributeConversionException("name","non-null value",null));
			value = "null";
		}
		return value;
	}

}
