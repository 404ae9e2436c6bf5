/*
 * Sizes and places the parts of an NScrollPane: a viewport, optional row and column headers,
 * vertical and horizontal scrollbars, and two corner panels. Parts are registered by string key
 * into one field per slot and cleared by identity. The preferred, minimum and layout passes each
 * first copy the pane's current scrollbar policies into the shared policy fields, so those fields
 * reflect the most recent pass. When the pane reports isTextAreaOrView, the view's size is asked
 * for at a given width, so taking width away for a vertical scrollbar can change the view's height
 * and therefore whether a scrollbar is needed.
 */
package com.obnonor.client.component.scrollpane;

import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NScrollbar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

public class NScrollPaneLayout implements LayoutManager
{
  protected NViewport viewport;
  protected NScrollbar vsb;
  protected NScrollbar hsb;
  protected NViewport colHead;
  protected NViewport rowHead;
  protected NPanel lowerRight;
  protected NPanel upperRight;
  protected int vsbPolicy = NScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
  protected int hsbPolicy = NScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
  
  /**
   * Keeps each slot to one component: a different earlier occupant is removed from its parent,
   * while re-adding the same component removes nothing. The caller stores the returned component.
   */
  private NPanel addSingletonComponent(NPanel oldComponent, NPanel newComponent)
  {
    if (oldComponent != null) {
	  if (oldComponent != newComponent)  {
	    Container parent = oldComponent.getParent();
	    parent.remove(oldComponent);
	  }
    }
    
    return newComponent;
  }

  public void addLayoutComponent(String key, Component component)
  {
    // Every part must be an NPanel, and each branch also casts to the slot's own type, so a wrong
    // component type fails with a ClassCastException; any key not listed below throws
    // IllegalArgumentException.
    NPanel panel = (NPanel)component;
    if (key.equals(NScrollPane.VIEWPORT))
      {
	viewport = (NViewport)addSingletonComponent(viewport, panel);
      }
    else if (key.equals(NScrollPane.VERTICAL_SCROLLBAR))
      {
	vsb = (NScrollbar)addSingletonComponent(vsb, panel);
      }
    else if (key.equals(NScrollPane.HORIZONTAL_SCROLLBAR))
      {
	hsb = (NScrollbar)addSingletonComponent(hsb, panel);
      }
    else if (key.equals(NScrollPane.ROW_HEADER))
      {
	rowHead = (NViewport)addSingletonComponent(rowHead, panel);
      }
    else if (key.equals(NScrollPane.COLUMN_HEADER))
      {
	colHead = (NViewport)addSingletonComponent(colHead, panel);
      }
    else if (key.equals(NScrollPane.LOWER_RIGHT_CORNER))
      {
	lowerRight = addSingletonComponent(lowerRight, panel);
      }
    else if (key.equals(NScrollPane.UPPER_RIGHT_CORNER))
      {
	upperRight = addSingletonComponent(upperRight, panel);
      }
    else
      {
	throw new IllegalArgumentException("invalid layout key " + key);
      }
  }

  public void removeLayoutComponent(Component component)
  {
    // Matches by identity and clears only the first matching slot; a component held in no slot is
    // ignored.
    if (component == viewport)
      {
	viewport = null;
      }
    else if (component == vsb)
      {
	vsb = null;
      }
    else if (component == hsb)
      {
	hsb = null;
      }
    else if (component == rowHead)
      {
	rowHead = null;
      }
    else if (component == colHead)
      {
	colHead = null;
      }
    else if (component == lowerRight)
      {
	lowerRight = null;
      }
    else if (component == upperRight)
      {
	upperRight = null;
      }
  }

  public Dimension preferredLayoutSize(Container container)
  {
    NScrollPane pane;
    Insets insets;
    int width;
    int height;
    Dimension extentSize = null;
    Dimension viewSize = null;
    int sbWidth = 0;

    pane = (NScrollPane)container;
    vsbPolicy = pane.getVerticalScrollBarPolicy();
    hsbPolicy = pane.getHorizontalScrollBarPolicy();
    insets = container.getInsets();
    width = insets.left + insets.right;
    height = insets.top + insets.bottom;

    if (viewport != null)
      {
      // Width-dependent content: the width to lay out at is the pane's set preferred width, or its
      // current bounds width when that is -1 and positive, minus the horizontal insets.
      if (pane.isTextAreaOrView()) {
	    sbWidth = 0;
	    int setValue = pane.getSetPreferredWidth();
	    if (setValue == -1) {
		  Rectangle bounds = pane.getBounds();
          if (bounds.width > 0) setValue = bounds.width;
	    }
	    setValue = setValue - (insets.left + insets.right);
        // With the scrollbar always shown, the view is measured at the width left beside it, e.g.
        // 200 preferred minus 4 of insets minus a 16 wide bar gives 180.
        if (vsbPolicy == NScrollPane.VERTICAL_SCROLLBAR_ALWAYS) {
		  sbWidth = vsb.getPreferredSize().width;
          setValue = setValue - sbWidth;
          extentSize = viewport.getPreferredSize(setValue);
          viewSize = viewport.getViewSize(setValue);
	    } else if (vsbPolicy == NScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED) {
		  extentSize = viewport.getPreferredSize(setValue);
		  viewSize = viewport.getViewSize(setValue);
          // if the view is taller than the extent, recompute with room
          // left for the vertical scrollbar
          if (viewSize.height > extentSize.height) {
              sbWidth = vsb.getPreferredSize().width;
              setValue = setValue - sbWidth;
              extentSize = viewport.getPreferredSize(setValue);
              viewSize = viewport.getViewSize(setValue);
          }
	    } else {
		  extentSize = viewport.getPreferredSize(setValue);
          viewSize = viewport.getViewSize(setValue);
	    }
        // The bar's width is added back so the result covers the whole pane width; the scrollbar
        // checks further down subtract sbWidth again so the bar is not counted twice.
        extentSize.width += sbWidth;
        viewSize.width += sbWidth;
	  } else {
	    extentSize = viewport.getPreferredSize();
        viewSize = viewport.getViewSize();
	  }
      }

    if (extentSize !=null)
      {
	width += extentSize.width;
	height += extentSize.height;
      }

    // A row header sits beside the viewport, so it adds width and only raises the height to its
    // own if taller.
    if ((rowHead != null) && rowHead.isVisible())
      {
	width += rowHead.getPreferredSize().width;
	height = Math.max(rowHead.getPreferredSize().height, height);
      }

    // A column header sits above or below, so it adds height and only raises the width.
    if ((colHead != null) && colHead.isVisible())
      {
	height += colHead.getPreferredSize().height;
	width = Math.max(colHead.getPreferredSize().width, width);
      }


    if ((vsb != null) && (vsbPolicy != NScrollPane.VERTICAL_SCROLLBAR_NEVER))
      {
	if ((vsbPolicy == NScrollPane.VERTICAL_SCROLLBAR_ALWAYS) ||
	    pane.getLeaveRoomForVerticalScrollBar())
	  {
	    // When sbWidth was already added above this adds zero, e.g. 16 - 16; when the bar was not
	    // reserved for width-dependent content, sbWidth is 0 and the full bar width is added.
	    width += vsb.getPreferredSize().width - sbWidth;
	  }

	else if ((viewSize != null) && (extentSize != null) &&
                (viewSize.height > extentSize.height))
	  {
	    width += vsb.getPreferredSize().width - sbWidth;
	  }
      }

    if ((hsb != null) && (hsbPolicy != NScrollPane.HORIZONTAL_SCROLLBAR_NEVER))
      {
	if (hsbPolicy == NScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS)
	  {
	    height += hsb.getPreferredSize().height;
	  }

	else if ((viewSize != null) && (extentSize != null) &&
		 (viewSize.width > extentSize.width))
	  {
	    height += hsb.getPreferredSize().height;
	  }
      }

    return (new Dimension(width, height));
  }

  /**
   * Unlike the preferred size, this counts any scrollbar whose policy is not NEVER, whether or not
   * the content overflows.
   */
  public Dimension minimumLayoutSize(Container container)
  {
    NScrollPane pane = (NScrollPane)container;
    vsbPolicy = pane.getVerticalScrollBarPolicy();
    hsbPolicy = pane.getHorizontalScrollBarPolicy();

    Insets insets = container.getInsets();
    int width = insets.left + insets.right;
    int height = insets.top + insets.bottom;
    Dimension extentSize;

    if (viewport != null)
      {
	extentSize = viewport.getMinimumSize();
	width += extentSize.width;
	height += extentSize.height;
      }

    if ((rowHead != null) && rowHead.isVisible())
      {
	extentSize = rowHead.getMinimumSize();
	width += extentSize.width;
	height = Math.max(height, extentSize.height);
      }

    if ((colHead != null) && colHead.isVisible())
      {
	extentSize = colHead.getMinimumSize();
	width = Math.max(width, extentSize.width);
	height += extentSize.height;
      }

    if ((vsb != null) && (vsbPolicy != NScrollPane.VERTICAL_SCROLLBAR_NEVER))
      {
	extentSize = vsb.getMinimumSize();
	width += extentSize.width;
	height = Math.max(height, extentSize.height);
      }

    if ((hsb != null) && (hsbPolicy != NScrollPane.HORIZONTAL_SCROLLBAR_NEVER))
      {
	extentSize = hsb.getMinimumSize();
	width = Math.max(width, extentSize.width);
	height += extentSize.height;
      }

    return (new Dimension(width, height));
  }

  public void layoutContainer(Container container)
  {
    NScrollPane pane = (NScrollPane)container;
    vsbPolicy = pane.getVerticalScrollBarPolicy();
    hsbPolicy = pane.getHorizontalScrollBarPolicy();

    // Children are placed in the pane's own coordinates, so only its width and height are kept and
    // the origin becomes the top-left inset.
    Rectangle bounds = pane.getBounds();
    bounds.x = bounds.y = 0;

    Insets insets = container.getInsets();

    bounds.x = insets.left;
    bounds.y = insets.top;
    bounds.width -= (insets.left + insets.right);
    bounds.height -= (insets.top + insets.bottom);


    Rectangle colHeadBounds = new Rectangle(0, bounds.y, 0, 0);

    if ((colHead != null) && colHead.isVisible())
      {
	int colHeadHeight = colHead.getPreferredSize().height;
	// A bottom header takes the last strip of the area and a top header the first; either way the
	// viewport loses its height.
	if (pane._isColumnHeaderBottom) {
      // place the column header along the bottom edge
      colHeadBounds.y = bounds.y + bounds.height - colHeadHeight;
      colHeadBounds.height = colHeadHeight;
      bounds.height -= colHeadHeight;
    } else {
      colHeadBounds.height = colHeadHeight;
      bounds.y += colHeadHeight;
      bounds.height -= colHeadHeight;
    }
      }

    Rectangle rowHeadBounds = new Rectangle(0, 0, 0, 0);

    // The row header takes a strip on the left edge, pushing the viewport to the right.
    if ((rowHead != null) && rowHead.isVisible())
      {
	int w = rowHead.getPreferredSize().width;
	rowHeadBounds.width = w;
	bounds.width -= w;
	rowHeadBounds.x = bounds.x;
	bounds.x += w;
      }

    Dimension extentSize = (viewport != null) ? viewport.toViewCoordinates(bounds.getSize()) : new Dimension(0, 0);
    Component view = (viewport!=null) ? viewport.getView() : null;
    Dimension viewSize = null;

    if (pane.isTextAreaOrView())
      {
        int sbWidth = 0;
        int setValue = pane.getSetPreferredWidth();
        if (setValue == -1) {
          Rectangle bound = pane.getBounds();
          if (bound.width > 0) setValue = bound.width;
        }
        setValue = setValue - (insets.left + insets.right);
        // Width-dependent content is measured here against the extent already computed; in the
        // AS_NEEDED branch sbWidth is 0, so the first measurement uses the full width and only a
        // view taller than the extent is measured again at the narrower width.
        if ((vsbPolicy == NScrollPane.VERTICAL_SCROLLBAR_ALWAYS) && (vsb != null)) {
          setValue = setValue - vsb.getPreferredSize().width;
          viewSize = viewport.getViewSize(setValue);
        } else if ((vsbPolicy == NScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED) && (vsb != null)) {
          setValue = setValue - sbWidth;
          viewSize = viewport.getViewSize(setValue);
          // if the view is taller than the extent, recompute with room
          // left for the vertical scrollbar
          if (viewSize.height > extentSize.height) {
            setValue = setValue - vsb.getPreferredSize().width;
            viewSize = viewport.getViewSize(setValue);
          }
        } else if (viewport != null) {
          viewSize = viewport.getViewSize(setValue);
        }

      }
    else
      {
        viewSize = (view != null) ? view.getPreferredSize() : new Dimension(0, 0);
      }

    Rectangle vsbBounds = new Rectangle(0, bounds.y, 0, 0);

    boolean vsbNeeded;
    if (vsbPolicy == NScrollPane.VERTICAL_SCROLLBAR_ALWAYS)
      {
	vsbNeeded = true;
      }

    else if (vsbPolicy == NScrollPane.VERTICAL_SCROLLBAR_NEVER)
      {
	vsbNeeded = false;
      }

    else
      {
	// AS_NEEDED: the bar is shown only when the view is taller than the visible extent.
	vsbNeeded = (viewSize.height > extentSize.height);
      }



    if ((vsb != null) && (vsbNeeded))
      {
	adjustForVSB(true, bounds, vsbBounds);
	// The extent is recomputed after the bar takes its width, so the horizontal decision below
	// sees the narrower area.
	extentSize = viewport.toViewCoordinates(bounds.getSize());
      }

    Rectangle hsbBounds = new Rectangle(bounds.x, 0, 0, 0);

    boolean hsbNeeded;
    if (hsbPolicy == NScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS)
      {
	hsbNeeded = true;
      }

    else if (hsbPolicy == NScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
      {
	hsbNeeded = false;
      }

    else
      {
	hsbNeeded = (viewSize.width > extentSize.width);
      }



    if ((hsb != null) && (hsbNeeded))
      {
	adjustForHSB(true, bounds, hsbBounds);
	// With the header at the bottom, the scrollbar goes below it: for area top 0, height 400,
	// header 20 and bar 16, the header moves from y 380 to 364 and the bar from 364 to 380.
	if (pane._isColumnHeaderBottom) {
	  colHeadBounds.y = hsbBounds.y;
	  hsbBounds.y += colHeadBounds.height;
	}
	if (vsb != null) {
	  // Adding the horizontal bar shortened the viewport, so an AS_NEEDED vertical bar that was
	  // not needed is checked again against the shorter extent.
	  if (! vsbNeeded) {
	    if (vsbPolicy != NScrollPane.VERTICAL_SCROLLBAR_NEVER) {
	      extentSize = viewport.toViewCoordinates(bounds.getSize());
	      vsbNeeded = viewSize.height > extentSize.height;
	      if (vsbNeeded) {
		adjustForVSB(true, bounds, vsbBounds);
	      }
	    }
	  }
	}
      }

    if (viewport != null) {
      viewport.setBounds(bounds);
    }

    // Scrollbars and headers are stretched to the viewport's final span only now, after both bars
    // have taken their share.
    vsbBounds.height = bounds.height;
    hsbBounds.width = bounds.width;

    rowHeadBounds.height = bounds.height;
    rowHeadBounds.y = bounds.y;

    colHeadBounds.width = bounds.width;
    colHeadBounds.x = bounds.x;

    if (rowHead!=null) {
      rowHead.setBounds(rowHeadBounds);
    }
    if (colHead!=null) {
      colHead.setBounds(colHeadBounds);
    }

    displayScroller(hsb, hsbBounds, hsbNeeded);
    displayScroller(vsb, vsbBounds, vsbNeeded);

    if (lowerRight != null) {
      // The corner fills the gap where the two bars meet; if either bar was not needed, its width
      // or height is still 0, so the corner gets no area.
      lowerRight.setBounds(vsbBounds.x, hsbBounds.y, vsbBounds.width, hsbBounds.height);
    }
    if (upperRight != null) {
      // This corner lines up with the column header's row, at the top or at the bottom, and takes
      // the width of the vertical bar.
      upperRight.setBounds(vsbBounds.x, colHeadBounds.y, vsbBounds.width, colHeadBounds.height);
    }
  }

  /**
   * A scroller that is not needed is only hidden, and its bounds are left as they were.
   */
  private void displayScroller(NPanel scroller, Rectangle bounds, boolean needed)
  {
    if (scroller != null)
      {
	if (needed)
	  {
	    scroller.setVisible(true);
	    scroller.setBounds(bounds);
	  }

	else
	  {
	    scroller.setVisible(false);
	  }
      }
  }

  /**
   * When b is true, takes the bar's preferred width off the right of bounds and places the bar
   * there, e.g. x 10 and width 300 with a 16 wide bar leaves width 284 and puts the bar at x 294;
   * when b is false nothing is changed.
   */
  private void adjustForVSB(boolean b, Rectangle bounds, Rectangle adjustBounds)
  {
    int width = vsb.getPreferredSize().width;

    if (b)
      {
	bounds.width -= width;
	adjustBounds.width = width;
	adjustBounds.x = bounds.x + bounds.width;
      }
  }

  /**
   * When b is true, takes the bar's preferred height off the bottom of bounds and places the bar
   * in that strip; the bar's width is set later by layoutContainer.
   */
  private void adjustForHSB(boolean b, Rectangle bounds, Rectangle adjustBounds)
  {
    int height = hsb.getPreferredSize().height;

    if (b)
      {
	bounds.height -= height;
	adjustBounds.y = bounds.y + bounds.height;
	adjustBounds.height = height;
      }

  }

}
