/*
 * Creates a vertically oriented scrollbar through the superclass and wraps its up, down and thumb
 * buttons in ButtonBridges. Each is tagged as a scroll button or thumb and given its own class
 * selector.
 */
package com.obnonor.client.bridges.xal;

import unnamed.ViewportMetrics;

public class VerticalScrollbarBridge extends ScrollbarBridge {

    protected void createUiComponent() {
        super.createUiComponent( 2 );
    }

    protected void configureChildBridges() {

        ViewportMetrics m = (ViewportMetrics)getUiComponent();

        _topButtonBridge = new ButtonBridge();
        configureChildBridge( _topButtonBridge, m.getTopButton(), SCROLL_SCROLLBUTTON, ".scrollButtonUp" );

        _bottomButtonBridge = new ButtonBridge();
        configureChildBridge( _bottomButtonBridge, m.getBottomButton(), SCROLL_SCROLLBUTTON, ".scrollButtonDown" );

        _thumbButtonBridge = new ButtonBridge();
        configureChildBridge( _thumbButtonBridge, m.getThumbButton(), SCROLL_THUMBBUTTON, ".thumbButtonVertical" );
    }
}
