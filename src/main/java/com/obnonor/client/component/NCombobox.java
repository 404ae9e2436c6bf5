/*
 * A combo box made of a text field and a popup button, with a tree table shown in a popup as its
 * list of choices. Changing the table's selection only writes a temporary text and value into the
 * field. Activating a row, or losing focus while the popup is open, commits them to _text and
 * _value and notifies item and action listeners. Closing the popup without a commit restores the
 * row selected when it opened and resets the field to the committed text. Events from the text
 * field overwrite text and value directly.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.component.treetable.NTreeTableListener;
import com.obnonor.xml.Element;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class NCombobox extends NPanel implements NTreeTableListener, NTextListener, NEditor {

	/**
	 * Property names fired by fireTextAndValueDisplayChanged for the text and value currently on
	 * display.
	 */
	public static final String TEMP_TEXT_PROPERTY = "tempText";

	public static final String TEMP_VALUE_PROPERTY = "tempValue";

	private NButton _popupButton;

	private NTextField _textField;

	private Vector _actionListeners = new Vector();

	private Vector _textListeners = new Vector();

	private Vector _editListeners = new Vector();

	private Vector _itemListeners = new Vector();

	/**
	 * Committed text; while the popup is open the field may show a different, temporary text.
	 */
	private String _text;

	/**
	 * Committed value; null makes getValue fall back to the text.
	 */
	private String _value;

	/**
	 * Value of the highlighted row, copied to _value only when a row is activated or focus leaves
	 * with the popup open.
	 */
	private String _tempValue = null;

	/**
	 * True between addNotify and removeNotify; PopupRemover checks it so a quick remove and re-add
	 * keeps the popup attached.
	 */
	boolean _addNotifyCalledLast = false;

	/**
	 * Cleared by showPopup and set when a choice is committed; popupHidden restores the old
	 * selection only while it is false.
	 */
	private boolean _itemSelected = false;

	private NTreeTable _treeTable;

	NPopup _popup;

	private boolean _isEditable;

	/**
	 * Row selected when the popup opened, reselected if the popup closes without a commit.
	 */
	private NRow _selectedRow = null;

	public NCombobox(ApplicationContext ctx) {
		super(ctx);

		setFocusable(true);

		_textField = new NTextField(ctx);
		_textField.setTabOrder(TAB_ORDER_NO_TAB);

		_textField.getBorder().setMargins(new int[] { 2, 2, 2, 2 });

		addMouseListener(this);

		// Types 0, 1 and 2 are handled in onTextEvent; type 3 is ignored there.
		_textField.addNTextListener(this, 0);
		_textField.addNTextListener(this, 1);
		_textField.addNTextListener(this, 2);

		_popupButton = new NButton(ctx);
		_popupButton.setTabOrder(TAB_ORDER_NO_TAB);
		_popupButton.setActivationKey(KeyEvent.VK_UNDEFINED);

		// Starts non-editable, so the field is not focusable and focus goes to the button.
		setEditable(false);

		setLayout(new BorderLayout());
		add(_textField, BorderLayout.CENTER);
		add(_popupButton, BorderLayout.EAST);

		// The override makes popupHidden run after every hide, whichever path hides the popup.
		_popup = new NPopup(ctx, this, NPopup.AFTER_START) {
			public void hidePopup() {
				super.hidePopup();
				NCombobox.this.popupHidden();
			}
		};

		_popup.setLayout(new BorderLayout());

		addEventDelegate(_textField);
		_textField.setFocusParent(this);

		addEventDelegate(_popupButton);
		_popupButton.setFocusParent(this);
	}

	/**
	 * Same choice as getFocusDelegate: the field when editable, otherwise the button.
	 */
	public void requestFocus(InputEvent rootCause) {

		if (!_isEditable) {
			_popupButton.requestFocus(rootCause);
		} else {
			_textField.requestFocus(rootCause);
		}
	}

	protected Component getFocusDelegate() {
		if (!_isEditable) {
			return _popupButton;
		} else {
			return _textField;
		}
	}

	public void activeGained(NFocusEvent event) {
		activeFocusGained(event);
		super.activeGained(event);
	}

	public void activeLost(NFocusEvent event) {
		super.activeLost(event);

		// Only the combo's own loss of active state commits, not that of a child.
		if (event.getSource() != this) {
			return;
		}

		// Closing by losing focus counts as a choice: _itemSelected is set before hidePopup so
		// popupHidden keeps the highlighted row.
		if (_popup.isShowing()) {
			setText(getTemporaryText());
			setValue(_tempValue);
			_itemSelected = true;
			processItemStateChangeEvent(new ItemEvent(this,
					ItemEvent.ITEM_STATE_CHANGED, getText(),
					ItemEvent.SELECTED));
			_popup.hidePopup();
			processActionEvent(new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED, getText()));
		}
	}

	public void onTextEvent(NRichLabel source, int type) {

		if (type == 3) {
			return;
		}

		// Every handled type overwrites both committed text and value with the field text.
		String newText = source.getText();

		_text = newText;

		setValue(newText);

		// Type 0 fires action then item events and drops the table selection; type 1 goes to edit
		// listeners and drops it; type 2 goes only to text listeners and keeps it.
		if (type == 0) {

			processActionEvent(new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED, getText()));
			processItemStateChangeEvent(new ItemEvent(this,
					ItemEvent.ITEM_STATE_CHANGED, getText(),
					ItemEvent.SELECTED));
			clearSelectedTreeRow();
		} else if (type == 1) {
			processTextOrEditEvent(source, type, _editListeners);
			clearSelectedTreeRow();
		} else if (type == 2) {
			processTextOrEditEvent(source, type, _textListeners);
		}
	}

	public void onPropertyChanges(String[] properties) {
	}

	public void onCommand(String command) {
	}

	public Image fetchImage(String imageClientId) {
		return null;
	}

	public NTextField getTextField() {
		return _textField;
	}

	public void setEditable(boolean isEditable) {

		_textField.setEditable(isEditable);
		_isEditable = isEditable;

		// A non-editable field is neither selectable nor focusable, so keys and focus land on the
		// button.
		_textField.setSelectable(isEditable);
		_textField.setFocusable(isEditable);
	}

	public boolean isEditable() {
		return _isEditable;
	}

	public void addNotify() {
		super.addNotify();
		_popup.setInvoker(this);
		_addNotifyCalledLast = true;
	}

	public void removeNotify() {
		super.removeNotify();
		_addNotifyCalledLast = false;
		// Removal runs later on the UI queue; if addNotify happens first, the queued task returns
		// without removing.
		getApplicationContext().getUiUpdateQueue().invokeLater(new PopupRemover());
	}

	/*
	 * Removes the popup from its parent later on the UI queue, unless
	 * addNotify has been called again in the meantime.
	 */
	private class PopupRemover implements Runnable {
		public void run() {
			synchronized (getTreeLock()) {
				if (_addNotifyCalledLast) {
					return;
				}
	
				if (_popup != null) {
					Container parent = _popup.getParent();
					if (parent != null) {
						parent.remove(_popup);
					}
				}
			}
		}
	}

	public NButton getPopupButton() {
		return _popupButton;
	}

	public String getText() {
		return _text;
	}

	public void beginEditing(String initialString) {
		setText(initialString);
	}

	/**
	 * For example, with _value null and text "Red" this returns "Red".
	 */
	public String getValue() {
		if (_value != null) {
			return _value;
		}
		return getText();
	}

	public void setValue(String value) {
		_value = value;
	}

	/**
	 * Writes both the committed text and the field display, replacing any temporary text.
	 */
	public void setText(String text) {
		_text = text;
		_textField.setText(text);
	}

	public void popupHidden() {

		// Without a commit, the current row is deselected and the row from opening time
		// reselected, or the active row cleared if there was none.
		if (!_itemSelected) {

			NRow nowSelected = getSelectedTreeRow();
			if (nowSelected != null) {
				nowSelected.setSelected(false);
			}

			if (_selectedRow != null) {
				_selectedRow.setSelected(true);
			}

			if (_selectedRow == null && _treeTable != null) {
				_treeTable.setActiveRow(null);
			}
		}

		// Puts the committed text back into the field over whatever temporary text the table
		// selection wrote.
		setText(getText());
		fireTextAndValueDisplayChanged(getText(), getValue());
		// -1 clears the preferred size set for this opening.
		_popup.setPreferredWidth(-1);
		_popup.setPreferredHeight(-1);

		// Focus comes back to the combo only if it was in the popup or the table.
		if (isActive()
				&& (getFocusManager().getFocusedComponent() == _popup || getFocusManager()
						.getFocusedComponent() == _treeTable)) {
			requestFocus();
		}
	}

	public boolean canBeTabbedTo() {
		// Tab cannot land here while the popup is open.
		if (_popup.isShowing()) {
			return false;
		} else {
			return super.canBeTabbedTo();
		}
	}

	/**
	 * Temporary text exists only in the field; _text is untouched until a commit.
	 */
	private void setTemporaryText(String string) {
		_textField.setText(string);
	}

	private String getTemporaryText() {
		return _textField.getText();
	}

	public NTreeTable getSelectionComponent() {
		return _treeTable;
	}

	public void setSelectionComponent(NTreeTable component) {

		// The old table is detached from selection and key listening and from the popup before the
		// new one is attached.
		if (_treeTable != null) {
			_treeTable.removeSelectionListener(this);
			_popup.remove(_treeTable);
			_treeTable.removeKeyListener(this);
		}

		_treeTable = component;

		if (_treeTable != null) {
			_treeTable.addSelectionListener(this);
			_popup.add(_treeTable, BorderLayout.CENTER);
			_treeTable.addKeyListener(this);
			_treeTable.setActiveTracking(true);

			// An existing selection is loaded and committed as if activated with cause false: item
			// listeners are told, but no action event fires and the popup is not touched.
			Vector rows = _treeTable.getSelectedRows();

			if (rows.size() == 0) {
				return;
			}

			NRow row = (NRow) rows.elementAt(0);
			onRowSelectionChanged(_treeTable, false);
			onRowActivated(_treeTable, row, false);
		}
	}

	public void keyPressed(KeyEvent event) {
		if (event.isConsumed()) {
			return;
		}

		super.keyPressed(event);

		if (event.isConsumed()) {
			return;
		}

		setPressedKeyCode(event);

		// Escape in the table closes the popup; other trigger keys there open it if closed.
		if (event.getSource() == _treeTable) {
			if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
				event.consume();
				hidePopup();
			} else if (isPopupTrigger(event) && !_popup.isShowing()) {
				showPopup(event);
			}
		} else if (event.getSource() == getPopupButton()
				|| event.getSource() == _textField) {
			// A trigger on the button or field opens the popup, then the same key is re-sent to
			// the table so, for example, Down also moves its selection.
			if (isPopupTrigger(event)) {

				showPopup(event);

				if (event.isConsumed()) {
					return;
				}

				if (_treeTable != null) {
					_treeTable.processKeyEventPublic(new KeyEvent(_treeTable,
							KeyEvent.KEY_PRESSED, event.getWhen(), event
									.getModifiers(), event.getKeyCode(), event
									.getKeyChar()));
				}
			}
		}
	}

	public void keyReleased(KeyEvent event) {
		if (event.isConsumed()) {
			return;
		}

		// A key that isImeSpace accepts opens the popup of a closed, non-editable combo.
		if (isImeSpace(event) && !_popup.isShowing() && !_isEditable) {
			showPopup(event);
		}

		super.keyReleased(event);
	}

	private boolean isPopupTrigger(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Escape never opens the popup.
		if (keyCode == KeyEvent.VK_ESCAPE) {
			return false;
		}
		boolean popupTrigger = keyCode == KeyEvent.VK_DOWN
				|| keyCode == KeyEvent.VK_HOME || keyCode == KeyEvent.VK_END
				|| keyCode == KeyEvent.VK_PAGE_DOWN
				|| keyCode == KeyEvent.VK_PAGE_UP
				|| keyCode == KeyEvent.VK_UP;

		// On the button any key with a real character also opens it, except Tab and Enter; typing
		// 'a' there opens the list.
		if (event.getSource() == getPopupButton()) {
			popupTrigger |= event.getKeyChar() != KeyEvent.CHAR_UNDEFINED
					&& event.getKeyChar() != 0 && keyCode != KeyEvent.VK_TAB
					&& keyCode != KeyEvent.VK_ENTER;
		}

		return popupTrigger;
	}

	public void addTextListener(NTextListener textListener) {
		// A listener already registered is not added again; the same holds for item and action
		// listeners.
		if (_textListeners.contains(textListener)) {
			return;
		}
		_textListeners.addElement(textListener);
	}

	public void removeTextListener(NTextListener textListener) {
		_textListeners.removeElement(textListener);
	}

	public void addEditListener(NTextListener textListener) {
		if (_editListeners.contains(textListener)) {
			return;
		}
		_editListeners.addElement(textListener);
	}

	public void removeEditListener(NTextListener textListener) {
		_editListeners.removeElement(textListener);
	}

	protected void processTextOrEditEvent(NRichLabel source, int type,
			Vector listeners) {
		for (int i = 0; i < listeners.size(); i++) {
			NTextListener next = (NTextListener) listeners.elementAt(i);
			next.onTextEvent(source, type);
		}
	}

	public void addItemListener(ItemListener itemListener) {
		if (_itemListeners.contains(itemListener)) {
			return;
		}
		_itemListeners.addElement(itemListener);
	}

	public void removeItemListener(ItemListener l) {
		_itemListeners.removeElement(l);
	}

	public Object[] getSelectedObjects() {
		// Reads the field, so while the popup is open this is the temporary text.
		Object[] retObj = { getTemporaryText() };
		return retObj;
	}

	private void processItemStateChangeEvent(ItemEvent event) {
		for (int i = 0; i < _itemListeners.size(); i++) {
			ItemListener next = (ItemListener) _itemListeners.elementAt(i);
			next.itemStateChanged(event);
		}
	}

	public void addActionListener(ActionListener actionListener) {
		if (_actionListeners.contains(actionListener)) {
			return;
		}
		_actionListeners.addElement(actionListener);
	}

	public void removeActionListener(ActionListener l) {
		_actionListeners.removeElement(l);
	}

	private void processActionEvent(ActionEvent event) {
		for (int i = 0; i < _actionListeners.size(); i++) {
			ActionListener next = (ActionListener) _actionListeners
					.elementAt(i);
			next.actionPerformed(event);
		}
	}

	protected Dimension calculatePreferredSize(Dimension preferredSize) {

		Dimension popupPreferredSize = _popup.getAwtPreferredSize();
		Dimension buttonPreferredSize = _popupButton.getPreferredSize();

		Insets insets = getInsets();

		// For example, insets 2 and 2, button 16 and popup 100 give 120; the result only widens
		// the incoming width and is skipped when a preferred width was set explicitly.
		int calculatedWidth = insets.left + insets.right
				+ buttonPreferredSize.width + popupPreferredSize.width;

		if (!isPreferredWidthSet()) {
			preferredSize.width = Math.max(preferredSize.width,
					calculatedWidth);
		}

		return preferredSize;
	}

	public void showPopup(InputEvent rootCause) {

		// Nothing opens without a table, when it cannot take focus, or when the focus manager
		// vetoes the move to it.
		if (_treeTable == null) {
			return;
		}

		if (!_treeTable.canGetFocus()) {
			return;
		}

		if (getFocusManager().wasFocusVetoed(_treeTable, rootCause)) {
			return;
		}

		// Remembers the current row for popupHidden and marks the opening as uncommitted.
		_selectedRow = getSelectedTreeRow();
		_itemSelected = false;
		_popup.resetLayer();
		_popup.setPreferredWidth(-1);
		_popup.setPreferredHeight(-1);
		// Height is capped at 200 and width is at least the combo's own width.
		_popup.setMaxHeight(200);
		_popup.setMinWidth(getBounds().width);

		_popup.showPopup();

		if (_treeTable != null) {
			_treeTable.requestFocus();
		}
	}

	private NRow getSelectedTreeRow() {
		if (_treeTable != null) {
			Vector selectedRows = _treeTable.getSelectedRows();
			if (selectedRows.size() > 0) {
				return (NRow) selectedRows.elementAt(0);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	private void clearSelectedTreeRow() {
		NRow row = getSelectedTreeRow();
		if (row != null) {
			row.setSelected(false);
		}
	}

	public void hidePopup() {
		_popup.hidePopup();
	}

	public void mousePressed(MouseEvent event) {
		if (event.isConsumed()) {
			return;
		}

		// A left press on the button, or on a non-editable field, toggles the popup; on the button
		// the combobox listeners may veto opening, and the press is then consumed.
		if (event.getSource() == _popupButton
				|| event.getSource() == _textField && !_isEditable) {
			if (NPanel.isLeftMouseButton(event)) {
				if (_popup.isShowing()) {
					hidePopup();
				} else if (event.getSource() == _popupButton && !askComboboxListeners()) {
					event.consume();
				} else {
					showPopup(event);
					if (event.isConsumed()) {
						return;
					}

					if (isDraggable() && NPanel.isLeftMouseButton(event)
							&& isShowing() && _dragStartEvent == null) {
						_dragStartEvent = event;
						// A press on the button is shifted by the button's x so the drag start is
						// in this panel's coordinates.
						if (event.getSource() == _popupButton) {
							_dragStartEvent = new MouseEvent(this, event.getID(), event
									.getWhen(), event.getModifiers(),
									event.getX() + _popupButton.getLocation().x,
									event.getY(), event.getClickCount(), event
											.isPopupTrigger());
						}
					}
					event.consume();
				}
			}
		}
		super.mousePressed(event);
	}

	public void mouseDragged(MouseEvent event) {
		super.mouseDragged(event);

		// Once a drag outline exists the popup is closed so it does not trail the drag.
		if (getCurrentDragOutline() != null && _popup.isShowing()) {
			hidePopup();
		}
	}

	public void onColumnsReordered(NTreeTable source,
			Vector columnsInScreenOrder) {
	}

	public void onColumnSelectionChanged(NTreeTable source, boolean cause) {
	}

	public void onCellSelectionChanged(NTreeTable source, boolean cause) {
	}

	public void onRowActivated(NTreeTable source, NRow row, boolean cause) {

		// Commits the temporary text and value and always fires an item event; only when cause is
		// true is the popup closed and an action event fired.
		setText(getTemporaryText());
		setValue(_tempValue);

		processItemStateChangeEvent(new ItemEvent(this,
				ItemEvent.ITEM_STATE_CHANGED, getText(), ItemEvent.SELECTED));

		if (cause) {
			_itemSelected = true;
			hidePopup();

			processActionEvent(new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED, getText()));
		}

	}

	public void onCellActivated(NTreeTable source, NRow row, int column,
			boolean cause) {
	}

	public void onRowSelectionChanged(NTreeTable source, boolean cause) {
		Vector rows = source.getSelectedRows();

		if (rows.size() == 0) {
			return;
		}

		NRow row = (NRow) rows.elementAt(0);

		// The first column decides: a String gives both text and value, an Element gives its
		// "text" and "value" attributes, and any other type keeps the previous temporary value.
		Object firstColumnObject = row.getValue(0);

		if (firstColumnObject instanceof String) {
			setTemporaryText((String) firstColumnObject);
			_tempValue = (String) firstColumnObject;

		} else if (firstColumnObject instanceof Element) {
			setTemporaryText(((Element) firstColumnObject)
					.getAttribute("text"));
			_tempValue = ((Element) firstColumnObject).getAttribute("value");
		}

		fireTextAndValueDisplayChanged(getTemporaryText(), _tempValue);
	}

	private void fireTextAndValueDisplayChanged(String text, String value) {
		// The old value passed is the new one with "x" appended, so old and new never match.
		fire11PropertyChange(TEMP_TEXT_PROPERTY, text + "x", text);
		fire11PropertyChange(TEMP_VALUE_PROPERTY, value + "x", value);
	}

	public void onAfterSort(NTreeTable source) {
	}

	public boolean onColumnSorted(NTreeTable source, NColumn column) {
		return true;
	}

	public void onExpand(NTreeTable source, NRow row) {
	}

	public void onCollapse(NTreeTable source, NRow row) {
	}

	public void onFirstExpand(NTreeTable source, NRow row) {
	}

	public void onCellEdited(NTreeTable source, NRow row, NColumn column,
			String newValue) {
	}

	// Set through the xal combo box bridge.

	private java.util.Vector _comboboxListeners = new java.util.Vector();
	private int _buttonPolicy = 2;
	private int _popupPolicy = 2;
	private boolean _allowActivationChangeOnKeyDown = false;

	public void addComboboxListener(NComboboxListener l) {
		_comboboxListeners.addElement(l);
	}

	public void removeComboboxListener(NComboboxListener l) {
		_comboboxListeners.removeElement(l);
	}

	/** Asks each listener in turn; the first false stops the popup from opening. */
	private boolean askComboboxListeners() {
		for (int i = 0; i < _comboboxListeners.size(); i++) {
			if (!((NComboboxListener) _comboboxListeners.elementAt(i)).popupButtonPressed())
				return false;
		}
		return true;
	}

	public NPopup getPopup() {
		return _popup;
	}

	/** 1 = never show the button, 2 = always, 3 = when focused. */
	public void setButtonPolicy(int policy) {
		_buttonPolicy = policy;
		// Only policy 1 hides the button here; 2 and 3 both leave it visible.
		_popupButton.setVisible(policy != 1);
	}

	/** 1 = open the popup when focused, 2 = on the button only. */
	public void setPopupPolicy(int policy) {
		_popupPolicy = policy;
	}

	public void setAllowActivationChangeOnKeyDown(boolean allow) {
		_allowActivationChangeOnKeyDown = allow;
	}

	public boolean isPopupVisible() {
		return _popup != null && _popup.isShowing();
	}

	public void setPopupVisible(boolean visible) {
		// Opening passes a null root cause to showPopup's focus veto check.
		if (visible)
			showPopup(null);
		else
			hidePopup();
	}
}
