/*
 * Draws lines, Bezier curves and arrowheads onto an AWT Graphics and computes points and bounding
 * boxes on those curves. The factories return a GraphicsWrapper12 when PlatformInfo reports a 1.2+
 * JVM, loaded by reflection through its Graphics constructor, and fall back to this class after
 * printing any exception. Here curves become short straight segments and thick lines parallel
 * one-pixel lines, while dashes, antialiasing and curve hit tests do nothing or return false until
 * the subclass replaces them.
 */
package com.obnonor.client.svg;

import com.obnonor.util.PlatformInfo;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Constructor;

public class GraphicsWrapper11 {
	private Graphics _graphics;
	
	public static final int ARROWHEAD_AFTER_LINE = 1;

	public static final int ARROWHEAD_ON_LINE = 2;

	/**
	 * Step in the curve parameter t; 0.01 gives about 100 segments per curve.
	 */
	private static float LINE_RESOLUTION = 0.01f;

	public static GraphicsWrapper11 instance(Graphics g) {
		try {
			if (PlatformInfo.isJvm12Plus()) {
				Class clazz = Class.forName("com.obnonor.client.svg.GraphicsWrapper12");
				Constructor c = clazz.getConstructor(new Class[] { graphicsClass != null ? graphicsClass : (graphicsClass = classForName("java.awt.Graphics")) });
				return (GraphicsWrapper11) c.newInstance(new Object[] { g });
			} else {
				return new GraphicsWrapper11(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new GraphicsWrapper11(g);
		}
	}

	/**
	 * Wraps a null Graphics, so it suits only methods that never call getGraphics, such as the
	 * point and bounds calculations.
	 */
	public static GraphicsWrapper11 instance() {
		try {
			if (PlatformInfo.isJvm12Plus()) {
				Class clazz = Class.forName("com.obnonor.client.svg.GraphicsWrapper12");
				Constructor c = clazz.getConstructor(new Class[] { graphicsClass != null ? graphicsClass : (graphicsClass = classForName("java.awt.Graphics")) });
				return (GraphicsWrapper11) c.newInstance(new Object[] { null });
			} else {
				return new GraphicsWrapper11(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new GraphicsWrapper11(null);
		}
	}

	public GraphicsWrapper11(Graphics g) {
		_graphics = g;
	}

	public Graphics getGraphics() {
		return _graphics;
	}

	public void setDashArrary(float[] dashes) {

	}

	public void drawCubicCurve(int x1, int y1, int ctrlx1, int ctrly1, int ctrlx2, int ctrly2, int x2, int y2, int stokeWidth) {
		int x = x1;
		int y = y1;

		// Starts one step past t=0, drawing each segment from the previous point; Math.max keeps
		// at least one step if the resolution exceeds 1.
		for (float i = LINE_RESOLUTION; i <= Math.max(1.0f, LINE_RESOLUTION); i += LINE_RESOLUTION) {
			Point p = getPointOnCubicCurve(x1, y1, ctrlx1, ctrly1, ctrlx2, ctrly2, x2, y2, i);
			getGraphics().drawLine(x, y, p.x, p.y);
			x = p.x;
			y = p.y;
		}
	}

	public void drawQuadraticCurve(int x1, int y1, int ctrlx1, int ctrly1, int x2, int y2, int stokeWidth) {
		int x = x1;
		int y = y1;

		for (float i = LINE_RESOLUTION; i <= Math.max(1.0f, LINE_RESOLUTION); i += LINE_RESOLUTION) {
			Point p = getPointOnQuadraticCurve(x1, y1, ctrlx1, ctrly1, x2, y2, i);
			getGraphics().drawLine(x, y, p.x, p.y);
			x = p.x;
			y = p.y;
		}
	}

	public Point getPointOnLine(float percentage, int x1, int y1, int x2, int y2) {
		Point p = new Point(0, 0);

		// Linear interpolation truncated toward zero: percentage 0.5 from (0,0) to (10,5) gives
		// (5,2).
		p.x = x1 + (int) ((x2 - x1) * percentage);
		p.y = y1 + (int) ((y2 - y1) * percentage);

		return p;
	}

	public boolean isPointOnCubicCurve(Point p, int x1, int y1, int ctrlx1, int ctrly1, int ctrlx2, int ctrly2, int x2, int y2, int strokeWidth) {
		return false;
	}

	public boolean isPointOnQuadraticCurve(Point p, int x1, int y1, int ctrlx1, int ctrly1, int x2, int y2, int strokeWidth) {
		return false;
	}

	public Point getPointOnCubicCurve(int x1, int y1, int ctrlx1, int ctrly1, int ctrlx2, int ctrly2, int x2, int y2, float t) {
		// Bernstein form of the cubic Bezier; at t=0.5 the weights on start, both controls and end
		// are 1/8, 3/8, 3/8, 1/8.
		double x = Math.pow(1 - t, 3) * x1;
		x += (3 * t * Math.pow(1 - t, 2)) * ctrlx1;
		x += (3 * (t * t) * (1 - t)) * ctrlx2;
		x += Math.pow(t, 3) * x2;

		double y = Math.pow(1 - t, 3) * y1;
		y += (3 * t * Math.pow(1 - t, 2)) * ctrly1;
		y += (3 * (t * t) * (1 - t)) * ctrly2;
		y += Math.pow(t, 3) * y2;

		return new Point((int) x, (int) y);
	}

	public Point getPointOnQuadraticCurve(int x1, int y1, int ctrlx1, int ctrly1, int x2, int y2, float t) {
		// Quadratic Bezier; at t=0.5 the weights are 1/4, 1/2, 1/4, truncated to ints.
		double x = Math.pow(1 - t, 2) * x1;
		x += (2 * t * (1 - t)) * ctrlx1;
		x += (t * t) * x2;

		double y = Math.pow(1 - t, 2) * y1;
		y += (2 * t * (1 - t)) * ctrly1;
		y += (t * t) * y2;

		return new Point((int) x, (int) y);
	}

	public Rectangle getBoundsOfQuadraticCurve(int x1, int y1, int ctrlx1, int ctrly1, int x2, int y2) {
		// A Bezier curve lies inside the convex hull of its points, so this box contains it,
		// though it may be larger.
		int left = Math.min(Math.min(x1, ctrlx1), x2);
		int top = Math.min(Math.min(y1, ctrly1), y2);
		int right = Math.max(Math.max(x1, ctrlx1), x2);
		int bottom = Math.max(Math.max(y1, ctrly1), y2);

		return new Rectangle(left, top, right - left, bottom - top);
	}

	public Rectangle getBoundsOfCubicCurve(int x1, int y1, int ctrlx1, int ctrly1, int ctrlx2, int ctrly2, int x2, int y2) {
		int left = Math.min(Math.min(x1, ctrlx1), Math.min(x2, ctrlx2));
		int top = Math.min(Math.min(y1, ctrly1), Math.min(y2, ctrly2));
		int right = Math.max(Math.max(x1, ctrlx1), Math.max(x2, ctrlx2));
		int bottom = Math.max(Math.max(y1, ctrly1), Math.max(y2, ctrly2));

		return new Rectangle(left, top, right - left, bottom - top);
	}

	public void drawLine(int x, int y, int xl, int yl, int strokeWidth) {
		Graphics g = getGraphics();

		int width = 0;
		int height = 0;

		if (strokeWidth > 1) {
			width = Math.abs(x - xl);
			height = Math.abs(y - yl);

			// Mostly horizontal lines are thickened by vertical shifts, others by horizontal ones;
			// width 4 draws offsets -2 to 1, four lines.
			if (width > height) {
				for (int a = -strokeWidth / 2; a < strokeWidth / 2; a++) {
					g.drawLine(x, y + a, xl, yl + a);
				}

			} else {
				for (int a = -strokeWidth / 2; a < strokeWidth / 2; a++) {
					g.drawLine(x + a, y, xl + a, yl);
				}
			}
		} else {
			g.drawLine(x, y, xl, yl);
		}
	}

	public void setAntialiasing(boolean shouldAlias) {}

	public boolean isAntiAliasing() {
		return false;
	}

	public static int getArrowheadSize(int strokeWidth) {
		// Grows with stroke width: width 2 gives 12.
		return 8 + strokeWidth * 2;
	}

	public void drawArrowhead(int strokeWidth, int x, int y, int ctrlx, int ctrly, int arrowheadStyle) {
		float arrowheadLength = getArrowheadSize(strokeWidth);

		float dx = (float) (x - ctrlx);
		float dy = (float) (y - ctrly);

		float len = (float) Math.sqrt((dx * dx) + (dy * dy));

		// Scales the direction from control point to end to exactly one arrowhead length.
		dx *= arrowheadLength / len;
		dy *= arrowheadLength / len;

		int[] xpoints = new int[3];
		int[] ypoints = new int[3];

		// AFTER_LINE puts the tip one length past the end with the base at the end; ON_LINE keeps
		// the tip at the end and moves the base back one length.
		if (arrowheadStyle == ARROWHEAD_AFTER_LINE) {
			xpoints[0] = (int) (x + dx);
			ypoints[0] = (int) (y + dy);
		} else if (arrowheadStyle == ARROWHEAD_ON_LINE) {
			xpoints[0] = x;
			ypoints[0] = y;

			x = (int) (x - dx);
			y = (int) (y - dy);
		}

		dx /= 2;
		dy /= 2;

		// A quarter turn, (dx, dy) to (dy, -dx), puts the base corners half a length each side:
		// width 1, end (20,0), control (0,0), AFTER_LINE give tip (30,0) and corners (20,-5),
		// (20,5).
		float temp = dx;
		dx = dy;
		dy = 0 - (temp);

		xpoints[1] = (int) (x + dx);
		ypoints[1] = (int) (y + dy);

		xpoints[2] = (int) (x - dx);
		ypoints[2] = (int) (y - dy);

		getGraphics().fillPolygon(xpoints, ypoints, 3);
	}
	
	/**
	 * Turns the checked exception into an Error, which the factories' catch (Exception) does not
	 * intercept.
	 */
	static Class classForName(String className) {
	    try {
	        return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	    	throw new NoClassDefFoundError(e.getMessage());
	    }
	}
	static Class graphicsClass;
}
