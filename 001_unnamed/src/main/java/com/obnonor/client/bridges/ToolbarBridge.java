/*
 * Bridges toolbar and menu bar elements onto a MenuBar, switching it to menu bar mode when the
 * element is the menu bar tag. As children are added, it appends a marker class to the child
 * element's class list: for every child of a menu bar, and only for ActionMenuItem children of a
 * toolbar. It strips the toolbar class again when such a child is removed. The item size attribute
 * sets the bar's item height.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import unnamed.ActionMenuItem;
import unnamed.EditorStrings;
import unnamed.MenuBar;

/**
 * Bridges the MenuBar
 */
public class ToolbarBridge extends PanelBridge {

    /**
     * Heights handed to the converter together with ITEM_SIZE_NAMES; the converter's result
     * becomes the item height.
     */
    private static int [] sizeValues = {100, 200};

    protected void createUiComponent() {
        MenuBar menuBar = new MenuBar(getApplicationContext());
        if (getElement().getLocalName().equals(EditorStrings.MENU_BAR_TAG)) {
            menuBar.setMenuBarMode(true);
        }
        setUiComponent(menuBar);
    }

    public void componentBridgeAdded(StructureChangeEvent event, AwtComponentBridge child) {
        super.componentBridgeAdded(event, child);
        Element e = (Element)event.getChange();

        if (getElement().getLocalName().equals(EditorStrings.MENU_BAR_TAG)) {
            String classes = e.getAttribute(EditorStrings.CLASS_NAME);
            // Class lists are comma-separated. An element with class "big" becomes "big," followed
            // by the item class, while a missing or empty list becomes just the item class.
            if (classes==null || classes.equals("")) classes = EditorStrings.MENU_BAR_ITEM_CLASS;
            else classes += "," + EditorStrings.MENU_BAR_ITEM_CLASS;
            e.setAttribute(EditorStrings.CLASS_NAME, classes);
        } else if ((child.getUiComponent() instanceof ActionMenuItem) && getElement().getLocalName().equals(EditorStrings.TOOLBAR_TAG)) {
            String classes = e.getAttribute(EditorStrings.CLASS_NAME);
            if (classes==null || classes.equals("")) classes = EditorStrings.TOOLBAR_ITEM_CLASS;
            else classes += "," + EditorStrings.TOOLBAR_ITEM_CLASS;
            e.setAttribute(EditorStrings.CLASS_NAME, classes);
        }
    }

    public void attributeSet(AttributeChangeEvent event) {
        String attrName = event.getName();
        String attrValue = event.getNewValue();

        MenuBar uiComponent = (MenuBar)getUiComponent();

        if (attrName == EditorStrings.ITEM_SIZE) {
            int height = AttributeConverter.toIntFromEnum(attrValue, EditorStrings.ITEM_SIZE_NAMES, sizeValues);
            uiComponent.setItemHeight(height);
        } else {
            super.attributeSet(event);
        }
    }

    public void componentBridgeRemoved(StructureChangeEvent event, AwtComponentBridge child) {
        super.componentBridgeRemoved(event, child);

        // Only the toolbar item class is stripped on removal; the menu bar item class added above
        // stays on the removed element.
        if (child.getUiComponent() instanceof ActionMenuItem && getElement().getLocalName().equals(EditorStrings.TOOLBAR_TAG)) {
            Element e = (Element)event.getChange();
            String classes = PanelBridge.removeClassName(e.getAttribute(EditorStrings.CLASS_NAME), EditorStrings.TOOLBAR_ITEM_CLASS);
            // When removing the class leaves nothing, the attribute is removed rather than set to
            // an empty string.
            if (classes != null && classes.length() > 0) {
                e.setAttribute(EditorStrings.CLASS_NAME, classes);
            } else {
                e.removeAttribute(EditorStrings.CLASS_NAME);
            }
        }
    }
}
