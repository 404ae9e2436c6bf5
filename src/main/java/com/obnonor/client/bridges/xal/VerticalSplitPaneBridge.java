/*
 * Vertical split pane bridge. SplitterBridge creates the splitter with vertical orientation. On
 * the first call only, setUiComponent stores the splitter and wraps its drag bar and two lock
 * buttons in ButtonBridges under the split-bar token, each with a vertical class name.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NSplitter;

public class VerticalSplitPaneBridge extends SplitterBridge {

  protected void createUiComponent() {
    super.createUiComponent(NSplitter.VERTICAL);
  }

  /** Configure the buttons, etc. */
  public void setUiComponent(NPanel c) {

    // Only the first component is wrapped; later calls are ignored, so the child bridges are never
    // created twice.
    if (getUiComponent() == null) {

      super.setUiComponent(c);

      NSplitter sp = (NSplitter)c;

      // Drag bar
      _splitBarBridge = new ButtonBridge();
      configureChildBridge(_splitBarBridge,
                           sp.getDragBar(),
                           XalTokens.SPLIT_BAR,
                           XalTokens.SPLIT_BAR_VERTICAL);

      // Lock left button
      _lockLeftBridge = new ButtonBridge();
      // In this vertical layout, the buttons named left and right get the lock-top and lock-bottom
      // class names.
      configureChildBridge(_lockLeftBridge,
                           sp.getLockLeftButton(),
                           XalTokens.SPLIT_BAR,
                           XalTokens.SPLIT_BAR_LOCK_TOP);

      // Lock right button
      _lockRightBridge = new ButtonBridge();
      configureChildBridge(_lockRightBridge,
                           sp.getLockRightButton(),
                           XalTokens.SPLIT_BAR,
                           XalTokens.SPLIT_BAR_LOCK_BOTTOM);
    }
  }
}
