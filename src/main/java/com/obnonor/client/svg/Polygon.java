/*
 * Draws a closed, optionally filled polygon, reusing Polyline's points and transform() and
 * changing only hit testing and painting.
 */
package com.obnonor.client.svg;

import com.obnonor.client.ApplicationContext;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

public class Polygon extends Polyline{
	public Polygon (ApplicationContext c) {
		super(c);
	}

	public boolean contains(int x,int y){
		// Hit testing covers the interior under java.awt.Polygon's even-odd rule, not just the
		// outline.
		java.awt.Polygon p = new java.awt.Polygon(_txPoints,_tyPoints,_txPoints.length);
		return p.contains(new Point(x,y));		
	}

	protected void paintComponent(Graphics g) {
		drawPolygon(_txPoints, _tyPoints,getStrokeWidth(), getStroke(), g,getStrokeDashArray(),getFillColor());
	}

	public static void drawPolygon(int[] x,int[] y,int strokeWidth,Color stroke,Graphics g,float[] strokeDashes,Color fillColor){
		// Filling first lets the outline paint over the fill; the fill is drawn even without a
		// stroke colour.
		if(fillColor!=null){
			g.setColor(fillColor);
			g.fillPolygon(x,y,x.length);
		}
		
		if (stroke == null) {
			return;
		}
		
		g.setColor(stroke);
		
		// Wide strokes draw each edge, plus the closing edge from the last point to the first,
		// through Line.drawLine. Otherwise AWT draws a one-pixel outline without the dash pattern.
		if(strokeWidth>1){
			for(int i=0;i<x.length-1;i++)
				Line.drawLine(x[i], y[i], x[i+1], y[i+1], strokeWidth, stroke, g, strokeDashes, 0, 0);
			Line.drawLine(x[x.length-1], y[x.length-1], x[0], y[0], strokeWidth, stroke, g, strokeDashes, 0, 0);
		}else
			g.drawPolygon(x, y, x.length);
	}
	
	public static boolean isPointOnLine(int x1, int y1, int x2, int y2, Point p) {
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
