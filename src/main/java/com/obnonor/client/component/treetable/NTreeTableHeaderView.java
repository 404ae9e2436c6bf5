/*
 * Shows a tree table's column headers in a row and acts as its own layout manager, placing each
 * header at its column's width in on-screen column order. Headers are mapped to their NColumn, and
 * button headers also get this view as action, mouse and motion listener. A click then sorts, a
 * press on the right edge resizes, and a drag elsewhere moves the column. Resize and move state
 * lives in fields set on press or on the first drag and cleared on release, while mouseEntered
 * saves the cursor that later moves and exits restore. Locked columns are placed against the
 * view's location, and painting repeats the layout when the table has any.
 */
package com.obnonor.client.component.treetable;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NDragOutline;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.scrollpane.NViewport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

public class NTreeTableHeaderView extends NPanel implements LayoutManager, ActionListener
{
    NTreeTable _table;

    /**
     * Header being resized, from mousePressed until mouseReleased; while it is set, hover events
     * leave cursors alone.
     */
    private Component       _resizingHeader = null;
    private Component       _draggingHeader = null;
    /**
     * Cursor a header had when the mouse entered it; it is restored when the mouse leaves the
     * resize edge or the header.
     */
    private	Cursor          _oldHeaderCursor = null;
    /**
     * Column and header being moved; both are set on the first drag event of a move and cleared on
     * release or cancel.
     */
    private NColumn         _draggingColumn = null;
    private NDragOutline    _columnDragOutline;
    /**
     * Press point of the move in header coordinates, shifted left by the viewport's x position.
     */
    private Point           _initialMouseDragLocation;
    private Hashtable _headersToColumns = new Hashtable();

    public NTreeTableHeaderView(ApplicationContext appContext, NTreeTable table)
    {
        super(appContext);
        _table = table;
        // The view is its own LayoutManager; the add and remove callbacks below stay empty because
        // placement is computed from the table's columns.
        setLayout(this);
    }

    public NColumn getColumnForHeader(Component button)
    {
        return (NColumn) _headersToColumns.get(button);
    }

    /**
     * Only NButton headers are wired for sorting, resizing and moving; any component is still
     * mapped and added at the given index.
     */
    public void addHeader(Component comp, NColumn column, int index)
    {
        _headersToColumns.put(comp, column);
        if (comp instanceof NButton) 
        {
	        ((NButton) comp).addActionListener(this);
            comp.addMouseListener(this);
            comp.addMouseMotionListener(this);
		}   
        add(comp, null, index);
    }

    /**
     * Reverses addHeader: removes the component, its listeners when it is an NButton, and its
     * column mapping.
     */
    public void removeHeader(Component comp)
    {
        remove(comp);
        if (comp instanceof NButton) 
        {
	        ((NButton) comp).removeActionListener(this);
            comp.removeMouseListener(this);
            comp.removeMouseMotionListener(this);
		}   
        _headersToColumns.remove(comp);
    }

    /**
     *	This method gets called anytime a column header is clicked on. The sortOrder
     *	for the clicked sortable column is toggled, or the table is sorted if the
     *	sort event is not accepted.
     * 
	 *  @see java.awt.event.ActionEvent
	 */
    public void actionPerformed(ActionEvent e)
    {
        // The source must be an NButton registered through addHeader. When fireOnSort returns true
        // the order flips, with ascending becoming descending and any other order becoming
        // ascending.
        NColumn column = this.getColumnForHeader((NButton)e.getSource());
        if (!column.isSortable())
        {
            return;
        }

        if (_table.fireOnSort(column))
        {
            if (column.getSortOrder() == NColumn.SORT_ASCENDING)
            {
                column.setSortOrder(NColumn.SORT_DESCENDING);
            }
            else
            {
                column.setSortOrder(NColumn.SORT_ASCENDING);
            }
        }
        else
        {
            _table.sortColumns(null);
        }
	}

    protected void paintVisualEditorBackdrop(Graphics g) 
    {
        //Do nothing.
    }

    /**
     * Width is reduced by one pixel per column, so a 500-pixel view with 4 columns reports 496;
     * AWT's getSize returns a new Dimension, so this does not resize the view.
     */
    public Dimension getSizeForRelativeCalc()
    {
        Dimension size = this.getSize();
        if (size != null)
        {
            size.width -= _table.getColumnCount();
        }
        else
        {
            size = new Dimension(0,0);
        }
        return size;
    }

	/**
	 * Shows the east-resize cursor over a header's resize edge and the saved cursor elsewhere;
	 * events on the view itself, and moves during a resize, change nothing.
	 */
	public void mouseMoved(MouseEvent me) 
	{
		if (me.getSource() != this && _resizingHeader == null) 
		{
            Component source = (Component) me.getSource();
            if (isPointInHeaderResizeArea(me.getPoint(), source))
            {
                source.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            }
            else
            {
                source.setCursor(this._oldHeaderCursor);
            }
        }
		super.mouseMoved(me);
	}

    /**
     * If the container that holds this table header view is a viewport, then return the view position.
     * @return a point representing the view position of the viewport, or (0,0) if no viewport is the parent.
     */
    private Point getViewPosition()
    {
    	Point vpLoc = new Point(0,0);
    	if (getParent() != null && getParent() instanceof NViewport)
    	{
    		vpLoc = ((NViewport) getParent()).getViewPosition();
    	}
    	
    	return vpLoc;
    }
    
	public void mouseDragged(MouseEvent me)
	{
		// During a resize the column takes the mouse x, which is in header coordinates and so
		// equals the new width; a negative x is ignored.
		if (_resizingHeader != null)
		{
            NColumn column = getColumnForHeader(_resizingHeader);

            if (me.getX() < 0) return;

            column.setWidth(me.getX());

            // Each ancestor becomes the sum of its visible children's widths, so children of 60,
            // 40 and a hidden 30 give the parent 100, and the walk continues upward.
            NColumn parent = column.getParentColumn();
            while (parent != null)
            {
                int tempWidth = 0;

			    for (int i=0; i<parent.getChildColumnCount(); i++)
                {
                    if (parent.getChildColumn(i).isVisible())
                    {
                        tempWidth += parent.getChildColumn(i).getWidth();
                    }
                }
                parent.setWidth(tempWidth);
                parent = parent.getParentColumn();
            }
		}
        else if (_table.getCanSwapColumns()) 
        {
            // The first drag event of a move starts it unless the column is locked, creating an
            // outline as tall as the table's inner height and held to horizontal motion.
            if (_draggingColumn == null)
            {
                NColumn column = getColumnForHeader((Component)me.getSource());
                if (column.isLocked())
                {
                    return;
                }
                else
                {
                    _draggingHeader = (Component)me.getSource();
                    _draggingColumn = column;

                    Point localPoint = me.getPoint();
                    localPoint.x -= getViewPosition().x;
                    
                    _columnDragOutline = NDragOutline.createDragOutline((NPanel)me.getSource(), 
                    											me.getPoint(), 1);
                    _columnDragOutline.setSize(
                    		_columnDragOutline.getSize().width,
							_table.getHeight() - _table.getInsets().top - _table.getInsets().bottom);
                    _columnDragOutline.setVerticalLock(true);

                    _initialMouseDragLocation = localPoint;
                }
            }
            else if (!_columnDragOutline.wasDragCancelled())
            {
                // Later drag events move the outline and test the header under its point at y = 1,
                // giving another unlocked header a drop outline.
                _columnDragOutline.setRelativeLocation(me.getX(),_initialMouseDragLocation.y);
                Point mouseScreenPos = new Point(_columnDragOutline.getRelativeLocation().x, 1);

                // Converts the outline's relative x to view x by adding the dragged header's left
                // edge, the press point and the viewport x; mouseReleased repeats this sum to find
                // the target.
                mouseScreenPos.x += _draggingHeader.getBounds().x + _initialMouseDragLocation.x + getViewPosition().x;
                Component hitComp = getComponentAt(mouseScreenPos.x, mouseScreenPos.y);

                if ((hitComp != _draggingHeader) && hitComp!= null && getColumnForHeader(hitComp) != null
                        && !getColumnForHeader(hitComp).isLocked())
                {
					NDragOutline.createDropOutline((NPanel) hitComp);
                }                
            }
        }
		super.mouseDragged(me);
	}

	public void mouseReleased(MouseEvent me)
	{    
		if (_resizingHeader != null)
		{
		// De-track the current resizing header.
			_resizingHeader.setCursor(_oldHeaderCursor);
			_resizingHeader = null;
		}
        
        // A cancelled outline abandons the move, so the drop below is skipped.
        if (_columnDragOutline != null && _columnDragOutline.wasDragCancelled())
        {
            _draggingColumn = null;
            _draggingHeader = null;
        }
            
        if (_draggingColumn != null)
        {
            Point mouseScreenPos = new Point(_columnDragOutline.getRelativeLocation().x, 1);

            mouseScreenPos.x += _draggingHeader.getBounds().x + _initialMouseDragLocation.x + getViewPosition().x;

            Component hitComp = getComponentAt(mouseScreenPos.x, mouseScreenPos.y);

            // Drops only on a different header with a column, moving the dragged column to the
            // target's on-screen index; a locked target leaves the order unchanged.
            if (hitComp != null && hitComp != _draggingHeader && getColumnForHeader(hitComp) != null)
            {
                NColumn targetColumn = getColumnForHeader(hitComp);
            
                int location = _table.getColumnOnScreenIndex(targetColumn);
                
                if (!targetColumn.isLocked())
                {
                    _table.moveColumn(_draggingColumn, location);
                }
        	}	
            
        	_draggingColumn = null;
            _draggingHeader = null;
            
        	if (_columnDragOutline != null)
 		    {
    	    	_columnDragOutline.endDrag(me);
        	}
        }
        
		super.mouseReleased(me);
	}
        
	public void mouseExited(MouseEvent me)
	{
		if (me.getSource() != this && _resizingHeader == null)
			((Component) me.getSource()).setCursor(this._oldHeaderCursor);
		super.mouseExited(me);
	}

	public void mouseEntered(MouseEvent me)
	{
		if (me.getSource() != this && _resizingHeader == null) 
		{
            Component source = (Component) me.getSource();
			_oldHeaderCursor = source.getCursor();
            if (isPointInHeaderResizeArea(me.getPoint(), source))
            {
                source.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            }    
        }
		super.mouseEntered(me);
	}

	public void mousePressed(MouseEvent me)
	{
        // An already consumed press starts nothing; a press on a header's resize edge begins a
        // resize that lasts until release.
        if (me.isConsumed()) return;

        if (me.getSource() != this)
        {
            Component source = (Component) me.getSource();
            if (this.isPointInHeaderResizeArea(me.getPoint(), source))
            {
                _resizingHeader = source;
            }
        }

		super.mousePressed(me);
	}

    /**
     * True within the right-most four pixels, so for a 100-pixel header x runs from 97 to 100;
     * always false when the table's columns are not resizable.
     */
    private boolean isPointInHeaderResizeArea(Point point, Component source)
    {
        if (!_table.getColumnsResizable())
        {
            return false;
        }
        if ((point.x > source.getSize().width - 4)  
                    && point.x <= source.getSize().width)
            return true;
        else
            return false;
    }

    /**
     *
     * @see java.awt.LayoutManager#addLayoutComponent(String, Component)
    **/
    public void addLayoutComponent(String name, Component comp)
    {
    }

    /**
     *
     * @see java.awt.LayoutManager#removeLayoutComponent(Component)
    **/
    public void removeLayoutComponent(Component comp)
    {
    }

    /**
     * Width sums every column's width from getColumnWidth with the false flag; height is the
     * tallest header's preferred height, or 0 when no column has a header.
     */
    public Dimension preferredLayoutSize(Container parent)
    {
        Dimension preferredSize = new Dimension(0,0);
        for (int i=0; i<_table.getColumnCount(); i++)
        {
            NColumn column = _table.getColumn(i);
            preferredSize.width += _table.getColumnWidth(column, false);
            NRichLabel header = column.getHeader();
            if (header != null)
            {
                preferredSize.height = Math.max(preferredSize.height, header.getPreferredSize().height);
            }
        }
        return preferredSize;
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return preferredLayoutSize(parent);
    }

    /**
     * Places headers left to right in on-screen order, each filling the parent's height. A locked
     * column's x is offset by minus the view's location only while it is placed: with the view at
     * x = -120, a locked first column sits at x = 120, and the next column still starts at that
     * column's width.
     */
    public void layoutContainer(Container parent)
    {
        int startX = 0;
        for (int i=0; i<_table.getColumnCount(); i++)
        {
            NColumn column = _table.getColumnOnScreen(i);
            int width = _table.getColumnWidth(column, true);
            
            if (column.isLocked()) 
			{
                startX -= getLocation().x;
            }

            NRichLabel header = column.getHeader();
            if (header != null)
			{
                header.setBounds(startX, 0, width, parent.getSize().height);
            }
            startX += width;

            if (column.isLocked()) 
			{
                startX += getLocation().x;
            }
    	}
    }

    public void paint(Graphics g)
    {
        paintLockedColumns(g);
        super.paint(g);
    }
    
    /**
     * Re-lays out the column headers when the table has locked columns, so that
     * locked headers are placed relative to the current location of this view
     * whenever it is painted.
     */
    protected void paintLockedColumns(Graphics g)
    {
    	if (_table._hasLockedColumns)
    	{
    		layoutContainer(getParent());
    	}
    }

}
