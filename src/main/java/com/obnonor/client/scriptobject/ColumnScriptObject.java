package com.obnonor.client.scriptobject;

import com.obnonor.client.component.treetable.NColumn;

import java.awt.Color;

/**
 * NexaApplication Column Script Object
 */
public class ColumnScriptObject {
	NColumn _columnObject = null;

	ColumnScriptObject(NColumn columnObject) {
		_columnObject = columnObject;
	}

	/**
	 * Returns the horizontal alignment of the column.
	 */
	public String getAlignHorizontal() {
		String strReturn = null;

		int align = _columnObject.getAlignHorizontal();
		// Any alignment value other than 0, 1 or 2 yields null.
		switch (align) {
		case 0:
			strReturn = "left";
			break;
		case 1:
			strReturn = "center";
			break;
		case 2:
			strReturn = "right";
			break;
		}

		return strReturn;
	}

	/**
	 * Returns the background pattern object for the column.
	 */
	public Object getBackgroundColor() {
		Object bgColor = _columnObject.getBackgroundPattern();
		return ScriptObjectManager.createScriptObject(bgColor);
	}

	/**
	 * Returns the default foreground color
	 */
	public Object getFontColor() {
		Color c = _columnObject.getForeground();
		return ScriptObjectManager.createScriptObject(c);
	}

	/**
	 * Returns the Bold Font state of a column.
	 */
	public String isFontBold() {
		int i = _columnObject.getFontBold();
		return getTriStateString(i);
	}

	/**
	 * Returns the Italic Font state of a column.
	 */
	public String isFontItalic() {
		int i = _columnObject.getFontItalic();
		return getTriStateString(i);
	}

	/**
	 * Returns the Underline Font state of a column.
	 */
	public String isFontUnderline() {
		int i = _columnObject.getFontUnderline();
		return getTriStateString(i);
	}

	/**
	 * Returns true if the column is editable.
	 */
	public boolean isEditable() {
		return _columnObject.isEditable();
	}

	/**
	 * Returns true if the column is locked.
	 */
	public boolean isLockedColumn() {
		return _columnObject.isLocked();
	}

	/**
	 * Returns true if the column is sortable.
	 */
	public boolean isSortable() {
		return _columnObject.isSortable();
	}

	/**
	 * Returns the Sort Priority of a column.
	 */
	public int getSortPriority() {
		return _columnObject.getSortPriority();
	}

	/**
	 * Returns the Sort Order of a column.  Null for none.
	 */
	public String getSortOrder() {
		String strReturn = null;

		int align = _columnObject.getSortOrder();
		// Sort order values 1 to 3 are mapped; any other value, including 0, yields null.
		switch (align) {
		case 1:
			strReturn = "unsorted";
			break;
		case 2:
			strReturn = "ascending";
			break;
		case 3:
			strReturn = "descending";
			break;
		}

		return strReturn;
	}

	/**
	 * Gets the column width
	 */
	public int getWidth() {
		return _columnObject.getWidth();
	}

	/**
	 * Gets the column header
	 */
	public Object getHeader() {
		Object retObj = null;

		Object header = _columnObject.getHeader();
		// A column without a header yields null.
		if (header != null) {
			retObj = ScriptObjectManager.createScriptObject(header);
		}

		return retObj;
	}

	/**
	 * Returns the correct Font state String.
	 */
	protected String getTriStateString(int i) {
		// A value other than -1, 0 or 1 yields an empty string, not null.
		String strReturn = "";
		switch (i) {
		case -1:
			strReturn = "not set";
			break;
		case 0:
			strReturn = "false";
			break;
		case 1:
			strReturn = "true";
			break;
		}
		return strReturn;
	}

}
