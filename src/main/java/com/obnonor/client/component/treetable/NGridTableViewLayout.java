/*
 * Lays out the cells of a grid table view on top of the base grid layout, treating each root row
 * child plus an optional footer row as a grid row. preferredLayoutSize rebuilds a flat, row-major
 * list of renderer contexts, one per cell. The per-cell hooks that hand out values, constraints,
 * preferred sizes and renderer components all index into that list. layoutContainer empties the
 * bounds and row/column maps before delegating, and each setBounds call records into them, so
 * getBounds and getRowAndColumnIndex answer from the latest layout pass. Column widths come from
 * the header view's layout, and preferred sizes of non-component values are cached until
 * valueRemoved drops them.
 */
package com.obnonor.client.component.treetable;

import com.obnonor.client.component.NGridLayout;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.performance.Token;
import com.obnonor.xml.Element;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

public class NGridTableViewLayout extends NGridLayout
{
	private NGridTable _gridTable;
	private NGridTableView _gridTableView;

	/**
	 * Maps Element cell values to their last laid-out bounds and {row, column} pairs; the two
	 * component maps below hold the same for component values, and all four are cleared at the
	 * start of layoutContainer.
	 */
	private Hashtable _elementsToBounds = new Hashtable();
	private Hashtable _elementsToRowsAndColumns= new Hashtable();

	private Hashtable _componentsToBounds = new Hashtable();
	private Hashtable _componentsToRowsAndColumns = new Hashtable();

	/**
	 * Set by getConstraint when any cell asks for more than one row, and reset to false at the
	 * start of each preferredLayoutSize pass.
	 */
	private boolean _hasRowSpans = false;	

	/**
	 * Row-major list of NCellRendererContext rebuilt by prepareComponentContexts; any context
	 * index passed to the hooks below points into this list, with footer cells at the end.
	 */
	private Vector _componentContexts = new Vector();
	/**
	 * Shared single-row, single-column constraint returned for every cell whose spans are not
	 * above one.
	 */
	private static final Constraint DEFAULT_CONSTRAINT = new Constraint(1, 1, 3, 3, false, false, 0);
    /**
     * Preferred sizes of non-component cell values, keyed through Hashtable equality, so equal
     * values share one entry.
     */
    private Hashtable _objectsToPrefSizes = new Hashtable();

    static Log s_log = LogFactory.getLog("gridTable");


	public NGridTableViewLayout(NGridTable gridTable, NGridTableView gridTableView) 
	{
		super();
		_gridTable = gridTable;
		_gridTableView = gridTableView;

		_verticalGap = 0;
		_horizontalGap = 0;
	}

	/**
	 * Scans every context holding an Element. A hit in a parent-locked column is returned at once,
	 * after its stored x is shifted by minus the view's x location: with the view at x = -40, a
	 * cell stored at x = 0 is tested at x = 40. A hit in an unlocked column is only remembered,
	 * and the last such match is returned when no locked cell matches.
	 */
	public Element getElement(Point pt) 
	{
		Element foundElem = null;
		NCellRendererContext context;
		Rectangle testBounds;

		for (int i = 0; i < _componentContexts.size(); i++)
		{
			context = (NCellRendererContext) _componentContexts.elementAt(i);

			if (context._value instanceof Element)
			{
				Element testElem = (Element) context._value;
				testBounds = (Rectangle) _elementsToBounds.get(testElem);
				// Copies the rectangle so the locked-column shift below does not alter the stored
				// bounds.
				testBounds = new Rectangle(testBounds.x, testBounds.y, testBounds.width, testBounds.height);

				if (context._column.isParentLocked())
				{
					testBounds.x -= _gridTableView.getLocation().x;
					if (testBounds.contains(pt))
					{
						return testElem;
					}
				}

				else if (testBounds.contains(pt)) 
				{
					foundElem = testElem;
				}     
			}

		}

		return foundElem;
	}

	public Rectangle getBounds(Element elem)
	{
		return (Rectangle) _elementsToBounds.get(elem);
	}

	public Rectangle getBounds(Component comp)
	{
		return (Rectangle) _componentsToBounds.get(comp);
	}

	public int[] getRowAndColumnIndex(Element elem) 
	{
		return (int[]) _elementsToRowsAndColumns.get(elem);
	}

	public int[] getRowAndColumnIndex(Component comp)
	{
		return (int[]) _componentsToRowsAndColumns.get(comp);
	}

	/**
	 * Points the context at the table's column for this index, then lets the renderer chosen for
	 * the context's value build the component; both steps are timed with the inherited meter.
	 */
	protected Component getVisibleComponent(Container parent, int contextIndex, int rowIndex, int columnIndex) 
	{
        Token token = _meter.start("getVisibleComponent()");	
		NCellRendererContext context = (NCellRendererContext) _componentContexts.elementAt(contextIndex);
		context._column = _gridTable.getColumn(columnIndex);

		NCellRenderer renderer = _gridTable.getRenderer(context._value);

        Token componentToken = _meter.start("getVisibleComponent.getComponent(" + renderer.getClass().getName() + ")");
		Component comp = renderer.getComponent(context);
        _meter.stop(componentToken);

        _meter.stop(token);
		
		return comp;
	}

    /**
     * Creates one context per cell, taking at most as many values per row as the table has
     * columns, so a row with 5 values in a 3-column table yields 3 contexts. Footer cells follow
     * all body rows and are always marked as even.
     */
    private void prepareComponentContexts()
    {
		_componentContexts.removeAllElements();

		NRow rootRowData = _gridTable.getRootRowData();
		int columnCount = _gridTable.getColumnCount();
		int rowCount = rootRowData.getChildCount();

		NRow row;
		Object element;
		NCellRendererContext context;

        boolean isOdd = false;

		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
		{
			row = rootRowData.getChild(rowIndex);

			int elementCount = row.getValueCount();
			for (int columnIndex = 0; columnIndex < elementCount && columnIndex < columnCount; columnIndex++)
			{
				element = row.getValue(columnIndex);
				context = new NCellRendererContext(_gridTable, row, _gridTable.getColumn(columnIndex), element, isOdd);
				_componentContexts.addElement(context);
			}

            // only change the oddity of the row if it is visible. Otherwise hidden rows will cause
            // rows to appear the same shade.
            if (row.isVisible()) 
			{
                isOdd = !isOdd;
            }
		}

        //Do NTree special footers.
        NRow footerRow = _gridTable.getFooterRow();
        if (footerRow != null)
        {
			int elementCount = footerRow.getValueCount();

            for (int columnIndex = 0; columnIndex < elementCount && columnIndex < columnCount; columnIndex++)
            {
                element = footerRow.getValue(columnIndex);
                context = new NCellRendererContext(_gridTable, footerRow, _gridTable.getColumn(columnIndex), element, false);
                _componentContexts.addElement(context);
            }
            
        }
	}

	public NCellRendererContext getContext(int index)
	{
		return (NCellRendererContext) _componentContexts.elementAt(index);
	}

	public int getContextCount()
	{
		return _componentContexts.size();
	}

	public boolean hasRowSpans()
	{
		return _hasRowSpans;
	}

    /**
     * Maps a grid row index to its row: indexes below the child count are body rows, the index
     * equal to the child count is the footer when one exists, and any other index gives null.
     */
    private NRow getRow(int rowIndex)
    {
        //This methods avoids creating an array based on the number of rows.
        if (rowIndex < _gridTable.getRootRowData().getChildCount())
        {
            return _gridTable.getRootRowData().getChild(rowIndex);
        }
        //Do NTree footers.
        else if (rowIndex == _gridTable.getRootRowData().getChildCount() && _gridTable.getFooterRow() != null)
        {
            return _gridTable.getFooterRow();
        }

        return null;
    }

	/**
	 * Records the bounds one pixel smaller in each direction, so a 100 by 20 cell is stored as 99
	 * by 19, together with its row and column. Element values are only recorded; component values
	 * are also moved, unless their column is parent-locked or they belong to the footer row.
	 */
	protected void setBounds(Object element, int x, int y, int width, int height, int rowIndex, int columnIndex)
	{
 
        // The footer row is placed out of the visible area.
        if (rowIndex == _gridTable.getRootRowData().getChildCount())
        {
            // Integer.MAX_VALUE also marks the footer for the component check below, which then
            // leaves the component where it is.
            y = Integer.MAX_VALUE;
        }

		if (element instanceof Element) 
		{
			_elementsToBounds.put(element, new Rectangle(x, y, width - 1, height - 1));
			_elementsToRowsAndColumns.put(element, new int[] {rowIndex, columnIndex});
		}

		else 
		{
			_componentsToBounds.put(element, new Rectangle(x, y, width - 1, height - 1));
			_componentsToRowsAndColumns.put(element, new int[] {rowIndex, columnIndex});

            Component comp = (Component)element;
            NColumn col = _gridTable.getColumn(columnIndex);
            if (!col.isParentLocked() && y != Integer.MAX_VALUE)
            {
                comp.setBounds(x, y, width - 1, height - 1);
            }
        }
	}
    
    protected boolean stretchLastColumn() 
    {
        return true;
    }

	/**
	 * Fixed height for a row: 0 for a hidden row, else the row's own positive height, else the
	 * table's positive row height, else -1. An index with no row goes straight to the table
	 * height.
	 */
	protected int getSetRowHeight(int rowIndex)
	{
		NRow row = getRow(rowIndex);
		if (row != null)
        {
            if (!row.isVisible())
            {
                return 0;
            }

            int rowSetHeight = row.getHeight();
            if (rowSetHeight > 0)
            {
                return rowSetHeight;
            }
        }

		if (_gridTable.getRowHeight() > 0)
		{
			return _gridTable.getRowHeight();
		}

        return -1;
	}

	/**
	 * Counts the cells reported by the view, not the children of the parent container.
	 */
	protected int getComponentCount(Container parent)
	{
		return _gridTableView.getCellCount();
	}

	/**
	 * Like getVisibleComponent, sets the context's column as a side effect, but returns the raw
	 * value without rendering it.
	 */
	protected Object getVisibleObject(Container parent, int contextIndex, int rowIndex, int columnIndex) 
	{
		NCellRendererContext context = (NCellRendererContext) _componentContexts.elementAt(contextIndex);
		context._column = _gridTable.getColumn(columnIndex);

		return context._value;
	}

    /**
     * Returns one width per table column, read from the header view's layout, which must be an
     * NGridLayout, so body and header columns line up.
     */
    protected int[] getFixedColumnWidths()
    {
        // Use the column widths of the header layout.
        int [] widths = new int[_gridTable.getColumnCount()];
		NGridLayout headerLayout = (NGridLayout)_gridTable._headerView.getLayout();
        for (int i = 0; i < widths.length; i++)
        {
            widths[i] = headerLayout.getColumnWidth(i);
        }

        return widths;        
    }

	/**
	 * Rebuilds the context list and the column count that the per-cell hooks index into, and
	 * resets the row-span flag that getConstraint sets again during the pass. A layout that runs
	 * without this call first works from the contexts of the last call.
	 */
	public Dimension preferredLayoutSize(Container parent) 
    {
		_hasRowSpans = false;

        prepareComponentContexts();
        
        setColumns(_gridTable.getColumnCount());

		return super.preferredLayoutSize(parent);
	}

	/**
	 * Clears all bounds and row/column maps first, so cells not placed in this pass keep no
	 * recorded bounds.
	 */
	public void layoutContainer(Container parent) 
    {
		_elementsToBounds.clear();
		_componentsToBounds.clear();

		_elementsToRowsAndColumns.clear();
		_componentsToRowsAndColumns.clear();

		super.layoutContainer(parent);

	}

	/**
	 * Reads gridRowSpan, falling back to rowSpan only when gridRowSpan is absent. A non-numeric
	 * value leaves the span at 1: a bad gridRowSpan is logged and a bad rowSpan has its stack
	 * trace printed, so rowSpan="abc" with no gridRowSpan returns 1.
	 */
	public int getGridRowSpan(Element element)
	{
		int rowSpan = 1;
		String gridRowSpan = element.getAttribute("gridRowSpan");
		if (gridRowSpan == null)
			gridRowSpan = element.getAttribute("rowSpan");

		if (gridRowSpan != null)
		{
			try
			{	
				rowSpan = Integer.parseInt(gridRowSpan);
			}

			catch (NumberFormatException nfe)
			{
				if (element.getAttribute("gridRowSpan") != null)
				{
	                s_log.exception("Invaild gridRowSpan attribute value : " + gridRowSpan, nfe);
				}

				else if (element.getAttribute("rowSpan") != null)
				{
					nfe.printStackTrace();
				}
			}
		}

		return rowSpan;
	}

	/**
	 * Same rules for columns: gridColumnSpan first, then colSpan, with 1 on a missing or
	 * non-numeric value.
	 */
	public int getGridColumnSpan(Element element)
	{
		int columnSpan = 1;
		String gridColumnSpan = element.getAttribute("gridColumnSpan");
		if (gridColumnSpan == null)
			gridColumnSpan = element.getAttribute("colSpan");

		if (gridColumnSpan != null)
		{
			try
			{	
				columnSpan = Integer.parseInt(gridColumnSpan);
			}

			catch (NumberFormatException nfe)
			{
				if (element.getAttribute("gridColumnSpan") != null)
				{
                    s_log.exception("Invaild gridColumnSpan attribute value : " + gridColumnSpan, nfe);
				}
				else if (element.getAttribute("colSpan") != null)
				{
					nfe.printStackTrace();
				}
			}
		}

		return columnSpan;
	}

	/**
	 * Finds the XML element behind a cell: either the value itself or, for a component, the
	 * element of the tag handler registered for it as a peer. With gridColumnSpan="2" and no row
	 * span this yields Constraint(1, 2, 3, 3, false, false, 0). With no span above 1, or with no
	 * element found, it returns the shared default. It also sets _hasRowSpans as a side effect.
	 */
	protected Constraint getConstraint(Object element)
	{
		Constraint constraint = DEFAULT_CONSTRAINT;
		Element elem = null;

		int rowSpan = 1;
		int columnSpan = 1;

		if (element instanceof Element)
		{
			elem = (Element) element;
		}

		else
		{
			AbstractTagImpl handler = _gridTable.getApplicationContext().getSession().getUiContentHandler().getHandlerForPeer(element);

			if (handler != null)
			{
				elem = handler.getElement();
			}
		}

        if (elem != null)
		{
			rowSpan = getGridRowSpan(elem);
			if (rowSpan > 1) _hasRowSpans = true;

			columnSpan = getGridColumnSpan(elem);
            if (rowSpan > 1 || columnSpan > 1)
            {
                constraint = new Constraint(rowSpan, columnSpan, 3, 3, false, false, 0);
            }
		}

		return constraint;
	}


    /**
     * Drops the cached preferred size for a value, so the next getPreferredSize asks its renderer
     * again.
     */
    void valueRemoved(Object value)
    {
        _objectsToPrefSizes.remove(value);
    }

	/**
	 * Returns the preferred size of a cell. Components are asked directly;
	 * for other values the renderer component is looked up through
	 * getVisibleComponent() and its preferred size is cached per value,
	 * until the value is removed with valueRemoved().
	 *  @see com.obnonor.client.component.NGridLayout#getPreferredSize(java.lang.Object, int, int, int)
	 */
	protected Dimension getPreferredSize(Object element, int contextIndex, int rowIndex, int columnIndex) 
	{
        Token token = _meter.start("getPreferredSize()");	

		Dimension size = null;
        Component comp = null;

		if (element instanceof Component)
		{
			size = ((Component) element).getPreferredSize();
		}

        else 
        {
            // Non-component values reuse the cached size, so an 80 by 18 renderer size is returned
            // as 80 by 19 on every later call.
            size = (Dimension) _objectsToPrefSizes.get(element);
            if (size == null)
            {
                Token componentToken = _meter.start("getPreferredSize.getVisibleComponent()");	
                comp = getVisibleComponent(_gridTableView, contextIndex, rowIndex, columnIndex);
                _meter.stop(componentToken);	

                size = comp.getPreferredSize();
                _objectsToPrefSizes.put(element, size);
            }
        }

        _meter.stop(token);	

		//Add one for drawn border.
		return new Dimension(size.width, size.height + 1);
	}
}
