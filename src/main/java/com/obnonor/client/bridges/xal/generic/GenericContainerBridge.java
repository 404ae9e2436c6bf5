package com.obnonor.client.bridges.xal.generic;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.xal.SwingBridge;
import com.obnonor.xml.events.AttributeChangeEvent;

import com.obnonor.util.LogFactory;

import ognl.Ognl;
import ognl.OgnlException;

/**
 * Attributes are handled in three stages: setSpecificAttributes first, then super, and finally
 * OGNL property assignment by attribute name.
 */
public abstract class GenericContainerBridge extends SwingBridge {
	
	private void setGenericAttribute(AttributeChangeEvent e) throws AttributeConversionException {
		try {
			processProperty(e.getName(), e.getNewValue());
		} catch (OgnlException e1) {
			// The OGNL error is kept as the cause.
			throw new AttributeConversionException(e.getName(), "", e1);
		}			
	}
	
	/**
	 * The value is first evaluated as an OGNL expression against getContext(), or against this if
	 * that is null. If evaluation throws, the raw string is used. Assignment is tried on this,
	 * then on getContext(). A second failure is logged, not thrown. For example, "5" is assigned
	 * as the integer 5.
	 */
	protected final void processProperty(String name, String value) throws OgnlException {
		Object val;
		Object context = getContext();
		if (context == null)
			context = this;
		try {
			val = Ognl.getValue(value, context);
		} catch (Exception e) {
			val = value;
		}
		
		try {
			Ognl.setValue(name, this, val);
		} catch (Exception e) {
			try {
				Ognl.setValue(name, getContext(), val);
			} catch (Exception e1) {						
				LogFactory.getLog("ExceptionHandler").exception(e1);
			}
		}
	}
	
	/**
	 * Subclasses override this to evaluate and assign against some object other than the bridge.
	 */
	protected Object getContext() {
		return this;
	}
	
    /**
     * Sets any attributes that are specific to the handler.
     * 
     * @param e The AttributeChangeEvent wrapping the data.
     * @return false if the attribute is not identified and set (so as to forward the call to super), else true if the
     *         attribute is identified and set
     */
    protected abstract boolean setSpecificAttributes(AttributeChangeEvent e) throws AttributeConversionException;

	
    /**
     * Sets an attribute on the peer. Attributes not handled by setSpecificAttributes are passed to super; those that
     * super does not handle either are set as properties through OGNL.
     * 
     * @see com.obnonor.xml.ElementHandler#attributeSet(com.obnonor.xml.events.AttributeChangeEvent)
     */
    public final void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
    	boolean specificAttributeAssigned = true;
        try {
            specificAttributeAssigned = this.setSpecificAttributes(e);
        } catch (AttributeConversionException ace) {
            // A conversion failure counts as not handled, so the attribute still goes to super and
            // then to OGNL.
            specificAttributeAssigned = false;
        }
        if (!specificAttributeAssigned) {
        	// The copy lets super report whether it handled the property. OGNL is tried only if
        	// super did not handle it, and it is given the original event.
        	GenericAttributeChangeEvent gace = new GenericAttributeChangeEvent(e.getSourceElement(),e.getName(),e.getNewValue());
        	gace.setOldValue(e.getOldValue());
            super.attributeSet(gace);
            if (!gace.isPropertyHandled())
            	setGenericAttribute(e);
        }
    }

    public final void onAttributeSet(AttributeChangeEvent e) {
    	super.onAttributeSet(e);
    }
}
