/*
 * Vertical scrollbar bridge. ScrollbarBridge creates the scrollbar with vertical orientation, and
 * configureChildBridges then wraps the scrollbar's top, bottom and thumb buttons in new
 * ButtonBridge instances. Each child bridge gets the scrollbar's button token and its own vertical
 * class name.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NScrollbar;

/**
 * A derivation of the Scrollbar intended to be vertical in orientation.
 */
public class VerticalScrollbarBridge extends ScrollbarBridge {

  protected void createUiComponent() {
    super.createUiComponent(NScrollbar.VERTICAL);
  }

  /** Configure the buttons */
  protected void configureChildBridges() {

    // The child bridges wrap buttons that the scrollbar already owns; no new buttons are created
    // here.
    NScrollbar sb = (NScrollbar)getUiComponent();

    // Top button
    _topButtonBridge = new ButtonBridge();
    configureChildBridge(_topButtonBridge,
                         sb.getTopButton(),
                         XalTokens.SCROLL_SCROLLBUTTON,
                         ".scrollButtonUp");

    // Bottom button
    _bottomButtonBridge = new ButtonBridge();
    configureChildBridge(_bottomButtonBridge,
                         sb.getBottomButton(),
                         XalTokens.SCROLL_SCROLLBUTTON,
                         ".scrollButtonDown");

    // Thumb Button
    _thumbButtonBridge = new ButtonBridge();
    configureChildBridge(_thumbButtonBridge,
                         sb.getThumbButton(),
                         XalTokens.SCROLL_THUMBBUTTON,
                         ".thumbButtonVertical");
  }
}
