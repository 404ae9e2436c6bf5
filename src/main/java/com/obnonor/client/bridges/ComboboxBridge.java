/*
 * Connects a combobox component to its XML element. Attribute changes set the text, the value and
 * the editing options on the combobox or on its inner text field. User activity, such as item
 * changes, commands, text edits and temporary property changes, writes the text and value back to
 * the element, and some of it also fires client events. createUiComponent builds the combobox and
 * registers this bridge as a listener, setUiComponent adds the popup button bridge, and unload
 * removes those listeners.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NCombobox;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NTextField;
import com.obnonor.client.component.NTextListener;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public  class ComboboxBridge extends PanelBridge implements ActionListener, FormComponent, XmlTokens, ItemListener, NTextListener, PropertyChangeListener {
	
	
	public Image fetchImage(String source) {
		return null;
	}
	
	public void onCommand(String s) {
  }
  
	/**
	 * Applies alternating key and value entries as element attributes, so {text, a, value, b} sets
	 * two attributes. This bridge's attribute listener is detached meanwhile, so the changes are
	 * not fed back into the combobox, and the whole batch runs under the DOM lock.
	 */
	public void onPropertyChanges(String[] changes) {
		synchronized (getUiDocument().getDomSynchronizationObject()) {
			getElement().removeAttributeChangeListener(this);
			int i = 0;
			while (i < changes.length) {
				String key = changes[i++];
				String val = changes[i++];
      	getElement().setAttribute(key, val);
			}
			getElement().addAttributeChangeListener(this);
		}
  }
	
	/**
	 * Writes the text and value back, removing an attribute when its value is null. It then fires
	 * ON_EDIT when type is 1 and ON_TEXT_CHANGE for any other type, with the text as a parameter.
	 */
	public void onTextEvent(NRichLabel source, int type) {
		ClientEvent event = new ClientEvent(getElement());
		String text = ((NCombobox) getUiComponent()).getText();
		if (text == null) {
  		writeBackRemoveAttribute(TEXT);
  	} else {
  		writeBackAttribute(TEXT, text);
  	}
  	String value = ((NCombobox) getUiComponent()).getValue();
  	if (value == null) {
  		writeBackRemoveAttribute(VALUE);
    } else {
  		writeBackAttribute(VALUE, value);
    }
		event.setParameter(TEXT, text);
		fireEvent((type == 1) ? ON_EDIT : ON_TEXT_CHANGE, event);
  }

	/**
	 * Builds the combobox only when none is set yet, and listens to its actions, items, text,
	 * edits and inner text field.
	 */
	protected void createUiComponent() {
		if (getUiComponent() == null) {
			NCombobox combobox = new NCombobox(getApplicationContext());
			setUiComponent(combobox);
			combobox.addActionListener(this);
			combobox.addItemListener(this);
			combobox.addTextListener(this);
			combobox.addEditListener(this);
			combobox.getTextField().addNTextListener(this, NRichLabel.EVENTINDEX_INTERNAL);
		}
	}
	
	/**
	 * Runs its setup only for the first component, and later calls change nothing. The setup also
	 * wraps the popup button in a ButtonBridge with the comboBoxButton class.
	 */
	public void setUiComponent(NPanel c) {
		if (getUiComponent() == null) {
			super.setUiComponent(c);
			NCombobox combobox = (NCombobox) c;
			ButtonBridge buttonBridge = new ButtonBridge();
			configureChildBridge(buttonBridge, combobox.getPopupButton(), "button", ".comboBoxButton");
			combobox.add11PropertyChangeListener(this);
		}
	}

	public void unload() {
		NCombobox combobox = (NCombobox) getUiComponent();
		combobox.removeActionListener(this);
		combobox.removeItemListener(this);
		combobox.removeTextListener(this);
		combobox.removeEditListener(this);
		combobox.remove11PropertyChangeListener(this);
		super.unload();
	}
	
	  
	/**
	 * Text and value go to the combobox, while alignment, selection, length and cursor attributes
	 * go to its inner text field. EDITABLE is read as a tri-state value with false as the default.
	 */
	public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
		
		String attributeName = e.getName();
		String attributeValue = e.getNewValue();
		NCombobox combobox = (NCombobox) getUiComponent();
		NTextField label = combobox.getTextField();
		if (attributeName == TEXT) {
			combobox.setText(attributeValue);
		} else if (attributeName == VALUE) {
			combobox.setValue(attributeValue);
		} else if (attributeName.equals(ALIGN_HORIZONTAL)) {
			label.setAlignHorizontal(AttributeConverter.toIntFromEnum(attributeValue, LabelBridge.HORIZONTAL_NAMES, LabelBridge.BEG_MID_END_VALUES));
		} else if (attributeName == ALIGN_VERTICAL) {
			label.setAlignVertical(AttributeConverter.toIntFromEnum(attributeValue, LabelBridge.VERTICAL_NAMES, LabelBridge.BEG_MID_END_VALUES));
		} else if (attributeName == EDITABLE) {
			combobox.setEditable(AttributeConverter.toBooleanFromTriState(attributeValue, false));
		} else if (attributeName == SELECTABLE) {
			label.setSelectable(AttributeConverter.toBoolean(attributeValue));
		} else if (attributeName == MAX_LENGTH) {
			label.setMaxLength(AttributeConverter.toInteger(attributeValue));
		} else if (attributeName.equals(CURSOR_INDEX)) {
			label.setCursorIndex(AttributeConverter.toInteger(attributeValue));
		} else if (attributeName == END_SELECT_INDEX) {
			label.setEndSelectIndex(AttributeConverter.toInteger(attributeValue));
		} else {
			super.attributeSet(e);
		}
	}
	
	/**
	 * Mirrors temporary text and value changes into the element, removing the attribute when the
	 * new value is null.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		if (e.getPropertyName().equals("tempText")) {
			if (e.getNewValue() != null) {
				writeBackAttribute(TEXT, (String) e.getNewValue());
			} else {
				writeBackRemoveAttribute(TEXT);
			}
		} else if (e.getPropertyName().equals("tempValue")) {
			if (e.getNewValue() != null) {
				writeBackAttribute(VALUE, (String) e.getNewValue());
			} else {
				writeBackRemoveAttribute(VALUE);
			}
		}
	}
	
	
	/**
	 * Writes the text and value back without firing an event, unlike actionPerformed.
	 */
	public void itemStateChanged(ItemEvent e) {
		String text = ((NCombobox) getUiComponent()).getText();
		if (text == null) {
  		writeBackRemoveAttribute(TEXT);
  	} else {
  		writeBackAttribute(TEXT, text);
  	}
  	String value = ((NCombobox) getUiComponent()).getValue();
  	if (value == null) {
  		writeBackRemoveAttribute(VALUE);
    } else {
  		writeBackAttribute(VALUE, value);
    }
  }
	
	/**
	 * Writes the text and value back, then fires ON_COMMAND carrying both as parameters.
	 */
	public void actionPerformed(ActionEvent e) {
		ClientEvent event = new ClientEvent(getElement());
		String text = ((NCombobox) getUiComponent()).getText();
		if (text == null) {
  		writeBackRemoveAttribute(TEXT);
  	} else {
  		writeBackAttribute(TEXT, text);
  	}
  	String value = ((NCombobox) getUiComponent()).getValue();
  	if (value == null) {
  		writeBackRemoveAttribute(VALUE);
    } else {
  		writeBackAttribute(VALUE, value);
    }
		event.setParameter(TEXT, text);
		event.setParameter(VALUE, value);
		fireEvent(ON_COMMAND, event);
  }  
	
	/**
	 * Only a tree-table child is used here, and it becomes the selection component; this method
	 * does not add any other child component.
	 */
	public void componentBridgeAdded(StructureChangeEvent e, AwtComponentBridge b) {
		NCombobox combobox = (NCombobox) getUiComponent();
		Component c = b.getUiComponent();
		if (c instanceof NTreeTable) {
			combobox.setSelectionComponent((NTreeTable) c);
		}
	}

	/**
	 * Submits the combobox value, not its displayed text.
	 */
	public String[] getFormValues() {
		NCombobox combobox = (NCombobox) getUiComponent();
		return TextFieldBridge.prepareFormValues(getElement(), combobox.getValue());
	}
	
	 /**
	  * Clears the selection component only if the removed child is the one currently in use.
	  */
	 public void componentBridgeRemoved(StructureChangeEvent e, AwtComponentBridge b) {
		NCombobox combobox = (NCombobox) getUiComponent();
		Component c = b.getUiComponent();
		if (c == combobox.getSelectionComponent()) {
			combobox.setSelectionComponent(null);
		}
	}		

  
	 
}
