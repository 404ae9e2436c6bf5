package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
********************************************************************************
* This is a split pane - it allows users to split two components an
* easily resize them.
********************************************************************************
**/

public class NSplitter extends NPanel implements LayoutManager, ActionListener
{

  /**
  * The name of the property that occurs when _splitPercentage changes.
  **/
  public static final String PROPERTY_SPLIT_PERCENTAGE = "split-percentage";

  /**
  * Values of _orientation:
  **/
  public static final int VERTICAL   = 1;
  public static final int HORIZONTAL = 2;

  /**
  * Indicates the orientation of the splitter.
  **/
  private int _orientation = VERTICAL;


  /**
  * This is the drag bar that will allow users to change the size.
  **/
  private NButton _dragBar;

  /**
  * Locks the components at 100/0 or 0/100
  **/
  private NButton _lockLeftButton;
  private NButton _lockRightButton;


  /**
  * The listeners that are listening for changes to _splitPercentage
  **/
  private Vector _adjustmentListeners = new Vector();


  /**
  * Keep track of the left and right components.
  **/
  private Component _leftComponent;
  private Component _rightComponent;


  /**
  * The thickness of the drag bar in pixels
  **/
  private static final int BAR_THICKNESS = 6;
  private int _barThickness = BAR_THICKNESS;

  /**
  * The percentage split of the splitpane. Goes from 0.0 completely
  * to the left (top) to 1.0 all the way to the right (bottom).
  **/
  private float _splitPercentage = .5f;

  /**
  * _isResizing is true if the user is currently resizing the split
  * pane and false if not.
  **/
  private boolean _isResizing = false;

  /**
  ******************************************************************************
  * This is the constructor for the Splitter class.
  *
  * @param c
  ******************************************************************************
  **/
  public NSplitter(ApplicationContext c)
  {
    super(c);

    // Set up the layout manager.
    this.setLayout(this);


    // Create the drag bar
    _dragBar = new NButton(c);
    // The splitter gets the bar's mouse events; each handler checks the event source to tell them
    // from its own.
    _dragBar.addMouseListener(this);
    _dragBar.addMouseMotionListener(this);
    _dragBar.setLayout(new BorderLayout());

    // create the lock buttons
    _lockLeftButton = new NButton(c);
    // The East/West placement matches the default VERTICAL orientation and must agree with
    // setOrientation.
    _dragBar.add(_lockLeftButton, "East");

    _lockRightButton = new NButton(c);
    _dragBar.add(_lockRightButton, "West");


    _lockLeftButton.addActionListener(this);
    _lockRightButton.addActionListener(this);

    // Add the drag bar
    this.add(_dragBar);
  }

  public NButton getDragBar()
  {
    return _dragBar;
  }


  public NButton getLockLeftButton()
  {
    return _lockLeftButton;
  }


  public NButton getLockRightButton()
  {
    return _lockRightButton;
  }


  public void actionPerformed(ActionEvent e)
  {
    // The lock buttons snap the split fully to one end; the listener list is not notified here,
    // only the property change.
    if (e.getSource() == _lockLeftButton)
      setSplitPercentage(0.0f);
    else if (e.getSource() == _lockRightButton)
      setSplitPercentage(1.0f);
  }


  ////////////////////////////////////////////////////////////////////////
  //
  //   Sets the orientation and repositions the lock buttons.
  //
  ////////////////////////////////////////////////////////////////////////

  public void setOrientation(int orientation)
  {
    // Setting the same orientation is a no-op; otherwise the lock buttons move to the sides of the
    // bar that face along the split.
    if (_orientation == orientation)
        return;

    _orientation = orientation;

    if (_orientation == VERTICAL)
    {
       // Adding a component that is already in the bar moves it into the new border slot.
       _dragBar.add(_lockLeftButton, "East");
       _dragBar.add(_lockRightButton, "West");
    }
    else
    {
       _dragBar.add(_lockLeftButton, "North");
       _dragBar.add(_lockRightButton, "South");

    }

    this.revalidate();
    this.repaint();
  }



  /**
  ******************************************************************************
  * Get the orientation
  *
  * @return
  ******************************************************************************
  **/
  public int getOrientation()
  {
    return _orientation;
  }



  /**
  ******************************************************************************
  * Set the split percentage that determines how big the top and bottom
  * panels will be.
  *
  * @param percentage
  ******************************************************************************
  **/
  public void setSplitPercentage(float percentage)
  {
    // The old value is kept so the property change event carries both values; the new one is
    // clamped to 0..1 before firing.
    float oldPercentage = _splitPercentage;
    _splitPercentage = percentage;

    // Make sure percentage isn't too big
    _splitPercentage = Math.min(_splitPercentage, 1.00f);
    _splitPercentage = Math.max(_splitPercentage, 0.00f);

    fire11PropertyChange(PROPERTY_SPLIT_PERCENTAGE,
                        new Float(oldPercentage),
                        new Float(_splitPercentage));

    this.revalidate();
    this.repaint();
  }



  /**
  ******************************************************************************
  * Get the split percentage that determines how big the top and bottom
  * panels will be.
  *
  * @return the split percentage
  ******************************************************************************
  **/
  public float getSplitPercentage()
  {
    return _splitPercentage;
  }

  /**
  ******************************************************************************
  * Get the left/top component.
  *
  * @return the left/top component.
  ******************************************************************************
  **/
  public Component getLeftComponent()
  {
    return _leftComponent;
  }



  /**
  ******************************************************************************
  * Get the right/bottom component.
  *
  * @return the right/bottom component.
  ******************************************************************************
  **/
  public Component getRightComponent()
  {
    return _rightComponent;
  }



  /**
  ******************************************************************************
  * Set the left/top component.
  *
  * @param leftComponent
  ******************************************************************************
  **/
  public void setLeftComponent(Component leftComponent)
  {
    // If the _leftComponent isn't null, remove it.
    if (_leftComponent != null)
      this.remove(_leftComponent);

    _leftComponent = leftComponent;

    if (_leftComponent != null)
      this.add(_leftComponent);
  }



  /**
  ******************************************************************************
  * Set the right/bottom component.
  *
  * @param rightComponent
  ******************************************************************************
  **/
  public void setRightComponent(Component rightComponent)
  {
    // If the _rightComponent isn't null, remove it.
    if (_rightComponent != null)
      this.remove(_rightComponent);

    _rightComponent = rightComponent;

    if (_rightComponent != null)
      this.add(_rightComponent);
  }




  /**
  ******************************************************************************
  * Calculate the coordinates of the drag bar based on our current state
  * and return the coordinates as a Rectangle
  *
  * @return the coordinates of the drag bar.
  ******************************************************************************
  **/
  private Rectangle getBarRect()
  {
    return getBarRect(_splitPercentage);
  }
  protected Rectangle getBarRect(float splitPos)
  {
    Insets i = getInsets();
    Rectangle r = getBounds();

    Rectangle retVal = null;

    int adjustedHeight = r.height - i.top - i.bottom;
    int adjustedWidth = r.width - i.left - i.right;

    // A preferred width set on the drag bar overrides the default thickness, for both
    // orientations; the value is cached for preferredLayoutSize.
    if(_dragBar.isPreferredWidthSet())
      _barThickness = _dragBar.getPreferredSize().width;
    else
      _barThickness = BAR_THICKNESS;

    if (_orientation == VERTICAL)
    {
      // Keep the bar inside the insets
      retVal = new Rectangle(i.left,
                             (int) (((adjustedHeight) * splitPos) - (_barThickness / 2) + i.top),
                             r.width - i.left - i.right, _barThickness);
      if(retVal.y < i.top)
           retVal.y = i.top;
      if(retVal.y+_barThickness > r.height-i.bottom)
           retVal.y = r.height-_barThickness-i.bottom;
    }
    else
    {
      // Keep the bar inside the insets
      retVal = new Rectangle((int) (((adjustedWidth) * splitPos) - (_barThickness / 2) + i.left),
                              i.top, _barThickness, r.height - i.top - i.bottom);
      if(retVal.x < i.left)
          retVal.x = i.left;
      if(retVal.x+_barThickness > r.width-i.right)
          retVal.x = r.width-_barThickness-i.right;

    }

    return retVal;
  }

  public void mousePressed(MouseEvent e)
  {

    // Only handle unconsumed events.
    if (e.isConsumed())
      return;


    // If the user left clicked on the _dragBar
    if (e.getSource() == _dragBar && isLeftMouseButton(e))
    {
      // Set _isResizing to true
      _isResizing = true;

      // Calculate local coordinates of the bar
      Point pt = e.getPoint();
      Rectangle r = _dragBar.getBounds();
      // Turns the bar-relative press point into splitter coordinates with the insets removed, the
      // form drawDragOutline expects.
      pt.x += r.x - getInsets().left;
      pt.y += r.y - getInsets().top;

      this.drawDragOutline(pt);
    }

    super.mousePressed(e);
  }


  public void mouseReleased(MouseEvent e)
  {
    // If the resize box was released and we were resizing,
    // update the _splitPercentage and turn resizing off.
    if (e.getSource() == _dragBar && _isResizing)
    {
      Rectangle barRect = _dragBar.getBounds();
      _isResizing = false;

      Rectangle r = this.getBounds();

      float newPos = _splitPercentage;
      Insets i = this.getInsets();

      if (_orientation == VERTICAL)
        newPos = (e.getY() - i.top + barRect.y) / ((float) (r.height - i.top - i.bottom));
      else if (_orientation == HORIZONTAL)
        newPos = (e.getX() - i.left + barRect.x) / ((float) (r.width - i.left - i.right));

      this.setSplitPercentage(newPos);
      // The listener value is the percentage times 100, so 0.5 is sent as 50; this is the final
      // event, marked false.
      processAdjustmentEvent(new NAdjustmentEvent(this, _splitPercentage * 100, false));
    }

    super.mouseReleased(e);
  }



  public void mouseEntered(MouseEvent e)
  {
    // Change the cursor to north-south-resize to emphasis user that they
    // can resize.
    if (_orientation == VERTICAL)
      _dragBar.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
    else
      _dragBar.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));

    super.mouseEntered(e);
  }



  public void mouseExited(MouseEvent e)
  {
    // Restore the cursor back to the normal arrow cursor.
    _dragBar.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

    super.mouseExited(e);
  }


  public void mouseDragged(MouseEvent e)
  {
    // If the user clicked on the resize handle, move the split
    // position along with the drag.
    if (e.getSource() == _dragBar && _isResizing)
    {
      Point p = e.getPoint();
      Rectangle r = _dragBar.getBounds();
      p.x += r.x - getInsets().left;
      p.y += r.y - getInsets().top;

      this.drawDragOutline(p);

      // Intermediate event during a drag, marked true; it uses the percentage just set by
      // drawDragOutline.
      processAdjustmentEvent(new NAdjustmentEvent(this, _splitPercentage * 100, true));
    }

    super.mouseDragged(e);
  }




  /**
   * Despite the name, this draws no outline: it moves the split live by converting an
   * inset-relative point into a fraction clamped to 0..1.
   */
  private void drawDragOutline(Point localCoords)
  {
    Rectangle r = this.getBounds();
    Insets i = this.getInsets();

    float newPos = _splitPercentage;

    if (_orientation == VERTICAL)
      newPos = (float) localCoords.y / (float)(r.height - i.bottom - i.top);
    else if (_orientation == HORIZONTAL)
      newPos = (float) localCoords.x / (float)(r.width - i.left - i.right);

    // Make sure newPos isn't too big
    newPos = Math.min(newPos, 1.00f);
    // Make sure newPos isn't too small
    newPos = Math.max(newPos, 0.00f);

    this.setSplitPercentage(newPos);
  }






  public void addAdjustmentListener(NAdjustmentListener l)
  {
    if (l == null)
      return;

    // Duplicates and null are ignored, so a listener is notified at most once per event.
    synchronized (_adjustmentListeners)
    {
      if (!_adjustmentListeners.contains(l))
        _adjustmentListeners.addElement(l);
    }
  }


  public void removeAdjustmentListener(NAdjustmentListener l)
  {
    if (l == null)
      return;

    synchronized (_adjustmentListeners)
    {
      _adjustmentListeners.removeElement(l);
    }
  }


  protected void processAdjustmentEvent(NAdjustmentEvent e)
  {
    // Listeners run while the list lock is held, so a listener that adds or removes listeners from
    // another thread blocks until the loop ends.
    synchronized (_adjustmentListeners)
    {
      for (int i = 0; i < _adjustmentListeners.size(); i++)
      {
        NAdjustmentListener l = (NAdjustmentListener) _adjustmentListeners.elementAt(i);
        l.adjustmentValueChanged(e);
      }
    }
  }




  ////////////////////////////////////////////////////////////////////////////////
  //
  // Override the LayoutManager methods of splitPane
  //
  ////////////////////////////////////////////////////////////////////////////////

  public void addLayoutComponent(String name, Component comp) { }
  public void removeLayoutComponent(Component comp) { }


  public void layoutContainer(Container parent)
  {
    // Get information on the layout of our component
    Rectangle r = this.getBounds();
    Insets i = this.getInsets();

    // Get the coordinates of the drag bar
    Rectangle barRect = getBarRect();

    // Set the boundaries for the drag bar
    _dragBar.setBounds(barRect.x, barRect.y, barRect.width, barRect.height);

    if (_orientation == VERTICAL)
    {
      // The left/top component fills from the insets to the bar and the right/bottom one from the
      // bar's far edge to the insets, so neither overlaps the bar.
      if (_leftComponent != null)
        _leftComponent.setBounds(i.left, i.top,
                                 r.width - i.right - i.left,
                                 barRect.y - i.top);

      if (_rightComponent != null)
        _rightComponent.setBounds(i.left, barRect.y + barRect.height,
                                  r.width - i.right - i.left,
                                  r.height - i.bottom - (barRect.y + barRect.height));
    }

    else if (_orientation == HORIZONTAL)
    {
      if (_leftComponent != null)
        _leftComponent.setBounds(i.left, i.top,
                                barRect.x - i.left,
                                r.height - i.top - i.bottom);

      if (_rightComponent != null)
        _rightComponent.setBounds(barRect.x + barRect.width, i.top,
                                  r.width - (barRect.x + barRect.width) - i.right,
                                  r.height - i.top - i.bottom);
    }
  }


  public Dimension minimumLayoutSize(Container parent)
  {
    // Fixed minimum, whatever the children's minimum sizes are.
    return new Dimension(10, 10);
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    Dimension d = new Dimension(0, 0);
    Dimension leftDim = new Dimension(0, 0);
    Dimension rightDim = new Dimension(0, 0);

    if (_leftComponent != null)
      leftDim = _leftComponent.getPreferredSize();

    if (_rightComponent != null)
      rightDim = _rightComponent.getPreferredSize();

    if (_orientation == VERTICAL)
    {
      // Uses the last cached thickness, which is only refreshed when getBarRect runs during
      // layout.
      d.height = leftDim.height + rightDim.height + _barThickness;
      d.width = Math.max(leftDim.width, rightDim.width);
    }
    else
    {
      d.width = leftDim.width + rightDim.width + _barThickness;
      d.height = Math.max(leftDim.height, rightDim.height);
    }

    return d;
  }

  public boolean isResizing()
  {
    return _isResizing;
  }
}
