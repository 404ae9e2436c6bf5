/*
 * Exposes one cell of an NTreeTable to assistive technologies as a childless label whose name is
 * the text passed to the constructor. Geometry, colors, fonts, cursor, locale and enabled state
 * are read from or written to the owning table, and the cell's rectangle comes from the table's
 * getCellBounds for its row and column. Each getAccessibleStateSet call recomputes selection from
 * two tests, one for the row and one for the column, driven by the table's active-tracking flag,
 * its selection mode bits and its active row and column.
 */
package com.obnonor.client.component.accessible.treetable;

import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.util.Locale;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleComponent;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;

public class AccessibleTableCell extends AccessibleContext implements Accessible, AccessibleComponent
{
  private int index;
  private String text;

  private NRow nrow;
  private NColumn ncolumn;
  private NTreeTable ntreetable;

  /**
   * The table supplies every delegated property and is also set as the accessible parent, so it
   * must be non-null; index is returned unchanged by getAccessibleIndexInParent.
   */
  public AccessibleTableCell(NRow nrow, NColumn ncolumn, int index, String text, NTreeTable ntreetable)
  { this.nrow = nrow;
    this.ncolumn = ncolumn;
    this.index = index;
    this.text = text;
    this.ntreetable = ntreetable;
    setAccessibleParent(this.ntreetable);
  }

  /**
   * The name is the text captured by the constructor and is not re-read from the table afterwards.
   */
  public String getAccessibleName()
  { return text;
  }


// AccessibleComponent interface

	public Color getBackground()
	{
    return ntreetable.getBackground();
  }

	/**
	 * Setters forward to the whole table, so changing the color, cursor or font through one cell
	 * changes it for every cell of that table.
	 */
	public void setBackground(Color c)
	{
    ntreetable.setBackground(c);
  }

	public Color getForeground()
	{
		return ntreetable.getForeground();
  }

	public void setForeground(Color c)
	{
		ntreetable.setForeground(c);
  }

	public Cursor getCursor()
	{
    return ntreetable.getCursor();
  }

	public void setCursor(Cursor cursor)
	{
		ntreetable.setCursor(cursor);
  }

	public Font getFont()
	{
    return ntreetable.getFont();
  }

	public void setFont(Font f)
	{
    ntreetable.setFont(f);
  }

	public FontMetrics getFontMetrics(Font f)
	{
    return ntreetable.getFontMetrics(f);
  }

	public boolean isEnabled()
	{
    return ntreetable.isEnabled();
  }

	public void setEnabled(boolean b)
	{
    // not used Component method
  }

	public boolean isVisible()
	{
		// The cell counts as visible when its left or right edge lies within the viewport's
		// horizontal span, bounds inclusive, and its top or bottom edge lies within the vertical
		// span. Example: view position (0,100) with extent 200x50 gives x in [0,200] and y in
		// [100,150]; a cell at (190,140) sized 40x20 passes both tests because its left and top
		// edges fall inside.
		Rectangle cellRect = ntreetable.getCellBounds(nrow, ncolumn);
		Point pt = ntreetable.getViewport().getViewPosition();
		Dimension d = ntreetable.getViewport().getExtentSize();
		int x1 = pt.x;
		int x2 = pt.x + d.width;
		int y1 = pt.y;
		int y2 = pt.y + d.height;
		boolean isVisible = false;
		int x3 = cellRect.x + cellRect.width;
		if(((cellRect.x >= x1) && (cellRect.x <= x2)) || ((x3 >= x1) && (x3 <= x2))){
			int y3 = cellRect.y + cellRect.height;
			if(((cellRect.y >= y1) && (cellRect.y <= y2)) || ((y3 >= y1) && (y3 <= y2)))
				isVisible = true;
		}
		return isVisible;
  }

	public void setVisible(boolean b)
	{
    // not used Component method
  }

	public boolean isShowing()
	{
    return ntreetable.isShowing();
  }

	public boolean contains(Point p)
	{
		Rectangle bounds = getBounds();
		return bounds.contains(p);
  }

	public Point getLocationOnScreen()
	{
		return ntreetable.getCellLocationOnScreen(nrow, ncolumn);
  }

	public Point getLocation()
	{
		Rectangle rect = getBounds();
		return rect.getLocation();
  }

	public void setLocation(Point p)
	{
    // not used Component method
  }

	public Rectangle getBounds()
	{
		return ntreetable.getCellBounds(nrow, ncolumn);
  }

	public void setBounds(Rectangle bounds)
	{
    // not used Component method
  }

	public Dimension getSize()
	{
		Rectangle bounds = getBounds();
		return bounds.getSize();
  }

	public void setSize(Dimension d)
	{
    // not used Component method
  }

	/**
	 * Cells have no children, so every point resolves to the cell itself.
	 */
	public Accessible getAccessibleAt(Point p)
	{
    return this;
  }

	/**
	 * Because this is false, getAccessibleStateSet never adds FOCUSABLE for a cell.
	 */
	public boolean isFocusTraversable()
	{
    return false;
  }

	public void requestFocus()
	{
    // not used Component method
  }

	public void addFocusListener(FocusListener l)
	{
    // not used Component method
  }

	public void removeFocusListener(FocusListener l)
	{
    // not used Component method
  }






	public AccessibleComponent getAccessibleComponent()
	{
    return this;
  }

	public AccessibleContext getAccessibleContext()
	{
    return this;
  }

	public AccessibleRole getAccessibleRole()
	{
    return AccessibleRole.LABEL;
  }

	public AccessibleStateSet getAccessibleStateSet()
	{
		AccessibleStateSet states = new AccessibleStateSet();

		if(this.isEnabled())
			states.add(AccessibleState.ENABLED);
		if(this.isFocusTraversable())
			states.add(AccessibleState.FOCUSABLE);
		if(this.isVisible())
			states.add(AccessibleState.VISIBLE);
		if(this.isShowing())
			states.add(AccessibleState.SHOWING);

		// SELECTED needs both the row test and the column test to pass.
		boolean rowSelected = isSelectedRow();
		boolean colSelected = isSelectedColumn();
		if(rowSelected && colSelected)
			states.add(AccessibleState.SELECTED);

		NRow row = ntreetable.getActiveRow();
		NColumn column = ntreetable.getActiveColumn();

		// ACTIVE compares references, so the cell must hold the same NRow and NColumn objects that
		// the table reports as active.
		if((nrow == row) && (ncolumn == column))
			states.add(AccessibleState.ACTIVE);

    return states;
  }

	public boolean isSelected()
	{
		boolean ans = false;
		boolean rowSelected = isSelectedRow();
		boolean colSelected = isSelectedColumn();
		if(rowSelected && colSelected)
			ans = true;
		return ans;
	}


		// With active tracking only the active row counts as selected;
		// otherwise the selection mode bits decide.
	protected boolean isSelectedRow()
	{
		boolean ans = false;
		if(ntreetable.isActiveTracking()){
			NRow row = ntreetable.getActiveRow();
			if((row != null) && (row == nrow))
				ans = true;
		} else {
			int mode = ntreetable.getSelectionMode();
			// Bit 0x10 looks this row up by reference in the table's selected-row list. Bit 8 lets
			// every row pass, which leaves the decision to isSelectedColumn. With neither bit set,
			// only the active row passes.
			if((mode & 0x10) != 0){
				Vector rowSelection = ntreetable.getSelectedRows();
				int size = rowSelection.size();
				for(int i=0; i<size; i++){
					NRow row = (NRow)rowSelection.elementAt(i);
					if(row == nrow){
						ans = true;
						break;
					}
				}
			} else if((mode & 8) != 0){
				ans = true;
			} else {
				NRow row = ntreetable.getActiveRow();
				if((row != null) && (row == nrow))
					ans = true;
			}
		}
		return ans;
	}
	protected boolean isSelectedColumn()
	{
		boolean ans = false;
		int mode = ntreetable.getSelectionMode();
		// The column test mirrors the row test with the bits swapped: 0x10 lets every column pass,
		// 8 looks the column up in the selected-column list, and with neither bit set only the
		// active column passes. Example: with mode 8, active tracking off and selected columns
		// [B], a cell in column B of any row is selected and a cell in column A is not.
		if((mode & 0x10) != 0)
			ans = true;
		else if((mode & 8) != 0){
			Vector colSelection = ntreetable.getSelectedColumns();
			for(int i=0; i<colSelection.size(); i++){
				NColumn col = (NColumn)colSelection.elementAt(i);
				if(col == ncolumn)
					ans = true;
			}
		} else {
			NColumn col = ntreetable.getActiveColumn();
			if((col != null) && (col == ncolumn))
				ans = true;
		}
		return ans;
	}





	public int getAccessibleIndexInParent()
	{
    return index;
  }

	public int getAccessibleChildrenCount()
	{
		return 0;
  }

	public Accessible getAccessibleChild(int i)
	{
		return null;
  }	

  public Locale getLocale() throws IllegalComponentStateException
	{
    return ntreetable.getLocale();
  }


}
