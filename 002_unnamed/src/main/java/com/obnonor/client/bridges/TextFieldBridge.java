/*
 * Binds an element to an ItemTextField that this bridge listens to from creation until unload, and
 * supplies form values as id/value and optional name/value pairs.
 */
package com.obnonor.client.bridges;

import com.obnonor.xml.Element;

import unnamed.TextWidget;
import unnamed.PropertyNames;
import unnamed.ItemTextField;

public class TextFieldBridge extends LabelBridge implements FormComponent {
    protected void createUiComponent() {
        final TextWidget text = new ItemTextField(getApplicationContext());
        text.addListener(this, 4);
        setUiComponent(text);
    }

    public TextWidget getLabelComponent() {
        return (TextWidget) getUiComponent();
    }

    /**
     * Removes the listener with the same flag that createUiComponent used to add it.
     */
    public void unload() {
        getLabelComponent().removeListener(this, 4);
        super.unload();
    }

    protected void parseInitialAttributes(Element attributeContainer) {
        // The control type is taken from the element's local name before the superclass parses the
        // attributes.
        getLabelComponent().setControlType(attributeContainer.getLocalName());
        super.parseInitialAttributes(attributeContainer);
    }

    /**
     * Returns id then value, followed by name then value only when a name attribute exists; a null
     * value becomes "". Example: id "f1", name "user" and a null value give ["f1", "", "user",
     * ""]; with no name they give ["f1", ""].
     */
    public static String[] prepareFormValues(final Element element, String value) {
        if (value == null) {
            value = "";
        }

        final String name = element.getAttribute(PropertyNames.name);
        final String[] values = new String[name == null ? 2 : 4];

        values[0] = element.getAttribute(PropertyNames.id);
        values[1] = value;

        if (name != null) {
            values[2] = name;
            values[3] = value;
        }

        return values;
    }

    public String[] getFormValues() {
        return prepareFormValues(getElement(), getLabelComponent().getText());
    }
}
