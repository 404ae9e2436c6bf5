package com.obnonor.client.tags;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NPanel;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Abstract Bridge for AwtContainer Elements.
 *
 */

public abstract class ContainerBridge extends StylesheetAwareTagImpl 
  implements
         AwtComponentBridge, 
         StructureChangeListener, 
         AttributeChangeListener,
         MouseListener,
         MouseMotionListener,
         KeyListener
{
  /**
   * Null until a layout child is added and again after it is removed.
   */
  private LayoutBridge _layoutBridge = null;
 
  /**
   * Creates the UI component and registers it
   * via the <code>setUiComponent</code> call.
   * In addition to setting the ui component, this method should initialize
   * all sub-objects like font, background color, etc.
   */
  protected abstract void createUiComponent();

  /**
   * Set the UI component corresponding to this bridge.
   * @param component the UI component
   */
  public  void setUiComponent(Container component) {
    // Set the peer first.
    setPeer(component);
    // Now register reverse association from uiComponent -> this. 
    getUiContentHandler().setHandlerForPeer(component, this);
  }
  
  public void unload() {
    // Removes the peer mapping after super.unload, while the peer is still available through
    // getPeer.
    super.unload();
    getUiContentHandler().removeHandlerForPeer(getUiComponent());
  }
 /**
   * Get the UI component corresponding to this bridge.
   * @return Container - the UI component this bridge wraps.
   */
  public final Container getUiComponent() {
    return (Container)getPeer();
  }
  
  /**
   * Get the LayoutBridge corresponding to this bridge.
   * @return the LayoutBridge of this bridge
   * or null if this bridge doesn't have a layout bridge.
   */
  public final LayoutBridge getLayoutBridge() {
    return _layoutBridge;
  }
  
  public final void setLayoutBridge(LayoutBridge layoutBridge) {
    _layoutBridge = layoutBridge;
  }
 
  /**
   * Called after element and attributes have been set.
   */
  public void init() {
    // clear the attributes from style since they are already created and set
    _attributesFromStylesheet.clear();
    
    createUiComponent();
    parseInitialAttributes(getElement());
    parseInitialChildren(getElement());
    super.init();
  }
 
  /**
   * Sets the initially specified attributes of the element into the UIComponent.
   * @param element the element whose attributes are parsed.
   */
  protected void parseInitialAttributes(Element element) {
    super.parseInitialAttributes(element);
    if (element == getElement()) {
      getUiComponent().setName(element.getAttribute(XmlTokens.ID));
    }
  }
  
  /**
   * A child was added to the element.
   * <br>
   * Text nodes, component bridges and layout bridges are
   * handled by the corresponding methods.
   */
  public void onChildAdded(StructureChangeEvent e) {
    // Type 1 marks a text-node change; getChange would not be an Element then.
    if (e.getType() == StructureChangeEvent.TEXT_NODE) { // text node
      textNodeAdded(e);
      return;
    }

    Element childAdded = (Element)e.getChange();

    if (childAdded == null) {
      // Might be a TextNode, or some other types we cannot handle.
      return;
    }

    Object peerObject = getUiContentHandler().getHandlerForElement(childAdded);
    if (peerObject instanceof AwtComponentBridge) {
        componentBridgeAdded(e, (AwtComponentBridge)peerObject);
    } else if (peerObject instanceof LayoutBridge) {
        layoutBridgeAdded(e, (LayoutBridge)peerObject);
    }
  }
  
  /**
   * Called for AwtComponentBridges added as children.
   * The child's UI component is added to this bridge's container
   * at the matching index.
   *
   * @param e The StructureChangeEvent that caused this call.
   * @param bridge The AwtComponentBridge added.
   */
  public void componentBridgeAdded(StructureChangeEvent e, AwtComponentBridge bridge) {
    int index = e.getIndex(); 
    Component c = bridge.getUiComponent();
    Object constraint = null;
    // Only a child that is itself a ContainerBridge can get a layout constraint; other children
    // are added with null.
    if (getLayoutBridge() != null && 
        bridge instanceof ContainerBridge) {
      constraint = getLayoutBridge().getConstraintForChild((ContainerBridge)bridge);
    }
    // The DOM index counts text nodes and non-visual children, while the AWT container holds only
    // components, so it must be translated.
    index = translateIndexToContainerIndex(index, getUiComponent());
    getUiComponent().add(c, constraint, index);
  }

  /**
   * Called for LayoutBridges added as children.
   * The layout manager of the bridge is set into this bridge's container.
   *
   * @param e The StructureChangeEvent that caused this call.
   * @param bridge The LayoutBridge added.
   */
  public void layoutBridgeAdded(StructureChangeEvent e, LayoutBridge bridge) {
    setLayoutBridge(bridge);
    // Uses the field that was just set on the line above.
    getUiComponent().setLayout(_layoutBridge.getLayoutManager());
    // Revalidate the layout, if the container happens to be an NPanel.
    if (getUiComponent().getComponentCount() > 0 && getUiComponent() instanceof NPanel) {
      ((NPanel)getUiComponent()).revalidate();
    }
  }

  /**
   * Called for textnodes added. Sub-classes may override to support
   * added text nodes.
   *
   * @param e The StructureChangeEvent that caused this call.
   */
  public void textNodeAdded(StructureChangeEvent e) {
    // Default do nothing.
    return;
  }

  /**
   * Translates a DOM index to a AWT index for the specified container.
   * This call ignores all text node children and also takes into account
   * the presence of only those child DOM elements which have 
   * AwtComponentBridges associated with them.
   */
  protected int translateIndexToContainerIndex(int index, Container c) {
    // Note: An DOM index of 0 always translates to a AWT index of 0. 
    if (index == 0 || index == -1) {
      return index;
    }
    Element element = getElement();    
    // Note: An DOM index == the end of the list translates to 
    // a AWT index of -1;
    if (index == (element.getChildCount() - 1)) {
      return -1;
    }
    // Start with the previous DOM sibling to the added
    // element.    
    for (int i = index-1; i >= 0; i--) {
      Object child = element.getChildAt(i);
      if (child instanceof String) {  // TextNode, ignore.
        continue;
      }
      if (!(child instanceof Element)) { // Ignore.
        continue;
      }
      Element childElement =   (Element)child;
      Object bridge = getUiContentHandler().getHandlerForElement(childElement);
      if (bridge instanceof AwtComponentBridge) {
        // This child has an associated AwtComponent.
        // Get its AWT index.
        Component comp = ((AwtComponentBridge)bridge).getUiComponent();
        // A bridge whose component is not in c is skipped and the scan keeps going.
        int AwtChildIndex = getChildIndex(c, comp);
        if (AwtChildIndex != -1) {
          return AwtChildIndex + 1;
        }
      }
    }
    // All Prior Siblings are non-AwtContainerBridges.
    return 0;
  }
    
  private static int getChildIndex(Container parent, Component child) {
    // Loop backwards for efficiency - so we can get out of the list
    // quickly if this was the last element.
    for (int i=parent.getComponentCount() - 1; i >= 0; i--) {
      if (child == parent.getComponent(i)) {
        return i;
      }
    }
    // Not a child of the container.
    return -1;
  }
          
  /**
   * A child was removed from the element.
   */
  public void onChildRemoved(StructureChangeEvent e) {
    if (e.getType() == StructureChangeEvent.TEXT_NODE) { // text node
      textNodeRemoved(e);
      return;
    }
    // Unlike onChildAdded, a null change is not checked here before the handler lookup.
    Element child = (Element)e.getChange();
    Object peerObject = getUiContentHandler().getHandlerForElement(child);
    if (peerObject instanceof AwtComponentBridge) {
        componentBridgeRemoved(e, (AwtComponentBridge)peerObject);
    } else if (peerObject instanceof LayoutBridge) {
        layoutBridgeRemoved(e, (LayoutBridge)peerObject);
    }
    // Runs for element removals only; text-node removals return earlier.
    afterChildRemoved(e);
  }
  
  /** 
   * Called for text children removed.
   * Subclasses may override for additional behavior.
   *
   * @param e The StructureChangeEvent that caused this call.
   */
  public void textNodeRemoved(StructureChangeEvent e) {
    // Default do nothing.
    return;
  }

  /** 
   * Called for AwtComponentBridge children removed.
   * Subclasses should override to implement additonal behaviors.
   * The child's UI component is removed from this bridge's container.
   *
   * @param e The StructureChangeEvent that caused this call.
   * @param bridge The AwtComponentBridge removed.
   */
  public void componentBridgeRemoved(StructureChangeEvent e, AwtComponentBridge bridge) {
    getUiComponent().remove(bridge.getUiComponent());
  }

  /** 
   * Called for LayoutBridge children removed.
   * Subclasses should override to implement additonal behaviors.
   *
   * @param e The StructureChangeEvent that caused this call.
   * @param bridge The LayoutBridge removed.
   */
  public void layoutBridgeRemoved(StructureChangeEvent e, LayoutBridge bridge) {
    // Only the reference is cleared; the container keeps the layout manager that was already set.
    setLayoutBridge(null);
  }

  protected void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
    String attributeName = e.getName();
    String attributeValue = e.getNewValue();
    // Compared by reference, which assumes the names are interned tokens. Each axis keeps the
    // other coordinate from the current bounds.
    if (attributeName == XmlTokens.X) {
      getUiComponent().setLocation(AttributeConverter.toInteger(attributeValue), getUiComponent().getBounds().y);
    } else if (attributeName == XmlTokens.Y) {
      getUiComponent().setLocation(getUiComponent().getBounds().x, AttributeConverter.toInteger(attributeValue));      
    } else if (attributeName == XmlTokens.WIDTH) {
      getUiComponent().setSize(AttributeConverter.toInteger(attributeValue), getUiComponent().getBounds().height);      
    } else if (attributeName == XmlTokens.HEIGHT) {
      getUiComponent().setSize(getUiComponent().getBounds().width, AttributeConverter.toInteger(attributeValue));      
    } else if (attributeName == XmlTokens.BACKGROUND) {
      Color c = AttributeConverter.toColor(attributeValue);
      getUiComponent().setBackground(c);
    } else if (attributeName == XmlTokens.FOREGROUND) {
      Color c = AttributeConverter.toColor(attributeValue);
      getUiComponent().setForeground(c);
    } else if (attributeName == XmlTokens.VISIBLE) {
      getUiComponent().setVisible(AttributeConverter.toBoolean(attributeValue));
    } else if (attributeName == XmlTokens.FOCUSED) {
      // Only "true" requests focus; other values do nothing, and focus is never removed.
      if (attributeValue.equals(XmlTokens.TRUE)) {
        getUiComponent().requestFocus();
      }
    } else if (attributeName == XmlTokens.ENABLED) {
      getUiComponent().setEnabled(AttributeConverter.toBoolean(attributeValue));
    } else if (attributeName == XmlTokens.CURSOR) {
        getUiComponent().setCursor(AttributeConverter.toCursor(attributeValue));
    } else {
      super.attributeSet(e);
    }
  }
 
  public void onAttributeRemoved(AttributeChangeEvent e) {
    String attributeName = e.getName();
    // Only colour and cursor are reset on removal; other removed attributes keep their last value
    // on the component.
    if (attributeName == XmlTokens.BACKGROUND) {
      getUiComponent().setBackground(null);
    } else if (attributeName == XmlTokens.FOREGROUND) {
      getUiComponent().setForeground(null);
    } else if (attributeName == XmlTokens.CURSOR) {
      getUiComponent().setCursor(null);
    } 
  }
  
  protected ClientEvent createClientEventFromMouseEvent(MouseEvent event) {
    ClientEvent clientEvent = new ClientEvent(getElement());
    String modsString = createModifiersString(event.getModifiers());
    boolean popupTrigger = event.isPopupTrigger();
    //determine which mouse button has been pressed
    String buttonNum = "1";
    // Button 2 is checked before button 3, so if both masks are set, "2" wins; no mask defaults to
    // "1".
    if ((event.getModifiers() & InputEvent.BUTTON2_MASK) > 0) {
      buttonNum = "2";
    } else if ((event.getModifiers() & InputEvent.BUTTON3_MASK) > 0) {
      buttonNum = "3";
    }
    
    clientEvent.setParameter("clickX", "" + event.getX());
    clientEvent.setParameter("clickY", "" + event.getY());
    clientEvent.setParameter("clickCount", "" + event.getClickCount());
    clientEvent.setParameter("popupTrigger", "" + popupTrigger);
    clientEvent.setParameter("mods", "" + modsString);    
    clientEvent.setParameter("buttonNum", "" + buttonNum);
    clientEvent.setParameter("consumed", String.valueOf(event.isConsumed()));
    return clientEvent;
  }

  protected ClientEvent createClientEventFromKeyEvent(KeyEvent event) {
    ClientEvent clientEvent = new ClientEvent(getElement());
    String modsString = createModifiersString(event.getModifiers()); 
    clientEvent.setParameter("mods", modsString);
    clientEvent.setParameter("keyCode", KeyEvent.getKeyText(event.getKeyCode()));
    clientEvent.setParameter("keyChar", String.valueOf(event.getKeyChar()));
    clientEvent.setParameter("consumed", String.valueOf(event.isConsumed()));
    return clientEvent;
  }

  /**
   * Invoked when the mouse enters a component.
   */
  public void mouseEntered(MouseEvent e) {
      // Unlike the other mouse handlers, this fires even when the source component is disabled.
      fireEvent(XmlTokens.ON_MOUSE_OVER, createClientEventFromMouseEvent(e));
  }
  
  /**
   * Invoked when the mouse exits a component.
   */
  public void mouseExited(MouseEvent e) {
    if (((Component)e.getSource()).isEnabled()) {
      fireEvent(XmlTokens.ON_MOUSE_OUT, createClientEventFromMouseEvent(e));
    }
  }
  

  /**
   * Invoked when a mouse button has been pressed on a component.
   */
  public void mousePressed(MouseEvent e) {
    if (((Component)e.getSource()).isEnabled()) {
      fireEvent(XmlTokens.ON_MOUSE_DOWN, createClientEventFromMouseEvent(e));
    }
  }


  /**
   * Invoked when a mouse button has been released on a component.
   */
  public void mouseReleased(MouseEvent e) {
    Component source = (Component)e.getSource();
    if (source instanceof NPanel) {
      NPanel p = (NPanel)source;
      // Releases on panels outside a modal dialog or under a glass pane are dropped.
      if (p.isOutsideModalDialog() || p.isUnderGlassPane()) { 
        // Do not fire events from hidden Panels. 
        // Do not fire events from glassPane.
        return;
      }
    }
 
    if (((Component)e.getSource()).isEnabled()) {
      fireEvent(XmlTokens.ON_MOUSE_UP, createClientEventFromMouseEvent(e));
    }
  }
  
  /**
   * Invoked when a mouse button is clicked on a component.
   */
  public void mouseClicked(MouseEvent e) {
    if (((Component)e.getSource()).isEnabled()) {
      // Only double clicks fire; single clicks produce no event here.
      if (e.getClickCount() == 2) {
        fireEvent(XmlTokens.ON_MOUSE_DB_CLICK, createClientEventFromMouseEvent(e));
      }
    }
  }
  
  /**
   * Invoked when the mouse button has been moved on a component
   * (with no buttons no down).
   */
  public void mouseMoved(MouseEvent e) {
    if (((Component)e.getSource()).isEnabled()) {
      fireEvent(XmlTokens.ON_MOUSE_MOVE, createClientEventFromMouseEvent(e));
    }
  }
  
  /**
   * Invoked when a mouse button is pressed on a component and then 
   * dragged.  Mouse drag events will continue to be delivered to
   * the component where the first originated until the mouse button is
   * released (regardless of whether the mouse position is within the
   * bounds of the component).
   */
  public void mouseDragged(MouseEvent e) {
    if (((Component)e.getSource()).isEnabled()) {
      fireEvent(XmlTokens.ON_MOUSE_DRAG, createClientEventFromMouseEvent(e));
    }
  }
  
  /**
   * Invoked when a key has been pressed.
   */
  public void keyPressed(KeyEvent e) {
    Object o = fireEvent(XmlTokens.ON_KEY_DOWN, createClientEventFromKeyEvent(e));
    // A handler returning Boolean false consumes the key event; any other result leaves it alone.
    if  (o instanceof Boolean && !((Boolean)o).booleanValue()) {
      e.consume();
    }
  }
  
  /**
   * Invoked when a key has been released.
   */
  public void keyReleased(KeyEvent e) {
    Object o = fireEvent(XmlTokens.ON_KEY_UP, createClientEventFromKeyEvent(e));
    if  (o instanceof Boolean && !((Boolean)o).booleanValue()) {
      e.consume();
    }
  }
  
  /**
   * Invoked when a key has been typed.
   * This event occurs when a key press is followed by a key release.
   */
 public void keyTyped(KeyEvent e) {
    Object o = fireEvent(XmlTokens.ON_KEY_PRESS, createClientEventFromKeyEvent(e));
    if  (o instanceof Boolean && !((Boolean)o).booleanValue()) {
      e.consume();
    }
  }
    
}
