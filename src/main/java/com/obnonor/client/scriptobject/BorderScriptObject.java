package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NBorder;

import java.awt.Color;
import java.util.Vector;

/**
 * NexaApplication Border Script Object
 */
public class BorderScriptObject {
	NBorder _border;

	BorderScriptObject(Object componentObject) {
		_border = (NBorder) componentObject;
	}

	/**
	 * Gets top border color object. All colors are the same.
	 */
	public Object getColor() {
		Color[] colors = _border.getColors();
		// The border arrays are expected to hold four entries, in the order top, right, bottom,
		// left. Fewer entries make these indexed getters throw ArrayIndexOutOfBoundsException.
		return ScriptObjectManager.createScriptObject(colors[0]);
	}

	/**
	 * Gets top border width. All widths are the same.
	 */
	public int getWidth() {
		int[] widths = _border.getWidths();
		// Only the top entry is read; it stands for all sides.
		return widths[0];
	}

	/**
	 * Gets top style. All styles are the same.
	 */
	public String getStyle() {
		String[] styles = _border.getStyles();
		return styles[0];
	}

	/**
	 * Gets top corner curve. All corners are the same.
	 */
	public int getCorner() {
		int[] corners = _border.getCorners();
		return corners[0];
	}

	/**
	 * Gets top border color object.
	 */
	public Object getTopColor() {
		Color[] colors = _border.getColors();
		return ScriptObjectManager.createScriptObject(colors[0]);
	}

	/**
	 * Gets right border color object.
	 */
	public Object getRightColor() {
		Color[] colors = _border.getColors();
		return ScriptObjectManager.createScriptObject(colors[1]);
	}

	/**
	 * Gets bottom border color object.
	 */
	public Object getBottomColor() {
		Color[] colors = _border.getColors();
		return ScriptObjectManager.createScriptObject(colors[2]);
	}

	/**
	 * Gets left border color object.
	 */
	public Object getLeftColor() {
		Color[] colors = _border.getColors();
		return ScriptObjectManager.createScriptObject(colors[3]);
	}

	/**
	 * Gets a Vector of color objects.  They are ordered in sequence
	 * top, right, bottom, left.
	 */
	public Vector getColors() {
		// Each color is wrapped as a script object, in array order.
		Vector colorVector = new Vector();
		Color[] colors = _border.getColors();
		for (int i=0; i < colors.length; i++) {
			colorVector.add(ScriptObjectManager.createScriptObject(colors[i]));
		}
		return colorVector;
	}

	/**
	 * Gets top border width.
	 */
	public int getTopWidth() {
		int[] widths = _border.getWidths();
		return widths[0];
	}

	/**
	 * Gets right border width.
	 */
	public int getRightWidth() {
		int[] widths = _border.getWidths();
		return widths[1];
	}

	/**
	 * Gets bottom border width.
	 */
	public int getBottomWidth() {
		int[] widths = _border.getWidths();
		return widths[2];
	}

	/**
	 * Gets left border width.
	 */
	public int getLeftWidth() {
		int[] widths = _border.getWidths();
		return widths[3];
	}

	/**
	 * Gets a Vector of border widths.  They are ordered in sequence
	 * top, right, bottom, left.
	 */
	public Vector getWidths() {
		Vector widthVector = new Vector();
		int[] widths = _border.getWidths();
		for (int i=0; i < widths.length; i++) {
			// Ints are boxed, because a Vector can only hold objects.
			widthVector.add(new Integer(widths[i]));
		}
		return widthVector;
	}

	/**
	 * Gets top border style.
	 */
	public String getTopStyle() {
		String[] styles = _border.getStyles();
		return styles[0];
	}

	/**
	 * Gets right border style.
	 */
	public String getRightStyle() {
		String[] styles = _border.getStyles();
		return styles[1];
	}

	/**
	 * Gets bottom border style.
	 */
	public String getBotomStyle() {
		// The method name is spelled this way, and scripts must call it with that spelling.
		String[] styles = _border.getStyles();
		return styles[2];
	}

	/**
	 * Gets left border style.
	 */
	public String getLeftStyle() {
		String[] styles = _border.getStyles();
		return styles[3];
	}

	/**
	 * Gets a Vector of border styles.  They are ordered in sequence
	 * top, right, bottom, left.
	 */
	public Vector getStyles() {
		Vector stylesVector = new Vector();
		String[] styles = _border.getStyles();
		for (int i=0; i < styles.length; i++) {
			stylesVector.add(styles[i]);
		}
		return stylesVector;
	}

	/**
	 * Gets top corner curve.
	 */
	public int getTopCorner() {
		int[] corners = _border.getCorners();
		return corners[0];
	}

	/**
	 * Gets right corner curve.
	 */
	public int getRightCorner() {
		int[] corners = _border.getCorners();
		return corners[1];
	}

	/**
	 * Gets bottom corner curve.
	 */
	public int getBottomCorner() {
		int[] corners = _border.getCorners();
		return corners[2];
	}

	/**
	 * Gets left corner curve.
	 */
	public int getLeftCorner() {
		int[] corners = _border.getCorners();
		return corners[3];
	}

	/**
	 * Gets a Vector of corner curves.  They are ordered in sequence
	 * top, right, bottom, left.
	 */
	public Vector getCorners() {
		Vector cornerVector = new Vector();
		int[] corners = _border.getCorners();
		for (int i=0; i < corners.length; i++) {
			cornerVector.add(new Integer(corners[i]));
		}
		return cornerVector;
	}
}
