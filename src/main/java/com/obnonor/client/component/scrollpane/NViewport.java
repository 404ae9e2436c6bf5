/*
 * Holds a single child view and scrolls it by moving the child to a negative location, so the
 * reported view position is the negated child location. Any add call is routed to setView, which
 * replaces the previous child and subscribes to the view's component events. When the view moves
 * or resizes, scrollToVisible scrolls again, either to a tracked component or to the view's
 * bottom, and fireStateChanged notifies the registered ActionListeners; resizes of the viewport
 * itself only notify. scrollRectToVisible works out a shift for each axis with positionAdjustment
 * and clamps the result to the view's size before calling setViewPosition, while NViewportLayout
 * sizes and places the view during layout.
 */
package com.obnonor.client.component.scrollpane;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.stylesheet.Style;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Vector;

public class NViewport extends NPanel implements ComponentListener 
{

    /**
     * Component whose bounds scrollToVisible keeps in view, read as view coordinates; it takes
     * precedence over bottom anchoring and is cleared by setViewPosition(p, true).
     */
    private java.awt.Component _visibleComponent;
    /**
     * When set and no visible component is tracked, each move or resize of the view scrolls to the
     * view's last rows.
     */
    private boolean _anchorToBottom;
    
    /**
     * Listeners called by fireStateChanged; addActionListener keeps out nulls and duplicates.
     */
    protected Vector _actionListeners = new Vector();
    private boolean _isScrollOnDragOver = true;
    
    private boolean _allowVerticalScroll = true;
    private boolean _allowHorizontalScroll = true;

	/**
	 * True between addNotify and removeNotify, that is, while the viewport has an AWT peer.
	 */
	private boolean _inUi = false;
        
    
    public NViewport(ApplicationContext applicationContext)
    {
        super(applicationContext);

        setLayout(new NViewportLayout());
        setIgnoreEvents(true);
        setBackgroundPattern(Style.TRANSPARENT_COLOR);
        
        addComponentListener(this);
    }
    
    /**
     * Every add overload ends here, so adding a component replaces the view instead of appending;
     * the constraints and index are ignored.
     */
    protected void addImpl(java.awt.Component comp, Object constraints, int index)
    {
        setView(comp);
    }
    
    
    public void remove(java.awt.Component comp)
    {
        comp.removeComponentListener(this);
        super.remove(comp);
    }    

    protected void paintVisualEditorBackdrop(java.awt.Graphics g)
    {
        // no backdrop painting.
    }

    /**
    * Sets the view (child component) of this viewport.
    */
    public void setView(java.awt.Component view)
    {
   		// The AWT tree lock keeps other code that holds it from seeing the old view removed but
   		// the new one not yet added.
   		synchronized (getTreeLock())
   		{
            for (int i=getComponentCount()-1; i >= 0; i--)
                remove(i);
            if (view != null)
            {
    			// Clamping the location to zero or less keeps getViewPosition non-negative; a view
    			// at (10, -30) is placed at (0, -30), which is view position (0, 30).
    			view.setLocation(Math.min(view.getLocation().x, 0), Math.min(view.getLocation().y, 0));
                super.addImpl(view, null, -1);  
                // This subscription lets componentMoved and componentResized rerun scrollToVisible
                // and notify listeners.
                view.addComponentListener(this);
            }
        }    			
        revalidate();
		repaint();
    }
    
    /**
    * Gets the view (child component) of this viewport.
    */
    public java.awt.Component getView()
    {
        // On an empty viewport getComponent(0) throws, and that is mapped to null; the callers in
        // these files check for a null view.
        try
        {
            return getComponent(0);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            return null;
        }
    }

	public boolean isInUi()
	{
		return _inUi;
	}


	public void addNotify()
	{
		super.addNotify();
		_inUi = true;

		// The notification is queued on the application's UI update queue rather than sent inside
		// addNotify, so listeners hear of the viewport only after it has entered the UI.
		getApplicationContext().getUiUpdateQueue().invokeLater(new Runnable() {
			public void run() 
			{
				fireStateChanged();
			}
		});
	}

	public void removeNotify()
	{
		// Cleared before super.removeNotify, so isInUi already reports false while the peer is
		// torn down.
		_inUi = false;
		super.removeNotify();		
	}


    /**
    * Determines the size of the view.
    * Extending classes may re-implement this method to provide an optimized viewport size.
    */
    public Dimension getViewSize()
    {
        java.awt.Component view = getView();
        
        if (view == null)
            return new Dimension(0, 0);
        else
            return view.getPreferredSize();
    }

    public Dimension getPreferredSize(int width)
    {
        return getViewSize(width);
    }

    public Dimension getViewSize(int extentWidth)
    {
        Object preferredSize = null;
        java.awt.Component view = getView();
        
        // An NPanel view is asked for its preferred size at the given width; any other view falls
        // back to this viewport's own getPreferredSize.
        if (view != null && view instanceof NPanel)
        {
            preferredSize = ((NPanel)getView()).getWidthBasedPreferredSize(true, extentWidth);            
        }
        else
        {
            preferredSize = getPreferredSize();
        }
        
        return (Dimension)preferredSize;
    }

    
    /**
    * Gets the view position in view coordinates.
    */
    public Point getViewPosition()
    {
        java.awt.Component view = getView();

        if (view != null)
        {
            Point viewLocation = view.getLocation();
            // Negating the location gives the scroll offset; a view at (-40, -120) reports
            // position (40, 120).
            viewLocation.x = -viewLocation.x;
            viewLocation.y = -viewLocation.y;
            return viewLocation;
        }
        else
            return new Point(0, 0);
    }

    /**
    * Moves the view to the given position, keeping the visible component
    * tracking and bottom anchoring.
    */
    public void setViewPosition(Point p)
    {
        setViewPosition(p, false);
    }

    public void setAnchorToBottom(boolean anchorToBottom)
    {
    	_anchorToBottom = anchorToBottom;
    	// Turning anchoring on scrolls to the bottom at once; turning it off leaves the position
    	// as it is.
    	if (_anchorToBottom)
    		scrollToVisible();
    }

    public void setVisibleComponent(java.awt.Component visibleComponent)
    {
    	// Passing the same component again does nothing; passing null stops tracking without
    	// scrolling.
    	if (_visibleComponent == visibleComponent)
    		return;    	
    	
    	if (_visibleComponent != null)
    		_visibleComponent.removeComponentListener(this);
    	_visibleComponent = visibleComponent;
    	if (_visibleComponent == null)
    		return;
    		
    	scrollToVisible();    		    		
    }
        

    public void componentResized(ComponentEvent e) 
    {
        // Events from the view apply tracking or anchoring again before notifying, so listeners
        // see the corrected position; events from other sources, such as the viewport itself, only
        // notify.
        if (e.getSource() == getView())
        {
            scrollToVisible();
            fireStateChanged();
        }
        else
        {
            fireStateChanged();
        }		
    }

    public void componentMoved(ComponentEvent e) 
    {
        // Only moves of the view matter here; moves of the viewport itself are ignored.
        if (e.getSource() == getView())
        {
            scrollToVisible();
            fireStateChanged();
        }		    	
    }

    public void componentHidden(ComponentEvent e) 
    {
    }

    public void componentShown(ComponentEvent e) 
    {
    }
    
	public void scrollToVisible()
	{
		if (_visibleComponent != null)
		{
			Rectangle b = _visibleComponent.getBounds();
			// Subtracting the view position turns view coordinates into viewport coordinates; a
			// component at y 500 with view position 300 is at y 200 in the viewport.
			b.x -= getViewPosition().x;
			b.y -= getViewPosition().y;
			scrollRectToVisible(b);
		}
		else if (_anchorToBottom && getView() != null)
		{
			// Scrolls a 2x2 rectangle at the view's last two pixel rows into view, which pins the
			// bottom. Without a view there is nothing to scroll.
			scrollRectToVisible(new Rectangle(0, getView().getSize().height - 2 - getViewPosition().y, 2, 2));
		}
	}	



    /**
    * Moves the view to the given position. When resetAutoScroll is set,
    * the visible component tracking and bottom anchoring are cleared.
    */
    public void setViewPosition(Point p, boolean resetAutoScroll)
    {
    	// Clearing both modes means later moves and resizes of the view no longer snap back to a
    	// component or to the bottom.
    	if (resetAutoScroll)
    	{
        	_visibleComponent = null;
        	_anchorToBottom = false;	
    	}
            
        java.awt.Component view = getView();
        if (view == null)
        {
            return;
        }

        int x = p.x;
        int y = p.y;

        Rectangle viewBounds = view.getBounds();
        int deltaX = viewBounds.x;
        int deltaY = viewBounds.y;
        // Position and location are negatives of each other, so position (0, 120) puts the view at
        // (0, -120); the location is set only when it differs.
        x = -x;
        y = -y;
        if (deltaX != x || deltaY != y)
        {
            view.setLocation(x, y);
        }
    }                


    /**
     * Returns the size of this panel, which is itself the viewport.
     */
    public Dimension getExtentSize()
    {
        return getSize();
    }
    
	public void addActionListener(ActionListener listener)
	{
		if (listener == null)
			return;
			
		if (_actionListeners.contains(listener))
			return;			
		
		_actionListeners.addElement(listener);		
	}

	public void removeActionListener(ActionListener listener)
	{
		if (listener == null)
			return;

		_actionListeners.removeElement(listener);
	}

	protected void fireStateChanged()
	{
		// Each listener gets its own ACTION_PERFORMED event with this viewport as source and an
		// empty command, called on the current thread in the order of registration.
		for (int i=0; i < _actionListeners.size(); i++)
		{
			ActionListener listener = (ActionListener)_actionListeners.elementAt(i);
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));	
		}			
	}    	
        
    
    /**
    * Translates a size measured in view coordinates into
    * viewport coordinates.
    * Subclasses must override for non-standard orientations.
    * @param size a Dimension object measured in view coordinates
    */
    public Dimension toViewCoordinates(Dimension size)
    {
        return new Dimension(size);
    }

    public void scrollRectToVisible(Rectangle contentRect)
    {
        java.awt.Component view = getView();
        if (view == null) {
            return;
        }

        // contentRect is in viewport coordinates; an axis whose scrolling is disabled contributes
        // a shift of zero.
        if (!view.isValid()) {
        }

        int dx = 0;
        int dy = 0;
        
        // The inherited _bounds supplies the visible extent for the shift, while the clamps below
        // use getExtentSize.
        if(_allowHorizontalScroll)
            dx = positionAdjustment(_bounds.width, contentRect.width, contentRect.x);
        
        if(_allowVerticalScroll)    
            dy = positionAdjustment(_bounds.height, contentRect.height, contentRect.y);

        if (dx != 0 || dy != 0)
        {   
            Point p = getViewPosition();
            Dimension viewSize = view.getSize();
            int startX = p.x;
            int startY = p.y;

            Dimension extent = getExtentSize();

            // Moving the content by dx moves the view position by -dx, and the result is clamped
            // to the range [0, viewSize - extent]; with view height 1000, extent 300 and a
            // requested y of 800, y becomes 700, and a view shorter than the extent stays at 0.
            p.x -= dx;
            if (p.x + extent.width > viewSize.width) {
                p.x = Math.max(0, viewSize.width - extent.width);
            }
            else if (p.x < 0) {
                p.x = 0;
            }

            p.y -= dy;
            if (p.y + extent.height > viewSize.height) {
                p.y = Math.max(0, viewSize.height - extent.height);
            }
            else if (p.y < 0) {
                p.y = 0;
            }

            // The one-argument setViewPosition keeps tracking and anchoring, unlike
            // setViewPosition(p, true).
            if (p.x != startX || p.y != startY)
                setViewPosition(p);
        }
    }

    /**
     * Returns how far to move the content so that a span of length child starting at child_loc
     * best fits the range [0, extent].
     */
    private int positionAdjustment(int extent, int child, int child_loc)
    {
        /* CASE 1: Child is covered: Top/Left is covered or
           Bottom/right is covered
           */
        if((child_loc >= 0 && child + child_loc <= extent) || (child_loc <=0
                    && child + child_loc >= extent))
        {
            return 0;
        }
        /* CASE 2: Neither top/left is covered nor bottom/right is
           covered
           */
        else if((child_loc > 0 && child <= extent))
        {
            // The span fits but runs past the far edge, so its far end is aligned with that edge;
            // with extent 100 and a span of 20 at 150, the result is -150 + 100 - 20 = -70, which
            // moves the span to 80..100.
            return -child_loc+extent-child;
        }
        else if((child_loc >= 0 && child >= extent))
        {
            // A span at least as long as the extent that starts inside the range has its start
            // moved to 0.
            return -child_loc;
        }
        else if((child_loc <= 0 && child <= extent))
        {
            // A short span that starts before 0 has its start moved to 0; a span of 20 at -30
            // gives 30.
            return -child_loc;
        }
        else if((child_loc < 0 && child >= extent))
        {
            // A long span that starts before 0 and ends before the far edge has its far end
            // aligned with that edge.
            return -child_loc+extent-child;
        }

        return 0;
    }

    public boolean isScrollOnDragOver()
    {
        return _isScrollOnDragOver;
    }


    public void setAllowHorizontalScroll(boolean argAllow)
	{
		this._allowHorizontalScroll = argAllow;        
	}

	// Setter: set the allowVerticalScroll property.
	public void setAllowVerticalScroll(boolean argAllow)
	{
		this._allowVerticalScroll = argAllow;        
	}

    public void setScrollOnDragOver(boolean isScrollOnDragOver)
    {
        this._isScrollOnDragOver = isScrollOnDragOver;
    }
}
