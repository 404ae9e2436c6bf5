/*
 * Supplies BoxPaneBridge with a new NBoxLayout switched to VERTICAL orientation before alignment
 * is set.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.component.NBoxLayout;

public class VerticalBoxPaneBridge extends BoxPaneBridge {
	
    protected NBoxLayout getBoxLayout() {
    	NBoxLayout boxLayout = new NBoxLayout();
        boxLayout.setOrientation(NBoxLayout.VERTICAL); // vertical
        return boxLayout; 
    }
}
