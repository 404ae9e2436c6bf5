package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NCombobox;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NTextField;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;

import java.awt.Rectangle;
import java.util.Vector;

/**
 * NexaApplication ComboBox Script Object
 */
public class ComboBoxScriptObject extends PanelScriptObject {
	
	ComboBoxScriptObject(Object componentObject) {
		super(componentObject);
	}

	// *************************************************************************
	// ComboBox Specific Actions
	// *************************************************************************

	/**
	 * Returns true if the ComboBox is editable.
	 */
	public boolean isEditable() {
		return getComboBox().isEditable();
	}

	/**
	 * Returns the maximum number of characters that can be entered in this text box.
	 */
	public int getMaxLength() {
		NCombobox combobox = getComboBox();
		// This assumes the combobox always has a text field; it throws NullPointerException if
		// getTextField returns null.
		NTextField textField = combobox.getTextField();
		return textField.getMaxLength();
	}

	/**
	 * Returns the offset of the cursor into the text
	 */
	public int getCursorIndex() {
		NCombobox combobox = getComboBox();
		NTextField textField = combobox.getTextField();
		return textField.getCursorIndex();
	}

	/**
	 * Returns the offset of the end of the currently selected range.
	 */
	public int getEndSelectIndex() {
		NCombobox combobox = getComboBox();
		NTextField textField = combobox.getTextField();
		return textField.getEndSelectIndex();
	}

	/**
	 * Gets the text of this NTextField-derivative.
	 */
	public String getText() {
		return getComboBox().getText();
	}

	/**
	 * Enters the specified value in the ComboBox.
	 */
	public void enterText(String newText) {
		NCombobox comboBox = getComboBox();
		// A non-editable combobox ignores the text silently; use selectItem to change its value.
		if (comboBox.isEditable()) {
			comboBox.setText(newText);
		}
	}

	/**
	 * Returns the number of items in the ComboBox.
	 */
	public int getItemCount() {
		int retCount = 0;

		Object obj = getItemObject();
		// Table and tree table backing components report zero items, so a zero count does not mean
		// the list is empty.
		if (obj instanceof ListBoxScriptObject) {
			retCount = ((ListBoxScriptObject) obj).getListItemCount();
		}
		else if (obj instanceof TableScriptObject) {
			// tables are not supported
			retCount = 0;
		}
		else if (obj instanceof TreeTableScriptObject) {
			// tree tables are not supported
			retCount = 0;
		}
		else if (obj instanceof TreeScriptObject) {
			retCount = ((TreeScriptObject) obj).getItemCount();
		}
		
		return retCount;
	}

	/**
	 * Returns the item script objects from the ComboBox.
	 */
	public Vector getItems() {
		Vector items = new Vector();
		
		Object obj = getItemObject();
		if (obj instanceof ListBoxScriptObject) {
			// This is the list box's own vector, not a copy made here.
			items = ((ListBoxScriptObject) obj).getListItems();
		}
		else if (obj instanceof TableScriptObject) {
			// tables are not supported
		}
		else if (obj instanceof TreeTableScriptObject) {
			// tree tables are not supported
		}
		else if (obj instanceof TreeScriptObject) {
			items = ((TreeScriptObject) obj).getItems();
		}
		
		return items;
	}

	/**
	 * Selects the ComboBox item at the given index.  First item is 0.
	 */
	public void selectItemAt(int index) {
		NTreeTable treeTable = getComboBox().getSelectionComponent();
		// The index is not range-checked here; what an invalid index does depends on getChild.
		NRow row = treeTable.getRootRowData().getChild(index);

		selectRow(treeTable, row);
	}

	/**
	 * Selects the ComboBox item.
	 */
	public void selectItem(Object item) {
		NRow row = null;

		Object obj = getItemObject();
		if (obj instanceof ListBoxScriptObject) {
			// A ListItemScriptObject is expected here; any other item throws ClassCastException.
			row = ((ListBoxScriptObject) obj).findRowByItem((ListItemScriptObject) item);
		}
		else if (obj instanceof TableScriptObject || obj instanceof TreeTableScriptObject || obj instanceof TreeScriptObject) {
			if (item instanceof RowScriptObject) {
				row = ((RowScriptObject) item).getRow();
			}
		}
		
		// An item that matches no row is ignored without error.
		if (row != null) {
			NTreeTable treeTable = getComboBox().getSelectionComponent();
			selectRow(treeTable, row);
		}
	}

	/**
	 * Gets the Object that backs the ComboBox.
	 */
	public Object getItemObject() {
		Object obj = getComboBox().getSelectionComponent();
		return ScriptObjectManager.createScriptObject(obj);
	}

	/**
	 * Selects a row within the ComboBox.
	 */
	protected void selectRow(NTreeTable treeTable, NRow row) {
		// click the popup button so the drop down is displayed before the row is clicked
		NButton popupButton = getComboBox().getPopupButton();
		// The popup must be open first; otherwise the row view is not shown and the click below
		// misses.
		fireClick(popupButton);

		Rectangle rBounds = treeTable.getRowBounds(row);
		
		// click the row so it gets selected
		NPanel treeTableView = (NPanel) treeTable.getViewport().getView();
		// The click lands 1 pixel inside the row's top-left corner so that it hits the row and not
		// its edge. For example, bounds at (0,40) give a click at (1,41).
		fireClick(treeTableView,  (rBounds.x + 1), (rBounds.y + 1));
	}

	/**
	 * Gets the ComboBox instance.
	 */
	protected NCombobox getComboBox() {
		return (NCombobox) _componentObject;
	}
}
