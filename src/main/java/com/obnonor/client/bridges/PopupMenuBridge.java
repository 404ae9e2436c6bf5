/*
 * Bridges a popup-menu element to an NPopupMenu that starts out as a context popup, building on
 * the panel bridge. When a child bridge whose component is an NMenu is added, the child element's
 * class name is rewritten with the menu-parent token. A context-popup attribute turns that mode on
 * or off, and every other attribute falls through to the panel handling.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NMenu;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.NPopupMenu;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

public class PopupMenuBridge extends PanelBridge
{
    protected void createUiComponent()
    {
        setUiComponent(new NPopupMenu(getApplicationContext()));
        ((NPopupMenu)getUiComponent()).setAsContextPopup(true);
    }

    public void componentBridgeAdded(StructureChangeEvent e, AwtComponentBridge b)
    {
        super.componentBridgeAdded(e, b);
        // Only menu children are marked this way; any other child bridge gets just the panel
        // handling done by super.
        if (b.getUiComponent() instanceof NMenu) {
            Element childAdded = (Element) e.getChange();
            String oldClassName = childAdded.getAttribute(XmlTokens.CLASSNAME);
            oldClassName = prependClassName(oldClassName, XmlTokens.MENU_PARENT);
            // The write happens under the document's DOM lock so it cannot interleave with other
            // DOM changes.
            synchronized (getUiDocument().getDomSynchronizationObject()) {
                childAdded.setAttribute(XmlTokens.CLASSNAME, oldClassName);
            }
        }
    }

    public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
    {
        String attributeName = e.getName();
        String attributeValue = e.getNewValue();
        NPopup popup = (NPopup)getUiComponent();
        // Names are matched by reference against the token constants, so the event must carry that
        // same String instance.
        if (attributeName == PopupBridge.CONTEXT_POPUP)
            popup.setAsContextPopup(AttributeConverter.toBoolean(attributeValue));
        else
            super.attributeSet(e);
    }
}
