/*
 * Renders table cells whose value is a plain String, using one NToggleButton instance that
 * getComponent resets and reconfigures for each cell before returning it. Cells are never
 * editable; selection, editing state and edited values are ignored. The context popup comes from
 * the row, or from the column when the row has none. The parent is held in a field, not in the AWT
 * hierarchy, and getLocationOnScreen needs it set by getComponent first.
 */
package com.obnonor.client.component.treetable;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NBorder;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.NToggleButton;
import com.obnonor.client.xml.ThreadBasedSynchronizer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

public class StringRenderer extends NToggleButton implements NCellRenderer, XmlTokens
{

	private Container				_parent;
	/**
	 * Border margins used in place of NBorder.DEFAULT_MARGINS.
	 */
	private static final int[]	CELL_MARGIN	= new int[] { 2, 2, 4, 2 };

	/**
	 * @see com.obnonor.client.component.treetable.NCellRenderer#setSelected(boolean, NCellRendererContext)
	 */
	public void setSelected(boolean b, NCellRendererContext context)
	{
	}

	/**
	 * @see com.obnonor.client.component.treetable.NCellRenderer#getSortValue(NCellRendererContext)
	 */
	public Object getSortValue(NCellRendererContext context)
	{
		// The cast assumes the cell value is a String; any other type throws ClassCastException.
		String sortValue = (String) context.getValue();

		return context.getSortValue(sortValue);
	}

	/**
	 * @see com.obnonor.client.component.treetable.NCellRenderer#setEditedValue(Object, NCellRendererContext)
	 */
	public void setEditedValue(Object value, NCellRendererContext context)
	{
		// Not editable
	}

	/**
	 * @see com.obnonor.client.component.treetable.NCellRenderer#setEditingState(boolean, NCellRendererContext)
	 */
	public void setEditingState(boolean state, NCellRendererContext context)
	{
	}

	/**
	 * @see com.obnonor.client.component.treetable.NCellRenderer#isEditable(NCellRendererContext)
	 */
	public boolean isEditable(NCellRendererContext context)
	{
		return false;
	}

	public StringRenderer(ApplicationContext c)
	{
		super(c);
	}

	/**
	 * @see com.obnonor.client.component.treetable.NCellRenderer#getComponent(NCellRendererContext)
	 */
	public Component getComponent(NCellRendererContext context)
	{
		synchronized (getTreeLock())
		{
			NTreeTable t = context.getTreeTable();

			try
			{
				// Popped in the finally block, so push and pop stay balanced even when configuring
				// throws.
				ThreadBasedSynchronizer.pushSynchronizationState(false);

				setIgnoreComponentStateEvents(true);

				// Clears the popup left over from the previously rendered cell.
				setContextPopup(null);

				//
				// Set the parent
				//
				setParent((Container) t.getViewport().getView());

				//
				// Set all attributes in the class to default values
				//
				initializeDefaults();
				// The same instance renders every cell, so every property is reset here; otherwise
				// fonts, colors or sizes of the last cell would carry over.
				reinitRichText();

				setPreferredWidth(-1);
				setPreferredHeight(-1);
				setFontSize(-1);
				setBackgroundImage(null);
				setBackgroundPattern(null);
				setEnabled(true);
				setFocusable(false);
				setForeground(null);
				setFontName(null);
				setFontBold(-1);
				setFontAntiAlias(-1);
				setFontItalic(-1);
				setFontUnderline(-1);
				setSelected(false, false);

				getBorder().setMargins(CELL_MARGIN);
				getBorder().setWidths(NBorder.DEFAULT_WIDTHS);
				getBorder().setColors(NBorder.DEFAULT_COLORS);
				getBorder().setStyles(NBorder.DEFAULT_STYLES);

				setText((String) context.getValue());

				//
				// Set the DND stuff just in case
				//
				setDraggable(false);
				setDroppable(false);

				//
				// Refresh the UI with the stylesheet colors for each of
				// the things we just set if we need to
				//
				setBackgroundPattern(context.getBackgroundPattern(this.getBackgroundPatternAsSet()));
				// Each context getter receives the value just reset on this renderer and returns
				// the value to apply.
				setForeground(context.getForeground(this.getForegroundAsSet()));
				setFontBold(context.getFontBold(_fontBold));
				setFontItalic(context.getFontItalic(_fontItalic));
				setFontUnderline(context.getFontUnderline(_fontUnderline));
				setFontSize(context.getFontSize(_fontSize));
				setFontName(context.getFontName(_fontName));

				setIgnoreComponentStateEvents(false);

				// A popup of the row overrides the one of the column

				_popupReference = null;
				// The row's popup is tried first and _popupReference records which cross-section
				// supplied it; e.g. a row without a popup and a column with one leaves the column
				// as the reference.
				setContextPopup(context.getRow().getContextPopup());
				_popupReference = context.getRow();

				com.obnonor.client.component.NPopup popup = getContextPopup();
				if (popup == null)
				{
					_popupReference = context.getColumn();
					setContextPopup(context.getColumn().getContextPopup());
				}

				doInitialLayout();

			} finally
			{
				ThreadBasedSynchronizer.popSynchronizationState(false);
			}

			return this;
		}
	}

	private Object	_popupReference	= null;

	protected void showContextPopup(Point p)
	{
		com.obnonor.client.component.NPopup popup = getContextPopup();

		// Runs before the null check, so it is called even when no popup exists.
		processOnContextMenu(popup);

		if (popup == null)
			return;

		popup.setReference(_popupReference);
		// _popupReference, set in getComponent, tells the popup which row or column it was opened
		// for.
		popup.showPopup(this, p.x, p.y);
		popup.requestFocus();
	}

	public java.awt.Point getLocationOnScreen()
	{
		// _parent must be set, as getComponent does; screen position is the parent's plus _bounds,
		// e.g. parent at (100,50) and bounds at (10,20) give (110,70).
		Point p = _parent.getLocationOnScreen();

		p.x += _bounds.x;
		p.y += _bounds.y;
		return p;
	}

	public String getFormValue(NCellRendererContext context)
	{
		return null;
	}

	/**
	 * @see com.obnonor.client.component.treetable.NCellRenderer#getText(NCellRendererContext)
	 */
	public String getText(NCellRendererContext context)
	{
		return (String) context.getValue();
	}

	public boolean isHeavyweightRenderer()
	{
		return false;
	}

	/**
	 * Empty, so revalidate and repaint calls on this renderer have no effect.
	 */
	public void revalidate()
	{
	}

	public void repaint()
	{
	}

	public void repaint(long time, int x, int y, int w, int h)
	{
	}

	public void setParent(Container parent)
	{
		// Stored in a field rather than by adding this component to the container.
		_parent = parent;
	}

	public Container getParent()
	{
		return _parent;
	}
}
