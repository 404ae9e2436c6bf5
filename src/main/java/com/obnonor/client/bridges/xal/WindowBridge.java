/*
 * Binds an element to an NWindow. setUiComponent wraps the title bar and the close, minimize and
 * maximize buttons in child bridges, registers the window listeners and gives the content pane a
 * BorderLayout. attributeSet maps attributes to window settings, and the listeners write position,
 * size and minimized or maximized state back to the element. Minimize and maximize requests made
 * while the initial attributes are parsed are only recorded in _initialWindowState and carried out
 * after parsing ends. Script handlers can veto closing, minimizing, maximizing or restoring by
 * returning Boolean false, which consumes the event.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NWindow;
import com.obnonor.client.component.NWindowEvent;
import com.obnonor.client.component.NWindowListener;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

public class WindowBridge extends PanelBridge implements NWindowListener  {

  private ButtonBridge _closeButtonBridge;
  private ButtonBridge _minButtonBridge;
  private ButtonBridge _maxButtonBridge;
  private PanelBridge _titleBarBridge;
  
  /**
   * True only while parseInitialAttributes runs; while it is set, minimize, maximize and restore
   * only record the requested state.
   */
  private boolean _initializing = false;
  // 3 = normal, 2 = maximized, 1 = minimized
  private int _initialWindowState = NWindow.RESTORED;
  
  // Need reference to compnent listener so we can remove it.
  private ComponentListener _windowListener;

  protected void createUiComponent() {
    NWindow wnd = new NWindow(getApplicationContext());
    setUiComponent(wnd);
    
    _windowListener = new WindowComponentListener();
    wnd.addComponentListener(_windowListener);
  }
  
  protected void parseInitialAttributes(Element elem) {
    // Note the we are initializing, so that any calls to minimize 
    // or maximimze after this point will properly update _initialWindowState.
    _initializing = true;
    super.parseInitialAttributes(elem);
    _initializing = false;
    
    // Call maximize or minimize AFTER parsing the initial attributes if
    // that is how the states are set.
    if (_initialWindowState != NWindow.RESTORED) {
      // If both minimized="true" and maximized="true" are parsed, in that order, the recorded
      // state ends as MAXIMIZED, so only maximize runs.
      NWindow wnd = (NWindow)getUiComponent();
      
      if (_initialWindowState == NWindow.MAXIMIZED)
        maximize(wnd);
      else
        minimize(wnd);
    }
    
  }

  public void setUiComponent(NPanel c) {
    // This guard ensures the child bridges and listeners are set up only once.
    if (getUiComponent() == null) {
      super.setUiComponent(c);
      NWindow wnd = (NWindow)c;

      //Make buttonBridges
      _closeButtonBridge = new ButtonBridge();
      configureChildBridge(_closeButtonBridge,
                           wnd.getCloseIcon(), 
                           XalTokens.BUTTON, XalTokens.CLASS_CLOSE_BUTTON);

      _minButtonBridge = new ButtonBridge();
      configureChildBridge( _minButtonBridge,
                            wnd.getMinIcon(), 
                            XalTokens.BUTTON, XalTokens.CLASS_MIN_BUTTON);

      _maxButtonBridge = new ButtonBridge();
      configureChildBridge(_maxButtonBridge,
                           wnd.getMaxIcon(),
                           XalTokens.BUTTON, XalTokens.CLASS_MAX_BUTTON);

      _titleBarBridge = new PanelBridge();
      configureChildBridge(_titleBarBridge,
                           wnd.getTitleBar(),
                           XalTokens.PANEL, XalTokens.CLASS_TITLE_BAR);
  
      // unload removes this window listener, the drag-drop listener and the component listener
      // again.
      wnd.addWindowListener(this);
      wnd.getContentPane().addDragDropListener(this);
      
      // The content pane layout is set last, and subclasses can override setupWindowContentPane to
      // choose a different one.
      setupWindowContentPane();
    }
  }

  
  protected void setupWindowContentPane() {
   ((NWindow)getUiComponent()).getContentPane().setLayout(new BorderLayout());
  }


  public void unload() {
    NWindow wnd = (NWindow)getUiComponent();
    wnd.removeWindowListener(this);
    wnd.getContentPane().removeDragDropListener(this);
    wnd.removeComponentListener(_windowListener);
    super.unload();
  }

  public void componentBridgeAdded(StructureChangeEvent sce, 
                                   AwtComponentBridge childBridge) {
    // Each child is added to the content pane's CENTER at the index translated from the
    // structure-change index.
    Container container = ((NWindow)getUiComponent()).getContentPane();
		container.add(childBridge.getUiComponent(), BorderLayout.CENTER, 
		                                translateIndexToContainerIndex(sce.getIndex(), container));
  }

  /**
   * Layout children are ignored; the content pane's layout comes from setupWindowContentPane.
   */
  public void layoutBridgeAdded(StructureChangeEvent sce, 
                                LayoutBridge childBridge) { }

  /**
   * Outside initialization, these helpers call the window directly, passing false.
   */
  private void minimize(NWindow wnd) {
    if (_initializing) {
      _initialWindowState = NWindow.MINIMIZED;
    }
    else {
      wnd.minimize(false);
    }
  }
  
  private void maximize(NWindow wnd) {
    if (_initializing) {
      _initialWindowState = NWindow.MAXIMIZED;
    }
    else {
      wnd.maximize(false);
    }
  }
  
  private void restore(NWindow wnd) {
    if (_initializing) {
      _initialWindowState = NWindow.RESTORED;
    }
    else {
      wnd.restore(false);
    }
  }
  
  public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
    // Common case to avoid equals()
    String name = e.getName();
    String value = e.getNewValue();
    
    NWindow wnd = (NWindow)getUiComponent();
    
    // Set title for window
    if (name == XalTokens.TITLE) wnd.setTitle(value);

    // Set window image decorations
    else if (name == XalTokens.IMAGE_MIN) wnd.setMinImage(loadImage(value).getBackingImage());
    else if (name == XalTokens.IMAGE_MAX) wnd.setMaxImage(loadImage(value).getBackingImage());
    else if (name == XalTokens.IMAGE_CLOSE) wnd.setCloseImage(loadImage(value).getBackingImage());
    else if (name == XalTokens.IMAGE_RESTORE) wnd.setRestoreImage(loadImage(value).getBackingImage());
    else if (name == XalTokens.IMAGE_ICON) wnd.setIconImage(loadImage(value).getBackingImage());

    // Window flags
    else if (name == XalTokens.RESIZABLE) 
      wnd.setResizable(AttributeConverter.toBoolean(value));
    else if (name == XalTokens.MINIMIZABLE) 
      wnd.setMinimizable(AttributeConverter.toBoolean(value));
    else if (name == XalTokens.MAXIMIZABLE) 
      wnd.setMaximizable(AttributeConverter.toBoolean(value));
    else if (name == XalTokens.CLOSABLE) 
      wnd.setClosable(AttributeConverter.toBoolean(value));
    else if (name == XalTokens.MINIMIZED) {
      // minimized="false" restores the window only if it is currently minimized, so it never
      // undoes a maximized state; maximized="false" below works the same way.
      if (AttributeConverter.toBoolean(value)) {
        minimize(wnd);
      }
      else if (wnd.getSizeState() == NWindow.MINIMIZED) {
        restore(wnd);
      }
    }
    else if (name == XalTokens.MAXIMIZED) {
      if (AttributeConverter.toBoolean(value)) {
        maximize(wnd);
      }
      else if (wnd.getSizeState() == NWindow.MAXIMIZED) {
        restore(wnd);
      }
    }
    else if (name == XalTokens.CENTERED)
      wnd.setCentered(AttributeConverter.toBoolean(value));
    
    // Window style attribs
    else if (name == XalTokens.TITLE_BACKGROUND)
      wnd.getTitleBar().setBackgroundPattern(loadPattern(value));
    else if (name == XalTokens.TITLE_FOREGROUND)
      wnd.getTitleBar().setForeground(
                            XalAttributeConverter.toColor(value));
    else if (name == XalTokens.MARGIN) 
      wnd.getContentPane().getBorder().setMargins(XalAttributeConverter.toBoundingMeasures(value));
    else if (name == XalTokens.DROPPABLE)
      wnd.getContentPane().setDroppable(AttributeConverter.toBoolean(value));
    else if (name == XalTokens.SHOW_TITLE_BAR)
      wnd.getTitleBar().setVisible(AttributeConverter.toBoolean(value));
    
    //Pass unknown attributes to PanelBridge.
    else super.attributeSet(e);
  }


  public void onAttributeRemoved(AttributeChangeEvent e) {
    // Common case to avoid equals()
    String name = e.getName();

    NWindow wnd = (NWindow)getUiComponent();
    // Only the title is handled here; every other removal goes to PanelBridge.
    if (name == XalTokens.TITLE) wnd.setTitle(null);
    else super.onAttributeRemoved(e);
  }

  /**
   * A removed child is taken straight out of the content pane, and the superclass is not called.
   */
  public void componentBridgeRemoved(StructureChangeEvent sce,
                                     AwtComponentBridge childBridge) {
    ((NWindow)getUiComponent()).getContentPane().remove(childBridge.getUiComponent());
  }

  public void layoutBridgeRemoved(StructureChangeEvent sce,
                                  LayoutBridge childBridge) { }

  // ---------------------NwindowListener Implemantion-----------------------
  public void windowClosed(NWindowEvent e) 
  {
    // onWindowClose fires while the element is still attached to its parent.
    fireEvent(XalTokens.ON_WINDOW_CLOSE,null);
    
    Element elem = getElement();
    Element parent = elem.getParent();
    
    // A window element with no parent stays where it is.
    if (parent != null)
      parent.removeChild(elem);
  }

  
  public void windowClosing(NWindowEvent e) 
  {
    boolean allowClose = true;

    // Only a Boolean false vetoes the close; a null or non-Boolean result lets closing go on with
    // an explicit close().
    Object obj = fireEvent(XalTokens.ON_WINDOW_CLOSING,null);
    if( obj instanceof Boolean )  allowClose = ((Boolean)obj).booleanValue();
    if (allowClose) {
      // Continue closing.
      ((NWindow)getUiComponent()).close();
    } else {
      // A veto is expressed by consuming the event.
      e.consume();
    }
  }
  
  public void windowMinimizing(NWindowEvent event) {
    boolean allowToMinimize = true;
    Object obj = fireEvent(XalTokens.ON_WINDOW_MINIMIZING, null);
    
    if (obj instanceof Boolean) {
      allowToMinimize = ((Boolean) obj).booleanValue();
    }
    
    if (!allowToMinimize) {
      event.consume();
    }
  }
  
  /**
   * The state write-back below runs whatever the handler returned.
   */
  public void windowMinimized(NWindowEvent event) {
    boolean allowToMinimize = true;
    Object obj = fireEvent(XalTokens.ON_WINDOW_MINIMZE, null);
    
    if( obj instanceof Boolean )
      allowToMinimize = ((Boolean)obj).booleanValue();
    
    if (!allowToMinimize)
      event.consume();
    
    // The maximized attribute is removed before minimized is set, so after a
    // maximize-then-minimize sequence the element holds only minimized="true".
    writeBackRemoveAttribute(XalTokens.MAXIMIZED);
    writeBackAttribute(XalTokens.MINIMIZED, XalTokens.TRUE);
  }

  public void windowMaximizing(NWindowEvent event) {
    boolean allowToMaximize = true;
    Object obj = fireEvent(XalTokens.ON_WINDOW_MAXIMIZING, null);
    
    if (obj instanceof Boolean) {
      allowToMaximize = ((Boolean) obj).booleanValue();
    }
    
    if (!allowToMaximize) {
      event.consume();
    }
  }
  
  public void windowMaximized(NWindowEvent event) {
    boolean allowToMaximize = true;
    Object obj = fireEvent(XalTokens.ON_WINDOW_MAXIMIZE, null);
    
    if( obj instanceof Boolean )
      allowToMaximize = ((Boolean)obj).booleanValue();
    
    if (!allowToMaximize)
      event.consume();
    
    writeBackRemoveAttribute(XalTokens.MINIMIZED);
    writeBackAttribute(XalTokens.MAXIMIZED, XalTokens.TRUE);
  }

  public void windowRestoring(NWindowEvent event) {
    boolean allowToRestore = true;
    Object obj = fireEvent(XalTokens.ON_WINDOW_RESTORING, null);
    
    if (obj instanceof Boolean) {
      allowToRestore = ((Boolean) obj).booleanValue();
    }
    
    if (!allowToRestore) {
      event.consume();
    }
  }
  
  public void windowRestored(NWindowEvent event) {
    boolean allowToRestore = true;
    Object obj = fireEvent(XalTokens.ON_WINDOW_RESTORE, null);
    
    if( obj instanceof Boolean )
      allowToRestore = ((Boolean)obj).booleanValue();
    
    if (!allowToRestore)
      event.consume();
    
    // Restoring clears both size-state attributes, so an element with neither attribute stands for
    // the normal state.
    writeBackRemoveAttribute(XalTokens.MINIMIZED);
    writeBackRemoveAttribute(XalTokens.MAXIMIZED);
  }
  
  /**
   * Mirrors moves and resizes into the x, y, width and height attributes with a px suffix; for
   * example, a location of (120, 40) writes x="120px" and y="40px". Hide and show events are
   * ignored.
   */
  private class WindowComponentListener implements ComponentListener {

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
      NWindow window = (NWindow)e.getComponent();
      writeBackAttribute(XalTokens.X, "" + window.getLocation().x + "px");
      writeBackAttribute(XalTokens.Y, "" + window.getLocation().y + "px");
    }

    public void componentResized(ComponentEvent e) {
      NWindow window = (NWindow)e.getComponent();
      writeBackAttribute(XalTokens.WIDTH, "" + window.getSize().width + "px");
      writeBackAttribute(XalTokens.HEIGHT, "" + window.getSize().height + "px");
    }

    public void componentShown(ComponentEvent e) {
    }
  }
}
