/*
 * Places components, or other objects supplied through the protected hooks, on a grid with a set
 * column count. Cells fill left to right and wrap to new rows, with spans, alignment and
 * stretching taken from each object's Constraint. preferredLayoutSize rebuilds all grid state: a
 * first pass sizes columns from single-column cells, and a second spreads spanning cells over
 * their columns and sets row heights and stretch flags. layoutContainer calls it first, shares
 * leftover space among stretching columns and rows, then replays the same placement to set bounds.
 * All passes walk cells in the same order, so the hooks must answer alike each time.
 */
package com.obnonor.client.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import com.obnonor.util.performance.PerformanceMeter;
import com.obnonor.util.performance.PerformanceMeterFactory;
import java.util.Hashtable;
import java.util.Vector;

public class NGridLayout implements LayoutManager2, NLayout
{
	/**
	 * Defaults are one cell, start alignment on both axes and no stretching.
	 */
	public static class Constraint {
		public int _rowSpan = 1;
		public int _colSpan = 1;
		public int _vAlign = ALIGN_START;
		public int _hAlign = ALIGN_START;
		public boolean _grabVerticalSpace = false;
		public boolean _grabHorizontalSpace = false;
		public int _horizontalIndent = 0;
		public static final int ALIGN_START=0;
		public static final int ALIGN_CENTER=1;
		public static final int ALIGN_END=2;
		public static final int ALIGN_FILL=3;
		
		public Constraint() { }
		/**
		 * Vertical alignment comes before horizontal here, but the horizontal grab flag comes
		 * before the vertical one.
		 */
		public Constraint( int rowSpan, int colSpan, int verticalAlignment, 
							int horizAlignment, 
							boolean grabHorizontalSpace, boolean grabVerticalSpace,
							int horizontalIndent ) {
			_rowSpan = rowSpan;
			_colSpan = colSpan;
			_vAlign = verticalAlignment;
			_hAlign = horizAlignment;
			_grabVerticalSpace = grabVerticalSpace;
			_grabHorizontalSpace = grabHorizontalSpace;
			_horizontalIndent = horizontalIndent;
		}
	}
	
	private int _columns = 1;
	private boolean _evenlySpace=false;
	/**
	 * Objects without a constraint get a default on first lookup in getConstraint.
	 */
	private Hashtable _componentsToContraints = new Hashtable();	
	
	protected int _verticalGap = 5;
	protected int _horizontalGap = 10;
	protected PerformanceMeter _meter = PerformanceMeterFactory.getFactory().getMeter("NGridLayout", this);
	/**
	 * Sizes after stretching from the last layoutContainer call; null before it.
	 */
	private int[] _laidOutColumnWidths;
	private int[] _laidOutRowHeights;
	private Hashtable _objectsAtCells = new Hashtable(); // key: Point(row, column)
	/**
	 * Preferred column widths and row heights (Integers), rebuilt by preferredLayoutSize and the
	 * base for layoutContainer.
	 */
	int[] _columnWidths;
	Vector _rowHeights;
	/**
	 * One boolean[_columns] per row, true where a placed object covers the cell; cleared before
	 * each placement pass.
	 */
	private Vector _rows;
	private Container _target;
	/**
	 * Columns and rows that take a share of extra space; row entries line up with _rowHeights.
	 */
	boolean[] _columnsStretch = new boolean[ _columns];
	Vector _rowStretch = new Vector();


	public NGridLayout() {
		_rows = new Vector();
	}
	/**
	 * Setters pass _target, set by setContainer, to NBorderLayout.revalidate.
	 */
	public void setColumns(int i) {
		_columns = i;
		NBorderLayout.revalidate(_target);
	}

	protected Constraint getConstraint( Object c ) {
		Constraint o = (Constraint)_componentsToContraints.get(c);
		// The default is stored, so later reads return the same object and changes to it stick.
		if (o == null) {
			o = new Constraint();
			_componentsToContraints.put(c, o);
		}
		
		return o;
	}
	
	public void setContainer(Container c) {
		_target = c;
	}

	public void setEvenlySpace(boolean b) {
		_evenlySpace=b;
		NBorderLayout.revalidate(_target);
	}
	
	public void setVGap(int i) {
		_verticalGap = i;
		NBorderLayout.revalidate(_target);
	}

	public void setHGap(int i) {
		_horizontalGap = i;
		NBorderLayout.revalidate(_target);
	}
	
	private void markComponentAt( Object c, int row, int col, int rowSpan, int colSpan  ) {
		// Rows are added on demand, so a rowSpan past the last row grows the grid; callers clip
		// colSpan so column indices stay below _columns.
		while (_rows.size() < row + rowSpan) {
			_rows.addElement( new boolean[_columns] );
		}
		
		for (int i = row ; i < row + rowSpan ; i++) {
			boolean[] spaces = (boolean[])_rows.elementAt(i);
			for (int j = col ; j < col + colSpan ; j++) {
				spaces[j] = true;
				_objectsAtCells.put(new Point(i, j), c);
			}
		}
	}

	// Hooks for layouts of other objects than the container's components, e.g. table cells.

	/** The number of objects to place. */
	protected int getComponentCount(Container target) {
		return target.getComponentCount();
	}

	/** The object to place at index, which lands at row, column; null to skip it. */
	protected Object getVisibleObject(Container target, int index, int row, int column) {
		return NPanel.getVisibleComponent(target, index);
	}

	/**
	 * Default hooks treat each object as a Component.
	 */
	protected Dimension getPreferredSize(Object c, int index, int row, int column) {
		return ((Component)c).getPreferredSize();
	}

	protected void setBounds(Object c, int x, int y, int width, int height, int row, int column) {
		((Component)c).setBounds(x, y, width, height);
	}

	/** Whether the last column takes the width left over. */
	protected boolean stretchLastColumn() {
		return false;
	}

	/** A fixed height for the row, or -1 to size it to its cells. */
	protected int getSetRowHeight(int row) {
		return -1;
	}

	/** Fixed widths for all columns, or null to size them to their cells. */
	protected int[] getFixedColumnWidths() {
		return null;
	}

	/**
	 * Stores the given object itself; addLayoutComponent stores a copy.
	 */
	protected void updateContstraint(Component c, Constraint constraint) {
		_componentsToContraints.put(c, constraint);
	}

	/** The width of the column as last laid out (as preferred before the first layout). */
	public int getColumnWidth(int column) {
		// Falls back to preferred widths before the first layout, and to 0 past the last column.
		int[] widths = _laidOutColumnWidths != null ? _laidOutColumnWidths : _columnWidths;
		return widths != null && column < widths.length ? widths[column] : 0;
	}

	/** The height of the row as last laid out (as preferred before the first layout). */
	public int getRowHeight(int row) {
		if (_laidOutRowHeights != null)
			return row < _laidOutRowHeights.length ? _laidOutRowHeights[row] : 0;
		return _rowHeights != null && row < _rowHeights.size() ? ((Integer)_rowHeights.elementAt(row)).intValue() : 0;
	}

	/** The object placed over the cell, spans included; null if none. */
	public Object getObjectAt(int row, int column) {
		return _objectsAtCells.get(new Point(row, column));
	}
	/**
	 * Scans the rest of the row, then later rows, for the first unmarked cell, else opens a new
	 * row at column 0. With 3 columns and row 0 full, (0,1) gives (1,0). The Point holds row in x,
	 * column in y.
	 */
	private Point getNextFreeCell( int row, int col ) {
		boolean[] spaces = (boolean[])_rows.elementAt(row);
		
		for (int i = col+1; i < spaces.length ; i++)
			if (!spaces[i]) return new Point(row,i);
		
		for (int i = row+1; i < _rows.size() ; i++) {
			spaces = (boolean[])_rows.elementAt(i);
			
			for( int j = 0; j < spaces.length; j++)
				if (!spaces[j]) return new Point(i,j);
		}
		
		if ( row+1 >= _rows.size() ) 
			return new Point(row+1,0);
		
		return new Point(_rows.size(),0);
	}
	
	public Dimension preferredLayoutSize( Container target ) 
	{
		int column = 0;
		int row = 0;
		int colSpan;
		int maxWidth = 0;

		// All grid state is rebuilt here; layoutContainer depends on these fresh values.
		_rowHeights = new Vector();
		_rows = new Vector();
		_columnsStretch = new boolean[ _columns];
		_rowStretch = new Vector();
		_columnWidths = new int[_columns];
		_objectsAtCells = new Hashtable();
		int[] fixedWidths = getFixedColumnWidths();
		if ( fixedWidths != null )
			System.arraycopy(fixedWidths, 0, _columnWidths, 0, Math.min(fixedWidths.length, _columns));
		int count = getComponentCount(target);
		
		for ( int i=0; i < count; i++ )
		{
			Object c = getVisibleObject(target, i, row, column);
			if ( c != null )
			{
				Constraint constraint = getConstraint(c);
				Dimension d = getPreferredSize(c, i, row, column);
				
				colSpan = constraint._colSpan;
				// A span wider than the columns left is cut: colSpan 3 at column 2 of 3 becomes 1.
				if ( colSpan > _columns - column ) colSpan = _columns-column;
					
				// Only single-column cells set widths here, so spanning cells can be measured
				// against them next.
				if ( colSpan == 1 && fixedWidths == null )
				{
					_columnWidths[column] = Math.max(_columnWidths[column], d.width);
					maxWidth = Math.max( maxWidth, d.width );
				}
				
				markComponentAt( c, row, column, constraint._rowSpan, colSpan );
			           		
				Point p = getNextFreeCell(row,column);
				if ( p != null ) 
				{
				   row = p.x;
				   column = p.y;
				}
			}
		}
		
		// Cleared occupancy makes this pass visit the same cells in the same order.
		_rows = new Vector();
		row = 0;
		column = 0;
		
		for ( int i=0; i < count; i++ )
		{
			Object c = getVisibleObject(target, i, row, column);
			if ( c != null )
			{
				Constraint constraint = getConstraint(c);
				Dimension d = getPreferredSize(c, i, row, column);
				
				colSpan = constraint._colSpan;
				if ( colSpan > _columns - column ) colSpan = _columns-column;

				// A spanning cell uses up its columns' widths left to right, and any shortfall
				// goes onto its last column. Example: 150 over columns 60 and 50 leaves 40, so the
				// second column becomes 90.
				if (colSpan > 1 && fixedWidths == null )
				{
					int widthNeeded = d.width;
					for (int currentColumn = column; currentColumn < column + colSpan; currentColumn++ ) 
					{
						widthNeeded -= _columnWidths[currentColumn];
						if ( widthNeeded <= 0 )
							break;
						else if ( currentColumn == (column + colSpan)-1 ) 
						{
						    _columnWidths[currentColumn] += widthNeeded;
						    maxWidth = Math.max( maxWidth, _columnWidths[currentColumn] );
						}
					}
				}
				
				if ( constraint._grabHorizontalSpace )
				{
					// Only the last column of a span stretches; the same holds for rows below.
					_columnsStretch[column+colSpan-1] = true;
				}
			           		
				int rowSpan = constraint._rowSpan;
				// Height is split over spanned rows by integer division (50 over 2 rows asks 25
				// each), and each row keeps its largest request.
				int heightPerRow = d.height/rowSpan;
				for ( int j=row; j < row+rowSpan; j++)
				{
					// _rowHeights and _rowStretch grow together so their indices stay aligned.
					if ( _rowHeights.size() <= j ) 
					{
						_rowHeights.addElement( new Integer(0) );
						_rowStretch.addElement( new Boolean(false) );
					}
					
					Integer oldHeight = (Integer)_rowHeights.elementAt(j);
					if ( heightPerRow > oldHeight.intValue()) 
					{
						_rowHeights.setElementAt( new Integer(heightPerRow), j );
					}
				}
				
				if ( constraint._grabVerticalSpace )
				{
					_rowStretch.setElementAt( new Boolean(true), row+rowSpan-1 );
				}
				           		
				markComponentAt( c, row, column, rowSpan, colSpan );
				           		
				Point p = getNextFreeCell(row,column);
				if ( p != null ) 
				{
					row = p.x;
					column = p.y;
				}
			}
		}
		
                if ( stretchLastColumn() && _columns > 0 )
                    _columnsStretch[_columns-1] = true;

                for ( int i=0; i < _rowHeights.size(); i++ )
                {
                    // A fixed height from the hook overrides the cells' requests.
                    int setHeight = getSetRowHeight(i);
                    if ( setHeight >= 0 )
                        _rowHeights.setElementAt( new Integer(setHeight), i );
                }

                Dimension d = new Dimension();

                if ( !_evenlySpace )
                {
                   for ( int i=0; i < _columns; i++ )
                      d.width += _columnWidths[i];
                }
                else
                {
                   // Every column gets the largest width seen in either pass.
                   d.width = maxWidth * _columns;
                }

                for ( int i=0; i < _rowHeights.size(); i++ )
                    d.height += ((Integer)_rowHeights.elementAt(i)).intValue();

                Insets insets = target.getInsets();
                d.width += insets.left + insets.right;
                d.height += insets.top + insets.bottom;

                // Gaps lie only between columns and between rows.
                d.width += _horizontalGap * (_columns-1);
                d.height += _verticalGap * (_rows.size()-1);

		return d;
	}
	public Dimension minimumLayoutSize( Container c) {
		return new Dimension(10, 10);
	}
	public Dimension maximumLayoutSize( Container c) {
		return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
	}
	public void removeLayoutComponent(String s, Component c) {
	}
	public void removeLayoutComponent(Component c) { }
	
	public void addLayoutComponent( String s, Component objectToBePlaced) {
	}
	/**
	 * Non-Constraint values are ignored; a copy with indent 0 is stored, so later changes to the
	 * caller's object have no effect.
	 */
	public void addLayoutComponent( Component comp, Object objectToBePlaced) {
            if ( !(objectToBePlaced instanceof Constraint ) )
            {
                return;
            }
		
	    Constraint constraint = (Constraint)objectToBePlaced;
	    _componentsToContraints.put( comp, new Constraint(
				    constraint._rowSpan,
				    constraint._colSpan,
				    constraint._vAlign, 
				    constraint._hAlign,
				    constraint._grabHorizontalSpace,
				    constraint._grabVerticalSpace,
				    0 ) );
			

	}
	public void layoutContainer( Container target ) {
	   Insets insets = target.getInsets();
	   
	   Dimension targetSize = target.getSize();
	   
	   // Insets and gaps are removed from both sizes below, so their difference is pure extra
	   // space.
	   targetSize.width -= (insets.left + insets.right);
	   targetSize.height -= (insets.top+ insets.bottom);
	   
	   // Must run first to refresh widths, heights, stretch flags and _rows.
	   Dimension prefSize = preferredLayoutSize(target);
	   prefSize.width -= (insets.left + insets.right);
	   prefSize.height -= (insets.top + insets.bottom);
	   prefSize.width -= _horizontalGap * (_columns-1);
	   prefSize.height -= _verticalGap * (_rows.size()-1);
	   
	   int[] columnWidths = new int[_columns];
	   for ( int i=0; i < columnWidths.length; i++ )
	      columnWidths[i] = _columnWidths[i];
	      
	   targetSize.width -= _horizontalGap * (_columns-1);
	   targetSize.height -= _verticalGap * (_rows.size()-1);
	   
	   if ( _evenlySpace )
	   {
	   		// Integer division drops the remainder: 100 over 3 columns gives 33 each.
	   		for ( int i=0; i < _columns; i++ )
               columnWidths[i] = targetSize.width/_columns;
	   }
	   else {
	   		int widthDifference = targetSize.width - prefSize.width;
			int numStretchyColumns = 0;
			
			for ( int i=0; i < _columns; i++ )
			{
				if ( _columnsStretch[i] ) numStretchyColumns++;
			}
			
			if (numStretchyColumns > 0 )
			{
               // The difference, possibly negative, is shared evenly: 60 extra over two stretching
               // columns adds 30 to each. With none stretching, widths stay preferred.
               int adjustAmount = widthDifference/numStretchyColumns;
			   
            	for ( int i=0; i < _columns; i++ )
               {
               	if ( _columnsStretch[i] ) {
               		columnWidths[i] += adjustAmount;
               	}
               }	   
			}
		} 
	   
	   int[] rowHeights = new int[_rowHeights.size()];
	   for ( int i=0; i < rowHeights.length; i++ )
	       rowHeights[i] = ((Integer)_rowHeights.elementAt(i)).intValue();
	      
	   // Rows share extra or missing height the same way.
	   int heightDifference = targetSize.height - prefSize.height;
	   int numStretchyRows = 0;
	   
	   for ( int i=0; i < _rowStretch.size(); i++ ) 
	   {
	   		Boolean stretch = ((Boolean)_rowStretch.elementAt(i));
	   		if ( stretch.booleanValue() ) 
	   			numStretchyRows++;
	   }	   
	      
	   if ( numStretchyRows > 0  )
	   {
            int adjustAmount = heightDifference/numStretchyRows;
            for ( int i=0; i < _rowHeights.size(); i++ )
            {
            	Boolean isStretch = ((Boolean)_rowStretch.elementAt(i));
            	if ( isStretch.booleanValue() )
            	{
            		rowHeights[i] += adjustAmount;
            	}
            }
	   }
		
	   // Kept for getColumnWidth and getRowHeight.
	   _laidOutColumnWidths = columnWidths;
	   _laidOutRowHeights = rowHeights;

	   int column = 0;
	   int row = 0;
	   int colSpan;
	      
	   int xPos = insets.left;
	   int yPos = insets.top;
	      
	   // Placement is replayed a third time, now setting bounds.
	   _rows = new Vector();
		
	   _objectsAtCells = new Hashtable();
	   int count = getComponentCount(target);
	   for ( int i=0; i < count; i++ )
	   {
		Object c = getVisibleObject(target, i, row, column);
		if ( c != null )
		{
			Constraint constraint = getConstraint(c);
			colSpan = constraint._colSpan;
			
			if ( colSpan > _columns - column ) colSpan = _columns-column;

			// A span covers its columns plus the gaps between them; rows are summed likewise.
			int totalWidth = columnWidths[column];
			for ( int j=column+1; j < column+colSpan; j++ )
			{
			    totalWidth += columnWidths[j];
			    totalWidth += _horizontalGap;
			}
			         
			int rowSpan = constraint._rowSpan;

			int totalHeight = rowHeights[row];
			for ( int j=row+1; j < row+rowSpan; j++ )
			{
			    totalHeight += rowHeights[j];
			    totalHeight += _verticalGap;
			}
					
			int x = xPos;
			int y = yPos;
			int width = totalWidth;
			int height = totalHeight;
			
			Dimension d = getPreferredSize(c, i, row, column);
			// Unless filling, the width is the preferred width capped by the cell, shifted for
			// center or end: cell 100, preferred 60, centered gives x+20.
			if ( constraint._hAlign != Constraint.ALIGN_FILL ) 
			{
				width = Math.min( width, d.width);
				if ( constraint._hAlign == Constraint.ALIGN_CENTER )
					x += ( totalWidth - width )/2;
				else if ( constraint._hAlign == Constraint.ALIGN_END )
					x += totalWidth - width;
			}
			
			if ( constraint._vAlign != Constraint.ALIGN_FILL ) 
			{
				height = Math.min( height, d.height);
				if ( constraint._vAlign == Constraint.ALIGN_CENTER )
					y += ( totalHeight - height )/2;
				else if ( constraint._vAlign == Constraint.ALIGN_END )
					y += totalHeight - height;
			}
			
			setBounds(c, x, y, width, height, row, column);
			      
			markComponentAt( c, row, column, rowSpan, colSpan );
			           		
			Point p = getNextFreeCell( row, column );
			if ( p != null )
			{
				row = p.x;
				column = p.y;
				      
				// The next cell's origin is summed again from the insets.
				xPos = insets.left;
				yPos = insets.top;
					
				for ( int j=0; j < column; j++ )
				{
				   xPos += columnWidths[j];
				   xPos += _horizontalGap;
				}
				      
				for ( int j=0; j < row; j++ )
				{
				   yPos += rowHeights[j];
				   yPos += _verticalGap;
				}
			}
		}
	}
}

	/**
	 * Grid sizes are rebuilt by preferredLayoutSize on every layout, so nothing here needs
	 * clearing.
	 */
	public void invalidateLayout(Container c) { }
	public float getLayoutAlignmentX( Container c ) { return 0.0f; }
	public float getLayoutAlignmentY( Container c ) { return 0.0f; }
}
