/*
 * Supplies FlowPaneBridge with a new NFlowLayout at its default orientation, which satisfies the
 * NFlowLayout cast there.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.component.NFlowLayout;

import java.awt.LayoutManager;

public class HorizontalFlowPaneBridge extends FlowPaneBridge {
    
    protected LayoutManager getFlowLayout() {
        return new NFlowLayout();
    }
}
