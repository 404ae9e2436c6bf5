package com.obnonor.client.component.treetable;

import com.obnonor.client.component.NPopup;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class	NTableCrossSection	{


	/**
	 * Every property change from a cross section goes through this support object, with the cross
	 * section as the event source.
	 */
	private PropertyChangeSupport	_propertyChangeSupport;
	private Color				_foregroundColor;
	private Object				_backgroundPattern;
	private String				_fontName;
	/**
	 * A value of -1 in these font fields means it has not been set on this cross section.
	 */
	private int					_fontSize = -1;
	private int					_fontUnderline = -1;
	private int					_fontItalic = -1;
	private int					_fontBold = -1;
	private NTreeTable				_treeTable = null;
	private boolean				_isSelected = false;
	private boolean				_draggable = false;
	private boolean				_droppable = false;
	private String				_tooltipText;
	private NPopup				_tooltipPopup;
	private NPopup				_contextPopup;
	/**
	 * Used as the lock only while no table is attached; once it is, the table's lock is used.
	 */
	private final Object		_treeLock = new Object();



	public NTableCrossSection() {
		_propertyChangeSupport = new PropertyChangeSupport(this);
	}


	public void add11PropertyChangeListener(
			PropertyChangeListener listener) {
		_propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void remove11PropertyChangeListener(
			PropertyChangeListener listener) {
		_propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void fire11PropertyChange(
			String propertyName,
			Object oldValue,
			Object newValue) {
		_propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * The lock object changes when the table is attached or removed, so a caller holding the old
	 * one does not exclude one using the new.
	 */
	public Object getTreeLock() {
		NTreeTable t = getTreeTable();
		if(t!=null) return t.getTreeLock();
		else return _treeLock;
	}

	public void setDraggable(boolean b) {
		_draggable = b;
	}

	public boolean isDraggable() {
		return _draggable;
	}

	public void setDroppable(boolean b) {
		_droppable = b;
	}

	public boolean isDroppable() {
		return _droppable;
	}





	public void setForeground(Color c) {
		_foregroundColor = c;
		repaint();
	}

	public Color getForeground() {
		return _foregroundColor;
	}

	public void setBackgroundPattern(Object pattern) {
		_backgroundPattern = pattern;
		repaint();
	}

	public Object getBackgroundPattern() {
		return _backgroundPattern;
	}


	/**
	 * sets the font family name for the text in this tablecrosssection.
	 */

	public void setFontName(String name) {
		_fontName = name;
		// Font changes can alter the size of the row, so layout is rerun as well as the repaint.
		revalidate();
		repaint();
	}

	public String getFontName() {
		return _fontName;
	}

	/**
	 * sets the font point size for the text.
	 */

	public void setFontSize(int i) {
		_fontSize = i;
		revalidate();
		repaint();
	}

	public int getFontSize() {
		return _fontSize;
	}

	/**
	 * Set whether or not font should be bolded.
	 */

	public void setFontBold(int b) {
		_fontBold = b;
		revalidate();
		repaint();
	}

	public int getFontBold() {
		return _fontBold;
	}

	/**
	 * Set whether or not font should be italicized.
	 */

	public void setFontItalic(int b) {
		_fontItalic = b;
		revalidate();
		repaint();
	}

	public int getFontItalic() {
		return _fontItalic;
	}

	/**
	 * Set whether or not font should be underlined.
	 */

	public void setFontUnderline(int b) {
		_fontUnderline = b;
		revalidate();
		repaint();
	}

	public int getFontUnderline() {
		return _fontUnderline;
	}


	/**
	 * Set whether or not the object is considered to be selected
	 */

	public boolean setSelected(boolean b) {
		return setSelected(b, false);
	}

	public boolean setSelected(boolean b, boolean fromTree) {
		// Returns without notifying when the state is already b.
		if(_isSelected==b) return b;
		boolean		selected = _isSelected;

		NTreeTable	tt = getTreeTable();
		if(tt==null) {
			_isSelected = b;
		} else {
			if(!b) {
				tt.removeSelectedItem(this);
				_isSelected = false;
			} else {
				// The table may refuse the selection, in which case this stays unselected and no
				// event is fired.
				_isSelected = tt.addSelectedItem(this, fromTree);
			}
		}
		if(selected!=_isSelected)		{
			fire11PropertyChange("selected", new Boolean(selected), new Boolean(_isSelected));
		}
		// Returns the selection state after the call, which may differ from b.
		return _isSelected;
	}


	/**
	 * Set the context menu for this cross section
	 */

	public void setContextPopup(NPopup popup) {
		_contextPopup = popup;
	}

	public NPopup getContextPopup() {
		return _contextPopup;
	}

	/**
	 * Set the tooltip popup for this cross section
	 */

	public void setTooltipPopup(NPopup p) {
		_tooltipPopup = p;
	}

	public NPopup getTooltipPopup() {
		return _tooltipPopup;
	}

	public void setTooltipText(String tip) {
		_tooltipText = tip;
	}

	public String getTooltipText() {
		return _tooltipText;
	}



	/**
	 * Returns whether or not the cell is considered to be selected
	 */

	public boolean isSelected() {
		return _isSelected;
	}
	
	/**
	 * Triggers an invalidate and repaint
	 */
	
	public void revalidate() {
	}

	/**
	 * Queues the cell for a repaint
	 */

	public void repaint() {
	}

	/**
	 * Get the table for this cross-section
	 */

	public NTreeTable getTreeTable() {
		return _treeTable;
	}

	/**
	 * Sets the table for this cross-section
	 */

	void setTreeTable(NTreeTable table) {
		_treeTable = table;
		// Popups that already exist are given the new table as invoker; popups set after this call
		// are not.
		if(_treeTable!=null) {
			if(_contextPopup!=null) {
			_contextPopup.setInvoker(_treeTable);
			}
			if(_tooltipPopup!=null) {
				_tooltipPopup.setInvoker(_treeTable);
			}
		}
	}

	// Set through the xal bridges.

	private Object _backgroundHighlightPattern;
	private Color _foregroundHighlightColor;

	public void setBackgroundHighlightPattern(Object pattern) {
		_backgroundHighlightPattern = pattern;
		repaint();
	}

	public Object getBackgroundHighlightPattern() {
		return _backgroundHighlightPattern;
	}

	public void setForegroundHighlightColor(Color c) {
		_foregroundHighlightColor = c;
		repaint();
	}

	public Color getForegroundHighlightColor() {
		return _foregroundHighlightColor;
	}

	/** A font size relative to the table's font size (em, ex or a fraction for percent). */
	public void setRelativeFontSize(float value, int unit) {
		NTreeTable table = getTreeTable();
		int base = table == null ? 10 : table.getFontSize();
		setFontSize(Math.round(unit == 2 ? value * base / 2f : value * base));
	}

	/** 0 = none, 1 = line-through, 2 = overline, 3 = underline, -1 = inherited; only underline is drawn. */
	public void setTextDecoration(int decoration) {
		setFontUnderline(decoration == -1 ? -1 : (decoration == 3 ? 1 : 0));
	}
}
