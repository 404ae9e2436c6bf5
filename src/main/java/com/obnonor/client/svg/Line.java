/*
 * Draws one straight segment as its own component, sized to fit it. Setters store the raw
 * endpoints along with working copies. transform() maps the raw endpoints through the combined
 * matrix, pads and sets the bounds, and rewrites the working copies relative to the new origin.
 * Painting, hit testing and getPointAlongPath read those working copies.
 */
package com.obnonor.client.svg;

import com.obnonor.client.ApplicationContext;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public class Line extends SvgPrimitive{
	private int _x1;
	private int _x2;
	private int _y1;
	private int _y2;
	/**
	 * Working endpoints: equal to the raw ones until transform() runs, then in pixels relative to
	 * this component's top-left corner.
	 */
	private int _tx1;
	private int _tx2;
	private int _ty1;
	private int _ty2;
	/**
	 * Zero means no arrowhead; any other value is passed on to drawArrowhead.
	 */
	private int _startMarker=0;
	private int _endMarker=0;
	
	public Line (ApplicationContext c) {
		super(c);
		setLayout(new SvgLayout());
	}

	public void setMarkerStart(int i) {
		this._startMarker=i;
		revalidate();
		repaint();
	}
	
	public void setMarkerEnd(int i) {
		this._endMarker=i;
		revalidate();
		repaint();
	}
	
	public void setX1(int x) {
		_tx1 = x;
		_x1 = x;
		revalidate();
		repaint();
	}

	public void setX2(int x) {
		_tx2 = x;
		_x2 = x;
		revalidate();
		repaint();
	}

	public void setY1(int y) {
		_ty1 = y;
		_y1 = y;
		revalidate();
		repaint();
	}

	public void setY2(int y) {
		_ty2 = y;
		_y2 = y;
		revalidate();
		repaint();
	}

	/**
	 * Interpolates linearly between the working endpoints and truncates; (0,0) to (10,20) at f=0.5
	 * gives (5,10).
	 */
	public Point getPointAlongPath(float f) {
		return new Point((int)(_tx1+(_tx2-_tx1)*f),(int)(_ty1+(_ty2-_ty1)*f));
	}
	
	public boolean contains(int x,int y) {
		return isPointOnLine(_tx1,_ty1,_tx2,_ty2,new Point(x,y));
	}

	public void transform() {
		calculateCombinedMatrix();
		if(_combinedMatrix==null)
			_combinedMatrix = new Matrix();
		
		int lowX = (_x1 < _x2 ? _x1 : _x2);	
		int highX = (_x1 < _x2 ? _x2 : _x1);
		
		int lowY = (_y1 < _y2 ? _y1 : _y2);
		int highY = (_y1 < _y2 ? _y2 : _y1);
		
		//The following code assumes 90 degree rotations
		Rectangle componentBounds=new Rectangle(lowX,lowY,highX,highY);
		if(_combinedMatrix!=null) {
			float scaleX = _combinedMatrix.getScaleX();
			float scaleY = _combinedMatrix.getScaleY();
			componentBounds.x=_combinedMatrix.transformX(lowX);
			componentBounds.y=_combinedMatrix.transformY(lowY);
			componentBounds.width = Math.abs((int)((highX-lowX) * scaleX));
			componentBounds.height = Math.abs((int)((highY-lowY) * scaleY));
			// A negative scale mirrors the axis, so the low end lands on the far side and the
			// width is subtracted to reach the left or top edge.
			if(scaleX<0)
				componentBounds.x-=componentBounds.width;
			if(scaleY<0)
				componentBounds.y-=componentBounds.height;
		}
		int strokeWidth = getStrokeWidth();
		if(_startMarker!=0 || _endMarker!=0){
			//Markers need room for an arrowhead on each side
			int arrowheadSize = GraphicsWrapper11.getArrowheadSize(strokeWidth);			
			componentBounds.x-=arrowheadSize;
			componentBounds.y-=arrowheadSize;
			componentBounds.width+=2*arrowheadSize;
			componentBounds.height+=2*arrowheadSize;
		}else{
			// Pads half the stroke on each side; a stroke of 5 moves x by 2 and grows the width by
			// 5.
			componentBounds.x-=strokeWidth/2;
			componentBounds.y-=strokeWidth/2;
			componentBounds.width+=strokeWidth;
			componentBounds.height+=strokeWidth;
		}
		
		if(_combinedMatrix!=null){
			_tx1 = _combinedMatrix.transformX(_x1);
			_tx2 = _combinedMatrix.transformX(_x2);
			_ty1 = _combinedMatrix.transformY(_y1);
			_ty2 = _combinedMatrix.transformY(_y2);
		}

		_tx1-=componentBounds.x;
		_tx2-=componentBounds.x;
		_ty1-=componentBounds.y;
		_ty2-=componentBounds.y;

		// Adds one so a pixel at coordinate width or height still falls inside the component.
		componentBounds.width++;
		componentBounds.height++;
	
		setBounds(componentBounds);
		repaint();
	}
	
	protected void paintComponent(Graphics g) {
		drawLine(_tx1, _ty1, _tx2, _ty2, getStrokeWidth(), getStroke(), g,getStrokeDashArray(),_startMarker,_endMarker);
	}
	
	public static void drawLine(int x1, int y1, int x2, int y2, int strokeWidth, Color stroke, Graphics g,float[] dashPatterns,int startMarker,int endMarker){
		// Nothing is drawn for a missing stroke colour or a width of zero or less. The dash array
		// is cleared after the line, so arrowheads are not dashed.
		if (stroke == null || strokeWidth<=0) {
			return;
		}
		g.setColor(stroke);
		GraphicsWrapper11 gw = GraphicsWrapper11.instance(g);
		if(dashPatterns!=null)
			gw.setDashArrary(dashPatterns);
		gw.drawLine(x1, y1, x2, y2, strokeWidth); 	
		gw.setDashArrary(null);
		if(startMarker!=0)
			gw.drawArrowhead(strokeWidth,x1, y1, x2, y2,startMarker);
		if(endMarker!=0)
			gw.drawArrowhead(strokeWidth,x2, y2, x1, y1,endMarker);
	}

	public static boolean isPointOnLine(int x1, int y1, int x2, int y2, Point p) {
		// Accepts points within 3 pixels vertically of the infinite line through the ends, inside
		// the x range widened by 3. A vertical segment gives an infinite slope and tests the y
		// range instead. For (0,0)-(10,10), the point (5,7) passes: desiredY is 5.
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
