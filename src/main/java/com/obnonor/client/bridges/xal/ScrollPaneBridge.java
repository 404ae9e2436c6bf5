/*
 * Shows a panel's content inside an NScrollPane and keeps its scroll state in step with the
 * element's attributes. createUiComponent builds the pane and hands it to setUiComponent. On the
 * first call only, that method creates bridges for the horizontal and vertical scrollbars and
 * registers this bridge as a property listener on both bars. unload removes those listeners again.
 * attributeSet moves the view and sets scrollbar policies and ranges from attributes, while
 * propertyChange writes the bars' scroll values back to the element and fires a position-change
 * event.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.scrollpane.NScrollPane;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ScrollPaneBridge extends PanelBridge 
implements PropertyChangeListener {

    /**
     * The three arrays are passed together to toIntFromEnum in attributeSet and line up by index,
     * so "always" pairs with the ALWAYS constant; reordering one array without the others changes
     * which policy a name selects.
     */
    public static final String[] SCROLLBAR_NAMES = {
        "never", /* "never" */
        "always", /* "always" */
        "automatic" /* "automatic" */
    };
    
    public static final int[] SCROLLBAR_VALUES = {
        NScrollPane.VERTICAL_SCROLLBAR_NEVER, /* "never" */
        NScrollPane.VERTICAL_SCROLLBAR_ALWAYS, /* "always" */
        NScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED /* "automatic" */
    };

    /**
     * Horizontal policies need their own table because NScrollPane defines separate horizontal
     * constants for the same three names.
     */
    public static final int[] SCROLLBAR_HORIZONTAL_VALUES = {
        NScrollPane.HORIZONTAL_SCROLLBAR_NEVER, /* "never" */
        NScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS, /* "always" */
        NScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED /* "automatic" */
    };

    /**
     * Created once in setUiComponent and bound to the pane's own scrollbar components.
     */
    private ScrollbarBridge _horizontalScrollbarBridge;
    private ScrollbarBridge _verticalScrollbarBridge;
    
    
    public void setUiComponent(NPanel comp) {
        // Only the first call does anything; later calls are ignored, so the scroll pane and its
        // scrollbar bridges cannot be replaced afterwards.
        if (getUiComponent() == null) {
            super.setUiComponent(comp);
            
            NScrollPane scrollPane = (NScrollPane)comp;
            
            // Both child bridges are created and configured while holding the document's DOM
            // synchronization object, under the HORIZONTAL_SCROLLBAR and VERTICAL_SCROLLBAR
            // tokens.
            synchronized (getUiDocument().getDomSynchronizationObject()) {
            	_horizontalScrollbarBridge = new HorizontalScrollbarBridge();
                configureChildBridge(_horizontalScrollbarBridge,
                    scrollPane.getHorizontalScrollBar(), XalTokens.HORIZONTAL_SCROLLBAR, null
                );
                _verticalScrollbarBridge = new VerticalScrollbarBridge();
                configureChildBridge(_verticalScrollbarBridge,
                    scrollPane.getVerticalScrollBar(), XalTokens.VERTICAL_SCROLLBAR, null
                );
            }
            // attach a listener so we can monitor scroll position
            scrollPane.getHorizontalScrollBar().add11PropertyChangeListener(this);
            // These registrations are what drive propertyChange; unload removes both.
            scrollPane.getVerticalScrollBar().add11PropertyChangeListener(this);
        }
    }

    public void unload() {
        NScrollPane panel = (NScrollPane)getUiComponent();
        
        // Remove the listener
        panel.getHorizontalScrollBar().remove11PropertyChangeListener(this);
        panel.getVerticalScrollBar().remove11PropertyChangeListener(this);
        // The scrollbar listeners are detached before the parent's unload runs, while
        // getUiComponent still returns the pane.
        super.unload();
    }
    
    /**
     * Attribute set
     * @param evt
     *            The attribute change event
     */
    public void attributeSet(AttributeChangeEvent evt)
    throws AttributeConversionException {
        // Names are compared by reference below, so the event's name must be the same String
        // instance as the matching XalTokens constant.
        String attrName = evt.getName();
        String attrValue = evt.getNewValue();
        
        NScrollPane panel = 
            (NScrollPane)getUiComponent();

        // The attribute gives an absolute position, but the rectangle is built from the offset to
        // the current one. For example, with the view at y=100 and a value of 250, relPosy is 150
        // and a viewport-high rectangle at y=150 is requested. If the viewport has no view, the
        // attribute is ignored.
        if (attrName == XalTokens.POS_VERTICAL) {
            Component child = panel.getViewport().getView();

            if (child != null) {
                int newPosy = AttributeConverter.toInteger(attrValue);
                int relPosy = newPosy - panel.getViewport().getViewPosition().y;
                panel.scrollRectToVisible(new Rectangle(0, relPosy, 
                    child.getSize().width, panel.getViewport().getSize().height));
                
                panel.setLastScrolledByUser(true);
            }

        } else if (attrName == XalTokens.POS_HORIZONTAL) {
            // Same as the vertical case along x, using the viewport width and the child height.
            Component child = panel.getViewport().getView();

            if (child != null) {
                int newPosx = AttributeConverter.toInteger(attrValue);
                int relPosx = newPosx - panel.getViewport().getViewPosition().x;
                panel.scrollRectToVisible(new Rectangle(relPosx, 0, 
                    panel.getViewport().getSize().width, 
                    child.getSize().height));
                
                panel.setLastScrolledByUser(true);
            }

        } else if (attrName == XalTokens.VERTICAL_SCROLLBAR_POLICY) {
            // The name is looked up through SCROLLBAR_NAMES, so "automatic" becomes
            // VERTICAL_SCROLLBAR_AS_NEEDED.
            panel.setVerticalScrollBarPolicy(
                AttributeConverter.toIntFromEnum(
                    attrValue, 
                    SCROLLBAR_NAMES, 
                    SCROLLBAR_VALUES)
            );

        } else if (attrName == XalTokens.HORIZONTAL_SCROLLBAR_POLICY) {
            panel.setHorizontalScrollBarPolicy(
                AttributeConverter.toIntFromEnum(
                    attrValue, 
                    SCROLLBAR_NAMES, 
                    SCROLLBAR_HORIZONTAL_VALUES)
            );

        } else if (attrName == XalTokens.VERTICAL_SCROLLBAR_MAX) {
            // Range and increment attributes are parsed as integers and passed straight to the
            // matching scrollbar.
            panel.getVerticalScrollBar().setMaximum(
                AttributeConverter.toInteger(attrValue));

        } else if (attrName == XalTokens.VERTICAL_SCROLLBAR_INCREMENT) {
            panel.getVerticalScrollBar().setUnitIncrement(
                AttributeConverter.toInteger(attrValue));

        } else if (attrName == XalTokens.VERTICAL_SCROLLBAR_PAGE_INCREMENT) {
            panel.getVerticalScrollBar().setBlockIncrement(
                AttributeConverter.toInteger(attrValue));

        } else if (attrName == XalTokens.VERTICAL_SCROLLBAR_VISIBLE_AMOUNT) {
            panel.getVerticalScrollBar().setVisibleAmount(
                AttributeConverter.toInteger(attrValue));

        } else if (attrName == XalTokens.HORIZONTAL_SCROLLBAR_MAX) {
            panel.getHorizontalScrollBar().setMaximum(
                AttributeConverter.toInteger(attrValue));

        } else if (attrName == XalTokens.HORIZONTAL_SCROLLBAR_INCREMENT) {
            panel.getHorizontalScrollBar().setUnitIncrement(
                AttributeConverter.toInteger(attrValue));

        } else if (attrName == XalTokens.HORIZONTAL_SCROLLBAR_PAGE_INCREMENT) {
            panel.getHorizontalScrollBar().setBlockIncrement(
                AttributeConverter.toInteger(attrValue));

        } else if (attrName == XalTokens.HORIZONTAL_SCROLLBAR_VISIBLE_AMOUNT) {
            panel.getHorizontalScrollBar().setVisibleAmount(
                AttributeConverter.toInteger(attrValue));

        } else if( attrName == XalTokens.SCROLLBAR_FOCUSABLE ) {
           panel.setIsScrollBarFocusable(AttributeConverter.toBoolean(attrValue));

        } else {
            // Attributes not handled here are left to PanelBridge.
            super.attributeSet(evt);
        }
    }
    
    public void propertyChange(PropertyChangeEvent e) {
        Element element = getElement();
        // Only "scrollValue" changes are handled. The new value is both written back to the
        // element and sent as a parameter of ON_POSITION_CHANGE.
        if (e.getPropertyName().equals("scrollValue")) {
            String scrollValue = String.valueOf(e.getNewValue());
            ClientEvent clientEvent = new ClientEvent(element);
            
            NScrollPane scrollPane = 
                (NScrollPane)getUiComponent();
                
            // Any source other than the horizontal bar is treated as the vertical bar, which holds
            // because only the two bars have this listener.
            if (e.getSource() == scrollPane.getHorizontalScrollBar()) {
                clientEvent.setParameter(XalTokens.POS_HORIZONTAL, scrollValue);
                writeBackAttribute(XalTokens.POS_HORIZONTAL, scrollValue);
            } else {
                clientEvent.setParameter(XalTokens.POS_VERTICAL, scrollValue);
                writeBackAttribute(XalTokens.POS_VERTICAL, scrollValue);
            }
            fireEvent(XalTokens.ON_POSITION_CHANGE, clientEvent);
        }
    }


    /**
     * Create the UI component, a NScrollPane with both scrollbars shown
     * as needed. 
     */
    protected void createUiComponent() {
        // The pane starts with no view; the child's component is placed in the viewport later.
        setUiComponent(new NScrollPane(
            getApplicationContext(), null, 
            NScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            NScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
        )); 
    }

    /**
     * Removes the ui component of the removed child bridge from the
     * viewport.
     */
    public void componentBridgeRemoved(StructureChangeEvent evt, AwtComponentBridge bridge) {
        // Removal targets the viewport, because the child's component sits there and not directly
        // in the pane.
        Container pane = bridge.getUiComponent();
        ((NScrollPane)getUiComponent()).getViewport().remove(pane);
    }
}
