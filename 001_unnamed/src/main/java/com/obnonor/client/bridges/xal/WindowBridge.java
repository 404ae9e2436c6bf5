/*
 * Connects a WindowPanel with its XML element. Attribute changes on the element update the panel's
 * title, images, flags, title bar and content pane. Window events from the panel are fired as
 * script events and written back as attributes. setUiComponent builds child bridges for the three
 * buttons and the title bar and registers this object as a listener, and unload removes those
 * listeners. While initial attributes are parsed, state requests are only recorded in initialState
 * and are applied once parsing ends.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.tags.xal.LayoutBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import unnamed.ContainerPanel;
import unnamed.WindowEvent;
import unnamed.WindowEventListener;
import unnamed.WindowPanel;

public class WindowBridge extends PanelBridge implements WindowEventListener
{
  /**
   * The button and title-bar bridges are created once, in setUiComponent, over sub-components that
   * the WindowPanel already owns.
   */
  private ButtonBridge closeButton;
  private ButtonBridge minimizeButton;
  private ButtonBridge maximizeButton;
  private PanelBridge titleBar;

  /**
   * Kept in a field so that unload can remove the same listener instance that createUiComponent
   * added.
   */
  private ComponentListener componentListener;

  /**
   * True only while super.parseInitialAttributes runs. In that time minimize, maximize and restore
   * record the wanted state instead of acting on the panel, so the state is applied after every
   * other attribute has been set.
   */
  private boolean applyingInitialAttributes = false;
  // Window state: 1 = minimized, 2 = maximized, 3 = restored.
  private int initialState = 3;

  /**
   * Interned because attribute names are compared with == below, and a match needs the identical
   * String instance.
   */
  private static String titleRichTextName = "titleRichText".intern();

  protected void createUiComponent()
  {
    WindowPanel window = new WindowPanel(getApplicationContext());
    setUiComponent(window);
    componentListener = new WindowComponentListener();
    window.addComponentListener(componentListener);
  }

  protected void parseInitialAttributes(Element element)
  {
    // The flag brackets the superclass parse so that the minimized and maximized attributes met
    // there only set initialState.
    applyingInitialAttributes = true;
    super.parseInitialAttributes(element);
    applyingInitialAttributes = false;

    // For example, maximized=true leaves initialState at 2, so maximize runs here with the flag
    // cleared and acts on the panel. If both minimized and maximized are true, whichever the parse
    // met last overwrites initialState and wins.
    if (initialState != 3)
    {
      WindowPanel window = (WindowPanel)getUiComponent();
      if (initialState == 2)
        maximize(window);
      else
        minimize(window);
    }
  }

  public void setUiComponent(ContainerPanel component)
  {
    // This guard makes the setup run only for the first panel, so the child bridges and listeners
    // are never created or registered twice.
    if (getUiComponent() == null)
    {
      super.setUiComponent(component);

      WindowPanel window = (WindowPanel)component;

      // Each child bridge is configured over a holder that the panel provides, together with a tag
      // token and a class token.
      closeButton = new ButtonBridge();
      configureChildBridge(closeButton,
                           window.getCloseButtonHolder(),
                           XalTokens.BUTTON,
                           XalTokens.CLASS_CLOSE_BUTTON);

      minimizeButton = new ButtonBridge();
      configureChildBridge(minimizeButton,
                           window.getMinimizeButtonHolder(),
                           XalTokens.BUTTON,
                           XalTokens.CLASS_MIN_BUTTON);

      maximizeButton = new ButtonBridge();
      configureChildBridge(maximizeButton,
                           window.getMaximizeButtonHolder(),
                           XalTokens.BUTTON,
                           XalTokens.CLASS_MAX_BUTTON);
      
      titleBar = new PanelBridge();
      configureChildBridge(titleBar,
                           window.getTitleBar(),
                           XalTokens.PANEL,
                           XalTokens.CLASS_TITLE_BAR);

      // Window events go to the windowX methods below, and the content pane, not the window, gets
      // the container listener because children are placed there.
      window.addWindowEventListener(this);
      window.getContentPane().addContainerListener(this);

      // This is an overridable hook; the default gives the content pane a BorderLayout, which
      // componentBridgeAdded relies on with its CENTER constraint.
      setupWindowContentPane();
    }
  }

  protected void setupWindowContentPane()
  {
    ((WindowPanel)getUiComponent()).getContentPane().setLayout(new BorderLayout());
  }

  public void unload()
  {
    // This removes the three listeners that createUiComponent and setUiComponent registered,
    // before the superclass unloads.
    WindowPanel windowPanel = (WindowPanel)getUiComponent();
    windowPanel.removeWindowEventListener(this);
    windowPanel.getContentPane().removeContainerListener(this);
    windowPanel.removeComponentListener(componentListener);
    super.unload();
  }

  public void componentBridgeAdded(StructureChangeEvent event,
                                   AwtComponentBridge childBridge)
  {
    // Every child is added with BorderLayout.CENTER. The element's child index is mapped to a
    // position inside the content pane by translateIndexToContainerIndex.
    Container contentPane = ((WindowPanel)getUiComponent()).getContentPane();
    contentPane.add(childBridge.getUiComponent(), BorderLayout.CENTER,
                    translateIndexToContainerIndex(event.getIndex(),
                                                   contentPane));
  }

  /**
   * Layout bridges are ignored, because the content pane layout is fixed by
   * setupWindowContentPane.
   */
  public void layoutBridgeAdded(StructureChangeEvent event, LayoutBridge childBridge)
  {
  }

  // Define functions for minimizing, maximizing, restoring state
  private void minimize(WindowPanel window)
  {
    // Outside initial parsing this calls the panel directly; inside it, only the value 1 is
    // recorded for parseInitialAttributes.
    if (applyingInitialAttributes)
      initialState = 1;
    else
      window.setMinimized(false);
  }

  private void maximize(WindowPanel window)
  {
    if (applyingInitialAttributes)
      initialState = 2;
    else
      window.setMaximized(false);
  }
  
  private void restore(WindowPanel window)
  {
    if (applyingInitialAttributes)
      initialState = 3;
    else
      window.setRestored(false);
  }
  
  /**
   * Names are compared by identity against token constants, and the first match wins. Any name not
   * listed falls through to PanelBridge.attributeSet.
   */
  public void attributeSet(AttributeChangeEvent event)
  {
    String name = event.getName();
    String newValue = event.getNewValue();
    WindowPanel window = (WindowPanel)getUiComponent();

    if (name == XalTokens.TITLE)
      window.setTitle(newValue);
    else if (name == titleRichTextName)
      window.setTitleRichTextState(AttributeConverter.toTriState(newValue));
    else if (name == XalTokens.IMAGE_MIN)
      window.setMinimizeImage(loadImage(newValue));
    else if (name == XalTokens.IMAGE_MAX)
      window.setMaximizeImage(loadImage(newValue));
    else if (name == XalTokens.IMAGE_CLOSE)
      window.setCloseImage(loadImage(newValue));
    else if (name == XalTokens.IMAGE_RESTORE)
      window.setRestoreImage(loadImage(newValue));
    else if (name == XalTokens.IMAGE_ICON)
      window.setIconImage(loadImage(newValue));
    else if (name == XalTokens.RESIZABLE)
      window.setResizable(AttributeConverter.toBoolean(newValue));
    else if (name == XalTokens.MINIMIZABLE)
      window.setMinimizable(AttributeConverter.toBoolean(newValue));
    else if (name == XalTokens.MAXIMIZABLE)
      window.setMaximizable(AttributeConverter.toBoolean(newValue));
    else if (name == XalTokens.CLOSABLE)
      window.setClosable(AttributeConverter.toBoolean(newValue));
    else if (name == XalTokens.MINIMIZED)
    {
      // A false value restores the window only if the panel is currently minimized (state 1), so
      // clearing minimized never undoes a maximize.
      if (AttributeConverter.toBoolean(newValue))
        minimize(window);
      else
      {
        if (window.getWindowState() == 1)
          restore(window);
      }
    }
    else if (name == XalTokens.MAXIMIZED)
    {
      if (AttributeConverter.toBoolean(newValue))
        maximize(window);
      else
      {
        // Likewise, a false value restores only from state 2, so clearing maximized leaves a
        // minimized window minimized.
        if (window.getWindowState() == 2)
          restore(window);
      }
    }
    else if (name == XalTokens.CENTERED)
      window.setCentered(AttributeConverter.toBoolean(newValue));
    else if (name == XalTokens.TITLE_BACKGROUND)
      window.getTitleBar().setBackgroundPattern(loadPattern(newValue));
    else if (name == XalTokens.TITLE_FOREGROUND)
      window.getTitleBar().setForeground(XalAttributeConverter.toColor(newValue));
    else if (name == XalTokens.MARGIN)
      window.getContentPane().getContentMargins().setMargins(XalAttributeConverter.toBoundingMeasures(newValue));
    else if (name == XalTokens.DROPPABLE)
      window.getContentPane().setDroppable(AttributeConverter.toBoolean(newValue));
    else if (name == XalTokens.SHOW_TITLE_BAR)
      window.getTitleBar().setVisible(AttributeConverter.toBoolean(newValue));
    else
      super.attributeSet(event);
  }

  /**
   * Only the title and the rich-text state are reset here, to null and -1. Every other removed
   * attribute is handled by the superclass.
   */
  public void onAttributeRemoved(AttributeChangeEvent event)
  {
    String name = event.getName();
    WindowPanel window = (WindowPanel)getUiComponent();

    if (name == XalTokens.TITLE)
    {
      window.setTitle(null);
    }
    else if (name == titleRichTextName)
    {
      window.setTitleRichTextState(-1);
    }
    else
      super.onAttributeRemoved(event);
  }

  /**
   * This is the counterpart of componentBridgeAdded and removes the child's component from the
   * content pane.
   */
  public void componentBridgeRemoved(StructureChangeEvent event,
                                     AwtComponentBridge childBridge)
  {
    ((WindowPanel)getUiComponent()).getContentPane()
                                   .remove(childBridge.getUiComponent());
  }

  public void layoutBridgeRemoved(StructureChangeEvent event, LayoutBridge childBridge)
  {
  }

  // Implements method of WindowEventListener interface.
  public void windowClosed(WindowEvent windowEvent)
  {
    // After the close event fires, the element is detached from its parent. A parentless element
    // is left in place.
    fireEvent(XalTokens.ON_WINDOW_CLOSE, null);
    Element element = getElement();
    if (element.getParent() != null)
      element.getParent().removeChild(element);
  }

  // Implements method of WindowEventListener interface.
  public void windowClosing(WindowEvent windowEvent)
  {
    // A handler result of Boolean false vetoes the close by consuming the event. Any other result,
    // including null, disposes the window.
    Object result = fireEvent(XalTokens.ON_WINDOW_CLOSING, null);
    if (result instanceof Boolean && !((Boolean)result).booleanValue())
      windowEvent.consume();
    else
      ((WindowPanel)getUiComponent()).disposeWindow();
  }

  // Implements method of WindowEventListener interface.
  public void windowMinimizing(WindowEvent windowEvent)
  {
    // The same veto rule applies: only a Boolean false result consumes the minimizing event.
    Object result = fireEvent(XalTokens.ON_WINDOW_MINIMIZING, null);
    if (result instanceof Boolean && !((Boolean)result).booleanValue())
      windowEvent.consume();
  }

  // Implements method of WindowEventListener interface.
  public void windowMinimized(WindowEvent windowEvent)
  {
    // The veto only consumes the event, and the attributes below are rewritten either way. The
    // element ends up with minimized=true and no maximized attribute.
    Object result = fireEvent(XalTokens.ON_WINDOW_MINIMZE, null);
    if (result instanceof Boolean && !((Boolean)result).booleanValue())
      windowEvent.consume();

    writeBackRemoveAttribute(XalTokens.MAXIMIZED);
    writeBackAttribute(XalTokens.MINIMIZED, XalTokens.TRUE);
  }

  // Implements method of WindowEventListener interface.
  public void windowMaximizing(WindowEvent windowEvent)
  {
    Object result = fireEvent(XalTokens.ON_WINDOW_MAXIMIZING, null);
    if (result instanceof Boolean && !((Boolean)result).booleanValue())
      windowEvent.consume();
  }

  // Implements method of WindowEventListener interface.
  public void windowMaximized(WindowEvent windowEvent)
  {
    // The pattern of windowMinimized is mirrored here: the element ends up with maximized=true and
    // minimized removed.
    Object result = fireEvent(XalTokens.ON_WINDOW_MAXIMIZE, null);
    if (result instanceof Boolean && !((Boolean)result).booleanValue())
      windowEvent.consume();

    writeBackRemoveAttribute(XalTokens.MINIMIZED);
    writeBackAttribute(XalTokens.MAXIMIZED, XalTokens.TRUE);
  }

  // Implements method of WindowEventListener interface.
  public void windowRestoring(WindowEvent windowEvent)
  {
    Object result = fireEvent(XalTokens.ON_WINDOW_RESTORING, null);
    if (result instanceof Boolean && !((Boolean)result).booleanValue())
      windowEvent.consume();
  }

  // Implements method of WindowEventListener interface.
  public void windowRestored(WindowEvent windowEvent)
  {
    Object result = fireEvent(XalTokens.ON_WINDOW_RESTORE, null);
    if (result instanceof Boolean && !((Boolean)result).booleanValue())
      windowEvent.consume();

    // After a restore, neither state attribute remains, which matches the restored state 3.
    writeBackRemoveAttribute(XalTokens.MINIMIZED);
    writeBackRemoveAttribute(XalTokens.MAXIMIZED);
  }

/**
 * Component listener to update the location & size attributes when the window component is moved
 * or resized.
 */
private class WindowComponentListener implements ComponentListener
{

  public void componentHidden(ComponentEvent componentEvent)
  {
  }

  public void componentShown(ComponentEvent componentEvent)
  {
  }

  public void componentMoved(ComponentEvent componentEvent)
  {
    // The location is written back as pixel strings. For example, a move to (120, 40) writes
    // x="120px" and y="40px".
    Component component = (WindowPanel)componentEvent.getComponent();
    writeBackAttribute(XalTokens.X, new StringBuffer().append(component.getLocation().x).append("px").toString());
    writeBackAttribute(XalTokens.Y, new StringBuffer().append(component.getLocation().y).append("px").toString());
  }

  public void componentResized(ComponentEvent componentEvent)
  {
    // The size is written back the same way. For example, a 300 by 200 window writes width="300px"
    // and height="200px".
    Component component = (WindowPanel)componentEvent.getComponent();
    writeBackAttribute(XalTokens.WIDTH, new StringBuffer().append(component.getSize().width).append("px").toString());
    writeBackAttribute(XalTokens.HEIGHT, new StringBuffer().append(component.getSize().height).append("px").toString());
  }
}

}
