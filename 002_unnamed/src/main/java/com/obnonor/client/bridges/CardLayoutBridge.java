/*
 * Binds a CardSwitchLayout to XML: the show attribute selects the visible card, and each child's
 * name attribute is its card key.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.CardSwitchLayout;
import unnamed.EditorLabels;

public class CardLayoutBridge extends LayoutBridge implements EditorLabels {

    protected void createLayoutManager() {
        this.setLayoutManager(new CardSwitchLayout());
    }

    public void attributeSet(AttributeChangeEvent aev) {
        CardSwitchLayout layout = (CardSwitchLayout) this.getLayoutManager();

        String name = aev.getName();
        String value = aev.getNewValue();

        if (name == show) {
            layout.showCard(value);
        }
    }

    public Object getConstraintForChild(ContainerBridge cont) {
        Element contentXml = cont.getElement();
        // Here name is the inherited EditorLabels constant, not a local variable.
        String str = contentXml.getAttribute(name);
        if (str == null) {
            // A child without a name is reported and gets the literal string "null" as its key.
            reportInvalidXmlException(EditorLabels.name, "null", contentXml,
            new AttributeConversionException("name", "non-null value", null));
            return "null";
        }
        return str;
    }
}
