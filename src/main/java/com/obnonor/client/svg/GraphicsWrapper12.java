/*
 * Java 2D form of the wrapper: it casts the wrapped Graphics to Graphics2D, draws curves as Shapes
 * and lines with a BasicStroke of the requested width, hit-tests curves with Graphics2D.hit and
 * sets antialiasing through rendering hints. A dash pattern from setDashArrary lives in the
 * current stroke and is carried into each widened stroke.
 */
package com.obnonor.client.svg;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.QuadCurve2D;

public class GraphicsWrapper12 extends GraphicsWrapper11 {
	public GraphicsWrapper12(Graphics g) {
		super(g);
	}

	public Graphics2D getGraphics2d() {
		return (Graphics2D) getGraphics();
	}

	public void setDashArrary(float[] dashes) {
		if (dashes == null) {
			// Null resets to a solid default stroke; a dash array is installed at width 1 and read
			// back later by drawShape and drawLine.
			getGraphics2d().setStroke(new BasicStroke());
		} else {
			BasicStroke basicStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dashes, 0.0f);
			getGraphics2d().setStroke(basicStroke);
		}
	}

	private void drawShape(Shape shape, int strokeWidth) {
		Graphics2D g = getGraphics2d();
		// The caller's stroke is saved and restored afterward, so the width change does not
		// persist while its dash pattern is reused.
		Stroke s = g.getStroke();
		float[] dashes = null;

		if (s instanceof BasicStroke) {
			dashes = ((BasicStroke) s).getDashArray();
		}

		BasicStroke basicStroke;

		if (dashes == null) {
			basicStroke = new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
		} else {
			basicStroke = new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dashes, 0.0f);
		}

		g.setStroke(basicStroke);

		getGraphics2d().draw(shape);

		g.setStroke(s);
	}

	public void drawCubicCurve(int x1, int y1, int ctrlx1, int ctrly1, int ctrlx2, int ctrly2, int x2, int y2, int strokeWidth) {
		CubicCurve2D.Float cc = new CubicCurve2D.Float(x1, y1, ctrlx1, ctrly1, ctrlx2, ctrly2, x2, y2);

		drawShape(cc, strokeWidth);
	}

	public void drawQuadraticCurve(int x1, int y1, int ctrlx1, int ctrly1, int x2, int y2, int strokeWidth) {
		QuadCurve2D.Float cc = new QuadCurve2D.Float(x1, y1, ctrlx1, ctrly1, x2, y2);

		drawShape(cc, strokeWidth);
	}

	public boolean isPointOnCubicCurve(Point p, int x1, int y1, int ctrlx1, int ctrly1, int ctrlx2, int ctrly2, int x2, int y2, int strokeWidth) {
		// A square of side strokeWidth + 2 around the point: width 4 at (10,10) starts at 7 with
		// side 6. With onStroke true, hit tests it against the outline made by the current stroke.
		Rectangle rect = new Rectangle(p.x - strokeWidth / 2 - 1, p.y - strokeWidth / 2 - 1, strokeWidth + 2, strokeWidth + 2);

		CubicCurve2D.Float cc = new CubicCurve2D.Float(x1, y1, ctrlx1, ctrly1, ctrlx2, ctrly2, x2, y2);

		return getGraphics2d().hit(rect, cc, true);
	}

	public boolean isPointOnQuadraticCurve(Point p, int x1, int y1, int ctrlx1, int ctrly1, int x2, int y2, int strokeWidth) {
		Rectangle rect = new Rectangle(p.x - strokeWidth / 2 - 1, p.y - strokeWidth / 2 - 1, strokeWidth + 2, strokeWidth + 2);

		QuadCurve2D.Float cc = new QuadCurve2D.Float(x1, y1, ctrlx1, ctrly1, x2, y2);

		return getGraphics2d().hit(rect, cc, true);
	}

	/**
	 * Same stroke swap as drawShape, applied to a straight line.
	 */
	public void drawLine(int x, int y, int xl, int yl, int strokeWidth) {
		Graphics2D g = getGraphics2d();
		Stroke s = g.getStroke();
		float[] dashes = null;

		if (s instanceof BasicStroke) {
			dashes = ((BasicStroke) s).getDashArray();
		}

		BasicStroke basicStroke;

		if (dashes == null) {
			basicStroke = new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
		} else {
			basicStroke = new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dashes, 0.0f);
		}

		g.setStroke(basicStroke);
		g.drawLine(x, y, xl, yl);
		g.setStroke(s);
	}

	public void setAntialiasing(boolean shouldAlias) {
		Graphics2D g = getGraphics2d();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, (shouldAlias) ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
	}

	public boolean isAntiAliasing() {
		Graphics2D g = getGraphics2d();
		Object o = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

		// Compares identity with the constant, so any other value, or none, reads as false.
		return o == RenderingHints.VALUE_ANTIALIAS_ON;
	}
}
