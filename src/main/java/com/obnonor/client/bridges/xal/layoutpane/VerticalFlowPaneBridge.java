/*
 * Supplies FlowPaneBridge with a new NFlowLayout set to VERTICAL orientation, which FlowPaneBridge
 * then configures from gap and align attributes.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.component.NFlowLayout;

import java.awt.LayoutManager;

public class VerticalFlowPaneBridge extends FlowPaneBridge {
    
    protected LayoutManager getFlowLayout() {
        NFlowLayout nFlowLayout = new NFlowLayout();

        nFlowLayout.setOrientation(NFlowLayout.VERTICAL); // vertical

        return nFlowLayout;
    }
}
