package com.obnonor.client.component;

import com.obnonor.client.stylesheet.Style;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

/**
 * NWindowLayout lays out the children of a container holding NWindows.
 * The base pane is stretched across the whole container, popups are
 * given their preferred size, and each NWindow is sized and placed
 * according to its size state.
 */
public class NWindowLayout implements LayoutManager
{
  /**
   * This variable holds the base pane that is stretched across the container
   */
  private NPanel _basePane = null;

  /**
   * This method is invoked by the AWT Container's layout method when the container
   * is attempts to place each of its child components. It sizes and places the
   * base pane, the popups and the NWindows of the container.
   *
   * @param target The Container to be laid out.
   */
  public void layoutContainer(
    Container target)
  {
    // Set the entire area to display in
    Rectangle bounds = target.getBounds();
    Insets insets = target.getInsets();

    // Iterate through all visible components
    for (int i = 0; i < target.getComponentCount(); i++)
    {
      Component component = NPanel.getVisibleComponent(target, i);
      if (null != component)
      {
        // The base pane reference is set through a separate method.
        // Check to see if this component is the base pane.  If so, set its
        // bounds to take up the whole screen
        if (component == _basePane)
        {
          // The base pane fills the container inside its insets.
          component.setBounds(
            insets.left,
            insets.top,
            bounds.width - insets.left - insets.right,
            bounds.height - insets.top - insets.bottom);
        }
        else if (component instanceof NPopup)
        {
          // Reset the popup to its preferred size.
          component.setSize(component.getPreferredSize());
        }
        // Attempt to size/place each component based upon its layout attributes
        else if (component instanceof NWindow)
        {
          NWindow w = (NWindow)component;
          // A maximized window is shifted up and left by its border widths and enlarged by them,
          // so its border lies outside the container and its content fills it. Example: a 4-pixel
          // border gives location (-4,-4).
          int[] borderWidths = w.getBorder().getWidths();
          // If the NWindow component is set to MAXIMIZED, make sure
          // it is at position 0,0 on the parent component, and has
          // enough room to compensate for its native border widths
          if (w.getSizeState() == NWindow.MAXIMIZED)
          {
            w.setLocation(
              0 - borderWidths[Style.left],
              0 - borderWidths[Style.top]);
            w.setSize(
              bounds.width + borderWidths[Style.left] + borderWidths[Style.right],
              bounds.height + borderWidths[Style.top] + borderWidths[Style.bottom]);
          }
          // If the NWindow component is set to MINIMIZED, set its
          // vertical height to be at its preferred minimum, and compensate
          // for borders...
          else if (w.getSizeState() == NWindow.MINIMIZED)
          {
            Dimension titleSize = w.getTitleBar().getPreferredSize();
            int height = titleSize.height + borderWidths[Style.top] + borderWidths[Style.bottom];
            // A minimized window keeps its width and shrinks to its title bar plus top and bottom
            // borders.
            w.setSize(w.getSize().width, height);
          }
          else
          {
            // If the NWindow has not yet been reshaped,
            // give it its preferred size (borders are not
            // compensated for here).
            // If the NWindow has not been moved and is centered,
            // place it in the center of its parent component
            if (!w.hasUserReshaped())
            {
              Dimension d = w.getPreferredSize();
              w.setSize(d);
              if (!w.hasUserMoved())
              {
                if (w.isCentered())
                {
                  w.setLocation(Math.max(0, (bounds.width - w.getBounds().width) / 2),
                                Math.max(0, (bounds.height - w.getBounds().height) / 2));
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Sets the base pane for this container.  This is used to know exactly
   * what component to stretch across the whole area of a container.
   * 
   * @param basePane The NPanel to set as the base pane for this container
   */
  public void setBasePane(
    NPanel basePane)
  {
    _basePane = basePane;
  }

  /**
   * This method is invoked by the AWT Container's getMinimumSize() method when the container
   * goes calculate its minimum-size.
   *
   * @param container The Container to be laid out.
   */
  public Dimension minimumLayoutSize(
    Container container)
  {
    // Just return an empty dimension
    return new Dimension(0, 0);
  }

  /**
   * This method is invoked by the AWT Container's getPreferredSize() method when the container
   * goes calculate its preferred-size.
   *
   * @param container The Container to be laid out.
   */
  public Dimension preferredLayoutSize(
    Container container)
  {
    // Just return an empty dimension
    return new Dimension(0, 0);
  }

  /**
   * This is called by the AWT Container's remove() method when the user removes
   * a component. Nothing needs to be done here.
   *
   * @param component The Component to be removed.
   */
  public void removeLayoutComponent(
    Component component)
  {

  }

  public void addLayoutComponent(
    String string,
    Component component)
  {
  }

  public void addLayoutComponent(
    Component component,
    Object object)
  {
  }
}
