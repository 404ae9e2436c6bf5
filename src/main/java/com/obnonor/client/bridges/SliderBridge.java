package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NScrollbar;
import com.obnonor.xml.Element;

/**
 * Bridge from a slider element to a slider scrollbar UI component.
 */
public class SliderBridge extends ScrollbarBridge
{
    public void unload()
    {
        ((NScrollbar)getUiComponent()).removeAdjustmentListener(this);
        super.unload();
    }

    /**
     * A slider has only a thumb; the arrow-button bridges stay null. The parent's setUiComponent
     * runs this once, after adding this bridge as the adjustment listener.
     */
    protected void configureChildBridges()
    {
        NScrollbar scrollbar = (NScrollbar)getUiComponent();
        _thumbButtonBridge = new ButtonBridge();
        configureChildBridge(_thumbButtonBridge, scrollbar.getThumbButton(),
                XmlTokens.SCROLL_THUMBBUTTON, ".sliderButtonHorizontal");
    }

    protected void createUiComponent()
    {
        setUiComponent(NScrollbar.createSlider(getApplicationContext()));
    }

    /**
     * Only the thumb's class changes, because a slider has no arrow-button bridges.
     */
    protected void setHorizontalClassNames()
    {
        Element e = _thumbButtonBridge.getElement();
        synchronized (getUiDocument().getDomSynchronizationObject()) {
            e.setAttribute(XmlTokens.CLASSNAME, ".sliderButtonHorizontal");
        }
    }

    protected void setVerticalClassNames()
    {
        Element e = _thumbButtonBridge.getElement();
        synchronized (getUiDocument().getDomSynchronizationObject()) {
            e.setAttribute(XmlTokens.CLASSNAME, ".sliderButtonVertical");
        }
    }
}
