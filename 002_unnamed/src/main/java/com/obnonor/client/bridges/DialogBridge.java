package com.obnonor.client.bridges;

import com.obnonor.xml.Element;

import unnamed.PopupDialog;

/**
 * Bridge for a dialog window, which may be modal.
 */
public class DialogBridge extends WindowBridge {

    /** Creates the dialog UI component. */
    protected void createUiComponent() {
        Element element = getElement();

        // Read the modal flag.
        boolean modalFlag = false;
        String value = element.getAttribute(PropertyNames.modal);
        // Only the exact true value makes the dialog modal; a missing or other value leaves it
        // modeless.
        if (value != null && value.equals(PropertyNames.trueValue)) modalFlag = true;
        setUiComponent(new PopupDialog(getApplicationContext(), modalFlag));
    }
}
