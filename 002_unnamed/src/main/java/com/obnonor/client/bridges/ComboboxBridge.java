/*
 * Connects a LookupBox combo box to its document element in both directions. Attribute changes on
 * the element flow into the component through attributeSet. User actions (action, item, text and
 * temporary property events) copy the box's text and display text back into the text2 and value
 * attributes, and action and text events also fire a ClientEvent. createUiComponent and
 * setUiComponent must run before the listener methods, because each of those casts getUiComponent
 * to LookupBox; unload detaches the listeners again. A TreeTable child becomes the drop-down table
 * when its bridge is added.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.ComponentHost;
import unnamed.LookupBox;
import unnamed.PropertyNames;
import unnamed.StyledContainer;
import unnamed.TextWidget;
import unnamed.TreeTable;

/**
 * Bridge for a combo box element: a text field combined with a drop-down table.
 * The current text and value are written back to the element as the user
 * interacts with the component.
 */
public class ComboboxBridge  extends PanelBridge implements ActionListener, FormComponent, PropertyNames,
        ItemListener, ComponentHost, PropertyChangeListener {

    /**
     * Supplies no images: returns null for every bundle name.
     */
    public Image fetchImage(String imageBundleName) {
        return null;
    }

    public void onCommand(String param) {

    }

    /**
     * Applies name/value pairs of changed properties to the element without
     * notifying this bridge of its own changes.
     */
    public void onPropertyChanges(String[] properties) {
        // Holding the document's synchronization object keeps other DOM work from interleaving
        // with this batch of writes, and the listener is taken off and restored inside that lock.
        synchronized (getUiDocument().getDomSynchronizationObject()) {
            getElement().removeAttributeChangeListener(this);

            // The array holds alternating name and value entries and the body advances i a second
            // time, so {"a","1","b","2"} sets a to 1 and then b to 2; callers must pass an even
            // length.
            for (int i = 0; i < properties.length; i++) {
                String name = properties[i++];
                String value = properties[i];
                getElement().setAttribute(name, value);
            }
            getElement().addAttributeChangeListener(this);
        }
    }

    public void onTextEvent(TextWidget box, int eventId) {
        ClientEvent clientEvent = null;
        // Write back the current text and value before firing the event.
        clientEvent = new ClientEvent(getElement());
        // A null text removes the text2 attribute instead of writing a value; the display text is
        // mirrored into the value attribute the same way.
        String attrVal = ((LookupBox) getUiComponent()).getText();
        if(attrVal == null)
            writeBackRemoveAttribute(text2);
        else
            writeBackAttribute(text2, attrVal);
        String displayVal = ((LookupBox) getUiComponent()).getDisplayText();
        if(displayVal == null)
            writeBackRemoveAttribute(value);
        else
            writeBackAttribute(value, displayVal);

        // Only the text is passed to the event as a parameter. An eventId of 1 selects onEdit and
        // every other id selects onTextChange.
        clientEvent.setParameter(text2, attrVal);
        fireEvent((eventId == 1) ? onEdit : onTextChange, clientEvent);
    }

    /** Creates the combo box UI component and registers this bridge as its listener. */
    protected void createUiComponent() {
        // The null check makes repeated calls harmless, so the listeners are registered only once
        // per component.
        if (getUiComponent() == null) {
            LookupBox lookupBox = new LookupBox(getApplicationContext());
            setUiComponent(lookupBox);
            lookupBox.addActionListener(this);
            lookupBox.addItemListener(this);
            lookupBox.addChangeListener(this);
            lookupBox.addCommitListener(this);

            lookupBox.getListPane().addListener(this, 4);
        }
    }

    /**
     * Sets the UI component once and configures the bridge for its
     * contained button.
     */
    public void setUiComponent(StyledContainer component) {
        // Only the first component is accepted; later calls leave the existing component and its
        // button bridge unchanged.
        if (getUiComponent() == null) {
            super.setUiComponent(component);
            LookupBox lookupBox = (LookupBox) component;

            // The box's text field is configured as a ButtonBridge child using the style
            // ".comboBoxButton", and then this bridge registers as the box's component host.
            configureChildBridge(new ButtonBridge(), lookupBox.getTextField(), "button", ".comboBoxButton");
            lookupBox.addComponentHost(this);
        }
    }

    public void unload() {
        LookupBox lookupBox = (LookupBox) getUiComponent();
        // Listeners are detached before super.unload so that the component no longer calls back
        // into a bridge that is being torn down.
        lookupBox.removeActionListener(this);
        lookupBox.removeItemListener(this);

        lookupBox.removeChangeListener(this);
        lookupBox.removeCommitListener(this);

        lookupBox.removeComponentHost(this);

        super.unload();
    }

    /** Applies a changed attribute to the combo box. */
    public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
        String name = e.getName();
        String newValue = e.getNewValue();

        LookupBox comboBox = (LookupBox) getUiComponent();
        TextWidget textWidget = comboBox.getListPane();
        // Most names are compared by reference, so the event name must be the same String instance
        // as the PropertyNames constant. Any name not matched here is passed to the superclass.
        if (name == text2) {
            comboBox.setText(newValue);
        } else if (name == value) {
            comboBox.setDisplayText(newValue);
        } else if(name.equals(alignHorizontal)) {
            textWidget.setTextAlignX(AttributeConverter.toIntFromEnum(newValue, LabelBridge.horizontalNames, LabelBridge.horizontalValues));
        } else if(name == alignVertical) {
            textWidget.setTextAlignY(AttributeConverter.toIntFromEnum(newValue, LabelBridge.verticalNames, LabelBridge.horizontalValues));
        } else if(name == editable) {
            comboBox.setTableMode(AttributeConverter.toBooleanFromTriState(newValue, false));
        } else if(name == selectable) {
            textWidget.setMultiLine(AttributeConverter.toBoolean(newValue));
        } else if(name == maxLength) {
            textWidget.setEditorIndent(AttributeConverter.toInteger(newValue));
        } else if(name.equals(cursorIndex)) {
            textWidget.setMaxChars(AttributeConverter.toInteger(newValue));
        } else if(name == endSelectIndex) {
            textWidget.setEditorStyle(AttributeConverter.toInteger(newValue));
        } else super.attributeSet(e);
    }

    /** Writes back the temporary text and value when they change. */
    public void propertyChange(PropertyChangeEvent e) {
        // Only the tempText and tempValue properties are handled, and any other property is
        // ignored. A null new value removes the matching attribute.
        if(e.getPropertyName().equals("tempText")) {
            if(e.getNewValue() != null)
                writeBackAttribute(text2,  (String) e.getNewValue());
            else
                writeBackRemoveAttribute(text2);
        } else if(e.getPropertyName().equals("tempValue")) {
            if(e.getNewValue() != null)
                writeBackAttribute(value, (String) e.getNewValue());
            else
                writeBackRemoveAttribute(value);
        }
    }

    // ItemListener overrides
    public void itemStateChanged(ItemEvent e) {
        // Refreshes both attributes from the box but, unlike actionPerformed and onTextEvent,
        // fires no client event.
        String attrVal = ((LookupBox) getUiComponent()).getText();
        if(attrVal == null)
            writeBackRemoveAttribute(text2);
        else
            writeBackAttribute(text2, attrVal);
        attrVal = ((LookupBox) getUiComponent()).getDisplayText();
        if(attrVal == null)
            writeBackRemoveAttribute(value);
        else
            writeBackAttribute(value, attrVal);
    }

    // ActionListener override
    public void actionPerformed(ActionEvent e) {
        ClientEvent clientEvent = new ClientEvent(getElement());
        String attrVal = ((LookupBox) getUiComponent()).getText();
        if(attrVal == null)
            writeBackRemoveAttribute(text2);
        else
            writeBackAttribute(text2, attrVal);
        String displayVal = ((LookupBox) getUiComponent()).getDisplayText();
        if(displayVal == null)
            writeBackRemoveAttribute(value);
        else
            writeBackAttribute(value, displayVal);
        // Both the text and the display text travel as parameters of the onCommand event, after
        // the attributes are written back.
        clientEvent.setParameter(text2, attrVal);
        clientEvent.setParameter(value, displayVal);
        fireEvent(onCommand, clientEvent);
    }

    /**
     * Attaches an added table child component to the combo box.
     */
    public void componentBridgeAdded(StructureChangeEvent e, AwtComponentBridge kid) {
        LookupBox comboBox = (LookupBox) getUiComponent();
        Container ui = kid.getUiComponent();
        // Only TreeTable children become the drop-down table; other child components are not
        // attached here.
        if (ui instanceof TreeTable) {
            comboBox.setTable((TreeTable) ui);
        }
    }

    public String[] getFormValues() {
        LookupBox comboBox = (LookupBox) getUiComponent();
        // The form value comes from the display text, the same source that is written to the value
        // attribute, and TextFieldBridge prepares it for the element.
        String value = comboBox.getDisplayText();
        return TextFieldBridge.prepareFormValues(getElement(), value);
    }

    /**
     * Detaches the table from the combo box when its bridge is removed.
     */
    public void componentBridgeRemoved(StructureChangeEvent e, AwtComponentBridge kid) {
        LookupBox comboBox = (LookupBox) getUiComponent();
        // The table is cleared only when the removed child is the current table, so removing any
        // other child keeps it.
        if (kid.getUiComponent() == comboBox.getTable()) {
            comboBox.setTable(null);
        }
    }
}
