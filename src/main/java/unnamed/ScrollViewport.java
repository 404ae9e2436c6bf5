package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Vector;

/**
 * A container that shows a single component in a scrollable manner.
 * The scroll position corresponds to the negated location of the viewed
 * component relative to this viewport.
 */
public class ScrollViewport extends StyledContainer implements ComponentListener {
	
	// The component that is exposed through the viewport
	private Component viewed;
	
	/**
	 * Only read by syncToView when no tracked component is set; cleared by scrollTo with asTarget.
	 */
	private boolean needsAdjust;
	
	/**
	 * Listeners notified when the view changes
	 */
	protected Vector listeners = new Vector();
	
	/**
	 * Construct a viewport
	 *
	 * @param ctx - a client context
	 */
	public ScrollViewport(ClientContext ctx) {
		super(ctx);
		setLayout(new ElementLayout());
		setMouseEventsEnabled(true);
		
		setBackgroundValue(StyleRule.LOCK);
		// listen to sizing changes
		addComponentListener(this);
	}
	
	/**
	 * Adding a component replaces the viewed component
	 *
	 * @param comp  component to add
	 * @param perms constraints on how the component is added
	 * @param index the index to add it at
	 */
	protected void addImpl(Component comp, Object perms, int index) {
		// Any add replaces the current view, so this viewport never holds more than one child.
		setViewedComponent(comp);
	}
	
	/**
	 * Remove a component
	 *
	 * @param comp component to remove
	 */
	public void remove(Component comp) {
		comp.removeComponentListener(this);
		super.remove(comp);
	}
	
	/**
	 * Replaces the component viewed by the ScrollViewport
	 *
	 * @param c Component to be viewed as a Component
	 */
	public void setViewedComponent(Component c) {
		synchronized (getTreeLock()) {
			// Removes from the end so indices stay valid while removing.
			for (int i = getComponentCount() - 1; i >= 0; i--) {
				remove(i);
			}
			if (c != null) {
				// bring its useful bits into a viewable range
				c.setLocation(Math.min(c.getLocation().x, 0),
						Math.min(c.getLocation().y, 0));
				// Calls the superclass directly, because this class's addImpl would recurse back
				// into setViewedComponent.
				super.addImpl(c, null, -1);
				c.addComponentListener(this);
			}
		}
		requestRefresh();
		repaint();
	}
	
	/**
	 * Returns the viewed component as a Component
	 *
	 * @return the viewed component, or null if there is none
	 */
	public Component getViewedComponent() {
		// Index 0 is absent when there is no view; the exception is swallowed to return null.
		try {
			return getComponent(0);
		}
		catch (ArrayIndexOutOfBoundsException th) {
		}
		
		return null;
	}
	
	/**
	 * Schedules a task on the update queue once the viewport is added
	 */
	public void addNotify() {
		super.addNotify();
		
		// Runs the task after addition, on the context's update queue rather than immediately.
		getContext().getUpdateQueue().invokeLater(new RunnableTask(this));
	}
	
	/**
	 * Gets the viewed component's preferred size.
	 *
	 * @return viewed preferred size
	 */
	public Dimension getViewedPreferredSize() {
		Component c = getViewedComponent();
		if (c == null) {
			return new Dimension(0, 0);
		} else {
			return c.getPreferredSize();
		}
	}
	
	public Dimension getPreferredSizeFor(int axis) {
		return computeViewPreferredSize(axis);
	}
	
	/**
	 * Computes the preferred size of the ScrollViewport.
	 * Uses the viewed component's size when it is a StyledContainer,
	 * otherwise this viewport's own preferred size.
	 */
	public Dimension computeViewPreferredSize(int axis) {
		
		Dimension size = null;
		
		Component viewedComp = getViewedComponent();
		
		if (viewedComp != null && viewedComp instanceof StyledContainer) {
			size = ((StyledContainer) viewedComp).computePreferredSize(true, axis);
		} else {
			size = getPreferredSize();
		}
		
		return size;
	}
	
	/**
	 * Returns the point of the viewed component that is shown at the upper
	 * left corner of the viewport.
	 *
	 * @return   The point that will be displayed at the upper left corner of the view.
	 * @see      #setViewPosition(Point)
	 */
	public Point getViewPosition() {
		// Returns a new Point each time; callers may change it freely.
		Component viewed = getViewedComponent();
		Point loc = (viewed != null) ? viewed.getLocation() : new Point(0, 0);
		// reverse this b'cos the viewport is 0,0 based
		loc.x = -loc.x;
		loc.y = -loc.y;
		return loc;
	}
	
	/**
	 * Changes the view position to <code>newPosition.x,newPosition.y</code>.
	 *
	 * @param newPosition   The position of the upper-left corner of the view.
	 * @see   #getViewPosition()
	 */
	public void setViewPosition(Point newPosition) {
		scrollTo(newPosition, false);
	}
	
	/**
	 * Syncs with the view when it is resized and notifies the listeners
	 *
	 * @param e component event
	 */
	public void componentResized(ComponentEvent e) {
		if (e.getSource() == getViewedComponent()) {
			syncToView();
			fireChange();
		} else {
			fireChange();
		}
	}
	
	/**
	 * Syncs with the view when it is moved and notifies the listeners
	 *
	 * @param e component event
	 */
	public void componentMoved(ComponentEvent e) {
		if (e.getSource() == getViewedComponent()) {
			syncToView();
			fireChange();
		}
	}
	
	/**
	 * Not used
	 *
	 * @param e event
	 */
	public void componentShown(ComponentEvent e) {
	}
	
	/**
	 * Not used
	 *
	 * @param e component event
	 */
	public void componentHidden(ComponentEvent e) {
	}
	
	/**
	 * A tracked component is kept in view after the view moves or resizes; otherwise, when an
	 * adjustment is pending, the bottom edge of the view is brought into view.
	 */
	public void syncToView() {
		if (viewed != null) {
			Rectangle bounds = viewed.getBounds();
			bounds.x -= getViewPosition().x;
			bounds.y -= getViewPosition().y;
			scrollToRect(bounds);
		} else {
			if (needsAdjust) {
				Dimension sliceSize = getViewedComponent().getSize();
				scrollToRect(new Rectangle(0, (sliceSize.height - 2) - getViewPosition().y, 2, 2));
			}
		}
	}
	
	/**
	 * Moves the view so that the given point is at the upper left corner.
	 *
	 * @param point    the new view position
	 * @param asTarget when true, the tracked component and pending adjustment are cleared first
	 */
	public void scrollTo(Point point, boolean asTarget) {
		if (asTarget) {
			viewed = null;
			needsAdjust = false;
		}
		
		// This local shadows the tracked field cleared just above.
		Component viewed = getViewedComponent();
		if (viewed == null) {
			return;
		}
		
		int x = point.x;
		int y = point.y;
		
		Rectangle startRect = viewed.getBounds();
		int locx = startRect.x;
		int locy = startRect.y;
		
		// Negated because the view sits at minus the view position.
		x = -x;
		y = -y;
		
		if (locx != x || locy != y) {
			// move the view location
			viewed.setLocation(x, y);
		}
	}
	
	/**
	 * Returns the size of the visible area, which is the viewport's own size.
	 *
	 * @return     The Size of the ScrollViewport's bounds
	 */
	public Dimension getViewportSize() {
		return getSize();
	}
	
	public void addChangeListener(ActionListener c) {
		if (c == null) {
			return;
		}
		if (listeners.contains(c)) {
			return;
		}
		listeners.addElement(c);
	}
	
	protected void fireChange() {
		for (int i = 0; i < listeners.size(); i++) {
			ActionListener ac = (ActionListener) listeners.elementAt(i);
			ac.actionPerformed(new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED, ""));
		}
	}
	
	/**
	 * Returns a copy of the given dimension.
	 *
	 * @return a new Dimension equal to the input
	 */
	public Dimension copySize(Dimension viewport) {
		
		return new Dimension(viewport);
	}
	
	public void scrollToRect(Rectangle r) {
		Component viewed = getViewedComponent();
		if (viewed == null) {
			return;
		}
		if (!viewed.isValid()) {
			// nothing is done for an invalid view
		}
		
		// Deltas are measured against layoutBounds, while the clamp below uses getViewportSize.
		int newX = 0;
		int newY = 0;
		
		Rectangle requestRect = r;
		newX = computeScrollDelta(layoutBounds.width, requestRect.width,
				requestRect.x);
		newY = computeScrollDelta(layoutBounds.height, requestRect.height,
				requestRect.y);
		if (newX != 0 || newY != 0) {
			Point p = getViewPosition();
			Dimension visSlice = viewed.getSize();
			int oldx = p.x;
			int oldy = p.y;
			
			Dimension viewSize = getViewportSize();
			
			p.x -= newX;
			// Clamps so the view never scrolls past its far edge or before 0; a view smaller than
			// the viewport pins to 0.
			if (p.x + viewSize.width > visSlice.width) {
				p.x = Math.max(0, visSlice.width - viewSize.width);
			} else if (p.x < 0) {
				p.x = 0;
			}
			
			p.y -= newY;
			if (p.y + viewSize.height > visSlice.height) {
				p.y = Math.max(0, visSlice.height - viewSize.height);
			} else if (p.y < 0) {
				p.y = 0;
			}
			
			if (p.x != oldx || p.y != oldy) {
				setViewPosition(p);
			}
		}
	}
	
	
	/**
	 * Utility method for scrollToRect. It determines what delta to shift by in
	 * one dimension.
	 *
	 * @param outerExtent  the extent of the view
	 * @param innerExtent  the extent of the requested region
	 * @param relInnerOrg  the start of the region relative to the view
	 * @return the delta to shift by
	 */
	private int computeScrollDelta(int outerExtent, int innerExtent,
								   int relInnerOrg) {
		// Example: view 100, region 30 at 90: ends past view, so delta = -90 + 100 - 30 = -20,
		// moving the region to 70.
		int newDelta = 0;
		// the region already lies inside the view
		if (relInnerOrg >= 0 && innerExtent + relInnerOrg <= outerExtent) {
			newDelta = 0;
		}
		// the region covers the whole view
		else if (relInnerOrg <= 0 && innerExtent + relInnerOrg >= outerExtent) {
			newDelta = 0;
		}
		// the region fits but ends past the view: align its far edge with the view's
		else if (relInnerOrg > 0 && innerExtent <= outerExtent) {
			newDelta = -relInnerOrg + outerExtent - innerExtent;
		}
		// the region is larger than the view: align its start with the view's
		else if (relInnerOrg >= 0 && innerExtent >= outerExtent) {
			newDelta = -relInnerOrg;
		}
		// the region fits but starts before the view: align its start with the view's
		else if (relInnerOrg <= 0 && innerExtent <= outerExtent) {
			newDelta = -relInnerOrg;
		}
		// the region is larger and starts before the view: align its far edge
		else if (relInnerOrg < 0 && innerExtent >= outerExtent) {
			newDelta = -relInnerOrg + outerExtent - innerExtent;
		}
		return newDelta;
	}
	
}
