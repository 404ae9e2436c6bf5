/*
 * Bridges a markup element to a TextFieldComponent editor. The component is created with a
 * listener and is tagged with the element's local name before the inherited attribute parsing
 * runs; unload detaches the listener. Form submission reads the editor's text and pairs it with
 * the element's name, and also with its alternate name when one is set.
 */
package com.obnonor.client.bridges;

import com.obnonor.xml.Element;

import unnamed.EditHost;
import unnamed.EditorStrings;
import unnamed.TextFieldComponent;

/**
 * Bridges the unnamed.EditHost
 */
public class TextFieldBridge extends LabelBridge implements FormComponent {
    protected void createUiComponent() {
        EditHost editHost = new TextFieldComponent(getApplicationContext());
        editHost.addListener(this, 4);
        setUiComponent(editHost);
    }

    public EditHost getLabelComponent() {
        return (EditHost)getUiComponent();
    }

    public void unload() {
        getLabelComponent().removeListener(this, 4);
        super.unload();
    }

    protected void parseInitialAttributes(Element element) {
        EditHost editHost = getLabelComponent();
        editHost.setElementName(element.getLocalName());
        super.parseInitialAttributes(element);
    }

    public static String[] prepareFormValues(Element element, String text) {
        if (text == null) text = "";
        String display = element.getAttribute(EditorStrings.ALTERNATE_NAME);
        // Two slots hold the name and the text. When ALTERNATE_NAME is present, two more slots
        // repeat the text under that name: name "q", alternate "query" and text "hi" give {"q",
        // "hi", "query", "hi"}.
        String[] values = new String[((display == null) ? 2 : 4)];
        values[0] = element.getAttribute(EditorStrings.NAME);
        values[1] = text;
        if (display != null) {
            values[2] = display;
            values[3] = text;
        }
        return values;
    }

    public String[] getFormValues() {
        return prepareFormValues(getElement(), getLabelComponent().getText());
    }

    protected boolean setComponentAttribute(EditHost component, String attribute, String value) {
        // Attribute names are compared by reference, so this branch matches only the very String
        // instance held in EditorStrings.TEXT. When _textIsNode is set, the text is not applied
        // and false is returned; otherwise the text goes to the component and true is returned.
        if (attribute == EditorStrings.TEXT) {
            if (_textIsNode) {
                return false;
            } else {
                component.setText( value );
                return true;
            }
        }
        return super.setComponentAttribute(component, attribute, value);
    }
}
