package com.obnonor.client.bridges.xal;

/*
 * Bridge for the horizontal toolbar.
 */

public class HorizontalToolbarBridge extends ToolbarBridge {

  protected void createUiComponent() {
    // 100 is handed to the toolbar base setup for the horizontal variant.
    super.createUiComponent(100);
  }
}
