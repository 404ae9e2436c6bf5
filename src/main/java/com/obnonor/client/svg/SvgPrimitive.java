/*
 * Base for SVG shapes, holding style values that inherit from the nearest ancestor primitive when
 * unset, with a fixed fallback at the top. Stroke width, colour, fill, dash array and antialias
 * all work this way. Each node's combined matrix is its parent's combined matrix with the local
 * matrix concatenated. transformTree walks top-down so every child reads its parent's fresh
 * result. Subclasses supply transform, which computes their bounds, and contains, which inside
 * uses for shape-accurate hit testing.
 */
package com.obnonor.client.svg;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.NGradient;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.stylesheet.Style;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;

public abstract class SvgPrimitive extends NRichLabel
{
	/**
	 * Alignment values used by _xPoint, _yPoint and Text anchors; 0 matches none of them.
	 */
	public static int ALIGN_START = 1;
	public static int ALIGN_END = 2;
	public static int ALIGN_CENTER = 3;
	
	/**
	 * -1 means unset, so getStrokeWidth inherits from the parent.
	 */
	private int _strokeWidth = -1;
	private Color _stroke = null;
	private Object _fill = null;
	private float[] _dashPatterns = null;
	protected Matrix _localMatrix = null;
	protected Matrix _combinedMatrix = null;
	protected int _xPoint = ALIGN_START;
	protected int _yPoint = ALIGN_START;
	private int _antiAlias = -1; // -1 = unset, 0 = no antialias, 1 = antialias
	
	public SvgPrimitive(ApplicationContext c) {
		super(c);
		setBackgroundPattern(Style.TRANSPARENT_COLOR);
	}
	
	public void setXPoint(int i) {
		_xPoint = i;
	}
	
	public void setYPoint(int i) {
		_yPoint = i;
	}

	/**
	 * A point must pass the inherited component test before the shape's own contains is checked.
	 */
	public boolean inside(int x, int y)
	{
		boolean inside = super.inside(x, y);
		if ( !inside ) return false;
		
		return contains(x, y);
	}
	
	public void setAntiAlias(int i)
	{
		if ( _antiAlias == i ) {
			return;
		}
		_antiAlias = i;
		repaint();
	}
	
	/**
	 * Resolves own setting, then the nearest primitive ancestor's; -1 tells paint to leave the
	 * graphics setting alone.
	 */
	public int getAntiAlias()
	{
		if ( _antiAlias != -1 ) {
			return _antiAlias;
		}
		Component parent = getParent();
		if ( parent instanceof SvgPrimitive ) {
			return ((SvgPrimitive)parent).getAntiAlias();
		}
		return -1;
	}
	
	/**
	 * Base version always returns (0,0); SvgLayout uses it for children with a Float constraint.
	 */
	public Point getPointAlongPath(float f)
	{
		return new Point(0,0);
	}
	
	public abstract boolean contains(int x, int y);
	public abstract void transform();
	
	public void setStrokeWidth(int width)
	{
		_strokeWidth = width;
		revalidate();
		repaint();
	}
	
	public void setStrokeDashArray(float[] dashes)
	{
		_dashPatterns = dashes;
		repaint();
	}
	
	public float[] getStrokeDashArray()
	{
		// An empty array counts as unset and is inherited like null.
		if ( _dashPatterns != null && _dashPatterns.length > 0 ) {
			return _dashPatterns;
		}
		
		Container parent = getParent();
		if ( parent != null && parent instanceof SvgPrimitive ) {
			SvgPrimitive p = (SvgPrimitive)parent;
			return p.getStrokeDashArray();
		}
		return null;
	}
	
	public int getStrokeWidth()
	{
		if ( _strokeWidth != -1 ) {
			return _strokeWidth;
		}
		
		Container parent = getParent();
		if ( parent != null && parent instanceof SvgPrimitive ) {
			SvgPrimitive p = (SvgPrimitive)parent;
			return p.getStrokeWidth();
		}
		// Default stroke width when no primitive ancestor sets one.
		return 1;
	}
	
	public void setStroke(Color c)
	{
		_stroke = c;
		repaint();
	}
	
	public Color getStroke()
	{
		if ( _stroke != null ) {
			return _stroke;
		}
		
		Container parent = getParent();
		if ( parent != null && parent instanceof SvgPrimitive ) {
			SvgPrimitive p = (SvgPrimitive)parent;
			return p.getStroke();
		}
		// Null here makes drawRect keep the graphics' current colour.
		return null;
	}
	// can be a color or NGradient
	public void setFillPattern(Object fill)
	{
		_fill = fill;
		repaint();
	}
	
	public Object getFillPattern()
	{
		if ( _fill != null ) {
			return _fill;
		}
		
		Container parent = getParent();
		if ( parent != null && parent instanceof SvgPrimitive ) {
			SvgPrimitive p = (SvgPrimitive)parent;
			return p.getFillPattern();
		}
		// With no fill set anywhere up the chain, shapes are filled black.
		return Color.black;
	}
	
	public Object getLocalFillPattern()
	{
		return _fill;
	}
	
	/**
	 * Returns null for transparent or null fill, the first colour of a gradient, and casts any
	 * non-Color fill to NGradient.
	 */
	public Color getFillColor()
	{
		Object o = getFillPattern();
		if ( o == null || o == Style.TRANSPARENT_COLOR ) return null;
		if ( o instanceof Color ) {
			return (Color)o;
		} else {
			return ((NGradient)o).getFirstColor();
		}
	}
	
	public void setTransform(Matrix m)
	{
		// The own combined matrix is recomputed before descendants, since they read it.
		_localMatrix = m;
		calculateCombinedMatrix();
		transformTree();
	}
	
	/**
	 * Transforms this primitive and every descendant primitive, recalculating each
	 * descendant's combined matrix from its parent first.
	 */
	public void transformTree()
	{
		// Transforms this node before its children because each child builds its combined matrix
		// from this one.
		transform();
  	for ( int i = 0; i < getComponentCount(); ++i ) {
  		Component c = getComponent(i);
  		if ( c instanceof SvgPrimitive ) {
  			((SvgPrimitive)c).calculateCombinedMatrix();
  			((SvgPrimitive)c).transformTree();
  		}
  	}
	}
	
	protected void calculateCombinedMatrix()
	{
		// Works on a copy so concatenate never alters the parent's matrix; with neither a parent
		// nor a local matrix, the previous combined matrix is kept.
		Matrix parentMatrix = getParentCombinedMatrix();
		if ( parentMatrix == null ) {
			if ( _localMatrix != null ) {
				_combinedMatrix = _localMatrix.copy();
			}
		} else {
			_combinedMatrix = parentMatrix.copy();
			if ( _localMatrix != null ) {
				_combinedMatrix.concatenate(_localMatrix);
			}
		}
	}
	
	protected Matrix getParentCombinedMatrix()
	{
		if ( getParent() != null && getParent() instanceof SvgPrimitive ) {
			return ((SvgPrimitive)getParent())._combinedMatrix;
		}
		return null;
	}

	/**
	 * Switches antialiasing only when the resolved setting differs, and restores the original
	 * afterwards so later painting is unaffected.
	 */
	public void paint(Graphics g)
	{
		GraphicsWrapper11 wrapper = GraphicsWrapper11.instance(g);
		boolean isAntiAliasing = wrapper.isAntiAliasing();
		int antiAlias = getAntiAlias();
		if ( antiAlias == 1 && !isAntiAliasing ) {
			wrapper.setAntialiasing(true);
		} else if ( antiAlias == 0 && isAntiAliasing ) {
			wrapper.setAntialiasing(false);
		}
		super.paint(g);
		wrapper.setAntialiasing(isAntiAliasing);
	}
}
