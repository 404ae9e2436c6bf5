package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NCombobox;
import com.obnonor.client.component.NFocusEvent;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.NTextField;
import com.obnonor.client.component.accessible.treetable.AccessibleComboBoxCell;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.component.treetable.NTreeTableListener;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleAction;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleSelection;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;

/**
 * Accessible context for NCombobox. An NCombobox is made up of a text field and an NPopup.
 * The hierarchy might be something like
 * 
 * AccessibleNCombobox
 *     AccessibleNTextField (editable only)
 *     AccessibleNPopup (non-editable only)
 * 
 * The selected row of the selection component is exposed as an AccessibleComboBoxCell.
 */
public class AccessibleNCombobox extends AccessibleNPanel implements AccessibleAction, AccessibleSelection, NTreeTableListener, PropertyChangeListener {

	/**
	 * Kept separately from the wrapped component passed to super so combobox-specific calls need
	 * no cast.
	 */
	private NCombobox ncombobox = null;
	boolean bFocused = false;
	/**
	 * Accessible for the row last reported as focused; fireTreeTableSelectionChange uses it to
	 * announce focus leaving that row.
	 */
	private Accessible previousSelectedAccessible = null;

	public AccessibleNCombobox(NCombobox componentToWrap) {
		super(componentToWrap);
		ncombobox = componentToWrap;
	}

//	------------------------------------------  AccessibleNPanel implementation

	/**
	 * Gets the role of this object.
	 * 
	 * @return an instance of AccessibleRole describing the role of the object
	 * @see AccessibleRole
	 */
	public AccessibleRole getAccessibleRole() {
		return AccessibleRole.COMBO_BOX;
	}

	/**
	 * Returns the accessible name of this object.
	 * 
	 * @return - The accessible name of the object.
	 */
	public String getAccessibleName() {
		String result = null;
		if (accessibleName != null) {
			result = accessibleName;
		}
		return result;
	}

	/**
	 * Get the state set of this object. 
	 * 
	 * @return an instance of AccessibleStateSet containing the current state set of the object
	 */
	public AccessibleStateSet getAccessibleStateSet() {
		AccessibleStateSet set = super.getAccessibleStateSet();
		// Exactly one of EXPANDED or COLLAPSED is always added, following popup visibility.
		if (ncombobox.isPopupVisible()){
			set.add(AccessibleState.EXPANDED);
		} else {
			set.add(AccessibleState.COLLAPSED);
		}
		// Focus comes from bFocused, which activeGained and activeLost set, not from the
		// component's own focus.
		if (isFocused()) {
			set.add(AccessibleState.FOCUSED);
		}	
		return set;
	}

	public int getAccessibleChildrenCount() {
		if (ncombobox.isEditable()){
			return 2;// NTextField and NPopup
		} else {
			return 1;// NPopup
		}
	}

	/**
	 * The index is ignored: the one child returned depends only on whether the combobox is
	 * editable, and null comes back if that part is missing. The parent is set to the combobox on
	 * every call so the child reports it as its parent.
	 */
	public Accessible getAccessibleChild(int i) {
		if (ncombobox.isEditable()){
			NTextField ntf = ncombobox.getTextField();
			if (ntf != null){
				ntf.getAccessibleContext().setAccessibleParent(ncombobox);
				return ntf;
			}
		} else {
			NPopup popup = ncombobox.getPopup();
			if (popup != null){
				popup.getAccessibleContext().setAccessibleParent(ncombobox);
				return popup;
			}
		}
		return null;
	}

	public AccessibleSelection getAccessibleSelection() {
		return this;
	}

	public int getAccessibleSelectionCount() {
		// At most one row is reported as selected, even if the tree table holds several.
		if (getSelectedRow() != null){
			return 1;
		}
		return 0;
	}

	/**
	 * Each call builds a new AccessibleComboBoxCell, so two calls never return the same object.
	 */
	public Accessible getAccessibleSelection(int i) {
		if (i == 0){
			NRow row = getSelectedRow();
			if (row != null){
				return createAccessible(row);
			}
		}
		return null;
	}

	public boolean isAccessibleChildSelected(int i) {
		// The index is matched against the selected row's index and must lie within the root row's
		// child count.
		if (i >= 0 && i < getItemCount()){
			NRow selectedRow = getSelectedRow();
			if (selectedRow != null){
				if (selectedRow.getIndex() == i){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Selection cannot be changed through this interface; these four methods do nothing.
	 */
	public void addAccessibleSelection(int i) {
	}

	public void removeAccessibleSelection(int i) {
	}

	public void clearAccessibleSelection() {
	}

	public void selectAllAccessibleSelection() {
	}
	
	public boolean isFocused() {
		return bFocused;
	}
	
	public void activeLost(NFocusEvent event) {
		// The guard makes a repeated loss of focus fire no second event.
		if (bFocused){
			bFocused = false;
			firePropertyChange(AccessibleContext.ACCESSIBLE_STATE_PROPERTY, AccessibleState.FOCUSED, null);
		}
	}

	public void activeGained(NFocusEvent event) {
		// The guard makes a repeated focus gain fire no second event.
		if (!bFocused) {
			bFocused = true;
			firePropertyChange(AccessibleContext.ACCESSIBLE_STATE_PROPERTY, null, AccessibleState.FOCUSED);
		}
	}

//	------------------------------------------  PropertyChangeListener implementation

	public void propertyChange(PropertyChangeEvent e) {
		// Showing or hiding the popup records the current row as the previous one, so the next
		// selection change reports focus moving away from it.
		if (e.getPropertyName().equals("comboPopupVisible")){
			NRow selectedRow = getSelectedRow();
			if (selectedRow != null){
				previousSelectedAccessible = createAccessible(selectedRow);
			}
		}
	}
	
//	------------------------------------------------- Private Helper Methods

	/**
	 * Returns the number of child rows of the selection component's root row.
	 * @return number of rows in the list
	 */
	private int getItemCount() {
		int count = 0;
		// This assumes the selection component is not null, unlike getSelectedRow.
		NRow rootRow = ncombobox.getSelectionComponent().getRootRowData();
		if (rootRow != null) {
			count = rootRow.getChildCount();
		}
		return count;
	}

	/**
	 * @return the first selected row of the selection component, or null.
	 */
	private NRow getSelectedRow() {
		NRow row = null;
		NTreeTable treeTable = ncombobox.getSelectionComponent();
		if (treeTable != null){
			// Only the first element of the tree table's selected rows is used.
			Vector selectedRows = treeTable.getSelectedRows();
			if (selectedRows.size() > 0) {
				row = (NRow) selectedRows.elementAt(0);
			}
		}
		return row;
	}

	private Accessible createAccessible(NRow row){
		NTreeTable treeTable = ncombobox.getSelectionComponent();
		return new AccessibleComboBoxCell(row, treeTable);
	}

//	---------------------------------------------- AccessibleAction implementation

	public AccessibleAction getAccessibleAction() {
		return this;
	}

	/**
	 * Returns the number of Actions available in this object.
	 * 
	 * @return The number of actions.
	 */
	public int getAccessibleActionCount() {
		return 1;
	}

	/**
	 * Returns a description of the specified action of this object.
	 * 
	 * @param index - The zero-based index of the actions. 
	 */
	public String getAccessibleActionDescription(int index) {
		String description = null;
		if (index == 0) {
			// Index 0 is the only action; any other index gives null.
			description = getResourceBundle().getString("ComboBox.togglePopupText");
		}
		return description;
	}

	/**
	 * Performs the specified action on the object.
	 * 
	 * @param index - zero-based index of the actions
	 */
	public boolean doAccessibleAction(int index) {
		boolean result = false;
		if (index == 0) {
			// Toggles the popup: it opens when hidden and closes when shown. Returns true whenever
			// index is 0.
			ncombobox.setPopupVisible(!ncombobox.isPopupVisible());
			result = true;
		}
		return result;
	}
	
	/*
	 * @see com.obnonor.client.component.treetable.NTreeTableListener#fireTreeTableSelectionChange()
	 */
	public void fireTreeTableSelectionChange() {
		// With no tree table or no selected row, no event is fired and the previous accessible
		// stays unchanged.
		if (ncombobox.getSelectionComponent() == null){
			return;
		}
		NRow selectedRow = getSelectedRow();
		if (selectedRow == null){
			return;
		}
		
		Accessible a = createAccessible(selectedRow);
		Object oldAS = null;
		// Focus loss on the old row is sent as a nested PropertyChangeEvent in the new-value slot
		// of a state change fired by the combobox.
		if (previousSelectedAccessible != null){
			PropertyChangeEvent nestedE = new PropertyChangeEvent(previousSelectedAccessible,
					AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
					AccessibleState.FOCUSED,
					null);
			firePropertyChange(AccessibleContext.ACCESSIBLE_STATE_PROPERTY, oldAS, nestedE);
		}

		// Then focus gain on the new row is sent the same way, followed by the active-descendant
		// change from old to new.
		PropertyChangeEvent nestedE = new PropertyChangeEvent(a,
				AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
				null, 
				AccessibleState.FOCUSED);
		firePropertyChange(AccessibleContext.ACCESSIBLE_STATE_PROPERTY, oldAS, nestedE);
		firePropertyChange(AccessibleContext.ACCESSIBLE_ACTIVE_DESCENDANT_PROPERTY, previousSelectedAccessible, a);
		// Stored so the next selection change can report focus leaving this row.
		previousSelectedAccessible  = a;
	}
	
	/*
	 * Tree table listener interface that does nothing.
	 * We just need an event from the embedded tree table
	 */
	public void onCellMouseDown(MouseEvent me, NTreeTable sender, NRow row, NColumn column, Object value) {}
	public void onCellMouseUp(MouseEvent me, NTreeTable sender, NRow row, NColumn column, Object value) {}
	public void onCellClicked(MouseEvent me, NTreeTable sender, NRow row, NColumn column, Object value) {}
	public void onColumnsReordered(NTreeTable sender, Vector columns) {}
	public boolean onColumnSorted(NTreeTable sender, NColumn column) {return false;}	
	public void onAfterSort(NTreeTable sender) {}
	public void onRowActivated(NTreeTable sender, NRow r, boolean b) {}	
	public void onCellActivated(NTreeTable sender, NRow r, int column, boolean b) {}
	public void onColumnSelectionChanged(NTreeTable sender, boolean b) {}
	public void onRowSelectionChanged(NTreeTable sender, boolean b) {}
	public void onCellSelectionChanged(NTreeTable sender, boolean b) {}
	public void onCellEdited(NTreeTable sender, NRow r, NColumn c, String s) {}
	public void onCellEditStart(NTreeTable sender, NRow r, NColumn c, String oldValue, String newValue) {} 
	public void onCellEditComplete(NTreeTable sender, NRow r, NColumn c, String oldValue, String newValue, boolean success) {} 

}
