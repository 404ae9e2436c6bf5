/*
 * Toolbar bridge that passes the fixed orientation value 200 to ToolbarBridge.
 */
package com.obnonor.client.bridges.xal;

public class VerticalToolbarBridge extends ToolbarBridge {

  protected void createUiComponent() {
    super.createUiComponent(200);
  }

}
