package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NToolbar;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

/**
 * ToolbarBridge is a PanelBridge that binds to a Nexa 'toolbar' tag
 * @see com.obnonor.client.component.NToolbar
 */
public class ToolbarBridge extends PanelBridge {

	/**
	 * Order must match XmlTokens.ORIENTATION_NAMES, because the enum conversion maps the name at
	 * position i to the value at position i.
	 */
	private static int[] ORIENTATION_VALUES = { 
		NToolbar.HORIZONTAL, 
		NToolbar.VERTICAL 
	};

	/**
	 * @see com.obnonor.client.bridges.PanelBridge#createUiComponent
	 */
	protected void createUiComponent() {
		NToolbar toolBar = new NToolbar(getApplicationContext());
		setUiComponent(toolBar);
	}
	

	/**
	 * @see com.obnonor.client.bridges.PanelBridge#componentBridgeAdded(StructureChangeEvent,AwtComponentBridge)
	 */
	public void componentBridgeAdded(StructureChangeEvent e, AwtComponentBridge componentBridge) {
		// The child is added by the superclass before its class attribute is changed.
		super.componentBridgeAdded(e, componentBridge);
		Element child = (Element)e.getChange();
		
		// For each child of a <menubar> (which uses a toolbar), 
		//   add the css style classname "menubar-item" to all children
		// unless a classname has been specified in which, add the new 
		//   style to the list
		if (getElement().getLocalName().equals(XmlTokens.MENUBAR)) {
			String currentClasses = child.getAttribute(XmlTokens.CLASSNAME);
			if (currentClasses != null && ! currentClasses.equals("")) {
				currentClasses = currentClasses + "," + XmlTokens.MENU_BAR_ITEM;
			} else {
				currentClasses = XmlTokens.MENU_BAR_ITEM;
			}
			child.setAttribute(XmlTokens.CLASSNAME, currentClasses);
		} else if (componentBridge.getUiComponent() instanceof NButton && getElement().getLocalName().equals(XmlTokens.TOOLBAR)) {
			String currentClasses = child.getAttribute(XmlTokens.CLASSNAME);
			if (currentClasses != null && ! currentClasses.equals("")) {
				currentClasses = currentClasses + "," + XmlTokens.TOOLBAR_BUTTON;
			} else {
				currentClasses = XmlTokens.TOOLBAR_BUTTON;
			}
			child.setAttribute(XmlTokens.CLASSNAME, currentClasses);
		}
	}

	/**
	 * @see com.obnonor.xml.XmlListener#attributeSet(com.obnonor.xml.events.AttributeChangeEvent)
	 * @exception AttributeConversionException
	 */
	public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
		String attributeName = e.getName();
		String attributeValue = e.getNewValue();		
		NToolbar toolBar = (NToolbar)getUiComponent();

		if (attributeName == XmlTokens.ORIENTATION) {
			toolBar.setOrientation( AttributeConverter.toIntFromEnum(attributeValue, XmlTokens.ORIENTATION_NAMES, ORIENTATION_VALUES));
		} else {
			super.attributeSet(e);
		}
	}	
}
