/*
 * Binds a toggle element to an NToggleButton and keeps the two in step. Attribute sets and
 * removals on the element drive selection, button-group membership and the selected-state images,
 * and anything else falls through to ButtonBridge. Item events from the button flow the other way:
 * they write the selected attribute back and fire select and state-change events. unload removes
 * the item listener and group membership before the superclass teardown, and getFormValues reports
 * the selection as true or false under the id and optional name.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NButtonGroup;
import com.obnonor.client.component.NToggleButton;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * ToggleButtonBridge is a ButtonBridge that binds to a Nexa 'toggle' tag
 * @see com.obnonor.client.component.NToggleButton
 */
public class ToggleButtonBridge extends ButtonBridge implements ItemListener, FormComponent {
	/**
     * @see com.obnonor.client.bridges.ButtonBridge#unload()
     */
    public void unload() {
        ((NToggleButton)getUiComponent()).removeItemListener(this);
        // The element may be absent here; group cleanup is then skipped, but the listener removal
        // above has already run.
        Element element = getElement();

        if (element!=null) {
            String group = element.getAttribute(XmlTokens.GROUP);
            if (group!=null) {
                // The group is looked up by name in the session's application context, which
                // toggles share; when the last member leaves, the group is removed from the
                // context.
                NButtonGroup buttonGroup = ((ClientSessionImpl)getSession()).getApplicationContext().getButtonGroup(group);
                buttonGroup.removeMember((NToggleButton)getUiComponent());
                // if the group is empty, remove it from the application context.
                if (buttonGroup.isEmpty())
                    ((ClientSessionImpl)getSession()).getApplicationContext().removeButtonGroup(group);
            }
        }
        super.unload();
    }
	/**
	 * Creates the toggle button once and listens for its action and item events.
	 */
	protected void createUiComponent() {
		// The guard makes creation idempotent, so repeated calls never add a second button or
		// duplicate listeners.
		if (getUiComponent() == null) {
			NToggleButton button = new NToggleButton(getApplicationContext());
			setUiComponent(button);
			
			button.addActionListener(this);
			button.addItemListener(this);
		}
	}

	/**
	 * @see com.obnonor.xml.XmlListener#attributeSet(com.obnonor.xml.events.AttributeChangeEvent)
	 * @exception AttributeConversionException
	 */
	public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
		String attributeName = e.getName();
		String attributeValue = e.getNewValue();		
		NToggleButton button = (NToggleButton)getUiComponent();

		// Names are compared with ==, so dispatch depends on the event name being the same String
		// instance as the XmlTokens constant.
		if (attributeName == XmlTokens.GROUP) {
			NButtonGroup buttonGroup = ((ClientSessionImpl)getSession()).getApplicationContext().getButtonGroup(attributeValue);
			// Setting group adds the button to the named group; unload later removes it from that
			// group.
			buttonGroup.addMember(button);
		} else if (attributeName == XmlTokens.SELECTED) {
			// Any value other than the exact TRUE token deselects the button.
			if (attributeValue.equals(XmlTokens.TRUE))
				button.setSelected(true, false);
			else
				button.setSelected(false, false);
		} else if (attributeName == XmlTokens.IMAGE_SELECTED) {
			setImage(attributeValue, NToggleButton.ICON_SELECTED);
		} else if (attributeName == XmlTokens.IMAGE_ROLLOVER_SELECTED) {
			setImage(attributeValue, NToggleButton.ICON_ROLLOVER_SELECTED);
		} else if (attributeName == XmlTokens.IMAGE_PRESSED_SELECTED) {
			setImage(attributeValue, NToggleButton.ICON_PRESSED_SELECTED);
		} else if (attributeName == XmlTokens.IMAGE_DISABLED_SELECTED) {
			setImage(attributeValue, NToggleButton.ICON_DISABLED_SELECTED);
		} else {
			super.attributeSet(e);
		}
	}

	/**
	 * Resets the button state or images when an attribute is removed.
	 */
	public void onAttributeRemoved(AttributeChangeEvent e) {
		String attributeName = e.getName();
		// Removing selected deselects the button; removing an image attribute passes null to clear
		// that icon slot.
		if (attributeName == XmlTokens.SELECTED) {
			((NToggleButton)getUiComponent()).setSelected(false, false);
		} else if (attributeName == XmlTokens.IMAGE_SELECTED) {
			setImage(null, NToggleButton.ICON_SELECTED);
			refreshStyles();
		} else if (attributeName == XmlTokens.IMAGE_ROLLOVER_SELECTED) {
			setImage(null, NToggleButton.ICON_ROLLOVER_SELECTED);
		} else if (attributeName == XmlTokens.IMAGE_PRESSED_SELECTED) {
			setImage(null, NToggleButton.ICON_PRESSED_SELECTED);
		} else if (attributeName == XmlTokens.IMAGE_DISABLED_SELECTED) {
			setImage(null, NToggleButton.ICON_DISABLED_SELECTED);
		} else {
			super.onAttributeRemoved(e);
		}
	}
	
	/**
	 * @see java.awt.event.ItemListener#itemStateChanged(ItemEvent)
	 */
	public void itemStateChanged(ItemEvent e) {

		ClientEvent event = new ClientEvent(getElement());
		boolean internalOnly = false;
		// An item equal to "internal_event" marks a change made by code rather than the user: the
		// attribute is still written back, but no script events fire.
		if (e.getItem() != null && e.getItem() instanceof String) { 
		    String mode = (String)e.getItem();
		    if ("internal_event".equals(mode)) {
		        internalOnly = true;
		    }
		}
		
		// Deselection removes the attribute rather than writing false, so the element carries
		// selected only while the button is selected. onSelect fires only on selection, and it
		// fires before onStateChange.
		if (e.getStateChange() == ItemEvent.DESELECTED) {
			event.setParameter(XmlTokens.SELECTED, XmlTokens.FALSE);
			writeBackRemoveAttribute(XmlTokens.SELECTED);
		} else {
			event.setParameter(XmlTokens.SELECTED, XmlTokens.TRUE);
			writeBackAttribute(XmlTokens.SELECTED, XmlTokens.TRUE);
			if (!internalOnly) {
			    fireEvent(XmlTokens.ON_SELECT, event);
			}
		}
		
		
		if (!internalOnly) {
		    fireEvent(XmlTokens.ON_STATE_CHANGE, event);
		}
		
	}
	
	/**
		 * @see com.obnonor.client.tags.AwtComponentBridge#resetImages
		 */
		protected void resetImages() {
			Element element = getElement();
	
			String strImage;
			
			// Each selected-state image attribute present on the element is reapplied to its icon
			// slot before the superclass resets the remaining images.
			if ((strImage = element.getAttribute(XmlTokens.IMAGE_SELECTED)) != null)
				setImage(strImage, NToggleButton.ICON_SELECTED);
	
			if ((strImage = element.getAttribute(XmlTokens.IMAGE_ROLLOVER_SELECTED)) != null)
				setImage(strImage, NToggleButton.ICON_ROLLOVER_SELECTED);
	
			if ((strImage = element.getAttribute(XmlTokens.IMAGE_PRESSED_SELECTED)) != null) {
				setImage(strImage, NToggleButton.ICON_PRESSED_SELECTED);
			}
			if ((strImage = element.getAttribute(XmlTokens.IMAGE_DISABLED_SELECTED)) != null) {
				setImage(strImage, NToggleButton.ICON_DISABLED_SELECTED);
			}
			
			super.resetImages();
		}
	  
	 //	 Form interface implementation
    
    public String[] getFormValues() {
        NToggleButton ntb= (NToggleButton)getUiComponent();
        String key = getElement().getAttribute(XmlTokens.NAME);
        String[] retVal ;
        if (key !=null) 
        {
            retVal = new String[4];
        } 
        else 
        {
            retVal = new String[2];
        }
        retVal[0]=getElement().getAttribute(XmlTokens.ID);
        // Example: id "t1", name "agree" and a selected button give {"t1", TRUE, "agree", TRUE};
        // without a name only the first two entries exist.
        retVal[1]= ntb.isSelected()?XmlTokens.TRUE:XmlTokens.FALSE;
        
        if (key !=null) 
        {
            retVal[2] = key;
            retVal[3]= ntb.isSelected()?XmlTokens.TRUE:XmlTokens.FALSE ;
        } 
        return retVal;
    }

};
