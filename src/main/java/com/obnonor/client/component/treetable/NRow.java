package com.obnonor.client.component.treetable;

import com.obnonor.client.component.NDragDroppable;
import com.obnonor.client.component.NDragListener;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

/**
 * Represents a row in an NTreeTable.
 *
 */
public class	NRow
	extends	NTableCrossSection
	implements NDragDroppable
{

	/**
	 * Child rows in order; each child's _index must equal its position here, which addChild and
	 * removeChild keep in step.
	 */
	private Vector			_children		=
									new Vector();
	private int				_calculatedHeight	= 0;
	private int				_userHeight		= 0;

	/**
	 * Bits packed into _flags; getFlag and setFlag test and change one bit at a time, so each
	 * value must be a distinct power of two.
	 */
	private static final int	EXPANDED_FLAG			= 0x01;
	private static final int	HAS_EXPANDED_FLAG		= 0x02;
	private static final int	IS_VALID_FLAG			= 0x04;
	private static final int	IS_FOOTER_FLAG			= 0x08;
	private static final int	IS_ALTERNATE_FLAG		= 0x10;
	private static final int	HAS_HEAVYWEIGHTS_FLAG	= 0x20;
	private static final int	IS_VISIBLE_FLAG			= 0x40;

	/**
	 * Rows start visible and collapsed, not yet valid, and with no heavyweight values.
	 */
	private int				_flags					= IS_VISIBLE_FLAG;
	private Vector			_dragListeners			=	null;
	private Vector			_values					=
									new Vector();
	private NRow				_parent					= null;

	private Image			_leafImage;
	private Image			_expandedImage;
	private Image			_collapsedImage;

	int		_index		= 0;

	private boolean getFlag(int flag) {
		// Every flag sits below the sign bit, so a set bit always gives a positive result here.
		return (_flags & flag) > 0;
	}

	private void setFlag(int flag, boolean b) {
		if(b) {
			_flags = _flags|flag;
		} else {
			_flags = _flags&(~flag);
		}
	}




	public NRow() {
		this(false);
	}

	public NRow(boolean footer) {
		setFlag(IS_FOOTER_FLAG, footer);
	}
	




	public void setLeafImage(Image c) {
		_leafImage = c;
		if(c!=null && getTreeTable()!=null) {
			getTreeTable().rowImageSet(c);
		}
	}

	public void setExpandedImage(Image c) {
		_expandedImage = c;
		if(c!=null && getTreeTable()!=null) {
			getTreeTable().rowImageSet(c);
		}
	}

	public void setCollapsedImage(Image c) {
		_collapsedImage = c;
		if(c!=null && getTreeTable()!=null) {
			getTreeTable().rowImageSet(c);
		}
	}

	public Image getLeafImage() {
		return _leafImage;
	}

	public Image getExpandedImage() {
		return _expandedImage;
	}

	public Image getCollapsedImage() {
		return _collapsedImage;
	}

	public boolean isFooter() {
		return getFlag(IS_FOOTER_FLAG);
	}

	public boolean isVisible() {
		return getFlag(IS_VISIBLE_FLAG);
	}

	/**
	 * Show or hide this row.
	 */
	public void setVisible(boolean b) {
		if(isVisible()==b) {
			return;
		}
		setFlag(IS_VISIBLE_FLAG, b);
		fire11PropertyChange("visible", new Boolean(!b), new Boolean(b));
	}






	public boolean hasHeavyweights() {
		return getFlag(HAS_HEAVYWEIGHTS_FLAG);
	}


	public void insertValue(Object _value, int index) {
		if(_value instanceof Component) {
			setFlag(HAS_HEAVYWEIGHTS_FLAG, true);
		}
		// An index past the end, or negative, appends; for example, with 3 values, index 3 or -1
		// both add at position 3.
		if(index < 0 || index > _values.size()-1) {
			_values.addElement(_value);
		} else {
			_values.insertElementAt(_value, index);
		}
		// The table is told it has heavyweights on every insert, even when the value is not a
		// Component.
		if(getTreeTable()!=null) {
			getTreeTable().setHasHeavyweights(true);
		}
	}

	public void removeValue(Object _value) {
		_values.removeElement(_value);
		if(getTreeTable()!=null) {
			getTreeTable().rowValueRemoved(this, _value);
		}
	}

	public int getValueCount() {
		return _values.size();
	}

	public Object getValue(int index) {
		// Only the upper bound is checked; an index past the end returns null, but a negative
		// index still throws.
		if(index > _values.size()-1) {
			return null;
		}
		return _values.elementAt(index);
	}


	public int getValueIndex(Object obj) {
		return _values.indexOf(obj);
		}


	public void addDragDropListener(NDragListener ddl) {
		if(_dragListeners==null) {
			_dragListeners = new Vector();
		}
		// Adding the same listener twice keeps a single entry.
		if(_dragListeners.contains(ddl)) {
			return;
		}
		_dragListeners.addElement(ddl);
	}

	public void draggingCancelled() {
		if(getTreeTable()!=null) {
			getTreeTable().rowDraggingCancelled();
		}
	}

	public void removeDragDropListener(NDragListener ddl) {
		if(_dragListeners==null) {
			return;
		}
		_dragListeners.removeElement(ddl);
	}


	/**
	 * May return null if no listener was ever added.
	 */
	public Vector getDragDropListeners() {
		return _dragListeners;
	}


	/**
	 * Determines whether or not this row is valid.  A row is valid if it
	 * needs no layout.  Once invalidated, a row will become valid again when
	 * the layout method in <code>NTreeTable</code> is called
	 */
	public boolean isValid() {
		return getFlag(IS_VALID_FLAG);
	}

	/**
	 * Marks the row as being valid.
	 */
	void setValid() {
		setFlag(IS_VALID_FLAG, true);
	}

	/**
	 * Invalidates the row.
	 */
	public void invalidate() {
		// Only a valid row notifies the table, so repeated calls before the next layout send a
		// single rowInvalidated.
		boolean b = isValid();
		if(!b) {
			return;
		}
		setFlag(IS_VALID_FLAG, false);
		NTreeTable tt = getTreeTable();
		if(tt!=null) {
			tt.rowInvalidated(this);
		}
	}


	void setIsAlternateRow(boolean b) {
		setFlag(IS_ALTERNATE_FLAG, b);
	}

	boolean isAlternateRow() {
		return getFlag(IS_ALTERNATE_FLAG);
	}






	/**
	 * Returns true if the row is in expanded mode, false if in collapsed
	 * mode.
	 */

	public boolean isExpanded() {
		return getFlag(EXPANDED_FLAG);
	}





	/**
	 * Forces the table's layout mechanism to be rerun
	 */

	public void revalidate() {
		invalidate();
		if(getTreeTable()!=null) {
			getTreeTable().revalidateAll();
		}
	}

	/**
	 * Forces the table to repaint
	 */

	public void repaint() {
		if(getTreeTable()!=null) {
			getTreeTable().repaint();
		}
	}


	/**
	 * Set the height of this row.  The actual height may be changed if
	 * it falls below the minimum amount required to paint the cells in
	 * this row.
	 */


	public void setHeight(int i) {
		if(_userHeight==i) {
			return;
		}
		int oldHeight = _userHeight;
		_userHeight = i;
		// Listeners get the user height only; the height used for painting is kept apart in
		// _calculatedHeight.
		fire11PropertyChange("height", new Integer(oldHeight), new Integer(_userHeight));
	}

	/**
	 * Returns the height of the row.  Note that is may not be
	 * the actual height of the row when being painted if it is
	 * required to be larger.  <code>getHeight</code> returns
	 * only the height as set by <code>setHeight</code> or by the
	 * user dragging the cell boundary.
	 */

	public int getHeight() {
		return _userHeight;
	}

	/**
	 * Inserts a row as a child of this parent at the specified index
	 *
	 */

	public void addChild(	NRow child,
								NRow row) {

		// With row null or not a child, index stays -1 and the child is appended.
		int		index = -1;

		//
		// Make sure we have a tree lock before modifying the tree
		//
		synchronized(getTreeLock()) {
			if(row!=null) {
				index = _children.indexOf(row);
			}
			if(index!=-1) {
				_children.insertElementAt(child, index);
				child._index = index;
				// Siblings after the insertion point move one place, so their _index is raised to
				// match.
				for(int i=index+1; i<_children.size(); i++) {
					((NRow)_children.elementAt(i))._index++;
				}
			} else {
				_children.addElement(child);
				child._index = _children.size()-1;
			}

			child._parent = this;

			if(getTreeTable()!=null) {
				getTreeTable().rowAdded(child, this);
			}
		}
	}

	/**
	 * Remove a child to this row
	 */

	public void removeChild(NRow row) {
		//
		// Make sure we have a tree lock before modifying the tree
		//
		synchronized(getTreeLock()) {
			// Relies on row._index being correct; siblings after it are shifted down before the
			// element is removed.
			int index = row._index;
			for(int i=index+1; i<_children.size(); i++) {
				((NRow)_children.elementAt(i))._index--;
			}

			_children.removeElement(row);
			row._parent = null;

			if(getTreeTable()!=null) {
				getTreeTable().rowRemoved(row);
			}
		}
	}

	/**
	 * Get a child at a specified index for this row
	 */

	public NRow getChild(int index) {
		//
		// Make sure we have a tree lock before querying the tree
		//
		synchronized(getTreeLock()) {
			return (NRow)_children.elementAt(index);
		}
	}

	/**
	 * Get the count of children for this row
	 */

	public int getChildCount() {
		return _children.size();
	}


	/**
	 * Get the depth of the current row.  The root node is considered to be
	 * at depth -1.  Children of the root are at depth 0 and their children
	 * are at depth 1 and so forth.  Footer rows are at depth 0.
	 */

	public int getDepth() {
		//
		// Make sure we have a tree lock before querying the tree
		//
		synchronized(getTreeLock()) {
			if(_parent==null) {
				// A parentless footer counts as depth 0; any other parentless row is the root at
				// depth -1.
				return isFooter()?0:-1;
			} else {
				return 1+_parent.getDepth();
			}
		}
	}

	/**
	 * Return the parent for this row, or
	 * null if this row residents at the root
	 * of the tree.
	 */

	public NRow getParent() {
		return _parent;
	}


	/**
	 * Return the next row in the tree, or null if none.
	 * This method will return children rows even if the parent
	 * is in collapsed mode.
	 */

	public NRow getNext() {
		return getNext(null, false);
	}


	/**
	 * Return the next visible row in the tree from this expanded row,
	 * or null if no such row is available. This method will not return
	 * any children of collapsed parents.
	 */

	public NRow getNextShowing() {
		return getNext(null, true);
	}

	/**
	 * Return the previous sibling row in the tree or null if none.
	 */

	public NRow getPreviousSibling() {
		synchronized(getTreeLock()) {
			int		index;

			// Throws if this row has no parent.
			index = _parent.getChildIndex(this);
			if(index-1 < 0) {
				return null;
			}
			return _parent.getChild(index-1);
		}
	}

	/**
	 * Return the next sibling row in the tree or null if none.
	 */

	public NRow getNextSibling() {
		synchronized(getTreeLock()) {
			int		index;

			index = _parent.getChildIndex(this);
			if(index+1 >= _parent.getChildCount()) {
				return null;
			}
			return _parent.getChild(index+1);
		}
	}

	/**
	 * Returns the deepest, rightmost visible child of this row.
	 * If the row is not expanded or has no children then this row will be returned.
	 */

	public NRow getLastDescendantShowing() {
		synchronized(getTreeLock()) {
			if(!isExpanded() || getChildCount()==0) {
				return this;
			}
			int count = getChildCount();
			// Scans from the last child backwards, skipping hidden ones; if every child is hidden,
			// this row itself is returned.
			for(int i=count-1; i>=0; i--) {
				NRow child = getChild(i);
				if(child.isVisible()) {
					return child.getLastDescendantShowing();
				}
			}
			return this;
		}
	}

	/**
	 * Return the previous row in the tree, or null if none.
	 * This method will return children rows even if the parent
	 * is in collapsed mode.
	 */

	public NRow getPrevious() {
		return getPrevious(false);
	}

	/**
	 * Return the previous visible row in the tree from this expanded row.
	 */

	public NRow getPreviousShowing() {
		return getPrevious(true);
	}


	/**
	 * Put this row in collapsed or expanded mode
	 */


	public void setExpanded(boolean b) {
		if(isExpanded()==b) return;
		setFlag(EXPANDED_FLAG, b);
		fire11PropertyChange("expanded", new Boolean(!b), new Boolean(b));
		if(b) {
			// Never cleared, so it records that the row has been expanded at least once.
			setFlag(HAS_EXPANDED_FLAG, true);
		}
	}

	boolean getHasExpanded() {
		return getFlag(HAS_EXPANDED_FLAG);
	}


	private int		getChildIndex(NRow child) {
		if(child==null) {
			return -1;
		}

		// Only rows whose parent is this row have an index here; any other row gives -1.
		if(child.getParent()!=this) {
			return -1;
		}

		return child._index;
	}


	public int getIndex() {
		return _index;
	}


	private NRow getFirstChildBefore(	NRow excludedChild,
										boolean mustBeShowing) {
		//
		// Make sure we have a tree lock before querying the tree
		//
		synchronized(getTreeLock()) {
			int		childIndex;

			// When mustBeShowing is set, a collapsed row's children are skipped.
			if(getChildCount()>0 && (!mustBeShowing || isExpanded())) {
				childIndex = getChildIndex(excludedChild);
				if(childIndex<0) {
					// With no excluded child the scan starts after the last child, so every child
					// is considered.
					childIndex = getChildCount();
				}
				for(int i=childIndex-1; i>=0; i--)	{
					NRow	c = getChild(i);
					if(c.isVisible())	{
						// Descends to the deepest visible last child; for example, the row before
						// B is the last showing descendant of A, the sibling before B.
						NRow	expanded = c.getFirstChildBefore(null, mustBeShowing);
						if(expanded!=null) {
							return expanded;
						}
						return c;
					}
				}
				return null;
			} else {
				return null;
			}
		}
	}

	private NRow getFirstChildAfter(	NRow excludedChild,
									boolean mustBeShowing) {
		//
		// Make sure we have a tree lock before querying the tree
		//
		synchronized(getTreeLock()) {
			int		childIndex;

			if(getChildCount()>0 && (!mustBeShowing || isExpanded())) {
				childIndex = getChildIndex(excludedChild);
				// An excluded child of null gives -1, so the scan starts at child 0.
				for(int i=childIndex+1; i<getChildCount(); i++) {
					NRow	c = getChild(i);
					if(c.isVisible()) return c;
				}
				return null;
			} else {
				return null;
			}
		}
	}

	private NRow	getPrevious(boolean mustBeShowing) {
		//
		// Make sure we have a tree lock before querying the tree
		//
		synchronized(getTreeLock()) {
			NRow		child;

			if(_parent==null) {
				return null;
			}

			child = _parent.getFirstChildBefore(this, mustBeShowing);
			if(child!=null) {
				return child;
			}
			// With no earlier sibling, the previous row is the parent itself.
			return _parent;
		}
	}

	private NRow	getNext(	NRow exludedChild,
								boolean mustBeShowing) {
		//
		// Make sure we have a tree lock before querying the tree
		//
		synchronized(getTreeLock()) {
			NRow		child;

			child = getFirstChildAfter(exludedChild, mustBeShowing);
			if(child!=null) {
				return child;
			}

			if(_parent==null) {
				return null;
			}

			// Once this row's children are used up, the walk moves on to the parent's children
			// after this row.
			return _parent.getNext(this, mustBeShowing);
		}
	}

	/**
	 * Returns this row's table, or the table of its nearest ancestor.
	 */
	public NTreeTable getTreeTable() {
		// A row added under a parent may have no table of its own, so the table is looked up
		// through its ancestors.
		if(super.getTreeTable()!=null) {
			return super.getTreeTable();
		} else if(getParent()!=null) {
			return getParent().getTreeTable();
		} else {
			return null;
		}
	}



	public void paintDragOutlineFilled(Graphics g) {
		// Throws if the row belongs to no table.
		getTreeTable().paintRow(g, this);
	}

	public void paintDragOutlineTransparent(Graphics g) {
		getTreeTable().setRenderTransparent(true);
		// Transparent rendering is switched off again after the paint; if paintRow throws, it
		// stays on.
		getTreeTable().paintRow(g, this);
		getTreeTable().setRenderTransparent(false);
	}

	void setCalculatedHeight(int height) {
		_calculatedHeight = height;
	}

	int getCalculatedHeight() {
		return _calculatedHeight;
	}

	Vector getChildren() {
		return _children;
	}

	/** Unit 1 = em (the table's font size), 3 = a fraction of the table's height. */
	public void setRelativeHeight(float value, int unit) {
		NTreeTable table = getTreeTable();
		if (table == null)
			return;
		setHeight(Math.round(unit == 3 ? value * table.getHeight() : value * table.getFontSize()));
	}

	/** Invalidates the row when a heavyweight cell component of it is resized from outside. */
	private java.awt.event.ComponentListener _heavyWeightListener;

	void registerHeavyWeightListener(Component component) {
		if (_heavyWeightListener == null) {
			_heavyWeightListener = new java.awt.event.ComponentAdapter() {
				public void componentResized(java.awt.event.ComponentEvent e) {
					invalidate();
				}
			};
		}
		component.addComponentListener(_heavyWeightListener);
	}

	void deregisterHeavyWeightListener(Component component) {
		if (_heavyWeightListener != null)
			component.removeComponentListener(_heavyWeightListener);
	}
}
