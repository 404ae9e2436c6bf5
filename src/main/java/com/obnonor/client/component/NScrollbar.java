/*
 * Scrollbar or slider built from three child buttons: two end buttons and a thumb, placed by a
 * private layout manager from the current value range. setValues clamps value, visible amount,
 * minimum and maximum into a consistent range, fires a property change when the value moves, and
 * lays the buttons out again. User actions go through setValueByUser, which also notifies the
 * adjustment listeners. Holding an end button or the track starts a background thread that waits,
 * then repeats the step on the Swing event thread until release. In slider mode the end buttons
 * are hidden and take no length, the visible amount is 1, and paintComponent draws a groove.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class NScrollbar extends NPanel implements Runnable
{
	public static final int HORIZONTAL = 1;

	public static final int VERTICAL = 2;
	
	public static final String SCROLL_VALUE_PROPERTY = "scrollValue";
	
	/**
	 * Kept by setValues within minimum..maximum-visibleAmount. For example, a range of 0..100 with
	 * 10 visible allows values 0 to 90.
	 */
	private int _value = 0;

	private int _maximum = 100;

	private int _minimum = 0;

	/**
	 * The thumb's share of the range, kept by setValues between 1 and maximum-minimum.
	 */
	private int _visibleAmount = 10;

	private int _orientation = HORIZONTAL;

	private int _unitIncrement = 10;

	private int _blockIncrement = 50;

	final static int MIN_WIDTH = 15;

	private NButton _thumbButton;

	private NButton _topButton;

    private NButton _bottomButton;

	/**
	 * Set when the thumb is pressed and cleared on release. getValueIsAdjusting reports it.
	 */
	private boolean _isDragging = false;

	/**
	 * The press point on the thumb minus half the thumb size; mouseDragged measures pointer
	 * movement from it.
	 */
	private Point _dragStart = null;
	/**
	 * The last press or drag point. The repeat thread passes it to trackPressed while the track is
	 * held.
	 */
	private Point _heldPoint = null;

    private Vector _adjustmentListeners = new Vector(0); 
    
    /**
     * The running repeat thread, or null. It is volatile because the event thread clears it on
     * release while the repeat thread polls it to decide when to stop.
     */
    private volatile Thread _scrollingThread = null;
    /**
     * What is being held: an end button, or this scrollbar when the track is held. The repeat step
     * reads it.
     */
    private volatile NPanel _mousePressedComponent = null;
    
    /**
     * Repeat timing in milliseconds: the first repeat comes after 500 and each later one after
     * another 50.
     */
    private static final int SCROLL_ADJUST_INTERVAL = 50;
    private static final int SCROLL_START_DELAY = 500;
    
    private boolean _isSlider = false;

    /**
     * The buttons and the layout are created before setValues, because setValues calls doLayout,
     * which sizes and places them.
     */
    public NScrollbar(ApplicationContext c, int orientation, int value, int visible, int minimum, int maximum)
	{
    	super(c);
		addButtons();
		setLayout(new ScrollbarLayout());
		setOrientation(orientation);
        setValues(value, visible, minimum, maximum);
    }
    
    public NScrollbar(ApplicationContext c, int orientation)
    {
        this(c, orientation, 0, 10, 0, 100);
    }

    public NScrollbar(ApplicationContext c)
	{
        this(c, HORIZONTAL, 0, 10, 0, 100);
    }
        
    public static NScrollbar createSlider(ApplicationContext c)
    {
        NScrollbar scrollbar = new NScrollbar(c);
        scrollbar.makeSlider();
        return scrollbar;
    }
    
    /**
     * A visible amount of 1 lets the value cover almost the whole range, for example 0..99 for the
     * default 0..100.
     */
    private void makeSlider()
    {
        _isSlider = true;
        setVisibleAmount(1);
        _topButton.setVisible(false);
        _bottomButton.setVisible(false);
    }

	private void addButtons()
	{
    	_topButton = new NButton(getApplicationContext());
		addButton(_topButton);
        
		_thumbButton = new NButton(getApplicationContext());
		addButton(_thumbButton);
        // Only the thumb sends drag events to this scrollbar.
        _thumbButton.addMouseMotionListener(this);
        
        _bottomButton = new NButton(getApplicationContext());
		addButton(_bottomButton);
    }
    
    private void addButton(NButton b)
    {
        add(b);
        // None of the three buttons takes focus; their presses reach mousePressed below.
        b.setFocusable(false);
        b.addMouseListener(this);
    }
    
    public NButton getTopButton()
    {
        return _topButton;
    }
    
    public NButton getBottomButton()
    {
        return _bottomButton;
    }
    
    public NButton getThumbButton()
    {
        return _thumbButton;
    }

	/**
	 * Returns the current value of the scrollbar.
	 */
	public int getValue()
	{
		return _value;
	}

	/**
	 * Sets the value through setValue and notifies the adjustment listeners.
	 */
	public void setValueByUser(int newValue, boolean isAdjusting)
	{
		// Listeners get the clamped value, not newValue; for example, 150 with range 0..100 and 10
		// visible reports 90. They are notified even when the value did not change.
		setValue(newValue);
        processAdjustmentEvent(new NAdjustmentEvent(this, _value, isAdjusting));
	}
    
    public void setValue(int newValue)
    {
        setValues(newValue, _visibleAmount, _minimum, _maximum);        
    }

	/**
	 * Returns the minimum value of the scrollbar (which
	 * typically corrosponds to the leftmost or topmost edge of the NScrollBar).
	 */
	public int getMinimum()
	{
		return _minimum;
	}

	/**
	 * Set the minimum value of the scrollbar, calls setValues().
	 */
	public void setMinimum(int newMinimum)
	{
		setValues(_value, _visibleAmount, newMinimum, _maximum);
	}

	/**
	 * Return the maximum value of the scrollbar, which typically
	 * corrosponds to the rightmost or bottommost edge of the NScrollBar.
	 */
	public int getMaximum()
	{
		return _maximum;
	}

	/**
	 * Set the maximum value of the scrollbar, calls setValues().
	 */
	public void setMaximum(int newMaximum)
	{
		setValues(_value, _visibleAmount, _minimum, newMaximum);
	}

	/**
	 * The amount of the range that corrosponds to the visible part of the
	 * scrollbar. This property controls the length of the scroll bar
	 * thumb, #setUnitIncrement and #setBlockIncrement are not effected.
	 */
	public int getVisibleAmount()
	{
		return _visibleAmount;
	}

	public void setVisibleAmount(int newAmount)
	{
		setValues(_value, newAmount, _minimum, _maximum);
	}

	/**
	 * The amount to increment or decrement the scroll bar when the user presses
	 * the endbuttons. This property should be no less than 1.
	 */
	public void setUnitIncrement(int v)
	{
		_unitIncrement = v;
	}

	public int getUnitIncrement()
	{
		return _unitIncrement;
	}

	/**
	 * The amount to increment or decrement the scroll bar when the user presses
	 * between the end buttons. This property should be no less than 1.
	 */
	public void setBlockIncrement(int v)
	{
		_blockIncrement = v;
	}

	/**
	 * Return the scrollbars orientation, HORIZONTAL or VERTICAL.
	 * 
	 * @see #setOrientation
	 */
	public int getOrientation()
	{
		return _orientation;
	}

	/**
	 * @param orientation
	 *            HORIZONTAL or VERTICAL.
	 */
	public void setOrientation(int orientation)
	{
		_orientation = orientation;
        revalidate();
        repaint();
	}

	/**
	 * Returns the value of the blockIncrement property.
	 */
	public int getBlockIncrement()
	{
		return _blockIncrement;
	}

	/**
	 * Set value, visible amount, minimum and maximum at once, clamping them
	 * to a consistent range. Fires a property change if the value changed.
	 * 
	 * @see #getValue
	 * @see #getVisibleAmount
	 * @see #getMinimum
	 * @see #getMaximum
	 * @see #setValue
	 */
	public void setValues(int value, int visible, int minimum, int maximum)
	{
        // The order of the clamps matters: the range is fixed first, then the visible amount is
        // fitted inside it, then the value. setValues(95, 20, 0, 100) keeps 20 visible and pulls
        // the value to 80; setValues(5, 0, 10, 10) gives maximum 11, visible 1 and value 10.
        if (maximum <= minimum)
            maximum = minimum + 1;
        
        if (visible > (maximum - minimum))
            visible = maximum - minimum;
        
        if (visible < 1)
            visible = 1;
        
        if (value < minimum)
            value = minimum;
        
        if (value > (maximum - visible))
            value = maximum - visible;
        
        int oldValue = _value;
        _value = value;
        _visibleAmount = visible;
        _minimum = minimum;
        _maximum = maximum;
        
        // Only a real change of value fires the property change, but layout and repaint run on
        // every call, because the range or the visible amount may have changed.
        if (oldValue != _value)
        {
            fire11PropertyChange(SCROLL_VALUE_PROPERTY, new Integer(oldValue), new Integer(_value));
        }
        
        doLayout(); 
		repaint();	
	}
    
    /**
     * Only sliders draw here: a sunken groove three pixels thick, centred across the bar, running
     * from the pixel of the minimum to the pixel of the maximum.
     */
    protected void paintComponent(Graphics g)
    {
        if (_isSlider)
        {
            g.setColor(getBackground());
            
            int startTrack = valueToPixel(_minimum);            
            int endTrack = valueToPixel(_maximum); 
            
            if (_orientation == VERTICAL)                          
                g.fill3DRect(getSize().width / 2 - 1, startTrack, 3, endTrack - startTrack, false);
            else
                g.fill3DRect(startTrack - 1, getSize().height / 2 - 1, endTrack - startTrack, 3, false);                
        }        
    }    

    // =--- Events ---=
    
	public void addAdjustmentListener(NAdjustmentListener l) 
    {        
        // Null and duplicate listeners are ignored.
        if (l == null)        
            return;
                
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
    
	/**
	 * Listeners are called in the order they were added, on the calling thread, while the list's
	 * lock is held.
	 */
	protected void processAdjustmentEvent(NAdjustmentEvent e) 
    {
        // Notify all adjustment listeners
        synchronized (_adjustmentListeners)
        {
            for (int i = 0; i < _adjustmentListeners.size(); i++) 
            {
                NAdjustmentListener l = (NAdjustmentListener) (_adjustmentListeners.elementAt(i));
                l.adjustmentValueChanged(e);        
            }
        }        
    }  

	/**
	 * Inverse of valueToPixel: removes the top button and half the thumb, then scales the offset
	 * by the track length into the scrollable range. With buttons of 15, a thumb of 20, a track of
	 * 150 and range 0..100 with 10 visible, pixel 100 gives offset 75, position 0.5 and value 45.
	 * Results outside the range are clamped later by setValues.
	 */
	private int pixelToValue(int place)
	{
        int topL = getButtonLength(_topButton);
        int length = getTrackLength();
        int thumbSize = getButtonLength(_thumbButton);
        place = place - topL - (thumbSize / 2);
        float pos = (float) place / (float) length;
        return (int) ((_maximum - _minimum - _visibleAmount) * pos) + _minimum;		
	}

	/**
	 * Maps a value to the pixel of the thumb's centre: the top button length, plus the value's
	 * share of the track, plus half the thumb. With the numbers in pixelToValue, value 45 gives 15
	 * + 75 + 10 = 100. When the visible amount fills the range, range is 0 and the share is taken
	 * as 1.
	 */
	private int valueToPixel(int val)
	{
        int range = _maximum - _minimum - _visibleAmount;
        float pos = 1.0f;
        if (range > 0)
            pos = (float) (val - _minimum) / (float) range;
        int l = getTrackLength();
        return getButtonLength(_topButton) 
            + (int) (l * pos) + (getButtonLength(_thumbButton) / 2);		
	}

    private int getButtonLength(NButton button)
    {
        // A slider thumb uses its preferred width when vertical and its preferred height when
        // horizontal, at least 4 pixels.
        if (button == _thumbButton)
        {
            if (_isSlider)            
            {
                // Provide a minimum thumb size
                if (_orientation == VERTICAL)
                    return Math.max(button.getPreferredSize().width, 4);
                else
                    return Math.max(button.getPreferredSize().height, 4);
            }
            else
            {
                // Scroll thumb.
                int useableLength = getUseableLength();
                // A scroll thumb gets the visible share of the usable length, at least 8 pixels.
                // For example, 10 visible out of 100 over 170 pixels gives 17.
                int range = _maximum - _minimum;
                float thumbSizeF = (float) getVisibleAmount() / (float) range;
                int len = (int) (thumbSizeF * useableLength);

                if (len < 8)
                    len = 8;
                return len;
            }
        }
        else
        {
            // End buttons are square with a side equal to the bar's thickness, and they take no
            // length in slider mode.
            if (_isSlider)
                return 0;
            else if (_orientation == VERTICAL)
                return getSize().width;        
            else
                return getSize().height;
        }
    }  
    
    /**
     * The bar's length minus both end buttons; the thumb moves within this length.
     */
    private int getUseableLength()
    {
	   	Dimension d = getSize();
		if (_orientation == VERTICAL)
			return d.height - getButtonLength(_topButton) - getButtonLength(_bottomButton);
		
		return d.width - getButtonLength(_topButton) - getButtonLength(_bottomButton);
    }
    
    /**
     * The distance the thumb's centre can travel: the usable length minus the thumb length.
     */
    private int getTrackLength()
    {
       return getUseableLength() - getButtonLength(_thumbButton);        
    }

	// ---- Mouse Events ----
    
	public void mouseDragged(MouseEvent e)
	{
		// newP works out to the thumb's current centre plus the pointer's movement since the
		// press. The half-thumb offsets cancel against those stored in _dragStart, and
		// pixelToValue turns the result into a value.
		if (_isDragging && _dragStart != null) 
        {
            Point p = e.getPoint();
            Rectangle thumbR = _thumbButton.getBounds();
            Point newP = new Point(0, 0);
            p.x -= (thumbR.width / 2);
            p.y -= (thumbR.height / 2);
            newP.x = thumbR.x + thumbR.width/2 + p.x - _dragStart.x;
            newP.y = thumbR.y + thumbR.height/2 + p.y - _dragStart.y;            
            
			if (_orientation == VERTICAL) 
            {
                setValueByUser(pixelToValue(newP.y), true);                                
			}
            else 
            {
                setValueByUser(pixelToValue(newP.x), true);                                
			}
		}
        
        // Every drag updates the point that the track-repeat step moves toward.
        _heldPoint = e.getPoint();
		super.mouseDragged(e);
	}

	public void mouseReleased(MouseEvent e)
	{
        _mousePressedComponent = null;        
        Thread scrollingThread = _scrollingThread;
        if (scrollingThread != null)
        {
            // Wakes the repeat thread from its wait. Clearing _scrollingThread first makes
            // its loop end.
            _scrollingThread = null;
            synchronized (scrollingThread)
            {
                scrollingThread.notify();
            }
        }
        
        // Every release sends a final event that is not adjusting, even after a simple button
        // click or a track press.
        processAdjustmentEvent(new NAdjustmentEvent(this, _value, false));
		_isDragging = false;
		_dragStart = null;
		super.mouseReleased(e);		
	}

	/**
	 * Only left presses act. An end button steps by the unit increment at once; the track steps by
	 * a block; the thumb prepares a drag.
	 */
	public void mousePressed(MouseEvent e)
	{
        if (e.isConsumed())
            return;
        
		Object o = e.getSource();
        if (NPanel.isLeftMouseButton(e))
        {
            if (o == _topButton || o == _bottomButton)
            {
                if (o == _topButton)
                    setValueByUser(getValue() - getUnitIncrement(), true);
                else
                    setValueByUser(getValue() + getUnitIncrement(), true);                    

                // At most one repeat thread is started, and it ends once mouseReleased clears this
                // field.
                if (_scrollingThread == null)
                {
                    // Tracking component - 
                    _scrollingThread = new Thread(this, toString());
                    _mousePressedComponent = (NPanel) o;
                    _scrollingThread.start();
                }
            }
            else if (o == this)
            {
                // A press on the track inside the thumb's span returns false and starts no repeat.
                _heldPoint = e.getPoint();
                boolean scroll = trackPressed(e.getPoint());
                
                if (scroll && _scrollingThread == null)
                {
                    // Tracking component - 
                    _scrollingThread = new Thread(this, toString());
                    _mousePressedComponent = (NPanel) o;
                    _scrollingThread.start();
                }
            }
            else if (o == _thumbButton)
            {
                // I'm not being dragged yet, but I will be.
                _dragStart = e.getPoint();
                // Half the thumb size is subtracted here and added back in mouseDragged, so the
                // two offsets cancel.
                _dragStart.x -= _thumbButton.getSize().width / 2;
                _dragStart.y -= _thumbButton.getSize().height / 2;                
                _isDragging = true;                
            }
        }        
        
		super.mousePressed(e);
	}

    // Return true if we should scroll
	private boolean trackPressed(Point p)
	{
		// Returns false when p lies within the thumb's extent along the bar; otherwise steps one
		// block toward p and returns true. Repeated calls move the thumb toward the held point and
		// stop stepping once the thumb covers it.
		Rectangle r = _thumbButton.getBounds();
		if (_orientation == VERTICAL) 
        {
			if (p.y < r.y)
				setValueByUser(getValue() - getBlockIncrement(), true);			
			else if (p.y > r.y + r.height)
				setValueByUser(getValue() + getBlockIncrement(), true);			
            else            
                return false;
		}
        else 
        {
			if (p.x < r.x)
				setValueByUser(getValue() - getBlockIncrement(), true);			
			else if (p.x > r.x + r.width)
				setValueByUser(getValue() + getBlockIncrement(), true);			
            else            
                return false;
		}
        
        return true;
	}  
    
    // ---- Mouse Events ----
            
    // ---- Threading Methods ----
    
    private void threadCallback(NPanel b)
    {
        // Runs on the event thread, called from run, and repeats the step that matches the held
        // component.
        if (b == _topButton)
            setValueByUser(getValue() - getUnitIncrement(), true);           
        else if (b == _bottomButton)
            setValueByUser(getValue() + getUnitIncrement(), true);
        else if (b == this)
            trackPressed(_heldPoint);
    }
    
    /**
     * Waits for the start delay, then, for as long as it is still the current _scrollingThread,
     * runs one step on the Swing event thread and waits one interval. The waits are on the thread
     * object itself, so mouseReleased can notify it to end early. invokeAndWait blocks until each
     * step finishes, so steps never pile up, and any exception ends the repeats.
     */
    public void run()
    {
        // Waits a certain amount of time between calls to the
        // threadCallback method
        final Thread self = Thread.currentThread();
        try
        {
            synchronized (self)
            {
                self.wait(SCROLL_START_DELAY);                            
            }   
            
            while (_scrollingThread == self)
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        // The check is made again on the event thread, because the release may
                        // have happened while this step was queued.
                        NPanel pressed = _mousePressedComponent;
                        if (_scrollingThread == self && pressed != null)
                            threadCallback(pressed);
                    }
                });
                synchronized (self)
                {
                    self.wait(SCROLL_ADJUST_INTERVAL);
                }
            }        
        }
        catch (Exception e) {}      
    }
    
    // ---- Threading Methods ----

	// ---- Layout Methods ----

	private static class ScrollbarLayout implements LayoutManager
	{

		public void addLayoutComponent(String name, Component comp)
		{		
		}

		public void removeLayoutComponent(Component comp)
		{	
		}

		/**
		 * Sizes the thumb, places the end buttons at both ends, then centres the thumb across the
		 * bar at the pixel valueToPixel gives for the current value. Half the thumb length is
		 * subtracted, because that pixel marks the thumb's centre.
		 */
		public void layoutContainer(Container parent)
		{
            NScrollbar bar = (NScrollbar)parent;
            Rectangle r = bar.getBounds();
            // barSize is the bar's thickness: its width when vertical and its height when
            // horizontal.
            int barSize = r.width;
            if (bar._orientation == HORIZONTAL) 
                barSize = r.height;
            
            int thumbSize = bar.getButtonLength(bar._thumbButton);
            if (bar._orientation == VERTICAL)
                bar._thumbButton.setSize(barSize, thumbSize);
            else            
                bar._thumbButton.setSize(thumbSize, barSize);
            
            Dimension d = bar._thumbButton.getSize();
            
            // Always the same on both.
            int topL = bar.getButtonLength(bar._topButton);
            bar._topButton.setBounds(0, 0, topL, topL);
            
            if (bar._orientation == VERTICAL)
            {
                int bottomL = bar.getButtonLength(bar._bottomButton);
                bar._bottomButton.setBounds(0, r.height - bottomL, bottomL, bottomL);
                
                int topY = bar.valueToPixel(bar.getValue());
                bar._thumbButton.setBounds((r.width - d.width)/2, 
                                           topY - d.height/2, 
                                           d.width, d.height);            
			}
            else
        	{
                int bottomL = bar.getButtonLength(bar._bottomButton);
                bar._bottomButton.setBounds(r.width - bottomL, 0, bottomL, bottomL);
                
                int leftX = bar.valueToPixel(bar.getValue());
                bar._thumbButton.setBounds(leftX - d.width/2,
                                           (r.height - d.height)/2,
                                            d.width, d.height);
            }
		}

		public Dimension minimumLayoutSize(Container parent)
		{
			return layoutSize(parent, 20);
		}

		/**
		 * The thickness is the larger of the thumb's preferred size (at least 8) and the end
		 * button's preferred size, each plus insets. The length is fixed: 20 for the minimum size
		 * and 200 for the preferred size.
		 */
		private Dimension layoutSize(Container parent, int length)
		{
			NScrollbar bar = (NScrollbar) parent;
			Insets i = bar.getInsets();
			Dimension thumbSize = bar._thumbButton.getPreferredSize();
			Dimension endSize = bar._topButton.getPreferredSize();
            
            if (bar._orientation == VERTICAL)
			{
                return new Dimension(Math.max(Math.max(thumbSize.width, 8)
                                              + i.left + i.right, endSize.width
                                              + i.left + i.right), length);
			}
            else
            {
                return new Dimension(length, Math.max(Math.max(
                        thumbSize.height, 8) + i.top + i.bottom, endSize.height + i.top + i.bottom));
            }
		}

		public Dimension preferredLayoutSize(Container parent)
		{
			return layoutSize(parent, 200);
		}
	}	

    public boolean isSlider()
    {
        return _isSlider;
    }

    /** True while the user drags the thumb. */
    public boolean getValueIsAdjusting()
    {
        return _isDragging;
    }
}
