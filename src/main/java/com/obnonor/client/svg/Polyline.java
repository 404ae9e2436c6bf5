/*
 * Draws an open chain of straight segments through a list of points as its own component. Raw and
 * working point arrays are kept in parallel, and setPoints and addPoint reset both. transform()
 * finds the box around all raw points, maps it through the combined matrix, pads it by the stroke,
 * and moves the working points into component-local pixels for painting and hit testing. Polygon
 * extends this class and shares these arrays.
 */
package com.obnonor.client.svg;

import com.obnonor.client.ApplicationContext;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public class Polyline extends SvgPrimitive{
	protected int[] _xPoints=new int[0];
	protected int[] _yPoints=new int[0];
	
	protected int[] _txPoints=new int[0];
	protected int[] _tyPoints=new int[0];
	
	public Polyline (ApplicationContext c) {
		super(c);
	}
	
	public void setPoints(int[] points) {
		_xPoints = new int[points.length/2];
		_txPoints = new int[points.length/2];
		_yPoints = new int[points.length/2];
		_tyPoints = new int[points.length/2];
		for (int i=0;i<points.length;i+=2) {
			_xPoints[i/2]=points[i];
			_yPoints[i/2]=points[i+1];
			_txPoints[i/2]=points[i];
			_tyPoints[i/2]=points[i+1];
		}
		
		revalidate();
		repaint();
	}

	/**
	 * Returns the stored array itself, so writes through it change the shape without a revalidate
	 * or repaint.
	 */
	public int[] getXPoints() {
		return _xPoints;
	}

	public int[] getYPoints() {
		return _yPoints;
	}
		
	/**
	 * Rebuilds the flat list with the new pair appended and reuses setPoints, so working points
	 * revert to raw until transform() runs again.
	 */
	public void addPoint(int x,int y) {
		int[] points=new int[_xPoints.length*2+2];
		for (int i=0;i<_xPoints.length;i++) {
			points[i*2]=_xPoints[i];
			points[i*2+1]=_yPoints[i];
		}
		points[points.length-2]=x;
		points[points.length-1]=y;
		
		setPoints(points);
	}
	
	/**
	 * Only segments between consecutive points are tested, with Line's 3-pixel rule. There is no
	 * closing segment, and fewer than two points give false.
	 */
	public boolean contains(int x,int y) {
		int numPoints = _txPoints.length;
		for(int i=0;i<numPoints-1;i++) {
			if (Line.isPointOnLine(_txPoints[i], _tyPoints[i], _txPoints[i+1], _tyPoints[i+1], new Point(x,y)))
				return true;
		}
		return false;
	}
	
	public void transform() {
		calculateCombinedMatrix();
		if(_combinedMatrix==null)
			_combinedMatrix = new Matrix();
		
		// Sentinels so the first point sets every bound.
		int lowX = Integer.MAX_VALUE;
		int highX = Integer.MIN_VALUE;
		
		int lowY = Integer.MAX_VALUE;
		int highY = Integer.MIN_VALUE;
		
		for(int i=0;i<_xPoints.length;i++) {
			if (lowX>_xPoints[i])
				lowX=_xPoints[i];
			if (lowY>_yPoints[i])
				lowY=_yPoints[i];
			
			if (highX<_xPoints[i])
				highX=_xPoints[i];
			if (highY<_yPoints[i])
				highY=_yPoints[i];
		}
		
		//The following code assumes 90 degree rotations
		Rectangle componentBounds=new Rectangle(lowX, lowY, highX, highY);
		if(_combinedMatrix!=null) {
			float scaleX = _combinedMatrix.getScaleX();
			float scaleY = _combinedMatrix.getScaleY();
			componentBounds.x=_combinedMatrix.transformX(lowX);
			componentBounds.y=_combinedMatrix.transformY(lowY);
			componentBounds.width = Math.abs((int)((highX-lowX) * scaleX));
			componentBounds.height = Math.abs((int)((highY-lowY) * scaleY));
			if(scaleX<0)
				componentBounds.x-=componentBounds.width;
			if(scaleY<0)
				componentBounds.y-=componentBounds.height;
		}
		int strokeWidth = getStrokeWidth();
		// Only stroke padding applies, as polylines carry no markers.
		componentBounds.x-=strokeWidth/2;
		componentBounds.y-=strokeWidth/2;
		componentBounds.width+=strokeWidth;
		componentBounds.height+=strokeWidth;		
		
		if(_combinedMatrix!=null){
			for(int i=0;i<_xPoints.length;i++){
				_txPoints[i] = _combinedMatrix.transformX(_xPoints[i]);
				_tyPoints[i] = _combinedMatrix.transformY(_yPoints[i]);
			}
		}
		// Working points are made relative to the box origin so they match where paintComponent
		// draws.
		for(int i=0;i<_xPoints.length;i++){
			_txPoints[i]-=componentBounds.x;
			_tyPoints[i]-=componentBounds.y;
		}
		componentBounds.width++;
		componentBounds.height++;
		
		setBounds(componentBounds);
		repaint();
	}
	
	protected void paintComponent(Graphics g) {
		drawPolyline(_txPoints, _tyPoints, getStrokeWidth(), getStroke(), g,getStrokeDashArray());
	}

	public static void drawPolyline(int[] x,int[] y,int strokeWidth,Color stroke,Graphics g,float[] strokeDashes){		
		if (stroke == null) {
			return;
		}
		
		g.setColor(stroke);
		
		// Wide strokes go through Line.drawLine per segment to get width and dashes. Otherwise AWT
		// draws a one-pixel chain, ignoring the dash pattern.
		if(strokeWidth>1){
			for(int i=0;i<x.length-1;i++)
				Line.drawLine(x[i], y[i], x[i+1], y[i+1], strokeWidth, stroke, g, strokeDashes, 0, 0);//Polyline has no markers
		}else
			g.drawPolyline(x, y, x.length);
	}
	
	public static boolean isPointOnLine(int x1, int y1, int x2, int y2, Point p) {
		// Same 3-pixel test as Line.isPointOnLine; contains calls Line's copy.
		float slope = (float)(y2-y1)/(x2-x1);
		
		if (p.x<x1-3 && p.x<x2-3)
			return false;
		if (p.x>x1+3 && p.x>x2+3)
			return false;
		
		if (Float.isInfinite(slope)) {
			if (p.y<y2-3 && p.y<y1-3)
				return false;
			if (p.y>y2+3 && p.y>y1+3)
				return false;
			return true;
		}
		
		int b = (int)((0-x1)*slope);
		b += y1;
		int desiredY = (int)(p.x*slope + b);
		if (desiredY<p.y-3 || desiredY>p.y+3)
			return false;

		return true;
	}
}
