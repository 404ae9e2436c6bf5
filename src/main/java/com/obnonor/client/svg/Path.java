/*
 * Draws a Bezier curve as its own component: six coordinates make a quadratic with one control
 * point, and any other count is read as a cubic from the first four points. setPoints keeps raw
 * and working copies of each point. transform() takes the curve's bounding box from the raw
 * points, maps it through the combined matrix, pads it for stroke or arrowheads, and moves the
 * working copies into component-local pixels. Painting, hit testing and getPointAlongPath read
 * only the working copies.
 */
package com.obnonor.client.svg;

import com.obnonor.client.ApplicationContext;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public class Path extends SvgPrimitive{
	protected int[] _xPoints=new int[0];
	protected int[] _yPoints=new int[0];
	
	protected int[] _txPoints=new int[0];
	protected int[] _tyPoints=new int[0];
	private int _startMarker=0;
	private int _endMarker=0;
	/**
	 * Set only by setPoints, from the array length; a cubic needs at least eight values or the
	 * reads of index 3 fail.
	 */
	private boolean _isQuadratic=false;
	
	public Path (ApplicationContext c) {
		super(c);
		setLayout(new SvgLayout());
	}
	
	/**
	 * Takes a flat x,y list: {0,0, 5,10, 20,0} yields three points and a quadratic curve.
	 */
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
		if(points.length==6)
			_isQuadratic=true;
		else
			_isQuadratic=false;
		revalidate();
		repaint();
	}
	
	public void setMarkerStart(int i){
		_startMarker=i;
		revalidate();
		repaint();
	}
	
	public void setMarkerEnd(int i){
		_endMarker=i;
		revalidate();
		repaint();
	}

	/**
	 * f is the curve parameter, 0 at the first point and 1 at the final end point, evaluated on
	 * the working coordinates.
	 */
	public Point getPointAlongPath(float f) {
		if(_isQuadratic)
			return GraphicsWrapper11.instance().getPointOnQuadraticCurve(_txPoints[0],_tyPoints[0], _txPoints[1],_tyPoints[1], _txPoints[2],_tyPoints[2], f);
		return GraphicsWrapper11.instance().getPointOnCubicCurve(_txPoints[0],_tyPoints[0], _txPoints[1],_tyPoints[1], _txPoints[2],_tyPoints[2],_txPoints[3],_tyPoints[3], f);
	}
	
	/**
	 * The stroke width is passed as the hit tolerance; x and y must be component-local like the
	 * working points.
	 */
	public boolean contains(int x,int y){
		int strokeWidth = getStrokeWidth();
		
		if(_isQuadratic)
			return GraphicsWrapper11.instance(getGraphics()).isPointOnQuadraticCurve(new Point(x,y),_txPoints[0],_tyPoints[0],_txPoints[1],_tyPoints[1],_txPoints[2],_tyPoints[2],strokeWidth);
		else
			return GraphicsWrapper11.instance(getGraphics()).isPointOnCubicCurve(new Point(x,y),_txPoints[0],_tyPoints[0],_txPoints[1],_tyPoints[1],_txPoints[2],_tyPoints[2],_txPoints[3],_tyPoints[3],strokeWidth);
	}
	
	public void transform() {		
		calculateCombinedMatrix();
		if(_combinedMatrix==null)
			_combinedMatrix = new Matrix();
		
		Rectangle componentBounds;
		// The box comes from the raw points, before any matrix is applied.
		if(_isQuadratic)
			componentBounds=GraphicsWrapper11.instance().getBoundsOfQuadraticCurve(_xPoints[0],_yPoints[0], _xPoints[1],_yPoints[1], _xPoints[2],_yPoints[2]);
		else
			componentBounds=GraphicsWrapper11.instance().getBoundsOfCubicCurve(_xPoints[0],_yPoints[0], _xPoints[1],_yPoints[1], _xPoints[2],_yPoints[2],_xPoints[3],_yPoints[3]);
		
		//The following code assumes 90 degree rotations
		
		if(_combinedMatrix!=null) {
			float scaleX = _combinedMatrix.getScaleX();
			float scaleY = _combinedMatrix.getScaleY();
			componentBounds.x=_combinedMatrix.transformX(componentBounds.x);
			componentBounds.y=_combinedMatrix.transformY(componentBounds.y);
			componentBounds.width = Math.abs((int)(componentBounds.width * scaleX));
			componentBounds.height = Math.abs((int)(componentBounds.height * scaleY));
			if(scaleX<0)
				componentBounds.x-=componentBounds.width;
			if(scaleY<0)
				componentBounds.y-=componentBounds.height;
		}
		int strokeWidth = getStrokeWidth();
		int arrowheadAdjustment=0;
		if(_startMarker!=0 || _endMarker!=0){
			//Markers need room for an arrowhead on each side
			int arrowheadSize = GraphicsWrapper11.getArrowheadSize(strokeWidth);			
			componentBounds.x-=arrowheadSize;
			componentBounds.y-=arrowheadSize;
			componentBounds.width+=2*arrowheadSize;
			componentBounds.height+=2*arrowheadSize;
			arrowheadAdjustment+=arrowheadSize;
		}else{
			componentBounds.x-=strokeWidth/2;
			componentBounds.y-=strokeWidth/2;
			componentBounds.width+=strokeWidth;
			componentBounds.height+=strokeWidth;
		}
		
		// Every stored point is mapped, including any beyond the four a cubic uses.
		if(_combinedMatrix!=null){
			for(int i=0;i<_xPoints.length;i++){
				_txPoints[i] = _combinedMatrix.transformX(_xPoints[i]);
				_tyPoints[i] = _combinedMatrix.transformY(_yPoints[i]);
			}
		}
		// Subtracting the box origin puts the curve at the component's own origin; a box at x=40
		// turns a point at 50 into 10.
		for(int i=0;i<_xPoints.length;i++){
			_txPoints[i]-=componentBounds.x;
			_tyPoints[i]-=componentBounds.y;
		}
		// One extra pixel keeps points on the right and bottom edges inside the component.
		componentBounds.width++;
		componentBounds.height++;
	
		setBounds(componentBounds);
		repaint();
	}
	
	protected void paintComponent(Graphics g) {
		if(_isQuadratic)
			drawQuadraticCurve(_txPoints[0],_tyPoints[0],_txPoints[1],_tyPoints[1],_txPoints[2],_tyPoints[2], getStrokeWidth(), getStroke(), g,getStrokeDashArray(),_startMarker,_endMarker);
		else
			drawCubicCurve(_txPoints[0],_tyPoints[0],_txPoints[1],_tyPoints[1],_txPoints[2],_tyPoints[2],_txPoints[3],_tyPoints[3], getStrokeWidth(), getStroke(), g,getStrokeDashArray(),_startMarker,_endMarker);
	}
	
	public static void drawQuadraticCurve(int x1,int y1,int ctrlx1,int ctrly1,int x2,int y2,int strokeWidth,Color stroke, Graphics g,float[] dashPatterns,int startMarker,int endMarker){
		// No stroke colour or a non-positive width draws nothing, markers included.
		if (stroke == null || strokeWidth<=0) {
			return;
		}
		g.setColor(stroke);
		GraphicsWrapper11 gw = GraphicsWrapper11.instance(g);
		if(dashPatterns!=null)
			gw.setDashArrary(dashPatterns);
		gw.drawQuadraticCurve(x1, y1, ctrlx1, ctrly1, x2, y2, strokeWidth); 	
		gw.setDashArrary(null);
		// Both arrowheads aim from their end point toward the single control point, the direction
		// of the curve's tangent there.
		if(startMarker!=0)
			gw.drawArrowhead(strokeWidth,x1, y1, ctrlx1, ctrly1,startMarker);
		if(endMarker!=0)
			gw.drawArrowhead(strokeWidth,x2, y2, ctrlx1, ctrly1,endMarker);
	}

	public static void drawCubicCurve(int x1,int y1,int ctrlX,int ctrlY,int ctrlX2,int ctrlY2,int x2,int y2,int strokeWidth,Color stroke, Graphics g,float[] dashPatterns,int startMarker,int endMarker){
		if (stroke == null || strokeWidth<=0) {
			return;
		}
		g.setColor(stroke);
		GraphicsWrapper11 gw = GraphicsWrapper11.instance(g);
		if(dashPatterns!=null)
			gw.setDashArrary(dashPatterns);
		gw.drawCubicCurve(x1, y1, ctrlX, ctrlY, ctrlX2, ctrlY2, x2, y2,strokeWidth); 	
		gw.setDashArrary(null);
		// Each arrowhead uses the control point next to its end: the start aims toward the first
		// control point and the end toward the second.
		if(startMarker!=0)
			gw.drawArrowhead(strokeWidth,x1, y1, ctrlX, ctrlY,startMarker);
		if(endMarker!=0)
			gw.drawArrowhead(strokeWidth,x2, y2, ctrlX2, ctrlY2,endMarker);
	}
}
