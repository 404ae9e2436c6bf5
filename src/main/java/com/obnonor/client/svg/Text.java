/*
 * Positions a text primitive at its coordinates scaled by the combined matrix and sizes it to its
 * preferred size. SvgLayout reads its anchors to pin it to container edges.
 */
package com.obnonor.client.svg;

import com.obnonor.client.ApplicationContext;

public class Text extends SvgPrimitive
{
	protected int	_xAnchor = 0;
	protected int _yAnchor = 0;
	protected int	_x = 0;
	protected int _y = 0;
	
	protected int	_tX = 0;
	protected int _tY = 0;
	
	public Text(ApplicationContext c)
	{
		super(c);
	}
	
	public void setXAnchor(int i)
	{
		_xAnchor = i;
	}
	
	public void setYAnchor(int i)
	{
		_yAnchor = i;
	}
	
	/**
	 * Does not revalidate, so a new position takes effect at the next transform.
	 */
	public void setX(int x)
	{
		_x = x;
		_tX = x;
	}
	
	public void setY(int y)
	{
		_y = y;
		_tY = y;
	}
	
	public boolean contains(int x, int y)
	{
		// Unlike other shapes this tests _bounds, which include the component's offset,
		// so the component-relative point is shifted by that offset first.
		x += getX();
		y += getY();
		if ( x >= _bounds.x && x <= _bounds.x+_bounds.width &&
				 y >= _bounds.y && y <= _bounds.y+_bounds.height ) {
			return true;
		}
		return false;
	}
	
	public void transform()
  {
  	calculateCombinedMatrix();
  	if ( _combinedMatrix != null ) {
  		float scaleX = _combinedMatrix.getScaleX();
  		float scaleY = _combinedMatrix.getScaleY();
  		// Applies only the matrix scale, not its translation: _x 10 with scaleX 2 gives 20.
  		_tX = (int)(_x*scaleX);
  		_tY = (int)(_y*scaleY);
  	}
  	setLocation(_tX, _tY);
  	setSize(getPreferredSize());
  	repaint();
  }
}
