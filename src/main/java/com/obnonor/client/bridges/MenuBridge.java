/*
 * Bridges a menu element to an NMenu with left-aligned text. The menu's popup is wrapped in its
 * own PanelBridge child, and child components are inserted into that popup at positions translated
 * from their element index. A child that is itself a menu gets the menu-parent class prepended to
 * its class name. Only the "popup" action fires ON_COMMAND.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NMenu;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.xImage;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class MenuBridge extends ButtonBridge {
    /**
     * Wraps the menu's popup and is configured once, when the component is first set.
     */
    private PanelBridge _popupBridge;

    protected void createUiComponent() {
        setUiComponent(new NMenu(getApplicationContext()));
    }

    public void setUiComponent(NPanel c) {
        // Only the first component is accepted, so the action listener and the popup bridge are
        // set up once.
        if (getUiComponent() == null) {
            super.setUiComponent(c);
            NMenu menu = (NMenu) c;
            menu.setAlignHorizontal(NRichLabel.LEFT);
            menu.addActionListener(this);
            _popupBridge = new PanelBridge();
            // The popup is bound as a POPUPMENU child bridge with no extra class name.
            configureChildBridge(_popupBridge, menu.getPopupMenu(), XmlTokens.POPUPMENU, null);
        }
    }

    public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();

        // Any other action command is ignored; the command event is fired without a client event.
        if (!"popup".equals(action))
            return;

        fireEvent(XmlTokens.ON_COMMAND, null);
    }

    public void attributeSet(AttributeChangeEvent e)
            throws AttributeConversionException {
        String attributeName = e.getName();
        String attributeValue = e.getNewValue();
        NMenu menu = (NMenu) getUiComponent();

        if (attributeName == XmlTokens.TEXT)
            menu.setText(attributeValue);

        else if (attributeName == XmlTokens.IMAGE) {
            xImage xi = loadImage(attributeValue);
            // If the image cannot be loaded, null clears the normal-state icon.
            menu.setImage(xi != null ? xi.getBackingImage() : null, NRichLabel.ICON_NORMAL);
        } else
            super.attributeSet(e);
    }

    public void componentBridgeAdded(StructureChangeEvent e,
                                     AwtComponentBridge b) {
        Element childAdded = (Element) e.getChange();
        Component c = b.getUiComponent();

        // If the new component is itself a menu, prepend the menu-parent
        // class name to its class name
        if (c instanceof NMenu) {
            String oldClassName =
                    childAdded.getAttribute(XmlTokens.CLASSNAME);
            oldClassName =
                    PanelBridge.prependClassName(oldClassName,
                            XmlTokens.MENU_PARENT);

            // The class attribute is written while holding the document's DOM synchronization
            // object.
            synchronized (getUiDocument().getDomSynchronizationObject()) {
                childAdded.setAttribute(XmlTokens.CLASSNAME, oldClassName);
            }
        }

        int index = e.getIndex();
        NMenu menu = (NMenu) getUiComponent();
        // The child's element index is mapped to a position in the popup container before the
        // child is inserted.
        index = translateIndexToContainerIndex(index, menu.getPopupMenu());
        menu.getPopupMenu().add(c, index);
    }
}
