package com.obnonor.client.component.scrollpane;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.NScrollbar;
import com.obnonor.util.PlatformInfo;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NScrollPane extends NPanel implements ComponentListener {

  public static final String VIEWPORT = "VIEWPORT";
  public static final String VERTICAL_SCROLLBAR = "VERTICAL_SCROLLBAR";
  public static final String HORIZONTAL_SCROLLBAR = "HORIZONTAL_SCROLLBAR";
  public static final String COLUMN_HEADER = "COLUMN_HEADER";
  public static final String ROW_HEADER = "ROW_HEADER";
  public static final String LOWER_RIGHT_CORNER = "LOWER_RIGHT_CORNER";
  public static final String UPPER_RIGHT_CORNER = "UPPER_RIGHT_CORNER";

  public static final int VERTICAL_SCROLLBAR_AS_NEEDED = 20;
  public static final int VERTICAL_SCROLLBAR_NEVER = 21;
  public static final int VERTICAL_SCROLLBAR_ALWAYS = 22;

  public static final int HORIZONTAL_SCROLLBAR_AS_NEEDED = 30;
  public static final int HORIZONTAL_SCROLLBAR_NEVER = 31;
  public static final int HORIZONTAL_SCROLLBAR_ALWAYS = 32;

  private int _verticalScrollBarPolicy = VERTICAL_SCROLLBAR_AS_NEEDED;
  private int _horizontalScrollBarPolicy = HORIZONTAL_SCROLLBAR_AS_NEEDED;

  // True if the last change the user made was by performing a scroll.
  private boolean _lastScrolledByUser = true;

  /**
   * Creates a scroll pane showing the given view (may be null) with the
   * given vertical and horizontal scroll bar policies.
   */
  public NScrollPane(ApplicationContext c, Component view, int vsbPolicy, int hsbPolicy) {
    super(c);

    setLayout(new NScrollPaneLayout());

    // Wheel events are enabled before the bars exist; the vertical bar's shown and hidden events
    // later switch them on and off.
    enableMouseWheel(true);

    setVerticalScrollBarPolicy(vsbPolicy);
    setHorizontalScrollBarPolicy(hsbPolicy);

    setViewport(createViewport());
    setVerticalScrollBar(createVerticalScrollBar());
    setHorizontalScrollBar(createHorizontalScrollBar());

    _lowerRight = new NPanel(c);
    _upperRight = new NPanel(c);

    add( _lowerRight, LOWER_RIGHT_CORNER);
    add( _upperRight, UPPER_RIGHT_CORNER);

    // Give the upper-right corner a thin gray border on one side only
    _upperRight.getBorder().setColors(new Color[]{Color.gray, Color.gray, Color.gray, Color.gray});
    _upperRight.getBorder().setWidths(new int[]{0, 0, 0, 1});

    if (view != null) {
      setViewportView(view);
    }

    // The listener is made last, because setScrollPane reads both scroll bars and the viewport,
    // which must already exist.
    _scrollListener = new NScrollPaneListener( ((ClientSessionImpl)c.getSession()).getClientPanel() );
    _scrollListener.setScrollPane(this);
  }

  public void setLastScrolledByUser(boolean scrolledByUser) {
    _lastScrolledByUser = scrolledByUser;
  }
  public boolean lastScrolledByUser() {
    return _lastScrolledByUser;
  }

  private boolean _isTextAreaOrView = false;

  public void setIsTextAreaOrView(boolean isTextAreaOrView) {
    _isTextAreaOrView = isTextAreaOrView;
  }
  public boolean isTextAreaOrView() {
    return _isTextAreaOrView;
  }

  protected Component getFocusDelegate() {
    Component view = getViewport().getView();
    if (view != null && view.isFocusTraversable()) {
      return view;
    }
    return this;
  }

  // Forward the focus request onto the view if there is one.
  public void requestFocus(final InputEvent rootCause) {
    Component view = getViewport().getView();
    if (view != null && view.isFocusTraversable()) {
      if (view instanceof NPanel) {
        ((NPanel) view).requestFocus(rootCause);
      } else {
        view.requestFocus();
      }
    } else {
      super.requestFocus(rootCause);
    }
  }

  public void setLayout(LayoutManager layout) {
    // Only NScrollPaneLayout or null is accepted; any other layout is silently ignored, because
    // placement depends on the named constraints.
    if (layout == null || layout instanceof NScrollPaneLayout) {
      super.setLayout(layout);
    }
  }

  boolean _isColumnHeaderBottom;
  public void moveColumnHeaderToBottom() {
    _isColumnHeaderBottom = true;
  }

  private boolean _leaveRoomForVerticalBar = false;
  public void setLeaveRoomForVerticalScrollBar(boolean leaveRoom) {
    _leaveRoomForVerticalBar = leaveRoom;
  }
  public boolean getLeaveRoomForVerticalScrollBar() {
    return _leaveRoomForVerticalBar;
  }

  public int getHorizontalScrollBarPolicy() {
    return _horizontalScrollBarPolicy;
  }

  public int getVerticalScrollBarPolicy() {
    return _verticalScrollBarPolicy;
  }

  public void setVerticalScrollBarPolicy(int policy) {
    _verticalScrollBarPolicy = policy;
    revalidate();
  }

  public void scrollToDescendant(Component c) {
    if (!isAncestorOf(c)) {
      return;
    }
    Rectangle bounds = c.getBounds();
    // The view itself needs no scrolling, so return before walking parents.
    if (c == getViewport().getView()) {
      return;
    }
    // Accumulate offsets up to the view so the bounds are relative to it
    while (c.getParent() != getViewport().getView()) {
      c = c.getParent();
      if (c == null) {
        return;
      }
      Rectangle r1 = c.getBounds();
      bounds.x += r1.x;
      bounds.y += r1.y;
    }

    // Converts view-relative bounds into viewport coordinates by taking off the current view
    // position.
    bounds.x -= getViewport().getViewPosition().x;
    bounds.y -= getViewport().getViewPosition().y;
    scrollRectToVisible(bounds);
  }

  /**
   * Headers get the same rectangle so that they stay lined up with the main viewport.
   */
  public void scrollRectToVisible(Rectangle contentRect) {
    getViewport().scrollRectToVisible(contentRect);
    if (getRowHeader() != null) {
      getRowHeader().scrollRectToVisible(contentRect);
    }
    if (getColumnHeader() != null) {
      getColumnHeader().scrollRectToVisible(contentRect);
    }
  }

  public void setHorizontalScrollBarPolicy(int policy) {

    _horizontalScrollBarPolicy = policy;
    revalidate();    
  }

  // This is a hack to add support for MouseWheel events (jdk 1.4).  If the version of
  // the applet's jvm is 1.4 or later, we'll take advantage of the mouse wheel, otherwise,
  // just fall through.
  private static boolean _hasMouseWheelSupport = true;
  private void enableMouseWheel(boolean enable) {
    // Once the static flag is false it stays false, so later calls return at once without touching
    // the event mask.
    if (!_hasMouseWheelSupport || ! PlatformInfo.isJvmPlus("1.4" )) {
      _hasMouseWheelSupport = false;
      return;
    }

    try {
      // The mask is looked up by name through reflection so this class still loads on JVMs older
      // than 1.4; the AWTEvent class object is cached in a static field after the first lookup.
      Field f = (awtEventClass == null ? (awtEventClass = loadClass("java.awt.AWTEvent")) : awtEventClass).getField("MOUSE_WHEEL_EVENT_MASK");
      if (enable){
        enableEvents(f.getLong(awtEventClass == null ? (awtEventClass = loadClass("java.awt.AWTEvent")): awtEventClass));
      } else {
        disableEvents(f.getLong(awtEventClass == null ? (awtEventClass = loadClass("java.awt.AWTEvent")) : awtEventClass));
      }
    } catch(Exception e) {
      e.printStackTrace();
      _hasMouseWheelSupport = false;
    }
  }

  
  // Mouse wheel events are accessed through reflection so that this class
  // still works on JVMs older than 1.4.
  protected void processEvent(AWTEvent e) {
    if ( !_hasMouseWheelSupport ) {
      super.processEvent(e);
      return;
    }

    if ( e instanceof MouseEvent ) {
      try {
        Field f = ( mouseEventClass == null ? (mouseEventClass = loadClass("java.awt.event.MouseEvent")) :  mouseEventClass).getField("MOUSE_WHEEL");
        int wheelEventType = f.getInt(mouseEventClass == null ? (mouseEventClass = loadClass("java.awt.event.MouseEvent")) : mouseEventClass);
        if ( e.getID() == wheelEventType ) {
          // If there is a popup window active and the popup window is not
          // the same as or a parent of this window, don't scroll.

          NPopup currentPopup = getPopupManager().getCurrentPopup();

          // Wheel scrolling is ignored while a popup is open unless that popup is a logical
          // ancestor of this pane.
          if (currentPopup == null || currentPopup.isLogicalAncestorOf(this)) {
            Method m = e.getClass().getMethod("getWheelRotation", null);
            int wheelUnits = ((Integer)m.invoke(e, null)).intValue();
            final NScrollbar verticalBar = getVerticalScrollBar();
            // One wheel notch moves four unit increments; with a 200-pixel-high viewport the unit
            // is 20, so one notch scrolls 80 pixels and a negative rotation scrolls up.
            final int moveAmount = wheelUnits * 4 * verticalBar.getUnitIncrement();
            // The scroll is queued on the UI update queue rather than applied inside event
            // dispatch, and the value is re-read when the task runs.
            getApplicationContext().getUiUpdateQueue().invokeLater(new Runnable() {
              public void run() {
                verticalBar.setValueByUser(verticalBar.getValue() + moveAmount, true);
              }
            });
          }
        }
      } catch(Exception ex) {
        ex.printStackTrace();
        _hasMouseWheelSupport = false;
      }
    }
    // The event is always passed on to the superclass, wheel or not, so other listeners still see
    // it.
    super.processEvent(e);
  }
  


  private NScrollPaneListener _scrollListener;

  /**
   * Return an instance of the horizontal scroll bar used in this scroll pane.
   * It will be then assigned to the horizontal scroll bar of this NScrollPane.
   */
  public NScrollbar createHorizontalScrollBar(){ 
    // orientation 1 is horizontal
    return new ScrollBar(this, getApplicationContext(), 1);
  }

  /**
   * Return an instance of the horizontal scroll bar used in this scroll pane.
   */
  public NScrollbar getHorizontalScrollBar() {
    return _horizontalScrollBar;
  }

  private void setHorizontalScrollBar(NScrollbar horizontalScrollBar) {
    _horizontalScrollBar = horizontalScrollBar;
    add(horizontalScrollBar, HORIZONTAL_SCROLLBAR);
    revalidate();
    repaint();
  }
  // The horizontal scroll bar.
  private NScrollbar _horizontalScrollBar;

  /**
   * Return an instance of the vertical scroll bar used in this scroll pane.
   * It will be then assigned to the vertical scroll bar of this NScrollPane.
   */
  public NScrollbar createVerticalScrollBar() {
    // orientation 2 is vertical
    return new ScrollBar(this, getApplicationContext(), 2);
  }

  /**
   * Return an instance of the vertical scroll bar used in this scroll pane.
   */
  public NScrollbar getVerticalScrollBar() {
    return _verticalScrollBar;
  }

  public void setVerticalScrollBar(NScrollbar verticalScrollBar) {
    _verticalScrollBar = verticalScrollBar;
    // Listen for it to be made visible, so that we can set enableEvents(MOUSE_WHEEL_EVENT_MASK) if the JVM is 1.4+
    _verticalScrollBar.addComponentListener(this);

    add(verticalScrollBar, VERTICAL_SCROLLBAR);
    revalidate();
    repaint();
  }
  // The vertical scroll bar.
  private NScrollbar _verticalScrollBar;

  public void componentHidden(ComponentEvent e) {
    if (e.getSource() == _verticalScrollBar) {
      enableMouseWheel(false);
    }
  }

  public void componentShown(ComponentEvent e) {
    if (e.getSource() == _verticalScrollBar) {
      enableMouseWheel(true);
    }
  }

  public void componentResized(ComponentEvent e) {}
  public void componentMoved(ComponentEvent e) {}

  protected NViewport createViewport() {
    return new NViewport( getApplicationContext() );
  }

  public NViewport getViewport() {
    return _viewport;
  }

  public void setViewport(NViewport viewport) {
    _viewport = viewport;
    if (viewport != null) {
      add(viewport, VIEWPORT);
    }
    revalidate();
    repaint();
  }
  private NViewport _viewport;

  public void setViewportView(Component view) {
    if (getViewport() == null) {
      setViewport(createViewport());
    }
    getViewport().setView(view);
  }

  private NViewport _rowHeader;
  public NViewport getRowHeader() {
    return _rowHeader;
  }

  public void setRowHeader(NViewport rowHeader) {
    // The old header is removed only when clearing; replacing one header with another adds the new
    // one under the same constraint without an explicit remove.
    NViewport old = getRowHeader();
    _rowHeader = rowHeader;
    if (rowHeader != null)
    {
      add(rowHeader, ROW_HEADER);
    }
    else if (old != null)
    {
      remove(old);
    }
    revalidate();
    repaint();
  }

  public void setRowHeaderView(Component view) {
    if (getRowHeader() == null) {
      setRowHeader(createViewport());
    }
    getRowHeader().setView(view);
  }

  protected NViewport _columnHeader;
  public NViewport getColumnHeader() {
    return _columnHeader;
  }

  public void setColumnHeader(NViewport columnHeader) {
    NViewport old = getColumnHeader();
    _columnHeader = columnHeader;
    if (columnHeader != null) {
      add(columnHeader, COLUMN_HEADER);
    } else if (old != null) {
      remove(old);
    }
    revalidate();
    repaint();
  }

  public void setColumnHeaderView(Component view) {
    if (getColumnHeader() == null) {
      setColumnHeader(createViewport());
    }
    getColumnHeader().setView(view);
  }

  protected void addImpl(Component comp,
                         Object constraints,
                         int     index) {
    synchronized(getTreeLock()) {
      // A component added without constraints becomes the viewport view instead of a child of the
      // pane; if there is no viewport yet, it is dropped.
      if (constraints == null) {
        if (_viewport != null) {
          _viewport.setView(comp);
        }
      } else {
        super.addImpl(comp, constraints, index);
      }
    }
  }

  /**
   * Translates the <code>srcEvent</code> (coordinates relative to
   * this scroll pane to coordinates relative to the Viewport view.
   */
  protected MouseEvent translateEventToView(MouseEvent e) {
    NViewport viewport = getViewport();
    if (viewport == null) {
      return e;
    }
    Component view = viewport.getView();
    if (view == null) {
      return e;
    }
    
    // Subtracts both the view's and the viewport's locations; a point at 50,50 with the viewport
    // at 0,20 and the view at 0,-100 maps to 50,130.
    Point newPoint = new Point( e.getX(), e.getY() );
    newPoint.x -= view.getLocation().x;
    newPoint.y -= view.getLocation().y;
    
    newPoint.x -= viewport.getLocation().x;
    newPoint.y -= viewport.getLocation().y;

    // The copy keeps the original source, id, time, modifiers, click count and popup flag; only
    // the coordinates change.
    return new MouseEvent((Component)e.getSource(), e.getID(), e.getWhen(), e.getModifiers(), newPoint.x, newPoint.y, e.getClickCount(), e.isPopupTrigger());
}


  private NPanel _lowerRight;
  private NPanel _upperRight;
  
  /**
   * Only the lower-right key is served; every other key, including the upper-right one, returns
   * null, and a null key throws.
   */
  public Component getCorner(String key) {
    if (key.equals(LOWER_RIGHT_CORNER)) {
      return _lowerRight;
    } else {
      return null;
    }
  }

  static Class awtEventClass;
  static Class mouseEventClass;

  /**
   * This nested class 'ScrollBar' extends NScrollbar and is used as the scrollbar in all 
   * NScrollPane objects. It adjusts how the block and unit increments are calculated.  
   */
  private static class ScrollBar extends NScrollbar {

    private final NScrollPane scrollPane;
    public ScrollBar(NScrollPane scrollPane, ApplicationContext c, int orientation) {
      super(c,orientation);
      this.scrollPane = scrollPane;
    }

    //  Get the scroll bar block increment from the Scrollable View
    public int getBlockIncrement() {
      NViewport vp = scrollPane.getViewport();
      if (vp == null) {
        return super.getBlockIncrement();
      } else {
        // Orientation 2 is vertical, as set in createVerticalScrollBar; one block increment is a
        // full viewport extent.
        if (this.getOrientation() == VERTICAL) {
          return vp.getExtentSize().height;
        } else {
          return vp.getExtentSize().width;
        }
      }
    }

    //  Get the scroll bar unit increment from the Scrollable View
    //  In this case we use one TENTH of the viewport extent as the unit
    //  increment.
    public int getUnitIncrement() {
      NViewport vp = scrollPane.getViewport();
      if (vp == null) {
        return super.getUnitIncrement();
      } else {
        if (this.getOrientation() == VERTICAL) {
          // Integer division, so an extent under 10 pixels gives a unit increment of 0.
          return vp.getExtentSize().height / 10;
        } else {
          return vp.getExtentSize().width / 10;
        }
      }
    }
  }  // end nested class



  // Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError.
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Rethrown as an Error so callers need no checked exception; the reflection callers catch
      // Exception, so this one escapes them.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public void setIsScrollBarFocusable(boolean focusable) {
    getVerticalScrollBar().setFocusable(focusable);
    getHorizontalScrollBar().setFocusable(focusable);
  }
}
