/*
 * Backs a popup element with an ElementEditor that uses a WrapLayout and starts as a context
 * popup. It adds handling for the contextPopup attribute on top of the panel attributes inherited
 * from PanelBridge.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.ElementEditor;
import unnamed.WrapLayout;

public class PopupBridge extends PanelBridge {

    protected void createUiComponent() {
        // Creation is skipped when a component has already been installed.
        if (getUiComponent() == null) {
            ElementEditor container = new ElementEditor(getApplicationContext());
            container.setLayout(new WrapLayout(0));
            container.setContextPopup(true);
            setUiComponent(container);
        }
    }

    public void attributeSet(AttributeChangeEvent evt) throws AttributeConversionException {
        String name = evt.getName();
        String value = evt.getNewValue();
        ElementEditor container = (ElementEditor)getUiComponent();

        if ( name == CONTEXT_POPUP ) {
            container.setContextPopup(AttributeConverter.toBoolean(value));
        } else {
            super.attributeSet(evt);
        }
    }

    /**
     * Interned because attribute names are compared by reference; PopupMenuBridge uses it too.
     */
    public static final String CONTEXT_POPUP = ("contextPopup").intern();
}
