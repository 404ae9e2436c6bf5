/*
 * Bridges a message-dialog element to an NMessageDialog. Creation reads the modal and type
 * attributes, adds a default button, and binds a LabelBridge to the icon label, using an image
 * class chosen by type. Every child component goes into the button area, and button children also
 * get the messageDialogButton class prepended. Later attribute changes set the message text,
 * autowrap and rich text. unload unloads the default button's bridge before the dialog's own.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NMessageDialog;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;

public class MessageDialogBridge extends DialogBridge {
    /**
     * Parallel to TYPE_VALUES by index: warning 2, error 1, info 8, question 4, plain 16.
     */
    private static final String[] TYPE_NAMES =
            new String[]{
                    "warning",
                    "error",
                    "info",
                    "question",
                    "plain"
            };
    private static final int[] TYPE_VALUES =
            new int[]{2,
                    1,
                    8,
                    4,
                    16
            };
    private LabelBridge _labelBridge;

    /**
     * Only 1, 2, 4 and 8 have their own classes; 16 and any other value fall through to the plain
     * image class.
     */
    public static String getClassForImage(int type) {
        switch (type) {
            case 2:
                return XmlTokens.WARNING_IMAGE_CLASS;

            case 1:
                return XmlTokens.ERROR_IMAGE_CLASS;

            case 4:
                return XmlTokens.QUESTION_IMAGE_CLASS;

            case 8:
                return XmlTokens.INFO_IMAGE_CLASS;
        }

        return XmlTokens.PLAIN_IMAGE_CLASS;
    }//getClassForImage

    public void unload() {
        // The dialog may have no default button bridge, so it is checked for null before
        // unloading.
        ButtonBridge b =
                ((NMessageDialog) getUiComponent()).getDefaultButtonBridge();
        if (b != null) {
            b.unload();
        }//if
        super.unload();    // DialogBridge
    }//unload

    protected void createUiComponent() {
        Element e = getElement();
        // Modal by default; only a modal value exactly equal to FALSE makes the dialog non-modal.
        boolean modal = true;

        String modalString = e.getAttribute(XmlTokens.MODAL);

        if (modalString != null && modalString.equals(XmlTokens.FALSE))
            modal = false;

        NMessageDialog dialog =
                new NMessageDialog(getApplicationContext(), modal);
        setUiComponent(dialog);

        dialog.addDefaultButton(getSession());

        String type = e.getAttribute(XmlTokens.TYPE);
        // Starts as 16 (plain); an invalid type is reported and the value stays plain. For
        // example, type="question" converts to 4, which selects QUESTION_IMAGE_CLASS.
        int typeValue = 16;
        if (type != null)
            try {
                typeValue =
                        AttributeConverter.toIntFromEnum(type,
                                TYPE_NAMES, TYPE_VALUES);
            } catch (AttributeConversionException ex) {
                reportInvalidXmlException(XmlTokens.TYPE, type,
                        getElement(), ex);
            }//catch

        String className = getClassForImage(typeValue);

        _labelBridge = new LabelBridge();
        // The icon label's class name comes from the type, so the styling picks the matching
        // image.
        configureChildBridge(_labelBridge,
                dialog.getIconLabel(),
                XmlTokens.LABEL,
                className);
    }//createUiComponent

    public void componentBridgeAdded(StructureChangeEvent e,
                                     AwtComponentBridge b) {
        NMessageDialog window = (NMessageDialog) getUiComponent();
        Component c = b.getUiComponent();
        /*
         * Every child goes to the dialog's button area; buttons also get
         * the messageDialogButton class prepended to their class name.
         */
        window.addButton(c);
        if (c instanceof NButton) {
            String className =
                    ((AbstractTagImpl) b).getElement().getAttribute(XmlTokens.CLASSNAME);
            className =
                    PanelBridge.prependClassName(className,
                            "messageDialogButton");

            // The new class name is written under the document's DOM synchronization object.
            synchronized (getUiDocument().getDomSynchronizationObject()) {
                ((PanelBridge) b).getElement().setAttribute(XmlTokens.CLASSNAME, className);
            }//synchronized
        }
    }//componentBridgeAdded

    public void attributeSet(AttributeChangeEvent e)
            throws AttributeConversionException {
        String attributeName = e.getName();
        String attributeValue = e.getNewValue();
        NMessageDialog window = (NMessageDialog) getUiComponent();
        // Fetched up front because the autowrap and richtext branches both update this label.
        NRichLabel message = window.getMessageLabel();

        if (attributeName == XmlTokens.MESSAGE)
            window.setMessage(attributeValue);

        else if (attributeName == XmlTokens.TYPE) {
            // Throws AttributeConversionException for a name outside TYPE_NAMES, so an invalid
            // type reaches the caller; the converted value is discarded.
            AttributeConverter.toIntFromEnum(attributeValue,
                    TYPE_NAMES, TYPE_VALUES);
            /*
             * Only validated; the icon is not updated.
             */
        } else if (attributeName == XmlTokens.AUTOWRAP)
            message.setAutowrap(
                    AttributeConverter.toTriState(attributeValue));

        else if (attributeName == XmlTokens.RICHTEXT)
            message.setRichtext(
                    AttributeConverter.toTriState(attributeValue));

        else
            super.attributeSet(e);
    }//attributeSet
}
