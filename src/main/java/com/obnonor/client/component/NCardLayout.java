package com.obnonor.client.component;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;

/*
 * Implements an AWT CardLayout, plus it has access to the current container.
 * 
 * A CardLayout is a layout manager for a container whose children are panels
 * arranged in a "card deck". One "card" can be shown to the user at any time.
 */
public class NCardLayout extends CardLayout implements NLayout {
  private String _showName;
  private Container _target;
  
  public NCardLayout() {
    super();
  }
  public void setContainer(Container c) {
    _target = c;
  }
  public void show(String name){
    // The name is saved so a card added later under this name is shown at that time.
    _showName = name;
    try{
      // Failures are ignored, for example when no container has been set yet.
      show(_target, name);
    }catch(Exception e){}
  }
  //----------------------------------------
  // Enable show cards before adding them to layout
  //---------------------------------------
  public void addLayoutComponent(String name, Component comp) {
    super.addLayoutComponent(name, comp);
    if ((_showName != null) && (name != null) && name.equals(_showName)) {
      show(name);
    }
  }
 
}
