/*
 * Bridge whose Swing peer is a Container created by reflection from the className attribute.
 * Setting className creates the peer at once, and getContext also creates it on demand so the
 * inherited processProperty has a target. Child elements named property are applied as name/value
 * pairs through OGNL.
 */
package com.obnonor.client.bridges.xal.generic;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;

import ognl.OgnlException;

public class GenericComponentBridge extends GenericContainerBridge {
	
	/**
	 * Local name of child elements holding a property; SET and VALUE name that child's attributes
	 * for the property path and the expression.
	 */
	private static final Object OGNL = "property";
	private static final String SET = "name";
	private static final String VALUE = "value";
    private static final String CLASS_NAME = "className";
    
    private String className;
    
    protected boolean setSpecificAttributes(AttributeChangeEvent e) throws AttributeConversionException {
    	boolean done = false;
        // Only className is claimed here; every other attribute takes the inherited path and its
        // OGNL fallback.
        if (e.getName().equals(CLASS_NAME)) {
        	done = true;
            setClassName(e.getNewValue());
        }
        return done;
    }
    
	public void onChildAdded(StructureChangeEvent event) {
		// Every call rescans all children, not only the added one, so earlier property children
		// are applied again.
		int childCount = event.getSourceElement().getChildCount();
		for (int i = 0; i < childCount; i++) {
			Element element = (Element) event.getSourceElement().getChildAt(i);
			if (element.getLocalName().equals(OGNL))
				try {
					processProperty(element.getAttribute(SET), element.getAttribute(VALUE));
				} catch (OgnlException e) {
					e.printStackTrace();
				}
					
		}	
	}

	protected Object getContext() {
		if (this.getUiComponent() == null)
			createUiComponent();		
		return getUiComponent();
	}

    protected void createUiComponent() {
        // A value from setClassName wins over the element attribute; if both are null,
        // Class.forName throws and the failure is reported.
        if(this.className==null )
            this.className = this.getElement().getAttribute(CLASS_NAME);
        try{
            // Needs a public no-argument constructor; any reflection failure, or a class that is
            // not a Container, is reported and leaves the peer unchanged.
            super.setUiComponent((Container)Class.forName(this.className).newInstance());
        }catch(Exception e){
            reportInvalidXmlException(CLASS_NAME, this.className, getElement(), e);
        }
    }

    
    public String getClassName() {
    	return this.className;
    }
    
    public void setClassName(String aClassName) {
        this.className = aClassName;
        this.createUiComponent();
    }


}
