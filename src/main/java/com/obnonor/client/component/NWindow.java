package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.stylesheet.Style;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

/**
 * NWindow is a NPanel that is used by other components requiring a window 
 * interface.  A title bar with icon, title and minimize/maximize/close
 * buttons is displayed in addition to the content pane of this component.
 * The window can be moved, resized, minimized, maximized and restored.
 * @see NWindowEvent
 * @see NWindowListener
 */
public class NWindow 
  extends NPanel
  implements
    MouseMotionListener,
    ActionListener
{
  private Image _imageMin;
  private Image _imageMax;
  private Image _imageRestore;

  public static final int MINIMIZED = 1;
  public static final int MAXIMIZED = 2;
  public static final int RESTORED = 3;
  public static final int UNDEFINED = 0;

  private NPanel _titleBar;
  private NRichLabel _titleLabel;
  private NPanel _buttonPanel;
  private NPanel _contentArea;
  private NRichLabel _frameIcon;
  private NButton _minIcon;
  private NButton _maxIcon;
  private NButton _closeIcon;
  private Cursor _userCursor;

  private boolean _isResizable = true;
  /**
   * A Boolean indicating if the NWindow is centered or not within its parent
   */
  private boolean _isCentered = false;

  /**
   * A Boolean indicating if this component has been repositioned by the user
   */
  private boolean _hasUserMoved = false;

  /**
   * A Boolean indicating if this component has been reshaped by the user
   */
  private boolean _hasUserReshaped = false;

  private int _resizeState = 0;
  /**
   * A Integer indicating the resize state of this component.
   * Possible values include:
   * <code>NORTH_RESIZE</code><br>
   * <code>SOUTH_RESIZE</code><br>
   * <code>EAST_RESIZE</code><br>
   * <code>WEST_RESIZE</code><br>
   * <code>MOVE</code><br>
   * <code>ACTIVE</code><br>
   */
  private static final int NORTH_RESIZE = 1;
  private static final int SOUTH_RESIZE = 2;
  private static final int EAST_RESIZE = 4;
  private static final int WEST_RESIZE = 8;
  private static final int MOVE = 16;
  private static final int ACTIVE = 32;

  /**
   * A Integer indicating the size state of this component.
   * Possible values include:
   * <code>MINIMIZED</code><br>
   * <code>MAXIMIZED</code><br>
   * <code>RESTORED</code><br>
   * <code>UNDEFINED</code><br>
   * @see #getSizeState
   */
  private int _sizeState = RESTORED;
  
  private int _preMaximizedState = UNDEFINED;




  /**
   * A Point indicating the position of the mouse cursor when the user
   * has pressed the mouse button
   */
  private Point _dragStartPoint;

  /**
   * A Rectangle indicating the original bounds of this component before
   * any restore operation has been performed.
   */
  private Rectangle _restoredBounds = new Rectangle(0, 0, 0, 0);

  private Vector _windowListeners = new Vector();

  /**
   * Creates an NWindow within the specified application context
   * @param context The ApplicationContext of this component
   */
  public NWindow(
    ApplicationContext context)
  {
    super(context);

    _titleBar = new NPanel(context);
    _titleBar.setLayout(new BorderLayout(0, 0));
    _titleBar.setCursor(Cursor.getDefaultCursor());

    _frameIcon = new NRichLabel(context);
    _frameIcon.setIgnoreEvents(true);
    _titleBar.add(_frameIcon, BorderLayout.WEST);
    _frameIcon.setAlignVertical(NRichLabel.CENTER);

    _titleLabel = new NRichLabel(context);
    _titleBar.add(_titleLabel, BorderLayout.CENTER);
    _titleLabel.setAlignVertical(NRichLabel.CENTER);
    _titleLabel.setIgnoreEvents(true);

    _buttonPanel = new NPanel(context);
    _titleBar.add(_buttonPanel, BorderLayout.EAST);
    _buttonPanel.setLayout(new NFlowLayout(NFlowLayout.END, 1, 2));

    _minIcon = new NButton(context);
    _buttonPanel.add(_minIcon);
    _minIcon.addActionListener(this);
    _minIcon.setFocusable(false);

    _maxIcon = new NButton(context);
    _buttonPanel.add(_maxIcon);
    _maxIcon.addActionListener(this);
    _maxIcon.setFocusable(false);

    _closeIcon = new NButton(context);
    _buttonPanel.add(_closeIcon);
    _closeIcon.addActionListener(this);
    _closeIcon.setFocusable(false);

    _titleBar.addMouseListener(this);
    _titleBar.addMouseMotionListener(this);
    
    this.setLayout(new BorderLayout());
    this.setContentArea(createContentArea());
    add(_titleBar, BorderLayout.NORTH);
    setFocusable(true);
  }
  
  public int getTabOrder()
  {
	  // An explicit tab order wins. Otherwise windows follow their desktop order offset by 1000,
	  // and -1 means no order.
	  int order = super.getTabOrder();
	  
	  if(order!= -1)
		  return order;
	  
	  NDesktopPane p = getDesktopPane();
	  
	  if(p==null)
		  return order;
	  
	  order = p.getWindowOrder(this);
	  
	  if(order==-1)
		  return order;
	  
	  return order + 1000;
  }
  
  /**
   * Finds the next parent NWindow of the specified component
   * @param component The component whose NWindow has to be found
   * @return The next parent NWindow, or null if no such NWindow was found
   */
  public static NWindow getWindow(
    Component component)
  {
    if (component instanceof NWindow)
    {
      return (NWindow)component;
    }
    Container parent = component.getParent();
    while (parent != null)
    {
      if (parent instanceof NWindow)
      {
        return (NWindow)parent;
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * Sets this component content area to the specified NPanel...
   */
  protected void setContentArea(
    NPanel contentArea)
  {
    _contentArea = contentArea;
    add(_contentArea, BorderLayout.CENTER);
  }

  /**
   * Creates the default content are for this component
   * and initializes it to have a NFlowLayout
   * @return The NPanel instance representing the content area
   */
  protected NPanel createContentArea()
  {
    NPanel contentArea = new NPanel(getApplicationContext());
    contentArea.setLayout(new NFlowLayout(NFlowLayout.START));
    contentArea.setIgnoreEvents(true);
    contentArea.setBackgroundPattern(Style.TRANSPARENT_COLOR);
    return contentArea;
  }

  /**
   * Sets a Boolean indicating whether or not this component is to
   * be position in the center of its parent.  Note that if a user has
   * moved or resized this NWindow component, that this call will
   * reset the "hasUserMoved" and "hasUserReshaped" flags to false,
   * forcing a least one layout and repositioning the component
   * to the center of its parent.
   * 
   * @param centered A Boolean indicating whether this component is centered
   */
  public void setCentered(
    boolean centered)
  {
    if (_isCentered == centered)
    {
      return;
    }
    _isCentered = centered;
    if (_isCentered)
    {
      // Reset all user move/reshape operations before laying out
      _hasUserMoved = false;
      _hasUserReshaped = false;
      revalidate();
    }
  }

  /**
   * Registers the specified NWindowListener with this component, allowing
   * it to receive NWindowEvent events
   *
   * @param listener the NWindowListener requesting NWindowEvent events
   */
  public void addWindowListener(
    NWindowListener listener)
  {
    // Registering a listener twice has no effect, so each listener receives every event once.
    if (_windowListeners.contains(listener))
    {
      return;
    }
    _windowListeners.addElement(listener);
  }

  /**
   * Unregisters the specified NWindowListener with this component, allowing
   * it to stop receiving NWindowEvent events
   *
   * @param listener the NWindowListener cancelling requests for
   *   NWindowEvent events
   */
  public void removeWindowListener(
    NWindowListener listener)
  {
    _windowListeners.removeElement(listener);
  }

  /**
   * Dispatches the specified NWindowEvent to the registered listeners for
   * this component
   *
   * @param e the NWindowEvent being dispatched
   */
  protected void processWindowEvent(
    NWindowEvent e)
  {
    NWindowListener listener;
    // Listeners run in registration order. A listener that consumes a "-ing" event stops the
    // matching operation, but the remaining listeners are still called.
    Object[] listeners = _windowListeners.toArray();
    for (int i = 0; i < listeners.length; i++)
    {
      listener = (NWindowListener)listeners[i];
      switch (e.getID())
      {
        case NWindowEvent.WINDOW_CLOSING:
          listener.windowClosing(e);
          break;
        case NWindowEvent.WINDOW_CLOSED:
          listener.windowClosed(e);
          break;
        case NWindowEvent.WINDOW_MINIMIZING:
          listener.windowMinimizing(e);
          break;
        case NWindowEvent.WINDOW_MINIMIZED:
          listener.windowMinimized(e);
          break;
        case NWindowEvent.WINDOW_MAXIMIZING:
          listener.windowMaximizing(e);
          break;
        case NWindowEvent.WINDOW_MAXIMIZED:
          listener.windowMaximized(e);
          break;
        case NWindowEvent.WINDOW_RESTORING:
          listener.windowRestoring(e);
          break;
        case NWindowEvent.WINDOW_RESTORED:
          listener.windowRestored(e);
          break;
      }
    }
  }

  /**
   * Sets the resizable state of this NWindow...
   * If the window is not resizable, the user cannot resize it
   * by dragging its borders.
   * 
   * @param resizable A Boolean indicating the new resizable state
   */
  public void setResizable(boolean resizable)
  {
    _isResizable = resizable;
  }

  /**
   * Gets the resizable state of this NWindow...
   * 
   * @return A Boolean indicating whether this NWindow is resizable
   */
  public boolean isResizable()
  {
    return _isResizable;
  }

  /**
   * Returns true if the user has moved this component since the last
   * call to setCentered
   */
  boolean hasUserMoved()
  {
    return _hasUserMoved;
  }

  /**
   * Returns true if the user has reshaped, minimized or maximized this
   * component since the last call to setCentered
   */
  boolean hasUserReshaped()
  {
    return _hasUserReshaped;
  }

  /**
   * Returns whether or not this component is centered in its parent
   */
  public boolean isCentered()
  {
    return _isCentered;
  }

  public void reshape(
    int x,
    int y,
    int width,
    int height)
  {
    super.reshape(x, y, width, height);
    // Only a restored window's reshapes are remembered, so a maximize or minimize layout never
    // overwrites the size to restore to.
    if (_sizeState == RESTORED)
    {
      _restoredBounds.x = x;
      _restoredBounds.y = y;
      _restoredBounds.width = width;
      _restoredBounds.height = height;
    }
  }

  /**
   * Returns the NButton instance used as the close button on the title bar...
   * @return The NButton instance used as the close button on the title bar
   */
  public NButton getCloseIcon()
  {
    return _closeIcon;
  }

  /**
   * Returns the NPanel instance used as the title bar of this component
   * @return The NPanel used as the title bar of this component
   */
  public NPanel getTitleBar()
  {
    return _titleBar;
  }

  /**
   * Returns the NButton instance used as the minimize button on the
   * title bar...
   * @return The NButton instance used as the minimize button on the
   *   title bar
   */
  public NButton getMinIcon()
  {
    return _minIcon;
  }

  /**
   * Returns the NButton instance used as the max button on the title bar...
   * @return The NButton instance used as the max button on the title bar
   */
  public NButton getMaxIcon()
  {
    return _maxIcon;
  }

  /**
   * Returns the NPanel instance used as the content area of
   * this component
   * @return The NPanel instance used as the content area of this component
   */
  public NPanel getContentPane()
  {
    return _contentArea;
  }

  /**
   * Sets the close image associated with this component
   * @param image The Image to associate with the close icon
   */
  public void setCloseImage(
    Image image)
  {
    _closeIcon.setImage(image, NRichLabel.ICON_NORMAL);
  }

  /**
   * Sets the minimize image associated with this component
   * @param image The Image to associate with the minimize icon
   */
  public void setMinImage(
    Image image)
  {
    _imageMin = image;
    if (getSizeState() != MINIMIZED)
    {
      _minIcon.setImage(image, NRichLabel.ICON_NORMAL);
    }
  }

  /**
   * Sets the maximize image associated with this component
   * @param image The Image to associate with the maximize icon
   */
  public void setMaxImage(
    Image image)
  {
    _imageMax = image;
    if (getSizeState() != MAXIMIZED)
    {
      _maxIcon.setImage(image, NRichLabel.ICON_NORMAL);
    }
  }

  /**
   * Sets the icon image associated with this component
   * @param image The Image to associate with the icon
   */
  public void setIconImage(
    Image image)
  {
    _frameIcon.setImage(image, NRichLabel.ICON_NORMAL);
  }

  /**
   * Sets the restore image associated with this component
   * @param image The Image to associate with the max icon
   */
  public void setRestoreImage(
    Image image)
  {
    // It is possible that the restore image is set after the
    // window maximizes, so set the image on the active button
    _imageRestore = image;
    if (getSizeState() == MAXIMIZED)
    {
      _maxIcon.setImage(image, NRichLabel.ICON_NORMAL);
    }
    else if (getSizeState() == MINIMIZED)
    {
      _minIcon.setImage(image, NRichLabel.ICON_NORMAL);
    }
  }

  /**
   * Sets the title string for display in the title bar
   * @param title The String representing the title string of this component
   */
  public void setTitle(
    String title)
  {
    _titleLabel.setText(title);
  }

  /**
   * Returns the String representing the current title string for this component
   * @return The String associated with the title string of this component
   */
  public String getTitle()
  {
    return _titleLabel.getText();
  }

  /**
   * Causes this component to be moved to the front of its parent
   * NLayeredPane (for overlapping windows)
   */
  public void toFront()
  {
    Container parent = getParent();
    if (parent != null && parent instanceof NLayeredPane)
    {
      ((NLayeredPane)parent).moveToFront(this);
    }
    else
    {
      return;
    }
  }

  /**
   * Called when this component becomes the active component (gains focus).
   * Brings this component to the front
   */
  public void activeGained(
    NFocusEvent e)
  {
    super.activeGained(e);
    toFront();
  }

  /**
   * Called when this component is no longer the active component (loses focus).
   */
  public void activeLost(
    NFocusEvent e)
  {
    super.activeLost(e);
  }

  /**
   * Default mouse pressed event handler.  Ignores the mouse event
   * if the event has already been consumed.  A left mouse button press
   * starts a drag-move on the title bar or a resize on the border.
   * 
   * @param e The MouseEvent being mousePressed
   */
  public void mousePressed(
    MouseEvent e)
  {
    if (e.isConsumed())
    {
      return;
    }

    if (isLeftMouseButton(e))
    {
      if (e.getSource() == _titleBar && _sizeState != MAXIMIZED)
      {
        _dragStartPoint = e.getPoint();
      }
      else if (e.getSource() == this && _sizeState != MAXIMIZED)
      {
        // A resize is only armed when the last mouse move left the pointer in a border zone.
        if (_resizeState != 0)
        {
          _resizeState |= ACTIVE;
        }
      }
    }

    super.mousePressed(e);
  }

  /**
   * This method is invoked when the mouse is released on the NInternalFrame's title
   * bar. It sets the dragStartPoint to null and resets the resize-state.
   * 
   * @param e The MouseEvent representing the mouse release event
   */
  public void mouseReleased(
    MouseEvent e)
  {
    _dragStartPoint = null;
    // Only the ACTIVE bit is cleared, so the hovered zone and its cursor remain until the next
    // mouse move.
    _resizeState &= ~ACTIVE;
    super.mouseReleased(e);
  }

  /**
   * This method is invoked when the mouse is clicked on the NInternalFrame's title
   * bar. If the double click is on the title bar, we will maximize or restore based on
   * our size state.
   * 
   * @param e The MouseEvent representing the mouse click
   */
  public void mouseClicked(
    MouseEvent e)
  {
    if (e.getSource() == _titleBar && e.getClickCount() == 2)
    {
      // A double click only maximizes when the maximize button is visible, so hiding that button
      // also disables maximizing by double click.
      if (_sizeState != MAXIMIZED && getMaxIcon().isVisible())
      {
        maximize(true);
      }
      else if (_sizeState == MAXIMIZED)
      {
        restore(true);
      }
    }
  }

  /**
   * This method is invoked when the mouse is dragged across the NInternalFrame's title
   * bar during a drag-move operation, or across its border during a resize operation.
   * The NInternalFrame must remain sufficiently visible when moved during a drag-move
   * operation.
   * 
   * @param e The MouseEvent representing the mouse drag event
   */
  public void mouseDragged(
    MouseEvent e)
  {
    Point constrainedPoint = e.getPoint();
    // The drag point is clamped so that, measured in the parent's coordinates, it stays inside the
    // parent. constrainPoint also changes e.getPoint() in place.
    constrainedPoint = constrainPoint(constrainedPoint,(Container)e.getSource());
    // Whatever the move or resize, at least 5 pixels of the window stay inside the parent on each
    // axis, so it can still be grabbed.
    int minExposedWidth = 5;
    int minExposedHeight = 5;

    if (e.getSource() == _titleBar && _sizeState != MAXIMIZED)
    {
      if (_dragStartPoint == null)
      {
        return;
      }
      else
      {
        // The new location shifts the window by how far the mouse moved from where the title bar
        // was pressed. Example: getX()=100, press at x=20, drag to x=50, giving x=130.
        int x = getX() + constrainedPoint.x - _dragStartPoint.x;
        int y = getY() + constrainedPoint.y - _dragStartPoint.y;
        if (x > getParent().getSize().width - minExposedWidth)
        {
          x = getParent().getSize().width - minExposedWidth;
        }
        // The left and top checks use _bounds, the bounds before this move, rather than the
        // proposed x and y.
        if (x < 0 && _bounds.width + _bounds.x < minExposedWidth)
        {
          x = _bounds.x + minExposedWidth;
        }
        if (y > getParent().getSize().height - minExposedHeight)
        {
          y = getParent().getSize().height - minExposedHeight;
        }
        if (y < 0 && _bounds.height + _bounds.y < minExposedHeight)
        {
          y = _bounds.y + minExposedHeight;
        }
        setLocation(x, y);
        _hasUserMoved = true;
      }
    }
    else if (e.getSource() == this && (_resizeState & ACTIVE) > 0)
    {
      // The height can never shrink below the title bar plus the top and bottom border widths, the
      // same height NWindowLayout gives a minimized window.
      int[] borderWidths = getBorder().getWidths();
      Dimension titleSize = _titleBar.getPreferredSize();
      int minHeight = titleSize.height + borderWidths[Style.top] + borderWidths[Style.bottom];
      int minWidth = 100;
      Rectangle bounds = getBounds();
      Rectangle newBounds = new Rectangle(bounds.x ,bounds.y ,bounds.width , bounds.height);
      
      if ((_resizeState & NORTH_RESIZE) > 0)
      {
        // For a north resize, constrainedPoint.y is the offset of the top edge. It is capped so
        // the height keeps minHeight. Example: height 300 and minHeight 40 cap the offset at 260.
        if (bounds.height - minHeight < constrainedPoint.y)
        {
          constrainedPoint.y = bounds.height - minHeight;
        }
        newBounds.y += constrainedPoint.y;
        // If the top edge would drop below the exposed band at the bottom of the parent, it is
        // pinned there and the height is left unchanged.
        if(newBounds.y <= getParent().getSize().height - minExposedHeight)
        {
          newBounds.height -= constrainedPoint.y;
        }
        else
        {
          newBounds.y = getParent().getSize().height - minExposedHeight;
        }
      }
      else if ((_resizeState & SOUTH_RESIZE) > 0)
      {
        // For a south resize, the mouse y in window coordinates becomes the new height directly.
        newBounds.height = constrainedPoint.y;
        if (newBounds.height < minHeight)
        {
          newBounds.height = minHeight;
        }
        if (newBounds.y < 0 && newBounds.height + newBounds.y < minExposedHeight)
        {
          newBounds.height = -newBounds.y + minExposedHeight;
        }
      }
      
      // West resizing mirrors north resizing on the x axis, with a fixed minimum width of 100.
      if ((_resizeState & WEST_RESIZE) > 0)
      {
        if (bounds.width - minWidth < constrainedPoint.x)
        {
          constrainedPoint.x = bounds.width - minWidth;
        }
        newBounds.x += constrainedPoint.x; 
        if(newBounds.x <= getParent().getSize().width - minExposedWidth)
        {
          newBounds.width -= constrainedPoint.x;              
        }
        else
        {
          newBounds.x = getParent().getSize().width - minExposedWidth;              
        }
      }
      else if ((_resizeState & EAST_RESIZE) > 0)
      {
        newBounds.width = constrainedPoint.x;
        if (newBounds.width < minWidth)
        {
          newBounds.width = minWidth;
        }
        if (newBounds.x < 0 && newBounds.width + newBounds.x < minExposedWidth)
        {
          newBounds.width = -newBounds.x + minExposedWidth;
        }
      }

      // Note that the user has moved/reshaped this component
      if (newBounds.x != bounds.x || newBounds.y != bounds.y)
      {
        _hasUserMoved = true;
      }
      if (newBounds.width != bounds.width || newBounds.height !=  bounds.height)
      {
        _hasUserReshaped = true;
      }    
      setBounds(newBounds.x, newBounds.y, newBounds.width, newBounds.height);
      revalidate();
      repaint();
    }
    super.mouseDragged(e);
  }

  /**
   * This method determines the cursor shape based on mouse's current position
   * and sets as cursor appropriately.
   * 
   * @param e The MouseEvent representing the mouse move event
   */
  private void adjustCursor(
    MouseEvent e)
  {
    // While a resize drag is active, the zone and cursor stay fixed even if the mouse strays off
    // the border.
    if ((_resizeState & ACTIVE) > 0)
    {
      return;
    }

    Insets oldInsets = getInsets();

    // The grab zone reaches 3 pixels past the insets on each side. Corners are tested first, so
    // they take both edges.
    Insets insets = new Insets(oldInsets.top + 3, oldInsets.left + 3, oldInsets.bottom + 3, oldInsets.right + 3);

    if (e.getY() <= insets.top)
    {
      if (e.getX() <= insets.left)
      {
        setResizeState(WEST_RESIZE + NORTH_RESIZE);
      }
      else if (e.getX() >= getSize().width - insets.right)
      {
        setResizeState(EAST_RESIZE + NORTH_RESIZE);
      }
      else
      {
        setResizeState(NORTH_RESIZE);
      }
    }
    else if (e.getY() >= getSize().height - insets.bottom)
    {
      if (e.getX() <= insets.left)
      {
        setResizeState(WEST_RESIZE + SOUTH_RESIZE);
      }
      else if (e.getX() >= getSize().width - insets.right)
      {
        setResizeState(EAST_RESIZE + SOUTH_RESIZE);
      }
      else
      {
        setResizeState(SOUTH_RESIZE);
      }
    }
    else
    {
      if (e.getX() <= insets.left)
      {
        setResizeState(WEST_RESIZE);
      }
      else if (e.getX() >= getSize().width - insets.right)
      {
        setResizeState(EAST_RESIZE);
      }
      else
      {
        setResizeState(0);
      }
    }

  }

  /**
   * This method is invoked when mouse moves over this component.
   * 
   * @param e The MouseEvent representing the mouse move
   */
  public void mouseMoved(
    MouseEvent e)
  {
    if (e.getSource() == this)
    {
      adjustCursor(e);
    }
    else if (e.getSource() == _titleBar && (_resizeState & ACTIVE) == 0 && _sizeState != MAXIMIZED)
    {
      setResizeState(MOVE);
    }
    super.mouseMoved(e);
  }

  /**
   * This method is invoked when mouse exits this NInternalFrame.
   * 
   * @param e The MouseEvent representing the mouse exit 
   */
  public void mouseExited(
    MouseEvent e)
  {
    if (e.getSource() == _titleBar)
    {
      if ((_resizeState & ACTIVE) == 0)
      {
        setResizeState(0);
      }
    }
    else if (e.getSource() == this)
    {
      adjustCursor(e);
    }
    super.mouseExited(e);
  }

  /**
   * Sets the size state of this component to maximized
   * 
   * @param fireEvents A Boolean indicating whether to fire events, if the
   * operation is not disallowed
   */
  public void maximize(
    boolean fireEvents)
  {
    if (fireEvents)
    {
      NWindowEvent e = new NWindowEvent(this, NWindowEvent.WINDOW_MAXIMIZING);
      processWindowEvent(e);
      if (e.isConsumed())
      {
        return;
      }
    }
    
    // Resize the internal frame to cover the desktop
    _preMaximizedState = _sizeState;
    // This must run before _sizeState changes, because what it records depends on the current
    // state.
    initializeRestoreBounds();
    _sizeState = MAXIMIZED;
    _hasUserReshaped = true;
    _maxIcon.setImage(_imageRestore, NRichLabel.ICON_NORMAL);
    _minIcon.setImage(_imageMin, NRichLabel.ICON_NORMAL);
    revalidate();

    if (fireEvents)
    {
      processWindowEvent(new NWindowEvent(this, NWindowEvent.WINDOW_MAXIMIZED));
    }
  }

  /**
   * Sets the size state of this component to minimized.  Unlike some user-interfaces,
   * the minimize operation for a NInternalFrame does not change the window ordering.
   * The window is reshaped only by shrinking its height, reducing to just the title
   * bar of the NInternalFrame.
   * 
   * @param fireEvents A Boolean specifying whether to generate NWindowEvents
   */
  public void minimize(
    boolean fireEvents)
  {
    if (fireEvents)
    {
      NWindowEvent e = new NWindowEvent(this, NWindowEvent.WINDOW_MINIMIZING);
      processWindowEvent(e);
      if (e.isConsumed())
      {
        return;
      }
    }
    
    initializeRestoreBounds();
    // This re-applies the restored bounds. NWindowLayout then cuts the height down to the title
    // bar because the state is MINIMIZED.
    this.setBounds(_restoredBounds);
    _sizeState = MINIMIZED;
    _hasUserReshaped = true;
    _minIcon.setImage(_imageRestore, NRichLabel.ICON_NORMAL);
    _maxIcon.setImage(_imageMax, NRichLabel.ICON_NORMAL);

    revalidate();

    if (fireEvents)
    {
      processWindowEvent(new NWindowEvent(this, NWindowEvent.WINDOW_MINIMIZED));
    }
  }

  /**
   * This method restores the NInternalFrame to the "RESTORED" state
   * (to the state it was prior to maximize/minimize).
   * 
   * @param fireEvents A Boolean specifying whether to generate NWindowEvents
   */
  public void restore(
    boolean fireEvents)
  {
    if (fireEvents)
    {
      NWindowEvent e = new NWindowEvent(this, NWindowEvent.WINDOW_RESTORING);
      processWindowEvent(e);
      if (e.isConsumed())
      {
        return;
      }
    }
    
    initializeRestoreBounds();
    // The state is set before setBounds so that reshape records these bounds as the new restored
    // bounds.
    _sizeState = RESTORED;
    _maxIcon.setImage(_imageMax, NRichLabel.ICON_NORMAL);
    _minIcon.setImage(_imageMin, NRichLabel.ICON_NORMAL);
    setBounds(_restoredBounds);
    
    revalidate();
    
    if (fireEvents)
    {
      processWindowEvent(new NWindowEvent(this, NWindowEvent.WINDOW_RESTORED));
    }
  }

  /**
   * Notifies the registered listeners that this window has been closed.
   */
  public void close()
  {
    processWindowEvent(new NWindowEvent(this,NWindowEvent.WINDOW_CLOSED));
  }

  /**
   * Returns the constant indicating the size state of this component
   * @return The constant indicating the size state of this component
   */
  public int getSizeState()
  {
    return _sizeState;
  }

  /**
   * This method will store all the restore-bounds in a class member variable (to be used
   * when the NInternalFrame is maximized/minimized).
   */
  private void initializeRestoreBounds()
  {
    // Nothing is recorded while the window has never been given bounds, so an all-zero rectangle
    // never becomes the restore target.
    if (getBounds() == null || getBounds().equals(new Rectangle(0, 0, 0, 0)))
      return;

    // The maximized location is the layout's negative border offset, so x and y are only captured
    // from a non-maximized window.
    if (_sizeState != MAXIMIZED)
    {
      _restoredBounds.x = this.getX();
      _restoredBounds.y = this.getY();
    }

    // If no size was ever recorded, the preferred size is used so a restore never produces an
    // empty window.
    if (_restoredBounds.height == 0 && _restoredBounds.width == 0)
    {
      _restoredBounds.height = getPreferredSize().height;
      _restoredBounds.width = getPreferredSize().width;
    }

    if (_sizeState == RESTORED)
    {
      _restoredBounds.height = getBounds().height;
      _restoredBounds.width = getBounds().width;
    }
    else if (_sizeState == MINIMIZED)
    {
      _restoredBounds.width = getBounds().width;

    }
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == _minIcon)
    {
      if (_sizeState == MINIMIZED)
      {
        restore(true);
      }
      else
      {
        minimize(true);
      }
    }

    // This is not an else-if of the minimize test, but a source can only equal one button, so at
    // most one branch runs.
    if (e.getSource() == _maxIcon)
    {
      if (_sizeState == MAXIMIZED)
      {
        // Un-maximizing goes back to minimized when the window was minimized before maximizing.
        // The flag is cleared first so this applies only once.
        if(_preMaximizedState == MINIMIZED)
        {
          _preMaximizedState = UNDEFINED;
          minimize(true);
        }
        else
          restore(true);
      }
      else
      {
        maximize(true);
      }
    }
    else if (e.getSource() == _closeIcon)
    {
      processWindowEvent(new NWindowEvent(this, NWindowEvent.WINDOW_CLOSING));
    }
  }

  /**
   * Sets the cursor of this component without changing the user's cursor.
   * A null cursor restores the cursor assigned by the user.
   * 
   * @param cursor The Cursor to display, or null for the user's cursor
   */
  private void setCursorInternal(
    Cursor cursor)
  {
    if (cursor == null)
    {
      super.setCursor(_userCursor);
    }
    else
    {
      super.setCursor(cursor);
    }
  }

  /**
   * Stores the cursor assigned by the user and displays it.
   * 
   * @param cursor The Cursor that the user is trying to assign to this NInternalFrame
   */
  public void setCursor(
    Cursor cursor)
  {
    // The user's cursor is kept separately so resize cursors can be dropped back to it.
    _userCursor = cursor;
    super.setCursor(cursor);
  }

  public String getSubComponent(
    Object subComponent)
  {
    // An empty string means the object is not one of this window's title-bar parts.
    String strReturn = "";
    
    if(subComponent == _closeIcon)
    {
      strReturn = "Close Button";
    }
    else if(subComponent == _minIcon)
    {
      strReturn = "Minimize Button";
    }
    else if(subComponent == _maxIcon)
    {
      strReturn = "Maximize Button";
    }
    else if(subComponent == _titleBar)
    {
      strReturn = "Titlebar";
    }
    
    return strReturn;
  }

  private void setResizeState(
    int state)
  {
    // A non-resizable window still accepts state 0 and MOVE, so title-bar dragging and cursor
    // reset keep working.
    if(_isResizable == false && state!=0 && (state & MOVE) == 0)
      return;
    
    _resizeState = state;
    // Both cursors are reset before the switch, so moving between zones never leaves a stale
    // resize cursor behind.
    _titleBar.setCursor(Cursor.getDefaultCursor());
    setCursorInternal(null);

    switch(_resizeState)
    {
      case NORTH_RESIZE:
        setCursorInternal(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        break;
       case SOUTH_RESIZE:
        setCursorInternal(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
        break;
      case EAST_RESIZE:
        setCursorInternal(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        break;
      case WEST_RESIZE:
        setCursorInternal(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
        break;
      case NORTH_RESIZE + WEST_RESIZE:
        setCursorInternal(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
        break;
      case SOUTH_RESIZE + EAST_RESIZE:
        setCursorInternal(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        break;
      case NORTH_RESIZE + EAST_RESIZE:
        setCursorInternal(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
        break;
      case SOUTH_RESIZE + WEST_RESIZE:
        setCursorInternal(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
        break;
      case MOVE:
        _titleBar.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        break;
      // States not listed, including 0, keep the reset cursors.
      default:
    }
  }

  /**
   * This method makes sure that the Point being dragged always stays inside the
   * parent of this component. If the Point is outside, the constrained Point is returned.
   * 
   * @param point The Point to be constrained.
   * @param source The Container whose coordinates the Point is in.
   * @return The constrained Point.
   */
  private Point constrainPoint(
    Point point,
    Container source)
  {
    Point originalPoint = point;
    Container parent = getParent();

    Point p = new Point(point.x, point.y);

    // This walks up from the event source to this window's parent, adding offsets to convert the
    // point into the parent's coordinates. The source must be this window or inside it.
    while (source != parent)
    {
      p.x += source.getLocation().x;
      p.y += source.getLocation().y;
      source = source.getParent();
    }

    if (p.x < 0)
    {
      // The point is shifted back by however far it lies outside the parent, in the source's own
      // coordinates.
      originalPoint.x -= p.x;
    }

    if (p.y < 0)
    {
      originalPoint.y -= p.y;
    }

    if (p.x > parent.getSize().width)
    {
      originalPoint.x -= p.x - parent.getSize().width;
    }

    if (p.y > parent.getSize().height)
    {
      originalPoint.y -= p.y - parent.getSize().height;
    }

    return originalPoint;
  }

  // Title bar buttons shown or hidden through the xal bridges.

  public void setClosable(boolean closable)
  {
    getCloseIcon().setVisible(closable);
  }

  public void setMinimizable(boolean minimizable)
  {
    getMinIcon().setVisible(minimizable);
  }

  public void setMaximizable(boolean maximizable)
  {
    getMaxIcon().setVisible(maximizable);
  }

  public NRichLabel getTitlebarIcon() {
    return _frameIcon;
  }
}
