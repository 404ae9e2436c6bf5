/*
 * Bridges a tabbed-pane element to an NTabbedPane. Attributes for tab growth, overlap, placement
 * and alignment are pushed to the pane in attributeSet. A TAB_PLACEMENT property change from the
 * pane comes back through propertyChange and rewrites the class names on the pane element and on
 * the two scroll-button bridges. Removing a TabBridge child removes its tab, and adding a
 * component bridge inserts an NTab at the event's index.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NTabbedPane;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class TabbedPaneBridge extends PanelBridge
                              implements PropertyChangeListener {
  /**
   * The order is top, right, bottom, left, and attributeSet pairs it with
   * XmlTokens.TAB_PLACEMENT_NAMES.
   */
  private static final int[]  TAB_PLACEMENT_VALUES = {
    NTabbedPane.TAB_PLACEMENT_TOP, NTabbedPane.TAB_PLACEMENT_RIGHT, NTabbedPane.TAB_PLACEMENT_BOTTOM, NTabbedPane.TAB_PLACEMENT_LEFT, };
  private static final int[] TAB_ALIGNMENT_VALUES = {
    0, 2
  };

  /**
   * _topButtonBridge wraps the pane's left scroll button and _bottomButtonBridge its right one;
   * both get their class names rewritten on each placement change.
   */
  private ButtonBridge _topButtonBridge, _bottomButtonBridge;

  /**
   * Left and right classes go with top and bottom placements, up and down with any other
   * placement.
   */
  private static final String SCROLL_LEFT_CLASS =
      ".scrollButtonLeft",
                SCROLL_RIGHT_CLASS =
      ".scrollButtonRight",
                SCROLL_UP_CLASS =
      ".scrollButtonUp",
                SCROLL_DOWN_CLASS =
      ".scrollButtonDown";

  public void createUiComponent() {
    setUiComponent(new NTabbedPane(getApplicationContext()));
  }

  /**
   * Only the first component is installed. The scroll buttons start with the left and right
   * classes, which match the top placement that init assumes.
   */
  public void setUiComponent(NPanel c) {
    if (getUiComponent() == null) {
      super.setUiComponent(c);
      NTabbedPane tabbedPane = (NTabbedPane)c;
      tabbedPane.add11PropertyChangeListener(this);

      _topButtonBridge = new ButtonBridge();
      configureChildBridge(_topButtonBridge,
                           tabbedPane.getScrollButtonLeft(),
                           XmlTokens.SCROLL_SCROLLBUTTON,
                           SCROLL_LEFT_CLASS);

      _bottomButtonBridge = new ButtonBridge();
      configureChildBridge(_bottomButtonBridge,
                           tabbedPane.getScrollButtonRight(),
                           XmlTokens.SCROLL_SCROLLBUTTON,
                           SCROLL_RIGHT_CLASS);
    }
  }

  public void unload() {
    ((NTabbedPane)getUiComponent()).remove11PropertyChangeListener(this);
    super.unload();
  }


  /**
   * Treats top as the old placement so the current placement gets its tokens. If the pane is at
   * top, TAB_BOX_TOP and the left and right scroll classes are removed and then prepended, which
   * leaves them at the front even if they were missing.
   */
  public void init() {
    super.init();

    // default placement is top (1)
    adjustClassNamesForTabPlacement(NTabbedPane.TAB_PLACEMENT_TOP,
                                    ((NTabbedPane)getUiComponent()).getTabPlacement());
  }

  public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
    String attributeName = e.getName();
    String attributeValue = e.getNewValue();
    NTabbedPane tabbedPane = (NTabbedPane)getUiComponent();
    // Names are compared with ==, so a branch is taken only when the event carries the same String
    // object as the XmlTokens constant; anything else falls through to PanelBridge.
    if ( attributeName == XmlTokens.TAB_GROWTH ) {
      tabbedPane.setTabGrowth(AttributeConverter.toInteger(attributeValue));
    } else if ( attributeName == XmlTokens.TAB_OVERLAP ) {
      tabbedPane.setTabOverlap(AttributeConverter.toInteger(attributeValue));
    } else if ( attributeName == XmlTokens.TAB_PLACEMENT ) {
      tabbedPane.setTabPlacement(
          AttributeConverter.toIntFromEnum(attributeValue,
                XmlTokens.TAB_PLACEMENT_NAMES, TAB_PLACEMENT_VALUES));
    } else if ( attributeName == XmlTokens.TAB_ALIGNMENT ) {
      tabbedPane.setTabAlignment(
          AttributeConverter.toIntFromEnum(attributeValue,
                XmlTokens.TAB_ALIGNMENT_NAMES, TAB_ALIGNMENT_VALUES));
    } else {
      super.attributeSet(e);
    }
  }

  /**
   * Keeps the class names in step with the pane whenever it reports a TAB_PLACEMENT change.
   */
  public void propertyChange(PropertyChangeEvent e) {
    if (e.getPropertyName().equals(XmlTokens.TAB_PLACEMENT) ) {
      Integer newValue = (Integer)e.getNewValue();
      Integer oldValue = (Integer)e.getOldValue();
      adjustClassNamesForTabPlacement(oldValue.intValue(),
                                      newValue.intValue());
    }
  }

  /**
   * Example: moving from top to left strips SCROLL_LEFT_CLASS and SCROLL_RIGHT_CLASS from the
   * buttons and TAB_BOX_TOP from the pane, then prepends SCROLL_UP_CLASS, SCROLL_DOWN_CLASS and
   * TAB_BOX_LEFT.
   */
  private void adjustClassNamesForTabPlacement(int oldPlacement,
                                               int newPlacement) {
    Element e = getElement();
    String className = e.getAttribute(XmlTokens.CLASSNAME),
           l_buttonClassName =
                 _topButtonBridge.getElement().getAttribute(XmlTokens.CLASSNAME),
           r_buttonClassName =
                 _bottomButtonBridge.getElement().getAttribute(XmlTokens.CLASSNAME);

    // Remove the class names for the previous placement, then prepend those for the new one.
    // Placements: 1 = top, 2 = bottom, 3 = right, 4 = left.
    if (oldPlacement == NTabbedPane.TAB_PLACEMENT_TOP ||
        oldPlacement == NTabbedPane.TAB_PLACEMENT_BOTTOM) {
      l_buttonClassName =
          removeClassName(l_buttonClassName, SCROLL_LEFT_CLASS);
      r_buttonClassName =
          removeClassName(r_buttonClassName, SCROLL_RIGHT_CLASS);
    } else {
      l_buttonClassName =
          removeClassName(l_buttonClassName, SCROLL_UP_CLASS);
      r_buttonClassName =
          removeClassName(r_buttonClassName, SCROLL_DOWN_CLASS);
    }

    if (oldPlacement == NTabbedPane.TAB_PLACEMENT_TOP) {
      className = removeClassName(className, XmlTokens.TAB_BOX_TOP);
    } else if (oldPlacement == NTabbedPane.TAB_PLACEMENT_BOTTOM) {
      className = removeClassName(className, XmlTokens.TAB_BOX_BOTTOM);
    } else if (oldPlacement == NTabbedPane.TAB_PLACEMENT_LEFT) {
      className = removeClassName(className, XmlTokens.TAB_BOX_LEFT);
    } else if (oldPlacement == NTabbedPane.TAB_PLACEMENT_RIGHT) {
      className = removeClassName(className, XmlTokens.TAB_BOX_RIGHT);
    }

    if (newPlacement == NTabbedPane.TAB_PLACEMENT_TOP ||
        newPlacement == NTabbedPane.TAB_PLACEMENT_BOTTOM) {
      l_buttonClassName =
          prependClassName(l_buttonClassName, SCROLL_LEFT_CLASS);
      r_buttonClassName =
          prependClassName(r_buttonClassName, SCROLL_RIGHT_CLASS);
    } else {
      l_buttonClassName =
          prependClassName(l_buttonClassName, SCROLL_UP_CLASS);
      r_buttonClassName =
          prependClassName(r_buttonClassName, SCROLL_DOWN_CLASS);
    }

    if (newPlacement == NTabbedPane.TAB_PLACEMENT_TOP) {
      className = prependClassName(className, XmlTokens.TAB_BOX_TOP);
    } else if (newPlacement == NTabbedPane.TAB_PLACEMENT_BOTTOM) {
      className = prependClassName(className, XmlTokens.TAB_BOX_BOTTOM);
    } else if (newPlacement == NTabbedPane.TAB_PLACEMENT_LEFT) {
      className = prependClassName(className, XmlTokens.TAB_BOX_LEFT);
    } else if (newPlacement == NTabbedPane.TAB_PLACEMENT_RIGHT) {
      className = prependClassName(className, XmlTokens.TAB_BOX_RIGHT);
    }

    // All three writes share one lock block, so the pane and its buttons are updated together.
    synchronized (getUiDocument().getDomSynchronizationObject()) {
      e.setAttribute(XmlTokens.CLASSNAME, className);
      _topButtonBridge.getElement().setAttribute(XmlTokens.CLASSNAME,
                                                 l_buttonClassName);
      _bottomButtonBridge.getElement().setAttribute(XmlTokens.CLASSNAME,
                                                  r_buttonClassName);
    }
  }

  public void onChildRemoved(StructureChangeEvent e) {
    // Text nodes are skipped entirely. For any other removal, afterChildRemoved runs whether or
    // not the child was a tab.
    if (e.getType() == StructureChangeEvent.TEXT_NODE) return;
    NTabbedPane tabbedPane = (NTabbedPane)getUiComponent();
    Element child = (Element)e.getChange();
    Object o = getUiContentHandler().getHandlerForElement(child);
    if (o instanceof TabBridge) {
      TabBridge tabBridge = (TabBridge)o;
      tabbedPane.removeTab(
          (NTabbedPane.NTab)tabBridge.getUiComponent());
    }
    afterChildRemoved(e);
  }

  /**
   * Components that are not NTab instances are ignored; a tab is inserted at the index the
   * structure event reports.
   */
  public void componentBridgeAdded(StructureChangeEvent e,
                                   AwtComponentBridge b) {
    int index = e.getIndex();
    Component c = b.getUiComponent();
    if (!(c instanceof NTabbedPane.NTab)) return;

    ((NTabbedPane)getUiComponent()).addTab((NTabbedPane.NTab)c, index);
  }
}
