/*
 * Connects an NCombobox widget to an XML element and keeps the element's text and value attributes
 * in step with it in both directions. Element changes arrive through attributeSet and
 * onAttributeRemoved and are pushed into the combobox or its inner text field. User actions arrive
 * through the action, item, text, property-change and combobox callbacks, which write the widget's
 * current text and value back onto the element and then fire script events. setUiComponent must
 * run before anything else, because every other method casts getUiComponent() to NCombobox and
 * relies on the child bridges it creates.
 */
package com.obnonor.client.bridges.xal;

import java.awt.Image;
import com.obnonor.client.ClientEvent;
import com.obnonor.client.bridges.FormComponent;
import com.obnonor.client.component.NCombobox;
import com.obnonor.client.component.NComboboxListener;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NTextListener;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.displayservice.image.ImageEntry;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ComboboxBridge extends PanelBridge implements ActionListener,
		NComboboxListener, FormComponent, XalTokens, ItemListener,
		NTextListener, PropertyChangeListener {
	public Image fetchImage(String path) {
		return null;
	}

	public void onCommand(String command) {

	}

	/**
	 * Reads valuesArray as name/value pairs and sets each pair on the element while holding the
	 * DOM lock, so {"text","abc","value","7"} sets text to abc and then value to 7. The bridge
	 * unregisters itself as attribute listener for the duration, so these writes do not come back
	 * into the widget through attributeSet.
	 */
	public void onPropertyChanges(String[] valuesArray) {
		synchronized (getUiDocument().getDomSynchronizationObject()) {
			getElement().removeAttributeChangeListener(this);

			int index = 0;
			String name;
			String value;
			while (index < valuesArray.length) {
				name = valuesArray[index++];
				value = valuesArray[index++];
				getElement().setAttribute(name, value);
			}

			getElement().addAttributeChangeListener(this);
		}
	}

	/**
	 * Copies the current text and value onto the element, removing an attribute whose widget value
	 * is null. It then fires onEdit when textEvent is 1 and onTextChange for any other code,
	 * passing the text as a parameter.
	 */
	public void onTextEvent(NRichLabel widget, int textEvent) {
		ClientEvent clientEvent = new ClientEvent(getElement());
		String textValue = ((NCombobox) getUiComponent()).getText();
		if (textValue == null)
			writeBackRemoveAttribute(TEXT);
		else
			writeBackAttribute(TEXT, textValue);

		String value = ((NCombobox) getUiComponent()).getValue();
		if (value == null)
			writeBackRemoveAttribute(VALUE);
		else
			writeBackAttribute(VALUE, value);

		clientEvent.setParameter(TEXT, textValue);
		String eventType = ON_TEXT_CHANGE;
		if (textEvent == 1)
			eventType = ON_EDIT;
		fireEvent(eventType, clientEvent);
	}

	/**
	 * Builds the widget only once. setUiComponent runs before the listeners are attached, so the
	 * child bridges exist before any callback can reach this bridge.
	 */
	protected void createUiComponent() {
		if (getUiComponent() == null) {
			NCombobox newWidget = new NCombobox(
					getApplicationContext());
			setUiComponent(newWidget);
			newWidget.addActionListener(this);
			newWidget.addItemListener(this);
			newWidget.addTextListener(this);
			newWidget.addEditListener(this);
			newWidget.getTextField().addNTextListener(this, NRichLabel.EVENTINDEX_INTERNAL);
			newWidget.addComboboxListener(this);
		}
	}

	/**
	 * Only the first call has an effect. It stores the panel, then wraps the popup button and the
	 * popup in ButtonBridge and PopupBridge children under the strings .comboBoxButton and
	 * .comboBoxPopup. Finally it listens for the tempText and tempValue property changes handled
	 * in propertyChange.
	 */
	public void setUiComponent(NPanel panel) {
		if (getUiComponent() == null) {
			super.setUiComponent(panel);
			NCombobox combobox = (NCombobox) panel;
			configureChildBridge(new ButtonBridge(), combobox.getPopupButton(),
					"button", ".comboBoxButton");
			configureChildBridge(new PopupBridge(), combobox.getPopup(),
					"popup", ".comboBoxPopup");

			combobox.add11PropertyChangeListener(this);
		}
	}

	/**
	 * Detaches the combobox-level listeners before the superclass unload, so the widget stops
	 * calling back into this bridge.
	 */
	public void unload() {
		NCombobox newWidget = (NCombobox) getUiComponent();
		newWidget.removeActionListener(this);
		newWidget.removeItemListener(this);
		newWidget.removeTextListener(this);
		newWidget.removeEditListener(this);
		newWidget.remove11PropertyChangeListener(this);
		newWidget.removeComboboxListener(this);
		super.unload();
	}

	/**
	 * Clears the matching combobox property to null when text or value is removed. Every removal,
	 * these two included, still reaches the superclass.
	 */
	public void onAttributeRemoved(AttributeChangeEvent attribute) {
		String name = attribute.getName();
		NCombobox combobox = (NCombobox) getUiComponent();

		if (name == TEXT)
			combobox.setText(null);
		else if (name == VALUE)
			combobox.setValue(null);
		super.onAttributeRemoved(attribute);
	}

	/**
	 * Maps an attribute onto the combobox or its text field, and names not handled here fall
	 * through to PanelBridge. Most names are matched with ==, so a name matches only when it is
	 * the same String instance as the token constant. ALIGN_HORIZONTAL, CURSOR_INDEX and the
	 * policy names use equals instead. Conversion failures propagate as
	 * AttributeConversionException.
	 */
	public void attributeSet(AttributeChangeEvent attribute)
			throws AttributeConversionException {
		String name = attribute.getName();
		String value = attribute.getNewValue();
		NCombobox combobox = (NCombobox) getUiComponent();
		NRichLabel textField = combobox.getTextField();

		if (name == TEXT)
			combobox.setText(value);
		else if (name == VALUE)
			combobox.setValue(value);
		else if (name == EDITABLE)
			combobox.setEditable(AttributeConverter.toBooleanFromTriState(
					value, false));
		else if (name == SELECTABLE)
			textField.setSelectable(AttributeConverter.toBoolean(value));
		else if (name.equals(ALIGN_HORIZONTAL))
			textField.setAlignHorizontal(AttributeConverter.toIntFromEnum(
					value, LabelBridge.HORIZONTAL_NAMES,
					LabelBridge.BEG_MID_END_VALUES));
		else if (name == ALIGN_VERTICAL)
			textField.setAlignVertical(AttributeConverter.toIntFromEnum(value,
					LabelBridge.VERTICAL_NAMES, LabelBridge.BEG_MID_END_VALUES));
		else if (name == INPUT_CASE)
			textField.setInputCase(AttributeConverter.toIntFromEnum(value,
					LabelBridge.INPUT_CASE_NAMES, LabelBridge.INPUT_CASE_VALUES));
		else if (name == INPUT_MASK)
			textField.setInputMask(value);
		else if (name == FOCUS_SELECTION_POLICY)
			textField.setFocusSelectionPolicy(AttributeConverter
					.toIntFromEnum(value,
							LabelBridge.FOCUS_SELECTION_POLICY_NAMES,
							LabelBridge.FOCUS_SELECTION_POLICY_VALUES));
		else if (name == TEXT_ENTRY_MODE)
			textField.setTextEntryMode(AttributeConverter.toIntFromEnum(value,
					LabelBridge.TEXT_ENTRY_MODE_NAMES,
					LabelBridge.TEXT_ENTRY_MODE_VALUES));
		else if (name == TEXT_ENTRY_MODE_TOGGLE)
			textField
					.setTextEntryModeToggle(AttributeConverter
							.toBooleanFromTriState(value, true));
		else if (name == OVERTYPE_TEXT_CURSOR)
			textField.setOvertypeTextCursor(AttributeConverter.toIntFromEnum(
					value, LabelBridge.OVERTYPE_TEXT_CURSOR_NAMES,
					LabelBridge.OVERTYPE_TEXT_CURSOR_VALUES));
		else if (name == MAX_LENGTH)
			textField.setMaxLength(AttributeConverter.toInteger(value));
		else if (name.equals(CURSOR_INDEX))
			textField.setCursorIndex(AttributeConverter.toInteger(value));
		else if (name == END_SELECT_INDEX)
			textField.setEndSelectIndex(AttributeConverter.toInteger(value));
		else if (name.equals(COMBOBOX_BUTTON_POLICY)) {
			// COMBOBOX_SHOW_BUTTON_NEVER gives policy 1 and COMBOBOX_SHOW_BUTTON_WHEN_FOCUSED
			// gives 3. Any other value, null included, gives 2.
			if (COMBOBOX_SHOW_BUTTON_NEVER.equals(value))
				combobox.setButtonPolicy(1);
			else if (COMBOBOX_SHOW_BUTTON_WHEN_FOCUSED.equals(value))
				combobox.setButtonPolicy(3);
			else
				combobox.setButtonPolicy(2);
		} else if (name.equals(COMBOBOX_POPUP_POLICY)) {
			// Only COMBOBOX_POPUP_POLICY_WHEN_FOCUSED selects 1; anything else, null included,
			// selects 2.
			if (COMBOBOX_POPUP_POLICY_WHEN_FOCUSED.equals(value))
				combobox.setPopupPolicy(1);
			else
				combobox.setPopupPolicy(2);
		} else if (name.equals("allowActivationChangeOnKeyDown"))
			combobox.setAllowActivationChangeOnKeyDown(AttributeConverter
					.toBoolean(value));
		else
			super.attributeSet(attribute);
	}

	/**
	 * Mirrors tempText onto text and tempValue onto value, removing the attribute when the new
	 * value is null. No script event is fired.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("tempText")) {

			if (evt.getNewValue() != null)
				writeBackAttribute(TEXT, (String) evt.getNewValue());
			else
				writeBackRemoveAttribute(TEXT);

		} else if (evt.getPropertyName().equals("tempValue")) {

			if (evt.getNewValue() != null) {
				writeBackAttribute(VALUE, (String) evt.getNewValue());

			} else
				writeBackRemoveAttribute(VALUE);

		}
	}

	/**
	 * Only syncs text and value onto the element; unlike actionPerformed, it fires no event.
	 */
	public void itemStateChanged(ItemEvent e) {
		String textValue = ((NCombobox) getUiComponent()).getText();
		if (textValue == null)
			writeBackRemoveAttribute(TEXT);
		else
			writeBackAttribute(TEXT, textValue);

		String value = ((NCombobox) getUiComponent()).getValue();
		if (value == null)
			writeBackRemoveAttribute(VALUE);
		else
			writeBackAttribute(VALUE, value);

	}

	/**
	 * The onPopupButton handler decides whether the popup opens only if it returns a Boolean. Any
	 * other result, null included, keeps the default of true.
	 */
	public boolean popupButtonPressed() {

		boolean showPopupDefault = true;
		Object ret = fireEvent("onPopupButton",
				new ClientEvent(getElement()));
		if (ret instanceof Boolean)
			showPopupDefault = ((Boolean) ret).booleanValue();
		return showPopupDefault;
	}

	/**
	 * Syncs text and value onto the element, then fires onCommand with both as parameters, either
	 * of which may be null.
	 */
	public void actionPerformed(ActionEvent evt) {
		ClientEvent clientEvent = new ClientEvent(getElement());
		String textValue = ((NCombobox) getUiComponent()).getText();
		if (textValue == null)
			writeBackRemoveAttribute(TEXT);
		else
			writeBackAttribute(TEXT, textValue);

		String value = ((NCombobox) getUiComponent()).getValue();
		if (value == null)
			writeBackRemoveAttribute(VALUE);
		else
			writeBackAttribute(VALUE, value);

		clientEvent.setParameter(TEXT, textValue);
		clientEvent.setParameter(VALUE, value);

		fireEvent(ON_COMMAND, clientEvent);
	}

	/**
	 * A child whose widget is an NTreeTable becomes the selection component, and a later one
	 * replaces an earlier one.
	 */
	public void componentBridgeAdded(StructureChangeEvent structureEvent,
			AwtComponentBridge newChild) {
		NCombobox combobox = (NCombobox) getUiComponent();
		Container childComponent = newChild.getUiComponent();
		if (childComponent instanceof NTreeTable) {
			combobox.setSelectionComponent((NTreeTable) childComponent);
		}
	}

	/**
	 * Submits the combobox value rather than the displayed text.
	 */
	public String[] getFormValues() {
		NCombobox field = (NCombobox) getUiComponent();
		return TextFieldBridge.prepareFormValues(getElement(), field.getValue());
	}

	/**
	 * Clears the selection component only when the removed child owns it.
	 */
	public void componentBridgeRemoved(StructureChangeEvent structureEvent,
			AwtComponentBridge oldChild) {
		NCombobox combobox = (NCombobox) getUiComponent();
		if (oldChild.getUiComponent() == combobox.getSelectionComponent()) {
			combobox.setSelectionComponent(null);
		}
	}

	/**
	 * Refreshes the text field's text before every event except onCreate, so handlers see the text
	 * field's current state.
	 */
	protected Object fireEvent(String eventName, String eventValue,
			Element currentElement, ClientEvent clientEvent) {
		if (!eventName.equals("onCreate")) {
			NCombobox combobox = (NCombobox) getUiComponent();
			combobox.getTextField().freshenText();
		}
		return super.fireEvent(eventName, eventValue, currentElement,
				clientEvent);
	}
}
