/*
 * Creates a splitter with orientation code 1. On the first setUiComponent call only, it wraps the
 * split bar and both lock buttons in ButtonBridges tagged SPLIT_BAR, with vertical, top and bottom
 * class names.
 */
package com.obnonor.client.bridges.xal;

import unnamed.ContainerPanel;
import unnamed.SplitPane;

public class VerticalSplitPaneBridge extends SplitterBridge  {

    protected void createUiComponent() {
        super.createUiComponent( 1 );
    }

    public void setUiComponent( ContainerPanel cp ) {
        if( getUiComponent()==null ) {
            super.setUiComponent( cp );
            SplitPane c = (SplitPane)cp;
            _splitBarBridge = new ButtonBridge();
            configureChildBridge( _splitBarBridge,          c.getSplitBar(),        XalTokens.SPLIT_BAR, XalTokens.SPLIT_BAR_VERTICAL     );
            // In this vertical layout, the left and right lock fields hold the buttons styled as
            // the top and bottom locks.
            _lockLeftBridge  = new ButtonBridge();
            configureChildBridge( _lockLeftBridge,          c.getLockLeftButton(),  XalTokens.SPLIT_BAR, XalTokens.SPLIT_BAR_LOCK_TOP     );
            _lockRightBridge = new ButtonBridge();
            configureChildBridge( _lockRightBridge,         c.getLockRightButton(), XalTokens.SPLIT_BAR, XalTokens.SPLIT_BAR_LOCK_BOTTOM  );
        }
    }
}
