/*
 * Container primitive that lays children out with SvgLayout. When given a reference size, it
 * rescales its content on each resize by resetting the local matrix to the ratio of actual to
 * reference size. Group roots ignore events and are stretched by SvgLayout to fill their parent.
 */
package com.obnonor.client.svg;

import com.obnonor.client.ApplicationContext;

public class SvgRoot extends SvgPrimitive
{
	private int		 _referenceWidth = -1;
	private int		 _referenceHeight = -1;
	
	protected boolean _isGroup;
	
	public SvgRoot(ApplicationContext c)
	{
		this(c, false);
	}
	
	public SvgRoot(ApplicationContext c, boolean isGroup)
	{
		super(c);
		setLayout(new SvgLayout());
		_isGroup = isGroup;
		if ( _isGroup ) {
    	setIgnoreEvents(true);
    }
	}
	
	/**
	 * Has no geometry of its own; children transform themselves.
	 */
	public void transform(){	}
	
	public boolean contains(int x, int y)
	{
		// Tests the component-relative point against the full bounds, edges included.
		if ( x >= 0 && x <= _bounds.width &&
				 y >= 0 && y <= _bounds.height ) {
			return true;
		}
		return false;
	}
	
	public int getReferenceWidth()
	{
		return _referenceWidth;
	}
	
	public int getReferenceHeight()
	{
		return _referenceHeight;
	}
	
	public void setReferenceWidth(int i)
	{
		_referenceWidth = i;
	}
	
	public void setReferenceHeight(int i)
	{
		_referenceHeight = i;
	}
	
	public void reshape(int x, int y, int w, int h)
	{
		// Compares against the old bounds, so scaling runs only on a size change and before the
		// bounds are updated.
		if ( w != _bounds.width || h != _bounds.height ) {
			scaleTo(w, h);
		}
		super.reshape(x, y, w, h);
	}
	
	private void scaleTo(int width, int height)
	{
		// Does nothing without a reference size; otherwise reference width 200 resized to 300
		// gives scale 1.5, and an axis with no reference keeps 1.
		if ( _referenceWidth <= 0 && _referenceHeight <= 0 ) return;
		
		float diffX = 1.0f;
		float diffY = 1.0f;
		if ( _referenceWidth > 0 ) {
			diffX = ((float)width)/_referenceWidth;
		}
		if ( _referenceHeight > 0 ) {
			diffY = ((float)height)/_referenceHeight;
		}
		
		if ( _localMatrix == null ) {
			_localMatrix = new Matrix();
		} else {
			_localMatrix.setIdentity();
		}
		_localMatrix.scale(diffX, diffY);
		setTransform(_localMatrix);
	}
}
