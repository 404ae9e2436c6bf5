/*
 * Creates a horizontal NScrollbar through ScrollbarBridge and wraps its two end buttons and its
 * thumb in ButtonBridge instances, so each can be styled as a child tag. The two end buttons share
 * the SCROLL_SCROLLBUTTON tag and differ only by the style name passed with them.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NScrollbar;

/**
 * Horizontal scrollbar bridge.
 */
public class HorizontalScrollbarBridge extends ScrollbarBridge {

  protected void createUiComponent() {
    // horizontal orientation
    super.createUiComponent(NScrollbar.HORIZONTAL);
  }

  /**
   * Reads the buttons from the installed component, so it has to run after createUiComponent.
   */
  protected void configureChildBridges() {

    NScrollbar bar = (NScrollbar)getUiComponent();

    // The top and bottom fields hold the left and right buttons on this horizontal bar.
    _topButtonBridge = new ButtonBridge();
    configureChildBridge(_topButtonBridge, bar.getTopButton(),
                                            XalTokens.SCROLL_SCROLLBUTTON,
                                            ".scrollButtonLeft");

    _bottomButtonBridge = new ButtonBridge();
    configureChildBridge(_bottomButtonBridge, bar.getBottomButton(),
                                            XalTokens.SCROLL_SCROLLBUTTON,
                                            ".scrollButtonRight");

    _thumbButtonBridge = new ButtonBridge();
    configureChildBridge(_thumbButtonBridge, bar.getThumbButton(),
                                            XalTokens.SCROLL_THUMBBUTTON,
                                            ".thumbButtonHorizontal");

    
  }
}
