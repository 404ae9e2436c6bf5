/*
 * Keeps an XML UI element and an NPanel component in step. Attribute changes on the element become
 * setter calls on the panel, and panel activity (active changes, context menus, popup show and
 * hide, style-state changes) becomes ClientEvents fired for the element or attributes written back
 * to it. setUiComponent registers this bridge as a listener on the panel only while no component
 * is set yet, and unload removes those listeners, unloads child bridges recorded by
 * configureChildBridge and leaves the stylesheet set. Layout bridges swap the panel's layout
 * manager, and the first original layout is kept so it can be restored.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.ActiveListener;
import com.obnonor.client.component.ComponentStateListener;
import com.obnonor.client.component.NBorder;
import com.obnonor.client.component.NContextMenuListener;
import com.obnonor.client.component.NDragListener;
import com.obnonor.client.component.NFlowLayout;
import com.obnonor.client.component.NFocusEvent;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.xImage;
import com.obnonor.client.stylesheet.Style;
import com.obnonor.client.stylesheet.StylesheetListener;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

public class PanelBridge extends ContainerBridge implements
    StylesheetListener, ComponentStateListener, NContextMenuListener,
    NDragListener, XmlTokens, ActiveListener, ComponentListener {

  /**
   * Parallel to TITLE_POSITION_VALUES: the name at index i maps to the value at the same index, so
   * "belowTop" becomes Style.BELOW_TOP; both arrays must keep the same order and length.
   */
  private static final String[] TITLE_POSITION_NAMES = {
      "aboveTop".intern(), "top".intern(), "belowTop".intern(),
      "aboveBottom".intern(), "bottom".intern(), "belowBottom".intern(),
  };
  private static final int[] TITLE_POSITION_VALUES = {
      Style.ABOVE_TOP, Style.TOP, Style.BELOW_TOP,
      Style.ABOVE_BOTTOM, Style.BOTTOM, Style.BELOW_BOTTOM,
  };
  /**
   * Parallel to ALIGNMENT_VALUES, so "center" becomes 1 when passed to setCaptionJustification.
   */
  private static final String[] ALIGNMENT_NAMES = {
      "left".intern(), "center".intern(), "right".intern(),
  };
  private static final int[] ALIGNMENT_VALUES = {
    0, 1, 2,
  };
  /**
   * attributeSet matches this name with ==, not equals, so it is interned to be the same instance
   * as other interned "popupVisible" strings.
   */
  private static final String POPUP_VISIBLE = "popupVisible".intern();
  
  /**
   * Created on the first configureChildBridge call and null until then; unload unloads every
   * bridge in it.
   */
  private Vector _childBridges = null;
  /**
   * Layout the panel had before any layout bridge was applied; setLayoutBridge puts it back when
   * the layout bridge is removed.
   */
  private LayoutManager _originalLayout = null;

  /**
   * Casts the session, so a session of another ClientSession type throws ClassCastException.
   */
  protected final ApplicationContext getApplicationContext() {
    return ((ClientSessionImpl) getSession()).getApplicationContext();
  }
  /**
   * Default component is an NPanel with a start-aligned flow layout; setUiComponent then attaches
   * this bridge's listeners.
   */
  protected void createUiComponent() {
    NPanel p = new NPanel(getApplicationContext());

    p.setLayout(new NFlowLayout(NFlowLayout.START));
    setUiComponent(p);
  } // createUiComponent()

  /**
   * Receives events from the context popup that attributeSet registered on; it only acts when that
   * popup belongs to this panel, and then removes popupVisible from the element so it matches the
   * screen.
   */
  public void componentHidden(ComponentEvent e) {
    Object source = e.getSource();
    
    if((source instanceof NPopup) && (
      ((NPopup) source).getReference() == getUiComponent())) {
      writeBackRemoveAttribute(POPUP_VISIBLE);
    }
  }
  public void componentMoved(ComponentEvent e)
  {
  }
  public void componentResized(ComponentEvent e)
  {
  }

  /**
   * Counterpart of componentHidden: writes popupVisible="true" back when this panel's popup
   * appears.
   */
  public void componentShown(ComponentEvent e) {
    Object source = e.getSource();

    if((source instanceof NPopup) && (
        ((NPopup) source).getReference() == getUiComponent())) {
      writeBackAttribute(POPUP_VISIBLE, XmlTokens.TRUE);
    }
  }
  /**
   * Runs only while no component is set, so repeated calls neither replace the panel nor add the
   * listeners twice.
   */
  public void setUiComponent(NPanel panel) {
    if(getUiComponent() == null) {
      super.setUiComponent(panel);
      panel.addComponentStateListener(this);
      panel.addMouseListener(this);
      panel.addMouseMotionListener(this);
      
        // Re-add the panel's own key listener so this bridge is notified first.
      panel.removeKeyListener(panel);
      panel.addKeyListener(this);
      panel.addKeyListener(panel);
      
      panel.addDragDropListener(this);
      panel.addContextMenuListener(this);
      panel.addActiveListener(this);
    } //if
  } //setUiComponent()
  /**
   * Assumes a component is set. Listeners are removed from the panel and from its context popup
   * before super.unload, then child bridges are unloaded and the stylesheet listener is dropped.
   */
  public void unload() {
    NPanel panel = (NPanel) getUiComponent();
    
    panel.removeComponentStateListener(this);
    panel.removeMouseListener(this);
    panel.removeMouseMotionListener(this);
    panel.removeKeyListener(this);
    panel.removeDragDropListener(this);
    panel.removeContextMenuListener(this);
    panel.removeActiveListener(this);
    
    if(panel.getContextPopup() != null) {
      panel.getContextPopup().removeComponentListener(this);
    }

    super.unload();
    if(_childBridges != null) {
      for(int i = 0; i < _childBridges.size(); i++) {
        PanelBridge bridge = (PanelBridge)_childBridges.elementAt(i);
        bridge.unload();
      }
    }
    ((ClientSessionImpl) getSession()).getStylesheetSet()
        .removeStylesheetListener(this);
  }
  /**
   * A null proxy means this bridge's own panel. The original layout is saved only while no layout
   * bridge is recorded, because getLayoutBridge is checked before setLayoutBridge(b) stores the
   * new one. Example: panel has a flow layout; adding bridge A saves the flow layout and installs
   * A's manager; replacing A with B saves nothing; removing restores the flow layout.
   */
  protected void setLayoutBridge(LayoutBridge b, NPanel proxy) {
    if(proxy == null)
      proxy = (NPanel) getUiComponent();
    if(b == null)
      proxy.setLayout(_originalLayout);
    else {
      if(getLayoutBridge() == null) {
        _originalLayout = proxy.getLayout();
      }
      proxy.setLayout(b.getLayoutManager());
    } //if
    // Revalidation is only needed when there are components to lay out again.
    if(proxy.getComponentCount() > 0)
      proxy.revalidate();
    setLayoutBridge(b);
  } //setLayoutBridge()
  public void layoutBridgeAdded(StructureChangeEvent e, LayoutBridge b) {
    setLayoutBridge(b, null);
  } //layoutBridgeAdded()
  public void layoutBridgeRemoved(StructureChangeEvent e, LayoutBridge b) {
    // The removed bridge is ignored: removal always restores the saved layout.
    setLayoutBridge(null, null);
  } //layoutBridgeRemoved()

  /*******************************************************************
   * ActiveListener interface implementation
   *******************************************************************/
  public void activeLost(NFocusEvent e) {
    // No events are fired while the UI content is being parsed.
    if(getUiContentHandler().isParsing())
      return;

    //if the panel has no peer, the component cannot be displayed anyway;
    //no need to notify listeners
    if(!getUiComponent().isDisplayable())
    {
      return;
    }

    // oppositeId is the id of the element whose component took over, found by getId walking up
    // logical parents.
    ClientEvent event = new ClientEvent(getElement());
    Component oppositeComponent = e.getOppositeComponent();
    String oppositeId = getId(oppositeComponent);
    
    if(oppositeId != null)
      event.setParameter("oppositeId", oppositeId);
    // oppositeSubcomponent is added only when a root input event is known, and is an empty string
    // unless the opposite component is an NPanel.
    InputEvent rootCause = e.getRootCause();
    if( rootCause != null)
    {
      String oppositeSubcomponent = getSubComponent(oppositeComponent,
          rootCause.getSource());
      event.setParameter("oppositeSubcomponent", oppositeSubcomponent);
    }
    // Fired with active="false"; activeGained sends the same shape with "true".
    event.setParameter("active", XmlTokens.FALSE);
    fireEvent(XmlTokens.ON_ACTIVE_LOST, event);
  }
  /**
   * Unlike activeLost, this has no displayability check and adds no oppositeSubcomponent.
   */
  public void activeGained(NFocusEvent e) {
    if(getUiContentHandler().isParsing())
      return;

    ClientEvent event = new ClientEvent(getElement());    
    String oppositeId = getId(e.getOppositeComponent());
    
    if(oppositeId != null)
      event.setParameter("oppositeId", oppositeId);
    event.setParameter("active", XmlTokens.TRUE);

    fireEvent(XmlTokens.ON_ACTIVE_GAINED, event);
  }
  
  /**
   * Returns whether active focus may move away from this panel; while parsing it always allows the
   * move.
   */
  public boolean beforeActiveFocusLost(NFocusEvent e)
  {
    if(getUiContentHandler().isParsing())
      return true;

    ClientEvent event = new ClientEvent(getElement());
    Component oppositeComponent = e.getOppositeComponent();
    String oppositeId = getId(oppositeComponent);
    
    if(oppositeId != null)
      event.setParameter("oppositeId", oppositeId);
    
    InputEvent rootCause = e.getRootCause();
    ClientEvent rootCauseEvent = null;
    // Maps the root cause to a "cause" parameter: key pressed to onKeyDown, key released to
    // onKeyUp, key typed to onKeyPress, and mouse pressed to onMouseDown. Other mouse event IDs
    // get no cause.
    if( rootCause instanceof KeyEvent)
    {
      rootCauseEvent = createClientEventFromKeyEvent((KeyEvent)rootCause);
      if( rootCause.getID() == KeyEvent.KEY_PRESSED )
      {
        event.setParameter("cause", XmlTokens.ON_KEY_DOWN);
      }
      else if( rootCause.getID() == KeyEvent.KEY_RELEASED )
      {
        event.setParameter("cause", XmlTokens.ON_KEY_UP);
      }
      else if( rootCause.getID() == KeyEvent.KEY_TYPED )
      {
        event.setParameter("cause", XmlTokens.ON_KEY_PRESS);
      }
    }
    else if( rootCause instanceof MouseEvent )
    {
      rootCauseEvent = createClientEventFromMouseEvent((MouseEvent)rootCause);
      if( rootCause.getID() == MouseEvent.MOUSE_PRESSED )
        event.setParameter("cause", XmlTokens.ON_MOUSE_DOWN);
    }
    //Now add extra "oppositeSubcomponent" parameter to indicate which
    //sub component is the cause.
    if( rootCause != null)
    {
      String oppositeSubcomponent = getSubComponent(oppositeComponent,
          rootCause.getSource());
      event.setParameter("oppositeSubcomponent", oppositeSubcomponent);
    }
    // Root-cause parameters are copied last, so a parameter of the same name set above is
    // overwritten.
    if( rootCauseEvent != null )
    {
      //we got keyevent or mouseevent, now copy the parameters to
      //the new event.
      Enumeration en = rootCauseEvent.getParameterNames();
      while (en.hasMoreElements())
      {
        String key = (String) en.nextElement();
        event.setParameter(key,rootCauseEvent.getParameter(key));
      }
    }

    Object result = fireEvent(XmlTokens.ON_BEFORE_ACTIVE_LOST, event);
    // Only a Boolean false from the handlers vetoes the move; null or any other result lets focus
    // move. On a veto the key or click is consumed so it is not processed further.
    if( result instanceof Boolean && !((Boolean)result).booleanValue())
    {
      if( rootCause != null )
        rootCause.consume();
      return false; //don't switch active focus.
    }
    else
      return true;    
  }

  public void activeFocusLost(NFocusEvent e) 
  {  
  }
  
  public void activeFocusGained(NFocusEvent e)
  {
  }

  /**
   * Recursive: returns the id attribute of the nearest component, starting at c, whose handler's
   * element lives in the UI document. Handlers whose element belongs to another document are
   * skipped. Returns null once a null component or parent is reached.
   */
  private String getId(Component c)
  {
    if (c==null)
      return null;
    AbstractTagImpl handler = getUiContentHandler().getHandlerForPeer(c);
    if (handler != null)
    {
      Element e = handler.getElement();

      if (e.getOwnerDocument() == getSession().getDocumentRegistry().getUiDocument())
        return e.getAttribute(ID);
    }
    return (getId(NPanel.getLogicalParent(c)));
  }

  /**
   * Returns an empty string when comp is null or not an NPanel.
   */
  private String getSubComponent(Component comp, Object subComponent)
  {
    String strReturn = "";
    if( comp != null )
    {
      if( comp instanceof NPanel )
        strReturn = ((NPanel)comp).getSubComponent(subComponent);
    }
    return strReturn;
  }
  
  /**
   * Works under the DOM lock. This bridge stops listening for structure changes while it edits, so
   * its own edit is not reported back to it. A null value removes only the first String child.
   */
  protected void writeBackText(String value) {
    synchronized(getUiDocument().getDomSynchronizationObject()) {
      Element e = getElement();
  
      e.removeStructureChangeListener(this);
      if(value == null) {
        for(int i = 0; i < e.getChildCount(); i++) {
          if(e.getChildAt(i) instanceof String) {
            e.removeChildAt(i);
            break;
          } //if
        } //for
      }
      else
        e.setFirstTextChild(value);
      e.addStructureChangeListener(this);
    }
  } //writeBackText()
  
  protected Object loadPattern(String patternString)
      throws AttributeConversionException {
    ClientSessionImpl session = (ClientSessionImpl)getSession();
    return AttributeConverter.toPattern(patternString, session);
  } //loadPattern()
  
  /**
   * Attribute names are compared by reference against interned tokens, and names not handled here
   * go to the superclass.
   */
  public void attributeSet(AttributeChangeEvent e)
      throws AttributeConversionException {
    String attributeName = e.getName();
    String attributeValue = e.getNewValue();
    NPanel panel = (NPanel) getUiComponent();

    if(attributeName == XmlTokens.WIDTH) {
      panel.setPreferredWidth(AttributeConverter.toInteger(attributeValue));
    } //if
    else if(attributeName == XmlTokens.HEIGHT) {
      panel.setPreferredHeight(AttributeConverter.toInteger(attributeValue));
    } //if
    else if(attributeName == XmlTokens.BORDER_WIDTH) {
      // Border widths, styles, colors, corners and margins are each read as exactly four values.
      panel.getBorder().setWidths(AttributeConverter.toIntegers(attributeValue, 4));
    } //if
    else if(attributeName == XmlTokens.BORDER_STYLE) {
      panel.getBorder().setStyles(AttributeConverter.toStrings(
          attributeValue, 4, NBorder.VALID_STYLES));
    } //if
    else if(attributeName == XmlTokens.BORDER_COLOR) {
      panel.getBorder().setColors(AttributeConverter.toColors(attributeValue, 4));
    } //if
    else if(attributeName == XmlTokens.BORDER_CORNER) {
      panel.getBorder().setCorners(AttributeConverter.toIntegers(attributeValue, 4));
    }  //if
    else if(attributeName == XmlTokens.CAPTION) {
      panel.getBorder().setCaption(attributeValue);
    } //if
    else if(attributeName == XmlTokens.TITLE_POSITION) {
      // Enum names map to numbers through the parallel arrays, for example "aboveBottom" gives
      // Style.ABOVE_BOTTOM.
      panel.getBorder().setCaptionPosition(
          AttributeConverter.toIntFromEnum(
          attributeValue, TITLE_POSITION_NAMES, TITLE_POSITION_VALUES));
    } //if
    else if(attributeName == XmlTokens.TITLE_ALIGNMENT) {
      panel.getBorder().setCaptionJustification(
          AttributeConverter.toIntFromEnum(
          attributeValue, ALIGNMENT_NAMES, ALIGNMENT_VALUES));
    } //if
    else if(attributeName == XmlTokens.TAB_ORDER) {
      // The NONE token takes the panel out of tab order; any other value must parse as an integer.
      if(XmlTokens.NONE.equals(attributeValue))
        panel.setTabOrder(NPanel.TAB_ORDER_NO_TAB);
      else
        panel.setTabOrder(AttributeConverter.toInteger(attributeValue));
    }
    else if(attributeName == XmlTokens.BACKGROUND) {
      panel.setBackgroundPattern(loadPattern(attributeValue));
    } //if
    else if(attributeName == XmlTokens.MARGIN) {
      panel.getBorder().setMargins(AttributeConverter.toIntegers(
          attributeValue, 4));
    }
    else if(attributeName == XmlTokens.FONT_NAME) {
      panel.setFontName(attributeValue);    
    }
    else if(attributeName == XmlTokens.FONT_SIZE) {
      panel.setFontSize(AttributeConverter.toInteger(attributeValue));    
    }    
    else if (attributeName == XmlTokens.FONT_ANTI_ALIAS) {
      panel.setFontAntiAlias(AttributeConverter.toTriState(attributeValue));
    }
    else if(attributeName == XmlTokens.FONT_BOLD) {
      // Only "true" and "false" change the state; any other value leaves bold as it was. Italic
      // and underline follow the same rule.
      if (attributeValue.equals(XmlTokens.TRUE))
        panel.setFontBold(NPanel.TRUE);
      else if (attributeValue.equals(XmlTokens.FALSE))
        panel.setFontBold(NPanel.FALSE);
    }    
    else if (attributeName == XmlTokens.FONT_ITALIC) {
      if (attributeValue.equals(XmlTokens.TRUE))
        panel.setFontItalic(NPanel.TRUE);
      else if (attributeValue.equals(XmlTokens.FALSE))
        panel.setFontItalic(NPanel.FALSE);
    }
    else if(attributeName == XmlTokens.FONT_UNDERLINE) {
      if (attributeValue.equals(XmlTokens.TRUE))
        panel.setFontUnderline(NPanel.TRUE);
      else if (attributeValue.equals(XmlTokens.FALSE))
        panel.setFontUnderline(NPanel.FALSE);
    }
    else if(attributeName == XmlTokens.IGNORE_EVENTS) {
      panel.setIgnoreEvents(AttributeConverter.toBoolean(attributeValue));
    }
    else if(attributeName == XmlTokens.BACKGROUND_IMAGE) {
      xImage img = loadImage(attributeValue);
      panel.setBackgroundImage(img.getBackingImage());
    } //if
    else if(attributeName == XmlTokens.FOREGROUND) {
      panel.setForeground(AttributeConverter.toColor(attributeValue));
  
    } //if
    else if(attributeName == XmlTokens.FOREGROUND_DISABLED) {
      panel.setForegroundDisabled(AttributeConverter.toColor(attributeValue));
  
    } //if
    else if(attributeName == XmlTokens.ENABLED) {
      panel.setEnabled(AttributeConverter.toBoolean(attributeValue));
    }  //if
    else if(attributeName == XmlTokens.DRAGGABLE) {
      panel.setDraggable(AttributeConverter.toBoolean(attributeValue));
    }  //if
    else if(attributeName == XmlTokens.DROPPABLE) {
      panel.setDroppable(AttributeConverter.toBoolean(attributeValue));
    }  //if
    else if(attributeName == XmlTokens.EXTERNALLY_DROPPABLE) {
      panel.setExternallyDroppable(AttributeConverter.toBoolean(attributeValue));
    } //if
    else if(attributeName == XmlTokens.TOOLTIP) {    
      // A value starting with "#" is resolved as a reference to an NPopup component; anything else
      // is shown as plain tooltip text.
      if (attributeValue.startsWith("#")) {    
        NPopup p = (NPopup)
            AttributeConverter.toComponent(attributeValue,
            getSession(),
            nPopupClass != null ? nPopupClass : (nPopupClass = loadClass("com.obnonor.client.component.NPopup")),
            "popup");        
        panel.setTooltipPopup(p);
      } //if
      else
        panel.setTooltipText(attributeValue);
    } //if
    else if(attributeName == XmlTokens.POPUP) {
      NPopup p = (NPopup)
          AttributeConverter.toComponent(attributeValue,
          getSession(),
          nPopupClass != null ? nPopupClass : (nPopupClass = loadClass("com.obnonor.client.component.NPopup")),
          "popup");
      // Stops listening to the previous popup so its show and hide events no longer update this
      // element.
      if(panel.getContextPopup() != null) {
        panel.getContextPopup().removeComponentListener(this);
      }
      panel.setContextPopup(p);
      // Listening to the new popup lets componentShown and componentHidden write popupVisible
      // back.
      p.addComponentListener(this);
    }
    else if(attributeName == XmlTokens.FOCUSED
        && AttributeConverter.toBoolean(attributeValue)) {
      panel.requestFocus();
    }
    else if (attributeName == POPUP_VISIBLE) {
      panel.showPopup(AttributeConverter.toBoolean(attributeValue));
    }
    else if(attributeName == XmlTokens.INPUT_LOCALE) {
      panel.setInputLocale(attributeValue);
    }
    else if(attributeName == XmlTokens.INPUT_CHARSETS) {
      panel.setInputCharsets(attributeValue);
    }
    else
      super.attributeSet(e);
  } //attributeSet()
  /**
   * Puts each handled property back to its unset or default value; -1 marks preferred sizes and
   * font size as unset. Other names go to the superclass.
   */
  public void onAttributeRemoved(AttributeChangeEvent e) {
    String attributeName = e.getName();
    NPanel panel = (NPanel) getUiComponent();

    if(attributeName == XmlTokens.WIDTH) {
      panel.setPreferredWidth(-1);
    } //if
    else if(attributeName == XmlTokens.HEIGHT) {
      panel.setPreferredHeight(-1);
    } //if
    else if(attributeName == XmlTokens.BORDER_WIDTH) {
      panel.getBorder().setWidths(NBorder.DEFAULT_WIDTHS);
    } //if
    else if(attributeName == XmlTokens.BORDER_STYLE) {
      panel.getBorder().setStyles(NBorder.DEFAULT_STYLES);
    } //if
    else if(attributeName == XmlTokens.BORDER_COLOR) {
      panel.getBorder().setColors(NBorder.DEFAULT_COLORS);
    } //if
    else if(attributeName == XmlTokens.BORDER_CORNER) {
      panel.getBorder().setCorners(NBorder.DEFAULT_CORNERS);
    }  //if
    else if(attributeName == XmlTokens.BACKGROUND) {
      panel.setBackgroundPattern(null);
    } //if
    else if(attributeName == XmlTokens.MARGIN) {
      panel.getBorder().setMargins(NBorder.DEFAULT_MARGINS);
    } //if
    else if(attributeName == XmlTokens.FONT_NAME) {
      panel.setFontName(null);    
    }
    else if(attributeName == XmlTokens.FONT_SIZE) {
      panel.setFontSize(-1);    
    }      
    else if(attributeName == XmlTokens.FONT_BOLD) {
      panel.setFontBold(NPanel.NOT_SET);
    }    
    else if(attributeName == XmlTokens.FONT_ITALIC) {
      panel.setFontItalic(NPanel.NOT_SET);
    }
    else if(attributeName == XmlTokens.FONT_UNDERLINE) {
      panel.setFontUnderline(NPanel.NOT_SET);
    }
    else if(attributeName == XmlTokens.BACKGROUND_IMAGE) {
      panel.setBackgroundImage(null);
    } //if
    else if(attributeName == XmlTokens.FOREGROUND) {
      panel.setForeground(null);
    }  //if
    else if(attributeName == XmlTokens.TOOLTIP) {
      // Both tooltip forms are cleared, because attributeSet may have set either text or a popup.
      panel.setTooltipText(null);
      panel.setTooltipPopup(null);
    }  //if
    else if(attributeName == XmlTokens.POPUP) {
      panel.setContextPopup(null);
    }  //if
    else if(attributeName == XmlTokens.CAPTION) {
      panel.getBorder().setCaption(null);
    } //if
    else if(attributeName == XmlTokens.INPUT_LOCALE) {
      panel.setInputLocale(null);
    }
    else if(attributeName == XmlTokens.INPUT_CHARSETS) {
      panel.setInputCharsets(null);
    }
    else
      super.onAttributeRemoved(e);

  } //onAttributeRemoved()

  //NContextMenuListener interface implementation
  public void onContextMenu(NPanel source, NPopup p) {
    ClientEvent e = new ClientEvent(getElement());

    // When a popup is given, its id is taken from the element of the handler found for that popup
    // component.
    if(p != null) {
      AbstractTagImpl bridge = getUiContentHandler().getHandlerForPeer(p);

      e.setParameter("popupId", bridge.getElement().getAttribute("id"));
    }
    fireEvent(XmlTokens.ON_CONTEXT_MENU, e);
  } //onContextMenu()

  public void stateChanged(NPanel source, int styleState) {
    // _styleFlags is set before refreshStyles, so the styles are recomputed for the new panel
    // state.
    _styleFlags = styleState;
    refreshStyles();
  } //stateChanged()

  /**
   * Sends a key and value through onAttributeSet as a newly built AttributeChangeEvent.
   */
  void setAttribute(Element e, String key, String val) {
    onAttributeSet(new AttributeChangeEvent(e, key, val));
  } //setAttribute()
  
  /**
   * The child is recorded after it is configured so that unload of this bridge also unloads it.
   */
  protected void configureChildBridge(PanelBridge bridge,
      NPanel uiComponent, String tagName, String classNames) {
    bridge.configureWithExistingComponent(getSession(), 
                                          uiComponent, 
                                          tagName, 
                                          classNames);
    if(_childBridges == null)
      _childBridges = new Vector();
    _childBridges.addElement(bridge);
  } //configureChildBridge()
    
  //For internal usage! To create bridges sharing same uiComponent(s). 
  public void configureWithExistingComponent(ClientSession session, 
                                             NPanel uiComponent,
                                             String tagName,
                                             String classNames) {
    // Lets a bridge share a panel it did not create: the session is set, an element with the given
    // tag and optional class names is created in the UI document, and the component is set before
    // the element and init.
    setSession(session);

    Element e = getUiDocument().createElement(tagName);
  
    if(classNames != null) {
      synchronized(getUiDocument().getDomSynchronizationObject()) {
        e.setAttribute(CLASSNAME, classNames);
      }
    }
        
    setUiComponent(uiComponent);
    e.addAttributeChangeListener(this);
    setElement(e);
    init();
  } //configureWithExistingComponent()
  
  /**
   * Puts the new name first, for example ("a,b", "c") gives "c,a,b"; a null or empty list gives
   * just "c".
   */
  public static String prependClassName(String className, String newClassName) {
    if(className == null || className.equals(""))
      return newClassName;
    return new StringBuffer().append(newClassName).append(",").append(className).toString();
  } //prependClassName()
  
  /**
   * A match after the start also drops the comma before it: ("a,c,b", "c") finds index 2 and joins
   * "a" with ",b" to give "a,b". A null list gives an empty string.
   */
  public static String removeClassName(String className, String newClassName) {
    if(className == null)
      return "";
    int index = className.indexOf(newClassName);
    if(index == -1)
      return className;
    if(index == 0)
      return className.substring(newClassName.length());
    return new StringBuffer().
        append(className.substring(0, index - 1)).
        append(className.substring(index + newClassName.length())).
        toString();
  } //removeClassName()

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the loading
   * expression can be used inline.
   */
  static Class loadClass(String className) {
   try {
     return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    } //try/catch
  } //loadClass()
/**
 * Filled by attributeSet the first time a tooltip or popup reference is resolved.
 */
static Class nPopupClass;
} //class
