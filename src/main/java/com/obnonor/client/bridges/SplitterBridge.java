/*
 * Keeps an NSplitter and its XML element in step in both directions. Attribute changes arrive in
 * attributeSet and move the split position or orientation on the splitter. The splitter's
 * "split-percentage" property changes come back through propertyChange and are written to the
 * element under the DOM lock. The nested SplitContainer handles the pane wrapper children: each
 * container records its child's component and calls back into the parent bridge, which fills the
 * left slot for "left" or "top" containers and the right slot for any other name. The drag bar and
 * the two lock buttons get their own ButtonBridges, whose class names change with orientation.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NAdjustmentEvent;
import com.obnonor.client.component.NAdjustmentListener;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NSplitter;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class SplitterBridge extends PanelBridge implements NAdjustmentListener,
                                                           PropertyChangeListener {
  /**
   * Paired with XmlTokens.ORIENTATION_NAMES in attributeSet; the entry 1 is the value that selects
   * the vertical class names there.
   */
  private static final int[]  ORIENTATION_VALUES = {
    2, 1
  };
  /**
   * Created once in setUiComponent; setHorizontalClassNames and setVerticalClassNames read their
   * elements, so setUiComponent must have run before either is called.
   */
  private ButtonBridge  _splitBarBridge,
                        _lockLeftBridge, _lockRightBridge;

  /**
   * Builds the splitter only if none is installed, and registers this bridge for its property
   * changes, which is how split changes reach propertyChange.
   */
  public void createUiComponent() {
    if (getUiComponent() == null) {
      NSplitter ctrl = new NSplitter(getApplicationContext());
      setUiComponent(ctrl);
      ctrl.add11PropertyChangeListener(this);
    }
  }

  /**
   * Detaches the property listener before the base class unloads, so the splitter stops calling
   * back into this bridge.
   */
  public void unload() {
    ((NSplitter)getUiComponent()).remove11PropertyChangeListener(this);
    super.unload();
  }

  /**
   * Only the first component is accepted and later calls are ignored, so the three button bridges
   * are made once. They start with the same vertical class names that setVerticalClassNames
   * writes.
   */
  public void setUiComponent(NPanel c) {
    if (getUiComponent() == null) {
      super.setUiComponent(c);
      NSplitter splitter = (NSplitter)c;

      _splitBarBridge = new ButtonBridge();
      configureChildBridge(_splitBarBridge, splitter.getDragBar(),
                            XmlTokens.SPLIT_BAR,
                            XmlTokens.SPLIT_BAR_VERTICAL);

      _lockLeftBridge = new ButtonBridge();
      configureChildBridge(_lockLeftBridge,
                           splitter.getLockLeftButton(),
                           XmlTokens.SPLIT_BAR,
                           XmlTokens.SPLIT_BAR_LOCK_TOP);

      _lockRightBridge = new ButtonBridge();
      configureChildBridge(_lockRightBridge,
                           splitter.getLockRightButton(),
                           XmlTokens.SPLIT_BAR,
                           XmlTokens.SPLIT_BAR_LOCK_BOTTOM);
    }
  }

  private void setHorizontalClassNames() {
    Element e = _splitBarBridge.getElement();
    // The three class names are written in one locked block, so the DOM never shows the bar and
    // the lock buttons in mixed orientations.
    synchronized (getUiDocument().getDomSynchronizationObject()) {
      e.setAttribute(XmlTokens.CLASSNAME,
                     XmlTokens.SPLIT_BAR_HORIZONTAL);
      e = _lockLeftBridge.getElement();
      e.setAttribute(XmlTokens.CLASSNAME,
                     XmlTokens.SPLIT_BAR_LOCK_LEFT);
      e = _lockRightBridge.getElement();
      e.setAttribute(XmlTokens.CLASSNAME,
                     XmlTokens.SPLIT_BAR_LOCK_RIGHT);
    }
  }

  private void setVerticalClassNames() {
    Element e = _splitBarBridge.getElement();
    synchronized (getUiDocument().getDomSynchronizationObject()) {
      e.setAttribute(XmlTokens.CLASSNAME,
                     XmlTokens.SPLIT_BAR_VERTICAL);
      e = _lockLeftBridge.getElement();
      e.setAttribute(XmlTokens.CLASSNAME,
                     XmlTokens.SPLIT_BAR_LOCK_TOP);
      e = _lockRightBridge.getElement();
      e.setAttribute(XmlTokens.CLASSNAME,
                     XmlTokens.SPLIT_BAR_LOCK_BOTTOM);
    }
  }

  /**
   * Mirrors the splitter's fraction into SPLIT_POSITION as a percentage string: a new value of
   * 0.25f becomes 25.0 and is written as "25.0%". Other property names are ignored.
   */
  public void propertyChange(PropertyChangeEvent e) {
    if (e.getPropertyName().equals("split-percentage")) {
      Float f = (Float)e.getNewValue();
      synchronized (getUiDocument().getDomSynchronizationObject()) {
        getElement().setAttribute(XmlTokens.SPLIT_POSITION,
                                f.floatValue()*100 + "%");
      }
    }
  }

  /**
   * While the adjustment is still in progress the ON_STATE_CHANGE handler fires; once it ends
   * ON_SELECT fires instead. Either is skipped when its attribute is absent, and at most one fires
   * per event.
   */
  public void adjustmentValueChanged(NAdjustmentEvent e) {
    Element element = getElement();
    if (e.isAdjusting() &&
        element.getAttribute(XmlTokens.ON_STATE_CHANGE) != null) {
      fireEvent(XmlTokens.ON_STATE_CHANGE,
                element.getAttribute(XmlTokens.ON_STATE_CHANGE), element,null);
    } else if (!e.isAdjusting() &&
               element.getAttribute(XmlTokens.ON_SELECT) != null) {
      fireEvent(XmlTokens.ON_SELECT,
                element.getAttribute(XmlTokens.ON_SELECT), element,null);
    }
  }

  public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
    String attributeName = e.getName();
    String attributeValue = e.getNewValue();
    NSplitter splitter = (NSplitter)getUiComponent();
    if (attributeName.equals(XmlTokens.SPLIT_POSITION)) {
      float percent = AttributeConverter.toPercentage(attributeValue);
      splitter.setSplitPercentage(percent);
    } else if (attributeName.equals(XmlTokens.ORIENTATION)) {
      int orientation = AttributeConverter.toIntFromEnum(attributeValue,
                  XmlTokens.ORIENTATION_NAMES, ORIENTATION_VALUES);
      splitter.setOrientation(orientation);
      // An orientation of 1 switches to vertical class names. Otherwise horizontal ones are
      // written only when the raw value equals XmlTokens.HORIZONTAL, so any other value changes
      // the splitter but leaves the class names as they were.
      if (orientation == 1) {
        setVerticalClassNames();
      } else if (attributeValue.equals(XmlTokens.HORIZONTAL)) {
        setHorizontalClassNames();
      }
    } else {
      super.attributeSet(e);
    }
  }

  public void onChildAdded(StructureChangeEvent e) {
    Element childAdded = null;
    // Non-element nodes are ignored, and only a child whose handler is a SplitContainer places a
    // component.
    if (e.getType() != StructureChangeEvent.ELEMENT_NODE) return;

    childAdded = (Element)e.getChange();
    Object peerObject =
        getUiContentHandler().getHandlerForElement(childAdded);
    if (peerObject instanceof SplitContainer) {
      splitContainerAddedTo((SplitContainer)peerObject);
    }
  }

  /**
   * Chooses the pane by the container's local name: "left" and "top" fill the left slot, and
   * anything else fills the right. A container whose _childComponent is null empties its slot.
   */
  protected void splitContainerAddedTo(SplitContainer c) {
    NSplitter splitter = (NSplitter)getUiComponent();
    if (c.getElement().getLocalName().equals("left") ||
        c.getElement().getLocalName().equals("top")) {
      splitter.setLeftComponent(c._childComponent);
    } else {
      splitter.setRightComponent(c._childComponent);
    }
  }

  protected void splitContainerRemovedFrom(SplitContainer c) {
    NSplitter splitter = (NSplitter)getUiComponent();
    if (c.getElement().getLocalName().equals("left") ||
        c.getElement().getLocalName().equals("top")) {
      splitter.setLeftComponent(null);
    } else {
      splitter.setRightComponent(null);
    }
  }

  public void onChildRemoved(StructureChangeEvent e) {
    // Only text nodes are skipped here. The local name decides which slot is cleared, and a child
    // named none of LEFT, TOP, RIGHT or BOTTOM clears nothing.
    if (e.getType() == StructureChangeEvent.TEXT_NODE) return;
    NSplitter splitter = (NSplitter)getUiComponent();
    Element child = (Element)e.getChange();

    if (child.getLocalName().equals(XmlTokens.LEFT) ||
        child.getLocalName().equals(XmlTokens.TOP)) {
      splitter.setLeftComponent(null);
    }
    else if (child.getLocalName().equals(XmlTokens.RIGHT) ||
             child.getLocalName().equals(XmlTokens.BOTTOM)) {
      splitter.setRightComponent(null);
    }
  }

  /**
   * Handler for the pane wrapper elements under a splitter. It remembers the component of its AWT
   * child and reports it to the parent SplitterBridge when there is one.
   */
  public static class SplitContainer extends AbstractTagImpl {
    public Component _childComponent;

    /**
     * Returns null when the element has no parent or the parent's handler is not a SplitterBridge,
     * so a container outside a splitter only stores its component.
     */
    private SplitterBridge getSplitterBridge() {
      Element parent = getElement().getParent();
      if (parent == null) return null;
      Object peer = getUiContentHandler().getHandlerForElement(parent);
      if (!(peer instanceof SplitterBridge)) return null;
      return (SplitterBridge)peer;
    }

    public void onChildAdded(StructureChangeEvent e) {
      if ( e.getType() == StructureChangeEvent.ELEMENT_NODE ) {
        Element childAdded = (Element)e.getChange();
        Object peer = getUiContentHandler().getHandlerForElement(childAdded);
        if (peer instanceof AwtComponentBridge) {
          // A later AWT child replaces the stored component, so the pane shows the most recently
          // added one.
          _childComponent = ((AwtComponentBridge)peer).getUiComponent();
          SplitterBridge splitter = getSplitterBridge();
          if (splitter != null) {
            splitter.splitContainerAddedTo(this);
          }
        }
      }
    }

    public void init() {
      parseInitialChildren(getElement());
    }

    public void onChildRemoved(StructureChangeEvent e) {
      if (e.getType() == StructureChangeEvent.ELEMENT_NODE ) {
        Element childRemoved = (Element)e.getChange();
        Object peer = getUiContentHandler().getHandlerForElement(childRemoved);
        if (peer instanceof AwtComponentBridge) {
          Component c = ((AwtComponentBridge)peer).getUiComponent();
          SplitterBridge bridge = getSplitterBridge();
          // Acts only when the removed child is the one stored. Clearing the field and then
          // reporting the container installs null in its slot.
          if ((bridge != null) && (c == _childComponent)) {
            _childComponent = null;
            bridge.splitContainerAddedTo(this);
          }
        }
      }
      // Runs for every removal event, including the ones the branch above ignores.
      afterChildRemoved(e);
    }
  }
}
