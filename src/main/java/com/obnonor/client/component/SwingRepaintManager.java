/*
 * Suspends Swing repainting for one chosen component: while frozen, its dirty regions and
 * invalidations are dropped, and no dirty regions are painted at all.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;

import java.awt.Component;

import javax.swing.JComponent;

public class SwingRepaintManager extends javax.swing.RepaintManager {
  boolean _freezeUpdates = false;
  Component _freezeComponent = null;
  ApplicationContext _appContext = null;
  
  public SwingRepaintManager(ApplicationContext appContext) {
    _appContext = appContext;
  }
  
  public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
  	if (_freezeUpdates && c == _freezeComponent)
      return;
    super.addDirtyRegion(c, x, y, w, h);
  }
  public void addInvalidComponent(JComponent c) {
    if (_freezeUpdates && c == _freezeComponent)
      return;
    super.addInvalidComponent(c);
  }
  public void paintDirtyRegions() {
    // Blocks painting for every component, not just the frozen one; regions queued meanwhile stay
    // pending until unfrozen.
    if (_freezeUpdates && _freezeComponent != null)
      return;
    super.paintDirtyRegions();
  }
  
  /**
   * A null comp leaves updates unfrozen, since every check needs a non-null or matching component.
   */
  public void freezeUpdates(boolean isFrozen, Component comp) {
    _freezeUpdates = isFrozen;
    _freezeComponent = comp;
  }
}
