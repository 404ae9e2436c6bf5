/*
 * Builds a slider-style NScrollbar in horizontal orientation and wraps only its thumb button in a
 * ButtonBridge, styled with the horizontal slider class.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NScrollbar;

/**
 * Horizontal slider bridge.
 */
public class HorizontalSliderBridge extends ScrollbarBridge {

  /**
   * Only the thumb is configured; the top and bottom button fields are not assigned here.
   */
  protected void configureChildBridges() {

    NScrollbar bar = (NScrollbar)getUiComponent();

    _thumbButtonBridge = new ButtonBridge();
    configureChildBridge(_thumbButtonBridge, bar.getThumbButton(),
                                            XalTokens.SCROLL_THUMBBUTTON,
                                            ".sliderButtonHorizontal");
  }

  /**
   * Uses the slider factory instead of the ScrollbarBridge helper, so orientation is set on the
   * bar directly before it is installed.
   */
  protected void createUiComponent() {
    NScrollbar bar = NScrollbar.createSlider(getApplicationContext());
    // horizontal orientation
    bar.setOrientation(NScrollbar.HORIZONTAL);
    setUiComponent(bar);
  }
}
