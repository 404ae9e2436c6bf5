/*
 * A vertical slider built on ScrollbarBridge. It creates the ViewportMetrics itself with
 * orientation 2 and bridges only the thumb button, so this class sets no top or bottom button
 * bridges.
 */
package com.obnonor.client.bridges.xal;

import unnamed.ViewportMetrics;

public class VerticalSliderBridge extends ScrollbarBridge {


    //////////////////////////////////////////////////////////////////////////////////////////
    // initialize
    //////////////////////////////////////////////////////////////////////////////////////////

    protected void configureChildBridges() {

        ViewportMetrics m = (ViewportMetrics)getUiComponent();

        _thumbButtonBridge = new ButtonBridge();
        // The thumb gets the vertical slider class rather than the scrollbar thumb class.
        configureChildBridge( _thumbButtonBridge, m.getThumbButton(), SCROLL_THUMBBUTTON, ".sliderButtonVertical" );
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // creation
    //////////////////////////////////////////////////////////////////////////////////////////

    protected void createUiComponent() {
        ViewportMetrics scrollbar = ViewportMetrics.create( getApplicationContext() );
        scrollbar.setOrientation( 2 );
        setUiComponent( scrollbar );
    }

}
