/*
 * Bridges a tab element to an NTabbedPane.NTab. The bridge listens to the tab for item, action and
 * property-change events. A TAB_PLACEMENT change swaps the placement token in the element's class
 * name. A child AWT component becomes the tab's view and is cleared only when that same component
 * is removed.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NTabbedPane;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class TabBridge extends ToggleButtonBridge
                           implements PropertyChangeListener {
  /**
   * Registers the item and action listeners here and leaves the property listener to
   * setUiComponent; unload removes all three.
   */
  public void createUiComponent() {
    NTabbedPane.NTab tab =
        new NTabbedPane.NTab(getApplicationContext());
    tab.addItemListener(this);
    tab.addActionListener(this);
    setUiComponent(tab);
  }

  /**
   * Ignored once a component is installed, so the property listener is added only once.
   */
  public void setUiComponent(NPanel c) {
    if (getUiComponent() == null) {
      super.setUiComponent(c);
      NTabbedPane.NTab tab = (NTabbedPane.NTab)c;
      tab.add11PropertyChangeListener(this);
    }
  }

  public void unload() {
    NTabbedPane.NTab tab = (NTabbedPane.NTab)getUiComponent();
    tab.remove11PropertyChangeListener(this);
    tab.removeItemListener(this);
    tab.removeActionListener(this);
    super.unload();
  }


  public void propertyChange(PropertyChangeEvent e) {
    if (e.getPropertyName().equals(XmlTokens.TAB_PLACEMENT) ) {
      Integer newValue = (Integer)e.getNewValue();
      Integer oldValue = (Integer)e.getOldValue();
      adjustClassNamesForTabPlacement(oldValue.intValue(),
                                      newValue.intValue());
    }
  }

  /**
   * Removes the token for the old placement, then prepends the one for the new: moving from top to
   * left drops TAB_TOP and puts TAB_LEFT in front. A value that matches no placement constant
   * skips its step.
   */
  private void adjustClassNamesForTabPlacement(int oldPlacement,
                                               int newPlacement) {
    Element e = getElement();
    String className = e.getAttribute(XmlTokens.CLASSNAME);
    // placements: 1 = top, 2 = bottom, 3 = right, 4 = left
    if (oldPlacement == NTabbedPane.TAB_PLACEMENT_TOP) {
      className = PanelBridge.removeClassName(className, XmlTokens.TAB_TOP);
    } else if (oldPlacement == NTabbedPane.TAB_PLACEMENT_BOTTOM) {
      className = PanelBridge.removeClassName(className, XmlTokens.TAB_BOTTOM);
    } else if (oldPlacement == NTabbedPane.TAB_PLACEMENT_LEFT) {
      className = PanelBridge.removeClassName(className, XmlTokens.TAB_LEFT);
    } else if (oldPlacement == NTabbedPane.TAB_PLACEMENT_RIGHT) {
      className = PanelBridge.removeClassName(className, XmlTokens.TAB_RIGHT);
    }

    if (newPlacement == NTabbedPane.TAB_PLACEMENT_TOP) {
      className = PanelBridge.prependClassName(className, XmlTokens.TAB_TOP);
    } else if (newPlacement == NTabbedPane.TAB_PLACEMENT_BOTTOM) {
      className = PanelBridge.prependClassName(className, XmlTokens.TAB_BOTTOM);
    } else if (newPlacement == NTabbedPane.TAB_PLACEMENT_LEFT) {
      className = PanelBridge.prependClassName(className, XmlTokens.TAB_LEFT);
    } else if (newPlacement == NTabbedPane.TAB_PLACEMENT_RIGHT) {
      className = PanelBridge.prependClassName(className, XmlTokens.TAB_RIGHT);
    }

    e.setAttribute(XmlTokens.CLASSNAME, className);
  }

  /**
   * Each added child bridge's component replaces the tab's current view, so the last one added is
   * shown.
   */
  public void componentBridgeAdded(StructureChangeEvent e,
                                   AwtComponentBridge b) {
    ((NTabbedPane.NTab)getUiComponent()).setView(b.getUiComponent());
  }

  public void componentBridgeRemoved(StructureChangeEvent e,
                                     AwtComponentBridge b) {
    NTabbedPane.NTab tab = (NTabbedPane.NTab)getUiComponent();
    Component c = b.getUiComponent();
    // Removing a component other than the current view leaves the view alone.
    if (tab.getView() == c) {
      tab.setView(null);
    }
  }
}
