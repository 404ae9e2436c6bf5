/*
 * Backs a popup menu element with a PopupContainer that starts as a context popup. Whenever a
 * child whose component is a PopupMenuItem is added, the menuParent class is prepended to that
 * child element's class attribute. The contextPopup attribute is handled here, and all other
 * attributes through PanelBridge.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import unnamed.PropertyNames;
import unnamed.PopupContainer;
import unnamed.PopupMenuItem;
import unnamed.ElementEditor;

public class PopupMenuBridge extends PanelBridge {
    protected void createUiComponent() {
        PopupContainer menu = new PopupContainer(getApplicationContext());
        setUiComponent(menu);
        ((PopupContainer) getUiComponent()).setContextPopup(true);
    }

    public void componentBridgeAdded(StructureChangeEvent evt, AwtComponentBridge componentBridge) {
        // The superclass handles the added child first, so the child's component is in place for
        // the type check.
        super.componentBridgeAdded(evt, componentBridge);
        if ( componentBridge.getUiComponent() instanceof PopupMenuItem ) {
            // mark added menu items with the menu parent class
            Element element = (Element)evt.getChange();
            String classAttribute = element.getAttribute(PropertyNames.classAttribute);
            // For example, a class of "bold" becomes the menuParent value, a comma, then "bold"; a
            // missing or empty class becomes the menuParent value alone.
            String newClassAttribute = prependClassName(classAttribute, menuParent);
            // The write is done under the DOM lock, like the other attribute writes in these
            // bridges.
            synchronized (getUiDocument().getDomSynchronizationObject()) {
                element.setAttribute(PropertyNames.classAttribute, newClassAttribute);
            }
        }
    }

    public void attributeSet(AttributeChangeEvent evt) throws AttributeConversionException {
        String name = evt.getName();
        String value = evt.getNewValue();
        ElementEditor container = (ElementEditor)getUiComponent();

        // Same contextPopup handling as PopupBridge, using its interned name.
        if ( name == PopupBridge.CONTEXT_POPUP ) {
            container.setContextPopup(AttributeConverter.toBoolean(value));
        } else {
            super.attributeSet(evt);
        }
    }
}
