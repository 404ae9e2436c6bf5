/*
 * Binds a text-field element to an NTextField. The component is created and registered for its own
 * text events, and defaults keyed on the element's local name are applied before inherited
 * attribute parsing. getFormValues pairs the current text with the element's id and, when present,
 * its name.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NTextField;
import com.obnonor.xml.Element;

/**
 * Serves as the binding between a TextField XML tag and the NTextField ui component 
 * used to render the data
 */
public class TextFieldBridge extends LabelBridge implements FormComponent {
	
	protected void createUiComponent() {
		NTextField tf = new NTextField(getApplicationContext());
		// Registers under the internal event index; unload removes the same registration, so both
		// calls must use the same index.
		tf.addNTextListener(this, NRichLabel.EVENTINDEX_INTERNAL);
		setUiComponent(tf);
	}
	
	public NRichLabel getLabelComponent() {
		return (NRichLabel)getUiComponent();
	}
	
	/**
     * @see com.obnonor.client.bridges.LabelBridge#unload()
     */
    public void unload() {
        getLabelComponent().removeNTextListener(this, NRichLabel.EVENTINDEX_INTERNAL);
        super.unload();
    }
	
	protected void parseInitialAttributes(Element element) {
        // Defaults are applied first, so the superclass's attribute parsing runs after them.
        getLabelComponent().setComponentDefaults(element.getLocalName());
        super.parseInitialAttributes(element);
	}
	
	
	public static String[] prepareFormValues (Element element, String value) {
		
		if(value==null) {
			value = "";
		}
		
		String name = element.getAttribute(XmlTokens.NAME);
		// Example: id "f1", name "q" and text "abc" give {"f1","abc","q","abc"}; with no name
		// attribute the result is {"f1","abc"}. Null text becomes "" first.
		String[] retVal = new String[(name==null)? 2 : 4];
		retVal[0] = element.getAttribute(XmlTokens.ID);
		retVal[1] = value;
		if (name!=null){
			retVal[2] = name;
			retVal[3] = value;
		}
		return retVal;
	}
	
	
	public String[] getFormValues() {
		return prepareFormValues(getElement(), getLabelComponent().getText());
	}
	
}
