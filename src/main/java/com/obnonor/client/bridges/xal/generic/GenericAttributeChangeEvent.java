/*
 * Attribute change event that also carries the previous value and a handled flag.
 * GenericContainerBridge builds one for each attribute it does not handle itself and passes it to
 * its superclass. It then falls back to OGNL when the flag comes back false.
 */
package com.obnonor.client.bridges.xal.generic;

import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

public class GenericAttributeChangeEvent extends AttributeChangeEvent {
    /**
     * Starts true, so the OGNL fallback runs only when a handler clears it.
     */
    private boolean isPropertyHandled = true;
    private String oldValue;
	
    public GenericAttributeChangeEvent() {
        super();
    }

    public GenericAttributeChangeEvent(Element sourceElement, String name, String newValue) {
        super(sourceElement, name, newValue);
    }

	public boolean isPropertyHandled() {
        return isPropertyHandled;
    }

	public void setPropertyHandled(boolean isPropertyHandled) {
        this.isPropertyHandled = isPropertyHandled;
    }

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}
	
}
