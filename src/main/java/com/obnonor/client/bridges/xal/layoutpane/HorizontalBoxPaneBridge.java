/*
 * Supplies BoxPaneBridge with a new NBoxLayout left at its default orientation.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.component.NBoxLayout;

public class HorizontalBoxPaneBridge extends BoxPaneBridge {
    
    protected NBoxLayout getBoxLayout() {
        return new NBoxLayout();
    }
}
