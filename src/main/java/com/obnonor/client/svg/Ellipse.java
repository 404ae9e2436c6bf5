/*
 * An SVG ellipse component: the setters store untransformed center and radii and request layout
 * and repaint, transform() maps them through the combined matrix into the component's bounds and
 * transformed radii, and painting and hit-testing read only the transformed values. Those change
 * only in transform(), so it must run after the setters before paint or contains reflect them.
 */
package com.obnonor.client.svg;

import com.obnonor.client.ApplicationContext;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class Ellipse extends SvgPrimitive {
	// center x position (original)
	private int _cx;

	// center y position (original)
	private int _cy;

	// radius x (original)
	private int _rx;

	// radius y (original)
	private int _ry;

	// center x position (transformed)
	private int _tcx;

	// center y position (transformed)
	private int _tcy;

	// radius x (transformed)
	private int _trx;

	// radius y (transformed)
	private int _try;

	public Ellipse(ApplicationContext c) {
		super(c);
	}

	public void setCenterX(int i) {
		_cx = i;
		this.revalidate();
		this.repaint();
	}

	public void setCenterY(int i) {
		_cy = i;
		this.revalidate();
		this.repaint();
	}

	public void setRadiusX(int i) {
		_rx = i;
		this.revalidate();
		this.repaint();
	}

	public void setRadiusY(int i) {
		_ry = i;
		this.revalidate();
		this.repaint();
	}
	
	public void setRadius(int i) {
		_rx = i;
		_ry = i;
		this.revalidate();
		this.repaint();
	}
	
	public boolean contains(int x, int y) {
		// Ellipse test (dx/rx)^2 + (dy/ry)^2 <= 1 on transformed values: center 10, radius 10,
		// x=15, y=10 gives 0.25, inside.
		float xTerm = (float) ((x - _tcx) * (x - _tcx)) / (_trx * _trx);
		float yTerm = (float) ((y - _tcy) * (y - _tcy)) / (_try * _try);
		if ((xTerm + yTerm) <= 1) {
			return true;
		} else {
			return false;
		}
	}

	public void transform() {
		calculateCombinedMatrix();

        if (_combinedMatrix == null)
        {
        	_combinedMatrix = new Matrix();
        }
        
		int lowX = _cx - _rx;
		int highX = _cx + _rx;
		int lowY = _cy - _ry;
		int highY = _cy + _ry;
		
		// The last two arguments land in width and height but are always replaced below, since the
		// matrix was made non-null above.
		Rectangle componentBounds = new Rectangle(lowX, lowY, highX, highY);
		if (_combinedMatrix != null) {
			float scaleX = _combinedMatrix.getScaleX();
			float scaleY = _combinedMatrix.getScaleY();

			componentBounds.x = _combinedMatrix.transformX(lowX);
			componentBounds.y = _combinedMatrix.transformY(lowY);
			// Size is the original diameter times the scale: rx=5, scaleX=2 gives width 20; a
			// negative scale makes the transformed start the far edge, so the corner moves back by
			// the width.
			componentBounds.width = Math.abs((int) ((highX - lowX) * scaleX));
			componentBounds.height = Math.abs((int) ((highY - lowY) * scaleY));

			if (scaleX < 0) componentBounds.x -= componentBounds.width;
			if (scaleY < 0) componentBounds.y -= componentBounds.height;
		}
		
		int strokeWidth = getStrokeWidth();
		// Grows the box for the stroke: half of it on each side.
		componentBounds.x -= (strokeWidth / 2);
		componentBounds.y -= (strokeWidth / 2);
		componentBounds.width += strokeWidth;
		componentBounds.height += strokeWidth;
		
		if (_combinedMatrix != null) {
			_tcx = _combinedMatrix.transformX(_cx);
			_trx = (int) Math.abs(_combinedMatrix.getScaleX() * _rx);
			_tcy = _combinedMatrix.transformY(_cy);
			_try = (int) Math.abs(_combinedMatrix.getScaleY() * _ry);
		}
		
		// The center is kept relative to the component, which paints in its own coordinates:
		// bounds width 24 gives _tcx 12.
		_tcx = componentBounds.width / 2;
		_tcy = componentBounds.height / 2;
		
		// drawOval covers one pixel past its width and height, so the bounds grow by one to keep
		// the right and bottom edges.
		componentBounds.width++;
		componentBounds.height++;
		
		setBounds(componentBounds);
		this.repaint();
	}

	protected void paintComponent(Graphics g) {
		drawEllipse(_tcx, _tcy, _trx, _try, getStrokeWidth(), getStroke(), getFillColor(), g);
	}
	
	public static void drawEllipse(int cx, int cy, int rx, int ry, int strokeWidth, Color stroke, Color fill, Graphics g) {
		if (rx <= 0 || ry <= 0) return;
		
		if (fill != null) {
			g.setColor(fill);
			g.fillOval(cx - rx, cy - ry, 2 * rx, 2 * ry);
		}
		
		if (stroke == null) return;

		
		g.setColor(stroke);
		
		// Thick strokes are nested ovals, each inset one more pixel per side, plus copies shifted
		// one pixel right and down to fill gaps; width 3 draws rings inset 0, 1 and 2.
		if (strokeWidth > 1) {
			for (int a = 0; a < strokeWidth; a++) {
				g.drawOval(cx - rx + a, cy - ry + a, 2 * rx - 2 * a, 2 * ry - 2 * a);
				g.drawOval(cx - rx + a + 1, cy - ry + a, 2 * rx - 2 * a, 2 * ry - 2 * a);
				g.drawOval(cx - rx + a, cy - ry + a + 1, 2 * rx - 2 * a, 2 * ry - 2 * a);
			}
		} else {
			g.drawOval(cx - rx, cy - ry, 2 * rx, 2 * ry);
		}
	}
}
