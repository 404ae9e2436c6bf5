/*
 * Bridges a scroll-pane element to an NScrollPane. On first attachment it creates two scrollbar
 * child bridges, one horizontal and one vertical, and listens to both bars. Position attributes
 * scroll the viewport and mark the scroll as made by the user. Scrollbar policy attributes map the
 * names never, always and automatic to the pane's constants. When a bar's scrollValue changes, the
 * new position is written back to the element and an on-position-change event fires. unload
 * removes the listeners added in setUiComponent.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.scrollpane.NScrollPane;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Bridge connects an xElement with a scroll pane component.
 */
public class ScrollPaneBridge extends PanelBridge implements PropertyChangeListener
{
    /**
     * Parallel arrays: a name's index in SCROLLBAR_NAMES selects the policy at the same index in
     * the vertical or horizontal values array.
     */
    public final static String[] SCROLLBAR_NAMES = { "never", "always", "automatic" };
    public final static int[] SCROLLBAR_VALUES = { NScrollPane.VERTICAL_SCROLLBAR_NEVER, NScrollPane.VERTICAL_SCROLLBAR_ALWAYS, NScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED };
    public final static int[] SCROLLBAR_HORIZONTAL_VALUES = { NScrollPane.HORIZONTAL_SCROLLBAR_NEVER, NScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS, NScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED };

    /**
     * Child bridges wrapping the pane's own scroll bars; they are created once in setUiComponent.
     */
    private ScrollbarBridge _horizontalScrollbarBridge, _verticalScrollbarBridge;

    public void setUiComponent(NPanel c)
    {
        // Only the first call takes effect, so the scrollbar bridges and listeners are never added
        // twice.
        if (getUiComponent() == null) {
            super.setUiComponent(c);

            //link the scroll bar bridges
            NScrollPane scrollPane = (NScrollPane)c;
            // Child elements are created and given orientation attributes while the DOM lock is
            // held.
            synchronized (getUiDocument().getDomSynchronizationObject()) {
                //create the horizontal scrollbar, add the horizontal orientation
                _horizontalScrollbarBridge = new ScrollbarBridge();
                configureChildBridge(_horizontalScrollbarBridge, scrollPane.getHorizontalScrollBar(),
                                     XmlTokens.SCROLLBAR, null);
                // Setting the orientation on the child element lets the ScrollbarBridge choose its
                // class names for that direction.
                _horizontalScrollbarBridge.getElement().setAttribute(XmlTokens.ORIENTATION, XmlTokens.HORIZONTAL);

                //add a vertical scroll bar
                _verticalScrollbarBridge = new ScrollbarBridge();
                configureChildBridge(_verticalScrollbarBridge, scrollPane.getVerticalScrollBar(),
                                     XmlTokens.SCROLLBAR, null);
                _verticalScrollbarBridge.getElement().setAttribute(XmlTokens.ORIENTATION, XmlTokens.VERTICAL);
            }

            //listen for scrolling
            scrollPane.getHorizontalScrollBar().add11PropertyChangeListener(this);
            // Both bars report to propertyChange, which tells them apart by event source.
            scrollPane.getVerticalScrollBar().add11PropertyChangeListener(this);
        }
    }

    public void unload()
    {
        // The listeners removed here are the ones added in setUiComponent, so this needs the same
        // NScrollPane.
        NScrollPane scrollPane = (NScrollPane)getUiComponent();
        scrollPane.getHorizontalScrollBar().remove11PropertyChangeListener(this);
        scrollPane.getVerticalScrollBar().remove11PropertyChangeListener(this);
        super.unload();
    }

    public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
    {
        String name = e.getName();
        String value = e.getNewValue();
        NScrollPane scrollPane = (NScrollPane)getUiComponent();
        // Position attributes act only when the viewport has a view; otherwise the value is
        // ignored.
        if (name == XmlTokens.POS_VERTICAL) {
            Component view = scrollPane.getViewport().getView();
            if (view != null) {
                int pos = AttributeConverter.toInteger(value);
                // The target becomes an offset from the current view position; for example, target
                // 300 with the view at y=120 gives a rectangle starting at y=180.
                pos -= scrollPane.getViewport().getViewPosition().y;
                scrollPane.scrollRectToVisible(new Rectangle(0, pos, view.getSize().width, scrollPane.getViewport().getSize().height - 2));
                // Scrolls driven by attributes are flagged on the pane as user scrolls.
                scrollPane.setLastScrolledByUser(true);
            }
        }
        else if (name == XmlTokens.POS_HORIZONTAL) {
            Component view = scrollPane.getViewport().getView();
            if (view != null) {
                int pos = AttributeConverter.toInteger(value);
                pos -= scrollPane.getViewport().getViewPosition().x;
                scrollPane.scrollRectToVisible(new Rectangle(pos, 0, scrollPane.getViewport().getSize().width - 2, view.getSize().height));
                scrollPane.setLastScrolledByUser(true);
            }
        }
        else if (name == XmlTokens.SCROLLBAR) {
            // For example, "always" is index 1 in SCROLLBAR_NAMES and maps to
            // VERTICAL_SCROLLBAR_ALWAYS.
            int policy = AttributeConverter.toIntFromEnum(value, SCROLLBAR_NAMES, SCROLLBAR_VALUES);
            scrollPane.setVerticalScrollBarPolicy(policy);
        }
        else if (name == XmlTokens.HORIZONTAL_SCROLLBAR) {
            int policy = AttributeConverter.toIntFromEnum(value, SCROLLBAR_NAMES, SCROLLBAR_HORIZONTAL_VALUES);
            scrollPane.setHorizontalScrollBarPolicy(policy);
        }
        else
            super.attributeSet(e);
    }

    /**
     * Fire an on-position-change event when the UI position changes during scrolling.
     * @param e the event to listen to
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        Element element = getElement();
        // Only scrollValue changes are handled; other property changes from the bars are ignored.
        if (e.getPropertyName().equals("scrollValue")) {
            // The new value is assumed to be an Integer and is sent as its decimal string.
            String value = String.valueOf(((Integer) e.getNewValue()).intValue());
            ClientEvent c = new ClientEvent(element);
            NScrollPane scrollPane = (NScrollPane)getUiComponent();
            // Any source other than the horizontal bar is treated as the vertical one.
            if (e.getSource() == scrollPane.getHorizontalScrollBar()) {
                c.setParameter(XmlTokens.HORIZONTAL_POS, value);
                c.setParameter(XmlTokens.POS_HORIZONTAL, value);
                // The event carries the position under two parameter names, and the element's
                // attribute is updated to match.
                writeBackAttribute(XmlTokens.POS_HORIZONTAL, value);
            }
            else {
                c.setParameter(XmlTokens.VERTICAL_POS, value);
                c.setParameter(XmlTokens.POS_VERTICAL, value);
                writeBackAttribute(XmlTokens.POS_VERTICAL, value);
            }
            fireEvent(XmlTokens.ON_POSITION_CHANGE, c);
        }
    }

    protected void createUiComponent()
    {
        setUiComponent(new NScrollPane(getApplicationContext(), null, NScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, NScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
    }

    public void componentBridgeRemoved(StructureChangeEvent e, AwtComponentBridge b)
    {
        Component c = b.getUiComponent();
        NScrollPane scrollPane = (NScrollPane)getUiComponent();
        // The child's component is removed only from the viewport, and super is not called.
        scrollPane.getViewport().remove(c);
    }
}
