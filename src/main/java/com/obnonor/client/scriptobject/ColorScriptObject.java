package com.obnonor.client.scriptobject;

import java.awt.Color;

/**
 * Color Script Object: the red, green and blue parts of a component's color.
 */
public class ColorScriptObject {
	Color _color;

	/**
	 * A null color makes every getter throw NullPointerException.
	 */
	ColorScriptObject(Color color) {
		_color = color;
	}

	public int getRed() {
		return _color.getRed();
	}

	public int getGreen() {
		return _color.getGreen();
	}

	public int getBlue() {
		return _color.getBlue();
	}
}
