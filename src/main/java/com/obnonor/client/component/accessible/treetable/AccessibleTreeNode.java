/*
 * Exposes one row of an NTreeTable's tree as an accessible node named by the row's first-column
 * text, with the table's root row acting as an unnamed top node. Nodes are created on demand:
 * getAccessibleChild and getAccessibleSelection build a new AccessibleTreeNode for the requested
 * child row on each call, and getAccessibleParent builds the parent lazily when none was supplied.
 * Geometry comes from the table's row bounds, while colors, fonts and locale are shared with the
 * table. Selection is derived from the table's selected-row list, and the single action toggles
 * the row's expanded flag.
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
import javax.accessibility.AccessibleAction;
import javax.accessibility.AccessibleComponent;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleSelection;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;

public class AccessibleTreeNode extends AccessibleContext implements Accessible, 
																							 AccessibleComponent, AccessibleSelection, 
																							 AccessibleAction{

	private String text;
	private NRow nrow;
	private NTreeTable ntreetable;

	/**
	 * The name is captured once from column 0, so the table needs at least one column, and the
	 * root row gets a null name. parentAccessible may be null, in which case getAccessibleParent
	 * builds the parent on first use.
	 */
	public AccessibleTreeNode(NTreeTable ntreetable, NRow nrow, Accessible parentAccessible){

		this.nrow = nrow;
		this.ntreetable = ntreetable;
		NColumn col = ntreetable.getColumn(0);

		if(nrow == ntreetable.getRootRowData()){
			text = null;
		}else{
			text = ntreetable.getCellText(nrow, col);
		}

		// Set the parent.
		setAccessibleParent(parentAccessible);
	}

	public AccessibleContext getAccessibleContext(){
		return this;
	}

	public String getAccessibleName(){
		return text;
	}

	public AccessibleRole getAccessibleRole(){
		return AccessibleRole.LABEL;
	}

	public AccessibleStateSet getAccessibleStateSet(){

		AccessibleStateSet states = new AccessibleStateSet();

		// The root row gets a fixed set of states without checking visibility or selection; every
		// other row derives each state from the table.
		if (nrow != ntreetable.getRootRowData()){
			if (isEnabled()){
				states.add(AccessibleState.ENABLED);
			}
			if (isFocusTraversable()){
				states.add(AccessibleState.FOCUSABLE);
			}
			if (isVisible()){
				states.add(AccessibleState.VISIBLE);
			}
			if (isShowing()){
				states.add(AccessibleState.SHOWING);
			}
			if (isSelected()){
				states.add(AccessibleState.SELECTED);
			}

			NRow row = ntreetable.getActiveRow();

			if (nrow == row){
				states.add(AccessibleState.ACTIVE);
			}

			// EXPANDABLE depends on having children, but EXPANDED or COLLAPSED follows only the
			// row's flag, so every non-root row carries exactly one of them even when it has no
			// children.
			if(nrow.getChildCount() > 0){
				states.add(AccessibleState.EXPANDABLE);
			}

			if(nrow.isExpanded()){
				states.add(AccessibleState.EXPANDED);
			}else{
				states.add(AccessibleState.COLLAPSED);
			}
		}else{
			states.add(AccessibleState.ENABLED);
			states.add(AccessibleState.FOCUSABLE);
			states.add(AccessibleState.VISIBLE);
			states.add(AccessibleState.SHOWING);
			states.add(AccessibleState.EXPANDABLE);
			states.add(AccessibleState.EXPANDED);

			// The root is active only when
			// nothing is selected
			if(ntreetable.getSelectedRows().size() == 0){
				states.add(AccessibleState.ACTIVE);
			}

		}

		return states;
	}

  public Color getBackground(){
    return ntreetable.getBackground();
  }

	public void setBackground(Color c){
    ntreetable.setBackground(c);
  }

	public Color getForeground(){
    return ntreetable.getForeground();
  }

	public void setForeground(Color c){
		ntreetable.setForeground(c);
  }

	public Cursor getCursor(){
    return ntreetable.getCursor();
  }

	public void setCursor(Cursor cursor){
		ntreetable.setCursor(cursor);
  }

	public Font getFont(){
    return ntreetable.getFont();
  }

	public void setFont(Font f){
    ntreetable.setFont(f);
  }

	public FontMetrics getFontMetrics(Font f){
    return ntreetable.getFontMetrics(f);
  }

	public boolean isEnabled(){
    return ntreetable.isEnabled();
  }

	public void setEnabled(boolean b){
    // not used Component method
  }
	public boolean isVisible(){

		// The node counts as visible only when its whole row rectangle lies inside the table's
		// bounds, so a row cut off at an edge is not visible; isShowing also requires the table
		// itself to be showing.
		Rectangle nodeRect = getBounds();
		Rectangle treeRect = ntreetable.getBounds();

		return treeRect.contains(nodeRect);
  }

	public void setVisible(boolean b){
    // not used Component method
  }

	public boolean isShowing(){
    return (ntreetable.isShowing() && isVisible());
	}

	public boolean contains(Point p){

		Rectangle bounds = getBounds();

		return bounds.contains(p);
  }

	public Point getLocationOnScreen(){
		return ntreetable.getRowLocationOnScreen(nrow);
  }

	public Point getLocation(){
		Rectangle rect = getBounds();

		return rect.getLocation();
  }

	public void setLocation(Point p){
    // not used Component method
  }

	public Rectangle getBounds(){
		return ntreetable.getRowBounds(nrow);	
  }

	public void setBounds(Rectangle bounds) {
    // not used Component method
  }

	public Dimension getSize(){

		Rectangle bounds = getBounds();

		return bounds.getSize();
  }

	public void setSize(Dimension d){
    // not used Component method
  }

	public Accessible getAccessibleAt(Point p)	{
    return this;
  }

	public boolean isFocusTraversable(){
    return false;
  }

	public void requestFocus(){
    // not used Component method
  }

	public void addFocusListener(FocusListener l)	{
    // not used Component method
  }

	public void removeFocusListener(FocusListener l){
    // not used Component method
  }

	public boolean isSelected(){

		boolean ans = false;
		// Rows are matched by reference against the table's selected-row list.
		Vector rowSelection = ntreetable.getSelectedRows();
		int size = rowSelection.size();

		for(int i=0; i<size; i++){

			NRow row = (NRow) rowSelection.elementAt(i);

			if(row == nrow){
				ans = true;
			}
		}

		return ans;
	}

	public int getAccessibleChildrenCount(){
		return nrow.getChildCount();
	}

	public Accessible getAccessibleChild(int i){

		// Out-of-range indices return null. Each call builds a new wrapper with this node as its
		// parent, so two calls for the same child return different objects.
		if((i < 0) || (i >= getAccessibleChildrenCount()))
			return null;

		NRow child = nrow.getChild(i);
		return new AccessibleTreeNode(ntreetable, child, this);

	}	

	public int getAccessibleIndexInParent(){

		// A non-root row reports its own getIndex value; the root reports 0.
		NRow root = ntreetable.getRootRowData();

		if(nrow != root)
			return nrow.getIndex();

		return 0;
	}

	public Accessible getAccessibleParent(){
	
		// The result is cached in the inherited accessibleParent field, so the lookup runs at most
		// once per node, and a parent given to the constructor is returned as is. For a non-root
		// row, the new parent node gets the table as its own parent; the root's parent is the
		// table itself.
		if(accessibleParent == null){

			NRow root = ntreetable.getRootRowData();

			if(nrow != root){

				NRow parentRow = nrow.getParent();
				accessibleParent = new AccessibleTreeNode(ntreetable, parentRow, ntreetable);

				setAccessibleParent(accessibleParent);
			}else{

				accessibleParent = ntreetable;
				setAccessibleParent(accessibleParent);
			}
		}
		
		return accessibleParent;
	}	

  public Locale getLocale() throws IllegalComponentStateException{
    return ntreetable.getLocale();
  }
	public int getAccessibleActionCount(){

		int count = 0;

		// Exactly one action is offered, and only when the row has children.
		if(nrow.getChildCount() > 0){
			count = 1;
		}else{
			count = 0;
		}

		return count;
	}

	public String getAccessibleActionDescription(int i){
		
		String message = null;

		if(i == 0){

			message = new String("toggle expand");
		}

		return message;
	}

	public boolean doAccessibleAction(int i){

		boolean success = false;
		
		// Index 0 flips the expanded flag and reports success without checking the child count;
		// any other index changes nothing and returns false.
		if(i == 0){

			success = true;

			if(nrow.isExpanded()){
				nrow.setExpanded(false);
			}else{
				nrow.setExpanded(true);
			}
		}

		return success;
	}

	  /**
		 * Returns an AccessibleSelection
		 * if there are children
		 */

	public AccessibleSelection getAccessibleSelection(){

		AccessibleSelection selection = null;

		// Leaf rows return null, so selection queries are offered only on rows with children.
		if(nrow.getChildCount() == 0){
			selection = null;
		}else{
			selection = this;
		}

		return selection;

	}

	/**
	 * Returns the number of Accessible children currently selected.
	 * If no children are selected, the value returned is 0.
	 *
	 */

	public int getAccessibleSelectionCount(){

		int count = 0;
		Vector children = getSelectedChildRows();

		if (children != null){
			count = children.size();
		}

		return count;

	}

	/**
	 * Returns an Accessible representing the specified selected child
	 * in the object.  If there isn't a selection, or there are
	 * fewer children selected than the integer passed in, the return
	 * value will be null.
	 * <p>Note that the index represents the i-th selected child, which
	 * is different from the i-th child.
	 *
	 * @param i the zero-based index of selected children
	 * @see #getAccessibleSelectionCount
	 */

	public Accessible getAccessibleSelection(int i){

		// Index i counts selected children in the order the table lists its selected rows, not in
		// child order. Example: children A(0), B(1), C(2) with table selection [C, X, A], where X
		// has another parent, give indices [2, 0]; getAccessibleSelection(0) returns C and
		// isAccessibleChildSelected(1) is false.
		int[] children = getSelectedIndeces();
		AccessibleTreeNode acc = null;

		if(children == null || i < 0 || i >= children.length){
			return null;
		}

		NRow rowSelected = nrow.getChild(children[i]);

		// The wrapper gets a null parent, so its getAccessibleParent later builds one from the
		// row's parent.
		acc = new AccessibleTreeNode(ntreetable, rowSelected, null);

		return acc;

	}

	protected int[] getSelectedIndeces(){

		int[] indeces = null;
		Vector children = getSelectedChildRows();

		if(children != null){
			indeces = new int[children.size()];
			for (int i = 0; i < indeces.length; i++){
				// These indices are passed back to nrow.getChild, so getIndex must give the row's
				// position among its parent's children.
				indeces[i] = ((NRow)children.elementAt(i)).getIndex();
			}
		}

		return indeces;
	}

	protected Vector getSelectedChildRows(){
		
		// Keeps the selected rows whose parent is this row, matched by reference, and returns an
		// empty Vector rather than null when the row has no children or nothing is selected.
		Vector childRow = new Vector();

		if(nrow.getChildCount() > 0){
			Vector rowSelection = ntreetable.getSelectedRows();
			if(rowSelection != null && rowSelection.size() > 0){
				for(int i = 0; i < rowSelection.size(); i++){
					NRow selectedRow = (NRow)rowSelection.elementAt(i);

					if(selectedRow.getParent() == nrow){
						childRow.add(selectedRow);
					}
				}
			}
		}

		return childRow;
	}

	/**
	 * Determines if the i-th child is selected.
	 *
	 * @param i the zero-based index of the children
	 * @return true if the $i^th$ child is selected; otherwise, false
	 * @see #getAccessibleSelectionCount
	 */

	public boolean isAccessibleChildSelected(int i){

		int[] children = getSelectedIndeces();
		boolean isSelected = false;

		if(children != null){
			for(int j=0; j<children.length; j++){

				if(children[j] == i){
					return true;
				}
			}
		}

		return isSelected;
	}

	/**
	 * The four selection-changing methods have empty bodies and leave the table's selection as it
	 * is.
	 */
	public void addAccessibleSelection (int i){
	}

	public void removeAccessibleSelection(int i){
	}

	public void clearAccessibleSelection(){
	}

	public void selectAllAccessibleSelection(){
	}

}
