/*
 * Creates a horizontal NSplitter and, when the component is first installed, wraps its drag bar
 * and its two lock buttons in ButtonBridge children. All three children use the SPLIT_BAR tag and
 * are told apart by the last argument.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NSplitter;

/**
 * Bridge for the horizontal splitpane.
 */
public class HorizontalSplitPaneBridge extends SplitterBridge {

  protected void createUiComponent() {
    // horizontal split
    super.createUiComponent(NSplitter.HORIZONTAL);
  }

  /**
   * Child bridges are configured only on the first call, while no component is set yet. Any later
   * call is ignored entirely, so the first component stays in place.
   */
  public void setUiComponent(NPanel component) {

    if ( getUiComponent() == null )
    {
      super.setUiComponent(component);
      // The cast requires the component to be an NSplitter, as created by createUiComponent.
      NSplitter ui = (NSplitter)component;

      _splitBarBridge = new ButtonBridge();
      configureChildBridge(_splitBarBridge, ui.getDragBar(),
                                            XalTokens.SPLIT_BAR,
                                            "splitBarHorizontal");

      _lockLeftBridge = new ButtonBridge();
      configureChildBridge(_lockLeftBridge, ui.getLockLeftButton(),
                                          XalTokens.SPLIT_BAR,
                                          XalTokens.SPLIT_BAR_LOCK_LEFT);
      _lockRightBridge = new ButtonBridge();
      configureChildBridge(_lockRightBridge, ui.getLockRightButton(),
                                           XalTokens.SPLIT_BAR,
                                           XalTokens.SPLIT_BAR_LOCK_RIGHT);

    }
  }
}
