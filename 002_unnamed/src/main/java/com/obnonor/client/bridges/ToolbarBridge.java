/*
 * Backs a toolbar or menu bar element with a ComponentPanel. Each added child is tagged with a
 * style class chosen from the parent element's name, and the orientation attribute is mapped onto
 * the panel.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import unnamed.ComponentPanel;
import unnamed.HeaderLabel;
import unnamed.PropertyNames;

public class ToolbarBridge extends PanelBridge{
    
    /**
     * Code table passed to AttributeConverter.toIntFromEnum together with
     * PropertyNames.orientations, so its entries must stay in the same order as that list.
     */
    private static int valueCodes[] = { ComponentPanel.FIRST_ORIENTATION, ComponentPanel.SECOND_ORIENTATION };
	
    protected void createUiComponent() {
	ComponentPanel component = new ComponentPanel(getApplicationContext());
        setUiComponent(component);
	 
    }

	
    public void componentBridgeAdded(StructureChangeEvent structureChangeEvent, AwtComponentBridge componentBridge) {

        // PanelBridge adds the child first, and only afterwards is the child's styleClass
        // attribute rewritten.
        super.componentBridgeAdded(structureChangeEvent,componentBridge);
        
        Element child = (Element)structureChangeEvent.getChange();
        
        if(getElement().getLocalName().equals(PropertyNames.menuBar)) {
            
            // Append the menu bar item style class to the child's style classes
            String sClass=child.getAttribute(PropertyNames.styleClass);
            

            // An existing class list is extended, so big becomes big, a comma, then the menu bar
            // item class. A null or empty value is replaced by that class alone.
            if(sClass!=null && !sClass.equals(""))
                sClass=sClass + "," + PropertyNames.menuBarItem;
            else
                sClass=PropertyNames.menuBarItem;

            
            child.setAttribute(PropertyNames.styleClass,sClass);

            
        }else if((componentBridge.getUiComponent() instanceof HeaderLabel) && getElement().getLocalName().equals(PropertyNames.toolBar)) {

            // Append the tool bar button style class to the child's style classes

            String sClass=child.getAttribute(PropertyNames.styleClass);
            

            // In a toolBar, only children whose widget is a HeaderLabel get the tool bar button
            // class, joined the same way. Other children and other parent names are left
            // unchanged.
            if(sClass!=null && !sClass.equals(""))
                sClass=sClass + "," + PropertyNames.toolBarButton;
            else
                sClass=PropertyNames.toolBarButton;

            child.setAttribute(PropertyNames.styleClass,sClass);
        }
        
    }
	
    
    public void attributeSet(AttributeChangeEvent attributeChangeEvent) throws AttributeConversionException {
        
        String attributeName = attributeChangeEvent.getName();
        String newValue = attributeChangeEvent.getNewValue();
        
        ComponentPanel panel = (ComponentPanel) getUiComponent();
        
        // Only orientation is handled here, and every other attribute goes to PanelBridge.
        if (attributeName == PropertyNames.orientation) {
            int orientation = AttributeConverter.toIntFromEnum(newValue,PropertyNames.orientations,valueCodes);
            panel.setOrientation(orientation);
            
        } else super.attributeSet(attributeChangeEvent);
    }
    
    
}
