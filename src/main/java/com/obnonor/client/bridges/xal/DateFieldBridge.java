/*
 * Connects an NDateField widget to an XML element. Attribute changes set the field's text, locale,
 * formats and text-field options. User actions write the field's text back to the text attribute
 * and fire script events. setUiComponent wraps the popup button, the date popup and the popup's
 * navigation, day-of-month and day-of-week buttons in child bridges. Only the text is mirrored
 * back to the element.
 */
package com.obnonor.client.bridges.xal;

import java.awt.Image;
import com.obnonor.client.ClientEvent;
import com.obnonor.client.bridges.FormComponent;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NTextListener;
import com.obnonor.client.component.calendar.NDateField;
import com.obnonor.client.component.calendar.NDatePopup;
import com.obnonor.client.displayservice.image.ImageEntry;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.util.Locale;

public class DateFieldBridge extends PanelBridge implements FormComponent,
		NTextListener, ItemListener, ActionListener {

	/**
	 * Returns a one-element array holding the current text, which may be null.
	 */
	public String[] getFormValues() {
		NDateField field = (NDateField) getUiComponent();
		return new String[] { field.getText() };
	}

	public Image fetchImage(String path) {
		return null;
	}

	public void onCommand(String command) {

	}

	/**
	 * Sets name/value pairs from valuesArray on the element under the DOM lock. The bridge is
	 * unregistered meanwhile, so the writes are not echoed back through onAttributeSet.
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
	 * Writes the text back, removing the attribute when it is null. It then fires onEdit for
	 * textEvent 1 and onTextChange otherwise.
	 */
	public void onTextEvent(NRichLabel widget, int textEvent) {
		ClientEvent clientEvent = new ClientEvent(getElement());
		String textValue = ((NDateField) getUiComponent()).getText();
		if (textValue == null)
			writeBackRemoveAttribute(TEXT);
		else
			writeBackAttribute(TEXT, textValue);

		clientEvent.setParameter(TEXT, textValue);

		String eventType = ON_TEXT_CHANGE;
		if (textEvent == 1)
			eventType = ON_EDIT;
		fireEvent(eventType, clientEvent);
	}

	/**
	 * Handles only the TEMP_TEXT_PROPERTY name, setting the text attribute or removing it when the
	 * new value is null.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("TEMP_TEXT_PROPERTY")) {
			if (evt.getNewValue() != null)
				writeBackAttribute(TEXT, (String) evt.getNewValue());
			else
				writeBackRemoveAttribute(TEXT);
		}
	}

	/**
	 * Builds the widget once. setUiComponent runs first, so the popup's child bridges exist before
	 * the listeners are attached.
	 */
	protected void createUiComponent() {
		if (getUiComponent() == null) {
			NDateField newWidget = new NDateField(
					getApplicationContext());
			setUiComponent(newWidget);
			newWidget.addActionListener(this);
			newWidget.addItemListener(this);
			newWidget.addTextListener(this);
			newWidget.addEditListener(this);
			newWidget.getTextField().addNTextListener(this, NRichLabel.EVENTINDEX_INTERNAL);
		}
	}

	/**
	 * Only the first call has an effect. Each widget group is looked up by its name string, and
	 * each group must hold at least one button. For the six navigation groups only element 0 is
	 * bridged. Every day-of-month and day-of-week button gets its own ButtonBridge under the
	 * group's name.
	 */
	public void setUiComponent(NPanel panel) {
		if (getUiComponent() == null) {
			NDateField dateField = (NDateField) panel;
			super.setUiComponent(panel);
			configureChildBridge(new ButtonBridge(), dateField.getPopupButton(),
					"button", ".dateFieldButton");
			NDatePopup popup = (NDatePopup) dateField.getPopup();
			configureChildBridge(new PopupBridge(), popup, "popup",
					".dateFieldPopup");
			NButton[] widgetGroup = (NButton[]) popup
					.getWidgetGroup(".popupPreviousYear");
			configureChildBridge(new ButtonBridge(), widgetGroup[0], "button",
					".popupPreviousYear");
			widgetGroup = (NButton[]) popup
					.getWidgetGroup(".popupPreviousMonth");
			configureChildBridge(new ButtonBridge(), widgetGroup[0], "button",
					".popupPreviousMonth");
			widgetGroup = (NButton[]) popup.getWidgetGroup(".popupCurrentMonth");
			configureChildBridge(new ButtonBridge(), widgetGroup[0], "button",
					".popupCurrentMonth");
			widgetGroup = (NButton[]) popup.getWidgetGroup(".popupNextMonth");
			configureChildBridge(new ButtonBridge(), widgetGroup[0], "button",
					".popupNextMonth");
			widgetGroup = (NButton[]) popup.getWidgetGroup(".popupNextYear");
			configureChildBridge(new ButtonBridge(), widgetGroup[0], "button",
					".popupNextYear");
			widgetGroup = (NButton[]) popup.getWidgetGroup(".popupTodaysDate");
			configureChildBridge(new ButtonBridge(), widgetGroup[0], "button",
					".popupTodaysDate");
			widgetGroup = (NButton[]) popup.getWidgetGroup(".popupDaysOfMonth");
			for (int i = 0; i < widgetGroup.length; i++) {
				NButton entry = widgetGroup[i];
				configureChildBridge(new ButtonBridge(), entry, "button",
						".popupDaysOfMonth");
			}
			widgetGroup = (NButton[]) popup.getWidgetGroup(".popupDaysOfWeek");
			for (int i = 0; i < widgetGroup.length; i++) {
				NButton entry = widgetGroup[i];
				configureChildBridge(new ButtonBridge(), entry, "button",
						".popupDaysOfWeek");
			}
		}
	}

	public void unload() {
		NDateField newWidget = (NDateField) getUiComponent();
		newWidget.removeTextListener(this);
		newWidget.getTextField().removeNTextListener(this, NRichLabel.EVENTINDEX_INTERNAL);
		super.unload();
	}

	/**
	 * Names are compared with ==. The locale value is used as a language code with an empty
	 * country, so "de" gives new Locale("de", ""). Unknown names go to the superclass.
	 */
	public void onAttributeSet(AttributeChangeEvent attribute) {
		String name = attribute.getName();
		String value = attribute.getNewValue();
		NDateField field = (NDateField) getUiComponent();

		if (name == TEXT)
			field.setText(value);
		else if (name == INPUT_LOCALE)
			field.setLocale(new Locale(value, ""));
		else if (name == INPUT_FORMAT)
			field.setInputFormat(value);
		else if (name == OUTPUT_FORMAT)
			field.setOutputFormat(value);
		else if (name == INPUT_MASK)
			field.getTextField().setInputMask(value);
		else if (name == TEXT_ENTRY_MODE) {
			// If conversion fails, the exception is printed and the text field keeps its current
			// mode.
			try {
				int valueInt = AttributeConverter.toIntFromEnum(value,
						TEXT_ENTRY_MODE_NAMES, TEXT_ENTRY_MODE_VALUES);
				field.getTextField().setTextEntryMode(valueInt);
			} catch (AttributeConversionException e) {
				e.printStackTrace();
			}
		} else if (name == MASK_DATATYPE) {
			// On a conversion failure, the mask data type is left unchanged after the stack trace
			// is printed.
			try {
				field
						.getTextField()
						.setMaskDataType(
								AttributeConverter.toIntFromEnum(value,
										MASK_DATA_TYPE_NAMES,
										MASK_DATA_TYPE_VALUES));
			} catch (AttributeConversionException e) {
				e.printStackTrace();
			}
		} else
			super.onAttributeSet(attribute);
	}

	/**
	 * Only syncs the text; no event is fired.
	 */
	public void itemStateChanged(ItemEvent e) {
		String textValue = ((NDateField) getUiComponent()).getText();
		if (textValue == null)
			writeBackRemoveAttribute(TEXT);
		else
			writeBackAttribute(TEXT, textValue);
	}

	/**
	 * Syncs the text, then fires onCommand with the text as a parameter.
	 */
	public void actionPerformed(ActionEvent evt) {
		ClientEvent clientEvent = new ClientEvent(getElement());
		String textValue = ((NDateField) getUiComponent()).getText();
		if (textValue == null)
			writeBackRemoveAttribute(TEXT);
		else
			writeBackAttribute(TEXT, textValue);

		clientEvent.setParameter(TEXT, textValue);
		fireEvent(ON_COMMAND, clientEvent);
	}

	/**
	 * Refreshes the text field before every event except onCreate.
	 */
	protected Object fireEvent(String eventName, String eventValue,
			Element currentElement, ClientEvent clientEvent) {
		if (!eventName.equals("onCreate")) {
			NDateField field = (NDateField) getUiComponent();
			field.getTextField().freshenText();
		}
		return super.fireEvent(eventName, eventValue, currentElement,
				clientEvent);
	}

	/**
	 * Parallel lookup table: MASK_DATA_TYPE_NAMES[i] maps to MASK_DATA_TYPE_VALUES[i], so
	 * "dateMask" gives 3. Both arrays must keep the same order and length.
	 */
	static final String[] MASK_DATA_TYPE_NAMES = new String[] {
			"decimalMask", "stringMask", "dateMask", "timeMask", "datetimeMask" };

	static final int[] MASK_DATA_TYPE_VALUES = { 1, 2, 3, 4, 5 };
	/**
	 * Index-aligned with TEXT_ENTRY_MODE_VALUES: "insert" maps to 1 and "overtype" to 2.
	 */
	public static final String[] TEXT_ENTRY_MODE_NAMES = { "insert", "overtype" };
	public static final int[] TEXT_ENTRY_MODE_VALUES = { 1, 2 };

}
