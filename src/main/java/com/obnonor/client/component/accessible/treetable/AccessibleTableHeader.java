/*
 * Presents the components of a header viewport's view as a one-dimensional accessible table: a
 * single row when direction equals XmlTokens.HORIZONTAL and a single column when it equals
 * XmlTokens.VERTICAL. Counts and lookups read the view's current components on every call, so
 * header changes show up without rebuilding this object. Caption, summary, description and
 * nested-header getters return null, selection queries return false or empty arrays, and the
 * setters do nothing.
 */
package com.obnonor.client.component.accessible.treetable;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.scrollpane.NViewport;

import java.awt.Container;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleTable;

public class AccessibleTableHeader implements AccessibleTable {

  private NViewport header;
  private String direction;

  public AccessibleTableHeader(NViewport header, String direction)
  { this.header = header;
    this.direction = direction;
  }

  /**
   * The viewport's view must be a Container, or the cast throws ClassCastException.
   */
  protected Container getHeaderView()
  { return (Container)header.getView();
  }

	public Accessible getAccessibleCaption()
	{ return null;
  }

	public void setAccessibleCaption(Accessible a)
	{ // not supported
  }

	public Accessible getAccessibleSummary()
	{ return null;
  }

	public void setAccessibleSummary(Accessible a)
	{ // not supported
  }

	/**
	 * When direction matches neither token, rows and columns both report the component count.
	 */
	public int getAccessibleRowCount()
	{ if(XmlTokens.HORIZONTAL.equals(direction)) return 1;
    return getHeaderView().getComponentCount();
  }

	public int getAccessibleColumnCount()
	{ if(XmlTokens.VERTICAL.equals(direction)) return 1;
    return getHeaderView().getComponentCount();
  }

	/**
	 * Only one index is used, the column for a horizontal header and the row otherwise, so (0, 3)
	 * in a horizontal header returns the fourth component. Each component must implement
	 * Accessible, and an index outside the component range makes getComponent throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public Accessible getAccessibleAt(int row, int column)
	{ Container container = getHeaderView();
    if(XmlTokens.HORIZONTAL.equals(direction))
       return (Accessible)container.getComponent(column);
    return (Accessible)container.getComponent(row);
  }

	/**
	 * Every header entry spans exactly one row and one column.
	 */
	public int getAccessibleRowExtentAt(int r, int c)
	{ return 1;
  }

	/**
	 * Returns the number of columns occupied by the Cell at a
	 * given (row, column).
	 *
	 **/
	public int getAccessibleColumnExtentAt(int r, int c)
	{ return 1;
  }

	public AccessibleTable getAccessibleRowHeader()
	{ return null;
  }

	public void setAccessibleRowHeader(AccessibleTable a)
	{ // not supported
  }

	public AccessibleTable getAccessibleColumnHeader()
	{ return null;
  }

	public void setAccessibleColumnHeader(AccessibleTable a)
	{ // not supported
  }

	public Accessible getAccessibleRowDescription(int r)
	{ return null;
  }

	public void setAccessibleRowDescription(int r, Accessible a)
	{ // not supported
  }

	public Accessible getAccessibleColumnDescription(int c)
	{ return null;
  }

	public void setAccessibleColumnDescription(int c, Accessible a)
	{ // not supported
  }

	public boolean isAccessibleSelected(int r, int c)
	{ return false;
  }

	public boolean isAccessibleRowSelected(int r)
	{ return false;
  }

	public boolean isAccessibleColumnSelected(int c)
	{ return false;
  }

	public int[] getSelectedAccessibleRows()
	{ return new int[0];
  }

	public int[] getSelectedAccessibleColumns()
	{ return new int[0];
  }

}
