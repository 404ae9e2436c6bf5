package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.component.NBoxLayout;

public class VerticalBoxPaneBridge extends BoxPaneBridge {
	
    protected NBoxLayout getBoxLayout() {
    	NBoxLayout nbFlow = new NBoxLayout();
        nbFlow.setOrientation(NBoxLayout.VERTICAL); // vertical
        return nbFlow; 
    }
}
