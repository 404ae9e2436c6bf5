/*
 * Backs a button element with a PushButton. Creation wires the bridge as the button's action
 * listener, and clicks become onCommand events. Attribute changes set images, default state,
 * shortcut, label, mnemonic and a confirmation flag, and unload undoes the listener and key
 * bindings. Turning default on or off also edits the element's class attribute, so the class list
 * follows the default state. Attributes not handled here pass to LabelBridge.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.EditorLabels;
import unnamed.KeyBindingManager;
import unnamed.PushButton;
import unnamed.SyncStateListener;

public class ButtonBridge extends LabelBridge implements ActionListener, EditorLabels {

    /**
     * Interned so that the == test in attributeSet can match an interned attribute name arriving
     * in an event.
     */
    private static final String focusOnActivationName = "focusOnActivation".intern();

    protected void createUiComponent() {
        // Creation is idempotent: a second call keeps the existing button and adds no second
        // listener.
        if (getUiComponent() != null) {
            return;
        }

        PushButton comp = new PushButton(getApplicationContext());
        setUiComponent(comp);

        comp.addActionListener(this);

        // Header and menuItem elements both get text alignment 0, and headers additionally turn
        // off the pressed border.
        if (getElement().getLocalName().equals(header)) {
            comp.setPressedBorder(false);
            comp.setTextAlignX(0);
        } else if (getElement().getLocalName().equals(menuItem)) {
            comp.setTextAlignX(0);
        }
    }

    /**
     * Requires createUiComponent to have run, since the component is cast and used without a null
     * check. Key bindings are released only when the application context has a key binding
     * manager, and the superclass unload runs after that.
     */
    public void unload() {
        PushButton comp = (PushButton) getUiComponent();

        comp.removeActionListener(this);

        KeyBindingManager kbm = this.getApplicationContext().getKeyBindingManager();

        if (kbm != null) {
            kbm.unbindAltKey(comp);
            kbm.unbindKeys(comp);
        }

        super.unload();
    }

    public void actionPerformed(ActionEvent e) {
        fireEvent(EditorLabels.onCommand, null);
    }

    private void setDefaultButton(boolean val) {
        // Returning early when the state is unchanged avoids rewriting cssClass when nothing
        // changed.
        if (((PushButton) getUiComponent()).isDefaultButton() == val) {
            return;
        }

        ((PushButton) getUiComponent()).setDefaultButton(val);

        String ev = getElement().getAttribute(EditorLabels.cssClass);
        String newEv;

        if (val) {
            newEv = PanelBridge.prependClassName(ev, ".defaultButton");
        } else {
            newEv = PanelBridge.removeClassName(ev, ".defaultButton");
        }

        // Without an owner document, the button's default flag still changes but the class
        // attribute is left as it was.
        if (getElement().getOwnerDocument() != null) {
            synchronized (getElement().getOwnerDocument().getDomSynchronizationObject()) {
                boolean state = false;

                // The sync state is pushed as false for the write and popped in finally, so push
                // and pop stay balanced even if setAttribute throws.
                try {
                    SyncStateListener.pushSyncState(state);
                    getElement().setAttribute(EditorLabels.cssClass, newEv);
                } finally {
                    SyncStateListener.popSyncState(state);
                }
            }
        }
    }

    public void attributeSet(AttributeChangeEvent aev) throws AttributeConversionException {
        String name = aev.getName();
        String value = aev.getNewValue();

        // The imgOver attribute fills the IMAGE_UP slot, and imgPressed fills IMAGE_DOWN.
        if (name == imgOver) {
            this.setImage(value, PushButton.IMAGE_UP);
        } else if (name == imgPressed) {
            this.setImage(value, PushButton.IMAGE_DOWN);
        } else if (name == defaultValue) {
            // When the value converts to true, the button becomes default and ".defaultButton" is
            // prepended to its classes; false removes that class.
            setDefaultButton(AttributeConverter.toBoolean(value));
        } else if (name == shortcut) {
            ((PushButton) getUiComponent()).setCommand(value, false);
        } else if (name == shortcutText) {
            ((PushButton) getUiComponent()).setLabel(value);
        } else if (name == accessKey) {
            ((PushButton) getUiComponent()).setMnemonic(value);
        } else if (name == focusOnActivationName) {
            ((PushButton) getUiComponent()).setRequiresConfirmation(AttributeConverter.toBoolean(value));
        } else {
            super.attributeSet(aev);
        }
    }

    public void onAttributeRemoved(AttributeChangeEvent aev) {
        String name = aev.getName();

        // This test is not part of the else chain below, so removing the default attribute also
        // reaches super.onAttributeRemoved.
        if (name == defaultValue) {
            setDefaultButton(false);
        }

        if (name == imgOver) {
            this.setImage(null, PushButton.IMAGE_UP);
        } else if (name == imgPressed) {
            this.setImage(null, PushButton.IMAGE_DOWN);
        } else if (name == shortcut) {
            ((PushButton) getUiComponent()).setCommand(null, false);
        } else {
            super.onAttributeRemoved(aev);
        }
    }

    /**
     * Reapplies the two button-specific images from the current attributes before the inherited
     * images. An absent attribute leaves its slot untouched.
     */
    protected void resetImages() {
        Element contentXml = this.getElement();

        String str = contentXml.getAttribute(imgOver);
        if (str != null) {
            this.setImage(str, PushButton.IMAGE_UP);
        }

        str = contentXml.getAttribute(imgPressed);
        if (str != null) {
            this.setImage(str, PushButton.IMAGE_DOWN);
        }

        super.resetImages();
    }
}
