/*
 * Exposes an NWindow to scripts. Its queries report title bar settings, icon availability and size
 * state. The minimize, maximize and restore actions switch on the window's current size state and
 * fire a click on the matching title-bar button rather than resizing the window directly. Every
 * method reaches the window through getWindow, which casts the wrapped component object. Colors
 * and panels are returned wrapped by ScriptObjectManager.createScriptObject, or as null when the
 * window has none.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NWindow;

import java.awt.Color;

public class WindowScriptObject extends PanelScriptObject {

    /**
     * Package-private, so only code in this package creates instances; componentObject must be an
     * NWindow for any method to work.
     */
    WindowScriptObject (Object componentObject) {
        super(componentObject);
    }

  public boolean isTitleBarShowing () {
    return (getWindow().getTitleBar().isVisible());
  }

  public String getTitle () {
    return (getWindow().getTitle());
  }

  /**
   * The title bar's background pattern is returned as a script object rather than a raw value, and
   * null means no pattern is set.
   */
  public Object getTitleBarBackgroundColor () {
    Object retObject = null;
    Object backgroundPattern = getWindow().getTitleBar().getBackgroundPattern();
    if (backgroundPattern != null) {
      retObject = ScriptObjectManager.createScriptObject(backgroundPattern);
    }
    return retObject;
  }

  public Object getTitleBarFontColor () {
    Object retObject = null;
    Color c = getWindow().getTitleBar().getForeground();
    if (c != null) {
      retObject = ScriptObjectManager.createScriptObject(c);
    }
    return retObject;
  }

  public boolean isResizable () {
    return (getWindow().isResizable());
  }

  public boolean isCentered () {
    return (getWindow().isCentered());
  }

  /**
   * Returns true only when the close icon is present and visible.
   */
  public boolean isClosable () {
    boolean bReturn = false;
    NButton closeIcon = getWindow().getCloseIcon();
    if (closeIcon != null) {
      if (closeIcon.isVisible()) {
        bReturn = true;
      }
    }
    return bReturn;
  }

  /**
   * Returns true only when the maximize icon is present and visible.
   */
  public boolean isMaximizable () {
    boolean bReturn = false;
    NButton maxIcon = getWindow().getMaxIcon();
    if (maxIcon != null) {
      if (maxIcon.isVisible()) {
        bReturn = true;
      }
    }
    return bReturn;
  }

  /**
   * Returns true only when the minimize icon is present and visible.
   */
  public boolean isMinimizable () {
    boolean bReturn = false;
    NButton minIcon = getWindow().getMinIcon();
    if (minIcon != null) {
      if (minIcon.isVisible()) {
        bReturn = true;
      }
    }
    return bReturn;
  }

  /**
   * Only RESTORED and MAXIMIZED windows get a click on the minimize button; an already minimized
   * window or an unrecognized state is left alone.
   */
  public void minimizeWindow () {
    int state = getWindow().getSizeState();
    switch (state) {
    case NWindow.RESTORED:
    case NWindow.MAXIMIZED:
      clickMinimizedButton();
      break;

    case NWindow.MINIMIZED:
      // No-op
      break;

    default:
      // No-op
    }
  }

  public void maximizeWindow () {
    int state = getWindow().getSizeState();
    switch (state) {
    case NWindow.RESTORED:
    case NWindow.MINIMIZED:
      clickMaximizedButton();
      break;

    case NWindow.MAXIMIZED:
      // No-op
      break;

    default:
      // No-op
    }
  }

  /**
   * Restores by clicking the button that matches the current state: a minimized window gets the
   * minimize button and a maximized one gets the maximize button.
   */
  public void restoreWindow() {
    int state = getWindow().getSizeState();
    switch (state) {
    case NWindow.MINIMIZED:
      clickMinimizedButton();
      break;

    case NWindow.MAXIMIZED:
      clickMaximizedButton();
      break;

    case NWindow.RESTORED:
      //No-op
      break;

    default:
      // No-op
    }
  }

  public void closeWindow() {
    NButton closeIcon = getWindow().getCloseIcon();
    if (closeIcon != null) {
      if (closeIcon.isVisible()) {
      }
    }
    fireClick(closeIcon);
  }

  /**
   * Turns the integer size state into a name for scripts; any value other than the three known
   * constants maps to the default string.
   */
  public String getSizeState() {
    String strReturn = null;
    int state = getWindow().getSizeState();
    switch (state) {
    case NWindow.RESTORED:
      strReturn = "RESTORED";
      break;

    case NWindow.MINIMIZED:
      strReturn = "MINIMIZED";
      break;

    case NWindow.MAXIMIZED:
      strReturn = "MAXIMIZED";
      break;

    default:
      strReturn = "UNKOWN";
    }
    return strReturn;
  }

  public Object getContentPanel () {
    Object retObject = null;
    Object panel =  getWindow().getContentPane();
    if (panel != null) {
      retObject = ScriptObjectManager.createScriptObject(panel);
    }
    return retObject;
  }

  protected void clickMinimizedButton () {
    NButton minIcon = getWindow().getMinIcon();
    if (minIcon != null) {
      if (minIcon.isVisible()) {
      }
    }
    fireClick(minIcon);
  }

  protected void clickMaximizedButton () {
    NButton maxIcon = getWindow().getMaxIcon();
    if (maxIcon != null) {
      if (maxIcon.isVisible()) {
      }
    }
    fireClick(maxIcon);
  }

  /**
   * Throws ClassCastException if the wrapped component is not an NWindow.
   */
  protected NWindow getWindow () {
    return ((NWindow) _componentObject);
  }

} // WindowScriptObject
