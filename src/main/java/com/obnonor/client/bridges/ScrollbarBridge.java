/*
 * Bridges a scrollbar or slider element to an NScrollbar. On first attachment it registers as the
 * adjustment listener and creates button child bridges for the arrow and thumb buttons, starting
 * with horizontal class names. Range, position, increment and orientation attributes update the
 * scrollbar. Each adjustment writes the position back and fires a position-change or select event.
 * An orientation change swaps the buttons' class names between the horizontal and vertical sets.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NAdjustmentEvent;
import com.obnonor.client.component.NAdjustmentListener;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NScrollbar;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

/**
 * Bridge from a scrollbar element to a scrollbar UI component.
 */
public class ScrollbarBridge extends PanelBridge implements NAdjustmentListener
{
    private ButtonBridge _topButtonBridge, _bottomButtonBridge;
    protected ButtonBridge _thumbButtonBridge;
    /**
     * Parallel to XmlTokens.ORIENTATION_NAMES; in attributeSet the value 1 selects the horizontal
     * class names and anything else the vertical ones.
     */
    private final static int[] ORIENTATION_VALUES = { 1, 2 };

    public void setUiComponent(NPanel c)
    {
        // Only the first call takes effect, so the listener and child bridges are added once.
        if (getUiComponent() == null) {
            super.setUiComponent(c);
            NScrollbar scrollbar = (NScrollbar)c;
            scrollbar.addAdjustmentListener(this);

            //configure the child bridges
            configureChildBridges();
        }
    }

    public void unload()
    {
        ((NScrollbar)getUiComponent()).removeAdjustmentListener(this);
        // The adjustment listener added in setUiComponent is removed before the panel unload.
        super.unload();
    }

    protected void configureChildBridges()
    {
        NScrollbar scrollbar = (NScrollbar)getUiComponent();
        _topButtonBridge = new ButtonBridge();
        // Initial class names are the horizontal set; a later orientation attribute can replace
        // them.
        configureChildBridge(_topButtonBridge, scrollbar.getTopButton(),
                XmlTokens.SCROLL_SCROLLBUTTON, ".scrollButtonLeft");
        _bottomButtonBridge = new ButtonBridge();
        configureChildBridge(_bottomButtonBridge, scrollbar.getBottomButton(),
                XmlTokens.SCROLL_SCROLLBUTTON, ".scrollButtonRight");
        _thumbButtonBridge = new ButtonBridge();
        configureChildBridge(_thumbButtonBridge, scrollbar.getThumbButton(),
                XmlTokens.SCROLL_THUMBBUTTON, ".thumbButtonHorizontal");
    }


    protected void createUiComponent()
    {
        setUiComponent(new NScrollbar(getApplicationContext()));
    }

    /**
     * Write back the new position, then fire an on-position-change event while
     * adjusting or an on-select event once the adjustment is done.
     * @param e the event to listen to
     */
    public void adjustmentValueChanged(NAdjustmentEvent e)
    {
        Element element = getElement();
        ClientEvent c = new ClientEvent(element);
        // The position is truncated to an int and sent as a decimal string, both in the event and
        // in the written-back attribute.
        c.setParameter(XmlTokens.SLIDER_POS, String.valueOf(String.valueOf((int)e.getValue())));
        writeBackAttribute(XmlTokens.SLIDER_POS, String.valueOf((int)e.getValue()));
        // Write-back happens on every adjustment, but events fire only if the element declares a
        // handler: position-change while dragging and select once adjustment ends.
        if (e.isAdjusting() && element.getAttribute(XmlTokens.ON_POSITION_CHANGE)!=null)
            fireEvent(XmlTokens.ON_POSITION_CHANGE, c);
        else if (!e.isAdjusting() && element.getAttribute(XmlTokens.ON_SELECT)!=null)
            fireEvent(XmlTokens.ON_SELECT, c);
    }

    public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
    {
        String attributeName = e.getName();
        String attributeValue = e.getNewValue();
        NScrollbar scrollbar = (NScrollbar)getUiComponent();
        if (attributeName == XmlTokens.SLIDER_MIN)
            scrollbar.setMinimum(AttributeConverter.toInteger(attributeValue));
        else if (attributeName == XmlTokens.SLIDER_MAX)
            scrollbar.setMaximum(AttributeConverter.toInteger(attributeValue));
        else if (attributeName == XmlTokens.SLIDER_POS)
            scrollbar.setValue(AttributeConverter.toInteger(attributeValue));
        else if (attributeName == XmlTokens.SLIDER_INCREMENT)
            scrollbar.setUnitIncrement(AttributeConverter.toInteger(attributeValue));
        else if (attributeName == XmlTokens.SLIDER_PAGE_INCREMENT)
            scrollbar.setBlockIncrement(AttributeConverter.toInteger(attributeValue));
        else if (attributeName == XmlTokens.ORIENTATION) {
            // The orientation name's index in ORIENTATION_NAMES picks 1 or 2 from
            // ORIENTATION_VALUES.
            int orientation = AttributeConverter.toIntFromEnum(attributeValue, XmlTokens.ORIENTATION_NAMES, ORIENTATION_VALUES);
            scrollbar.setOrientation(orientation);
            if (orientation == 1)
                setHorizontalClassNames();
            else
                setVerticalClassNames();
        }
        else
            super.attributeSet(e);
    }

    protected void setHorizontalClassNames()
    {
        // Restores the same class names set in configureChildBridges; the child bridges must
        // already exist.
        Element e = _topButtonBridge.getElement();
        synchronized (getUiDocument().getDomSynchronizationObject()) {
            e.setAttribute(XmlTokens.CLASSNAME, ".scrollButtonLeft");
            e = _bottomButtonBridge.getElement();
            e.setAttribute(XmlTokens.CLASSNAME, ".scrollButtonRight");
            e = _thumbButtonBridge.getElement();
            e.setAttribute(XmlTokens.CLASSNAME, ".thumbButtonHorizontal");
        }
    }

    protected void setVerticalClassNames()
    {
        // Each write runs under the DOM lock so the three class-name changes are made together
        // with respect to other DOM writers.
        synchronized (getUiDocument().getDomSynchronizationObject()) {
            Element e = _topButtonBridge.getElement();
            e.setAttribute(XmlTokens.CLASSNAME, ".scrollButtonUp");
            e = _bottomButtonBridge.getElement();
            e.setAttribute(XmlTokens.CLASSNAME, ".scrollButtonDown");
            e = _thumbButtonBridge.getElement();
            e.setAttribute(XmlTokens.CLASSNAME, ".thumbButtonVertical");
        }
    }
}
