/*
 * Draws a rectangle primitive by mapping its own coordinates through the combined matrix into this
 * component's bounds. It then keeps the rectangle's position inside the component in the _t
 * fields, which paintComponent draws and contains tests. The setters write raw and transformed
 * fields alike, so the untransformed geometry is used until transform runs. Their revalidate marks
 * the component invalid, which makes SvgLayout call transformTree. The static drawRect paints the
 * fill first, then the stroke as nested one-pixel outlines.
 */
package com.obnonor.client.svg;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.NBorder;
import com.obnonor.client.component.NPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class Rect extends SvgPrimitive
{   
  /**
   * Raw geometry in the shape's own coordinates, before any matrix is applied.
   */
  private int			_x;
	private int			_y;
  private int			_width;
	private int			_height;
  
	/**
	 * Geometry relative to this component after transform; the setters copy raw values here until
	 * the next transform.
	 */
	private int			_tx;
	private int			_ty;
  private int			_tWidth;
	private int			_tHeight;
	
  /**
   * When true, width and height ignore the matrix scale and only the origin is transformed.
   */
  private boolean _sizeFixed = false;
  
  public Rect(ApplicationContext c)
  {
    super(c);
  }
  
  public void setSizeFixed(boolean sizeFixed) {
    _sizeFixed = sizeFixed;
  }
  
  public void setX(int x)
  {
		_tx = x;
		_x = x;
		revalidate();
		repaint();
  }
  
  public void setY(int y)
  {
    _ty = y;
    _y = y;
    revalidate();
    repaint();
  }
	 
  public void setWidth(int w)
  {
		_tWidth = w;
    _width = w;
    revalidate();
    repaint();
  }
  
  public void setHeight(int h)
  {
		_tHeight = h;
		_height = h;
		revalidate();
		repaint();
  }
	
	public boolean contains(int x, int y)
	{
		// Both edges are inclusive: with _tx 2 and _tWidth 10, x from 2 through 12 is inside.
		if ( x >= _tx && x <= _tx+_tWidth ) {
			if ( y >= _ty && y <= _ty+_tHeight ) {
				return true;
			}
			return false;
		}
		return false;
	}
  
  public void transform()
  {
  	// A default Matrix replaces a missing one, so the transformed branches below always run.
  	calculateCombinedMatrix();
  	if ( _combinedMatrix == null ) {
  		_combinedMatrix = new Matrix();
  	}
  	// Low and high corners are normalised so a negative size still works: _x 10 with _width -4
  	// gives lowX 6 and highX 10.
  	int x2 = _x+_width;
  	int y2 = _y+_height;
  	int lowX = _x < x2 ? _x : x2;
  	int highX = _x < x2 ? x2 : _x;
  	int lowY = _y < y2 ? _y : y2;
  	int highY = _y < y2 ? y2 : _y;
  	// The width and height given here are replaced below before use.
  	Rectangle componentBounds = new Rectangle(lowX, lowY,
  											 highX, highY);
  	if ( _combinedMatrix != null ) {
  		float scaleX = _combinedMatrix.getScaleX();
  		float scaleY = _combinedMatrix.getScaleY();
  		componentBounds.x = _combinedMatrix.transformX(lowX);
  		componentBounds.y = _combinedMatrix.transformY(lowY);
  		
  		if ( !_sizeFixed ) {
	  		componentBounds.width = Math.abs((int)((highX - lowX)*scaleX));
	  		componentBounds.height = Math.abs((int)((highY - lowY)*scaleY));
	  	} else {
	  		componentBounds.width = Math.abs(highX-lowX);
	  		componentBounds.height = Math.abs(highY-lowY);
	  	}
	  	// A negative scale mirrors the shape, so the transformed low corner becomes the right or
	  	// bottom edge; moving back by the size restores a top-left origin.
	  	if ( scaleX < 0 ) {
	  		componentBounds.x -= componentBounds.width;
	  	}
	  	if ( scaleY < 0 ) {
	  		componentBounds.y -= componentBounds.height;
	  	}
  	}
  	int strokeWidth = getStrokeWidth();
		// Half the stroke lies outside the geometry on each side; the origin moves by strokeWidth/2
		// and the size grows by strokeWidth so it is not clipped, e.g. stroke 4 shifts the origin by 2.
		componentBounds.x -= strokeWidth/2;
		componentBounds.y -= strokeWidth/2;
		componentBounds.width += strokeWidth;
		componentBounds.height += strokeWidth;
  	
  	int tx1 = lowX;
  	int tx2 = highX;
  	int ty1 = lowY;
  	int ty2 = highY;
  	if ( _combinedMatrix != null ) {
	  	tx1 = _combinedMatrix.transformX(lowX);
	  	ty1 = _combinedMatrix.transformY(lowY);
	  	tx2 = _combinedMatrix.transformX(highX);
	  	ty2 = _combinedMatrix.transformY(highY);
  	}
  	// Corners become relative to the component origin, which already includes the stroke offset;
  	// with stroke 4 the rectangle starts at 2 inside the component.
  	tx1 -= componentBounds.x;
  	tx2 -= componentBounds.x;
  	ty1 -= componentBounds.y;
  	ty2 -= componentBounds.y;
  		
  	_tx = tx1 < tx2 ? tx1 : tx2;
  	_ty = ty1 < ty2 ? ty1 : ty2;
  	
  	if ( !_sizeFixed ) {
  		_tWidth = tx1 < tx2 ? tx2-tx1 : tx1-tx2;
  		_tHeight = ty1 < ty2 ? ty2-ty1 : ty1-ty2;
  	} else {
  		// The unscaled size matches the fixed-size component bounds computed above.
  		_tWidth = Math.abs(highX-lowX);
  		_tHeight = Math.abs(highY-lowY);
  	}
  	
  	// one extra pixel so the outline's right and bottom edges fit
  	componentBounds.width++;
  	componentBounds.height++;
  	setBounds(componentBounds);
  	repaint();
  }
  
  /**
   * Stroke colour, width and fill may all be inherited from ancestor primitives.
   */
  protected void paintComponent(Graphics g)
  {
  	g.setColor(getStroke());
  	drawRect(_tx, _ty, _tWidth, _tHeight, getStrokeWidth(), getFillPattern(), g, getStroke());
  }
  
  /**
   * Draws nothing when width or height is zero or less; a negative stroke width is treated as
   * zero, which draws only the fill.
   */
  public static void drawRect(int x1, int y1, int width, int height, int strokeWidth, Object fill, Graphics g, Color stroke)
  {
		Color oldColor = g.getColor();
		if ( width <= 0 || height <= 0) return;
  	
  	if ( strokeWidth < 0 ) {
  		strokeWidth = 0;
  	}
  	if ( fill != null ) {
  		// The fill is inset by the stroke on every side: stroke 2 and width 20 give a fill 18 wide
  		// starting at x1+2.
  		NPanel.paintRect(g, x1+strokeWidth, y1+strokeWidth, width-(2*strokeWidth)+2, height-(2*strokeWidth)+2, NBorder.DEFAULT_CORNERS, fill);
  	}
  	// A null stroke keeps the colour the graphics had on entry.
  	g.setColor(stroke == null ? oldColor : stroke);
  	if ( strokeWidth == 1 ) {
  		g.drawRoundRect(x1, y1, width, height, 0, 0);
  	} else if ( strokeWidth > 1 ) {
  		// A thick stroke is drawn as concentric outlines, each 2 pixels smaller: stroke 3 at width
  		// 20 draws widths 20, 18 and 16.
  		for ( int i = 0; i < strokeWidth; ++i ) {
  			g.drawRoundRect(x1+i, y1+i, width-(2*i), height-(2*i), 0, 0);
  		}
  	}
  }
}
