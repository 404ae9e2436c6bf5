/*
 * Vertical slider bridge. It creates its component through NScrollbar's createSlider factory
 * instead of ScrollbarBridge's creation path, sets vertical orientation, and wraps only the thumb
 * button, which gets its own slider class name.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NScrollbar;

/**
 * Bridges a vertical slider.
 */
public class VerticalSliderBridge extends ScrollbarBridge {

  /* Configure the button */
  protected void configureChildBridges() {

    NScrollbar sl = (NScrollbar)getUiComponent();

    // Thumb button
    _thumbButtonBridge = new ButtonBridge();
    configureChildBridge(_thumbButtonBridge,
                         sl.getThumbButton(),
                         XalTokens.SCROLL_THUMBBUTTON,
                         ".sliderButtonVertical");
  }

  protected void createUiComponent() {

    NScrollbar sl = NScrollbar.createSlider(getApplicationContext());
    sl.setOrientation(NScrollbar.VERTICAL);
    setUiComponent(sl);
  }
}
