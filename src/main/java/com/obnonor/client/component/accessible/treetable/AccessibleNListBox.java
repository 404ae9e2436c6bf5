/*
 * Presents an NTreeTable as an accessible list whose children are the first-column cells of the
 * root row's direct children, and implements AccessibleSelection over those rows. The selection is
 * read in one of two ways: with active tracking on and an active row present, that single row is
 * the selection; otherwise the table's selected rows are used. Child indexes are the values from
 * NRow.getIndex. Selection changes go back to the table using column 0.
 * fireTreeTableSelectionChange announces changes and remembers the last active row between calls.
 */
package com.obnonor.client.component.accessible.treetable;

import com.obnonor.client.component.accessible.AccessibleNScrollPane;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleSelection;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;

public class AccessibleNListBox
      extends AccessibleNScrollPane
      implements AccessibleSelection, PropertyChangeListener
{
	private NTreeTable nlistbox;
	/**
	 * Starts at 0, so the first change to any other row reports row 0's child as the old active
	 * descendant.
	 */
	int lastSelectedRow; // index of the last reported active row


	public AccessibleNListBox(NTreeTable plistbox) {
		super(plistbox);
		nlistbox = plistbox;
	}

    public AccessibleStateSet getAccessibleStateSet() {
		AccessibleStateSet states = super.getAccessibleStateSet();										  

		// The value 2 bit of the selection mode marks the list as multiselectable.
		if ((nlistbox.getSelectionMode() &  2) != 0) {
        	states.add(AccessibleState.MULTISELECTABLE);
    	}

    	return states;
    }


	public AccessibleRole getAccessibleRole() {
		return AccessibleRole.LIST;
	}


	// 	-- implement AccessibleSelection

	public AccessibleSelection getAccessibleSelection() {
		return this;
	}

	public int getAccessibleSelectionCount() {
		int rc=0;
		// The count follows the same two cases as getSelectedIndeces, so positions from 0 to
		// count-1 line up with that array.
		if( nlistbox.isActiveTracking() && (nlistbox.getActiveRow() != null)) {
			rc=1;
		}
		else {
			Vector pvec = nlistbox.getSelectedRows();
			if(pvec != null) {
				rc = pvec.size();
			} 
		}

		return rc;
	}


	public Accessible getAccessibleSelection(int i) {
		int scount = getAccessibleSelectionCount();

		// Positions outside 0 to count-1 give null; for example, with 2 selected rows, i=2 returns
		// null.
		if( (i < 0) || (i >= scount)) {	/** arg validation */
			return null;
		}

		int[] selectedIndex = getSelectedIndeces();

		if(selectedIndex != null) {
			// The position within the selection is mapped to a child index; selected rows with
			// indexes 2 and 5 and i=1 give child 5.
			return getAccessibleChild(selectedIndex[i]);
		}
		else {
			return null;
		}
	}

  /**
   * returns a list of indeces corresponding to selected rows
   */
	protected int[] getSelectedIndeces() {
    	int[] iselectedIndexes = null;

    	/** with active tracking, the active row is the selection */
    	if(nlistbox.isActiveTracking())  {
        	NRow currow =  nlistbox.getActiveRow();
        	if(currow != null) {
            	iselectedIndexes = new int[1];
            	iselectedIndexes[0] = currow.getIndex();
        	}
        }

    	// This falls back to the selected rows when tracking is off or no row is active.
    	if(iselectedIndexes == null) {
        	Vector rowVector =  nlistbox.getSelectedRows();
        	int vsize = rowVector.size();
        	iselectedIndexes = new int[vsize];
        	for(int i=0; i < vsize; ++i) {
            	// These indexes are used as child indexes, matching getAccessibleChild, which
            	// takes getChild(i) of the root.
            	iselectedIndexes[i] = ((NRow)rowVector.elementAt(i)).getIndex();
        	}
    	}

    	return iselectedIndexes;
	}


	public boolean isAccessibleChildSelected(int i) {
		boolean allconditionsmet = false;

		int [] iselectedIndexes = getSelectedIndeces();
		// A linear scan that stops at the first match.
		for(int j = 0; j <iselectedIndexes.length; ++j) {
			if(iselectedIndexes[j] == i) {
                allconditionsmet = true;
            	break;
        	}
    	}

    	return allconditionsmet;
	}


	public void addAccessibleSelection(int i) {
    	// i is taken as an index among the root's direct children, the same numbering used by
    	// getAccessibleChild.
    	NRow publicRow = nlistbox.getRootRowData().getChild(i);
    	NColumn pcol = nlistbox.getColumn(0);

    	nlistbox.addSelectedCell(publicRow, pcol, true);
	}


	public void removeAccessibleSelection(int i) {
    	NRow publicRow =  nlistbox.getRootRowData().getChild(i);
    	NColumn pcol = nlistbox.getColumn(0);
    	nlistbox.removeSelectedCell(publicRow, pcol, true);
	}


	public void clearAccessibleSelection() {
    	nlistbox.clearSelectedCells();
	}


	public void selectAllAccessibleSelection() {
    	NRow firstRow = nlistbox.getRootRowData();
    	if(firstRow != null) {
        	firstRow =  firstRow.getChild(0);
        	NRow lastRow = nlistbox.getRootRowData();
        	// The last child is at childCount - 1; with 5 children, rows 0 through 4 are selected.
        	lastRow = lastRow.getChild(lastRow.getChildCount() - 1);
        	nlistbox.selectRowRange(firstRow, lastRow);            	
    	}
	}


	// ----------Impl of  AccessibleContext
	public int getAccessibleChildrenCount() {
		// one child per row
    	return getAccessibleRowCount();
	}


	public Accessible getAccessibleChild(int i) {
		// Only the upper bound is checked against the row count.
		if( i >= getAccessibleChildrenCount()) {
    		return null;
		}

    	/**
    	* the list shows only the first column, so a child is the cell of
    	* that column in row i
    	*/
		NRow publicRow =  nlistbox.getRootRowData().getChild(i);
    	NColumn pcol = nlistbox.getColumn(0);
    	String pcellText = nlistbox.getCellText(publicRow, pcol);

    	// A new cell object is built on every call.
    	return new AccessibleTableCell(publicRow, pcol, i, pcellText, nlistbox);
	}


	// -------------  events from the table
	public boolean onColumnSorted(NTreeTable ntreetable1, NColumn npublicColumn)
	{
		return true;
	}

	public void onAfterSort(NTreeTable ntreetable1) {
	}


	public void onRowActivated(NTreeTable paccessibleTable, NRow pnode, boolean pflag) {}


	public void onCellActivated(NTreeTable ntreetable1, NRow nnode, int i, boolean flag)
	{}


	public void fireTreeTableSelectionChange() {
    	int primaryActiveRowIndex = nlistbox.getActiveRowIndex();		

    	// FALSE and TRUE are passed so that old and new differ; property change support skips
    	// firing when both are equal and non-null.
    	firePropertyChange(AccessibleContext.ACCESSIBLE_SELECTION_PROPERTY,
                     Boolean.FALSE, Boolean.TRUE);

		if(primaryActiveRowIndex != lastSelectedRow) {
    		// For example, if the last active row was 0 and the active row is now 3, children 0
    		// and 3 are reported as old and new, and 3 is stored.
    		firePropertyChange(
        		AccessibleContext.ACCESSIBLE_ACTIVE_DESCENDANT_PROPERTY,
        		getAccessibleChild(lastSelectedRow),
        		getAccessibleChild(primaryActiveRowIndex));

    		lastSelectedRow = primaryActiveRowIndex;
		}
	}

	/**
	* returns the number of table rows in this table
	*/
	public int getAccessibleRowCount() {
		int numRows = 0;
		NRow rootNode =  nlistbox.getRootRowData();
		if(rootNode  != null) {
        	// Only the root's direct children are counted, matching how children are looked up.
        	numRows = rootNode.getChildCount();
		}

    	return numRows;
	}


	public void propertyChange(PropertyChangeEvent event) {
	}


}
