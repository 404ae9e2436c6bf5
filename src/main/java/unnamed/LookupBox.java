/*
 * A combo-style control made of an ItemTextField in the centre and a PushButton on the east side,
 * with a TreeTable shown inside an OwnedPanel popup. Navigation keys, typing on the button, a
 * space release and clicks open the popup and move focus to the table. A row selection copies the
 * row's text into the pane and its value into selectedValue. A row activation, or losing active
 * focus while the popup is open, commits that text and fires item and action events to the
 * registered listeners. Text events from the pane are re-published as action, commit or change
 * notifications.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.xml.Element;

import java.awt.BorderLayout;
import java.awt.Component;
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

/**
 * A compound component made of a text pane and a button that opens
 * a dropdown table in a popup.
 */

public class LookupBox extends StyledContainer implements TableListener, ComponentHost,  GridViewport{    
	/**
	 * Placed EAST; it receives focus requests when table mode is off, and its tab index of -99
	 * makes FocusServiceImpl.findFocusable defer to this container.
	 */
	private PushButton textField;
	private ItemTextField listPane;

	/**
	 * Each listener vector rejects duplicates on add and is notified in registration order.
	 */
	private java.util.Vector actionListeners = new java.util.Vector();
	private java.util.Vector changeListeners = new java.util.Vector();
	private java.util.Vector commitListeners = new java.util.Vector();
	private java.util.Vector itemListeners = new java.util.Vector();
	private String text;
	private String displayText;    
	/**
	 * The value half of the current row: a String item itself, or an Element's "value" attribute;
	 * it becomes displayText on commit.
	 */
	private String selectedValue = null;			
	boolean attached = false;
	/**
	 * Set on a committing activation or active-focus loss, and reset by openDropdown; refresh
	 * restores the earlier row selection only while this is false.
	 */
	private boolean committed = false;
	private TreeTable table;			
	ElementEditor popup;
	private boolean tableMode;
	/**
	 * The row that was selected when the popup last opened; refresh reselects it when no commit
	 * happened.
	 */
	private TreeNode lastRow = null;  

	/**
	 * Both children get tab index -99 and are registered as child widgets. The pane reports event
	 * types 0, 1 and 2 to onTextEvent, and table mode starts off, leaving the pane read-only and
	 * not focusable.
	 */
	public LookupBox(ClientContext ctx) {
		super(ctx);
		setFocusable(true);
		listPane = new ItemTextField(ctx);
		listPane.setExplicitTabIndex(-99);
		listPane.getBoxModel().setPadding(new int[]{2,2,2,2});
		addMouseListener(this);
		listPane.addListener(this, 0);
		listPane.addListener(this, 1);
		listPane.addListener(this, 2);        
		textField = new PushButton(ctx);
		textField.setExplicitTabIndex(-99);
		textField.setKeyCode(KeyEvent.VK_UNDEFINED);
		setTableMode(false);
		setLayout(new BorderLayout());
		add(listPane, BorderLayout.CENTER);        
		add(textField, BorderLayout.EAST);
		popup = new OwnedPanel(this, ctx, this, 0);
		popup.setLayout(new BorderLayout());
		addChildWidget(listPane);           
		listPane.setParentWidget(this);                
		addChildWidget(textField);
		textField.setParentWidget(this);                

	}

	/**
	 * Routes the request to the same child that getFocusTarget returns: the button outside table
	 * mode, the pane inside it.
	 */
	public void requestFocusWithEvent(InputEvent event) {
		if(!tableMode) {
			textField.requestFocusWithEvent(event);			
		}
		else {
			listPane.requestFocusWithEvent(event);
		}


	}

	protected Component getFocusTarget() {
		if(!tableMode)
			return textField;
		return listPane;
	}

	public void activeGained(ActiveFocusEvent event) {
		activeFocusGained(event);            
		super.activeGained(event);
	}   

	/**
	 * Acts only when this control itself loses active focus with the popup open. It commits the
	 * pane text and selectedValue, fires the item event, closes through notifyOwner, and then
	 * fires the action event.
	 */
	public void activeLost(ActiveFocusEvent event) {
		super.activeLost(event);
		if((event.getSource() == this) && popup.isShowing()) {
			setText(getTableText());
			setDisplayText(selectedValue);
			committed = true;            
			fireItemEvent(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getText(), ItemEvent.SELECTED));
			popup.notifyOwner();
			fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getText()));
		}
	}

	/**
	 * Type 3 is ignored. Every other type first copies the source text into text and displayText
	 * without rewriting the pane. Type 0 fires action and item events and clears the row
	 * highlight, type 1 goes to the commit listeners, and type 2 to the change listeners.
	 */
	public void onTextEvent(TextWidget src, int type) {
		if(type == 3)
			return;
		String text = src.getText();
		this.text = text;
		setDisplayText(text);                
		if(type == 0) {
			fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getText()));
			fireItemEvent(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getText(), ItemEvent.SELECTED));
			clearRowHighlight();
		}
		else if(type == 1) {
			fireTextEvent(src, type, commitListeners);
			clearRowHighlight();            
		}
		else if(type == 2)
			fireTextEvent(src, type, changeListeners);
	}

	public void onPropertyChanges(String [] props) {
	}

	public void onCommand(String name) {
	}

	public Image fetchImage(final String url) {
		return null;
	}

	public ItemTextField getListPane() {
		return listPane;
	}

	/**
	 * With false the pane is single-line, read-only and unfocusable, so focus goes to the button;
	 * true makes the pane the editable, multi-line focus target.
	 */
	public void setTableMode(boolean flag) {
		listPane.setEditable(flag);
		tableMode = flag;
		listPane.setMultiLine(flag);
		listPane.setFocusable(flag);            
	}

	public void addNotify() {
		super.addNotify();
		popup.setAnchor(this);
		attached = true;

	}

	/**
	 * Clears attached, then queues a RemoveComponentTask for this control on the update queue.
	 */
	public void removeNotify() {    
		super.removeNotify();
		attached = false;
		getContext().getUpdateQueue().invokeLater(new RemoveComponentTask(this));        

	}

	public PushButton getTextField() {
		return textField;
	}

	public String getText() {
		return text;
	}

	public void updateText(String text) {
		setText(text);
	}

	/**
	 * Falls back to text while no display text has been set.
	 */
	public String getDisplayText() {
		if(displayText != null) {
			return displayText;
		}
		return getText();
	}

	public void setDisplayText(String text) {
		this.displayText = text;
	}

	public void setText(String text) {
		this.text=text;
		listPane.setText(text);        
	}

	/**
	 * Without a commit, this undoes the selection changes made while browsing: it deselects the
	 * current row, reselects lastRow, or clears the table selection if there was none. It then
	 * re-applies text to the pane, republishes the temporary values and resets the popup's
	 * preferred size. Focus is pulled back to this control if it is active and the popup or the
	 * table holds it.
	 */
	public void refresh() {
		if(!committed) {
			TreeNode row = getSelectedRow();
			if(row != null) {
				row.setSelected(false);
			}              
			if(lastRow != null) {
				lastRow.setSelected(true);
			}
			if((lastRow == null) && (table != null)) {
				table.setSelectedRow(null);
			}
		}
		setText(getText());
		updateTempValues(getText(), getDisplayText());            
		popup.setPrefWidth(-1);
		popup.setPrefHeight(-1);
		if(isActive() && ((getEventManager().getFocusOwner() == popup)|| (getEventManager().getFocusOwner() == table)))
			requestFocus();  


	}

	/**
	 * Focus cannot traverse away while the popup is showing.
	 */
	public boolean canTraverseFocus() {
		if(popup.isShowing())
			return false;
		return super.canTraverseFocus();
	}

	private void setTableText(String text) {        
		listPane.setText(text);
	}

	private String getTableText() {
		return listPane.getText();
	}

	public TreeTable getTable() {
		return table;
	}

	/**
	 * The old table is unhooked from table events, key events and the popup before it is replaced.
	 * For a new table that already has a selection, the selection and activation handlers run with
	 * triggerEvent false, so text and selectedValue are seeded and an item event fires, but there
	 * is no commit and no action event.
	 */
	public void setTable(TreeTable newTable) {

		if (table != null) {
			table.removeTableListener(this);
			popup.remove(table);
			table.removeKeyListener(this);

		}
		table = newTable;

		if (table != null) {

			table.addTableListener(this);
			popup.add(table, BorderLayout.CENTER);
			table.addKeyListener(this);
			table.setRowActivationEnabled(true);
			Vector selected = table.getSelectedRows();

			if (selected.size() == 0) {
				return;
			}
			TreeNode selectedRow = (TreeNode) selected.elementAt(0);
			onRowSelectionChanged(table, false);
			onRowActivated(table, selectedRow, false);
		}
	}



	/**
	 * Returns early if the event is consumed before or by the superclass. From the table, Escape
	 * closes the popup and a typing key opens it if closed. From the button or the pane, a typing
	 * key opens the popup, and unless that consumed the event, a copy targeted at the table is
	 * redispatched to it.
	 */
	public void keyPressed(KeyEvent event) {
		if(event.isConsumed())
			return;
		super.keyPressed(event);      
		 if(event.isConsumed())
            return;   
		 recordKeyCode(event);   

		if(event.getSource() == table) {
			if(event.getKeyCode() ==KeyEvent.VK_ESCAPE) {
				event.consume();
				hideDropdown();
			}
			else if(isTypingKey(event) && !popup.isShowing()) {
				openDropdown(event);
			}
		}
		else if((event.getSource() == this.getTextField())|| (event.getSource() == listPane)) {

			if(isTypingKey(event)) {               
				openDropdown(event);
				if(event.isConsumed())
					return;
				if(table != null) {
					table.redispatchKeyEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, event.getWhen(), event.getModifiers(),
							event.getKeyCode(), event.getKeyChar()));
				}
			}
		}     

	}
	
	/**
	 * A space release opens the popup only when it is closed and table mode is off; the superclass
	 * still receives the event afterwards.
	 */
	public void keyReleased(KeyEvent event) {
		if(event.isConsumed())
			return;
		if(isSpaceKeyActivation(event) && !popup.isShowing() && !tableMode) {
			openDropdown(event);

		}
		super.keyReleased(event);       
	}


	/**
	 * Down, Up, Home, End, Page Up and Page Down always qualify, and Escape never does. For events
	 * from the button, any key with a defined, non-zero char also counts, except Tab and Enter; so
	 * 'a' pressed on the button is true, but on the pane it is false.
	 */
	private boolean isTypingKey(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if(keyCode == KeyEvent.VK_ESCAPE)
			return false;
		boolean flag =  (keyCode == KeyEvent.VK_DOWN) || (keyCode == KeyEvent.VK_HOME)||  (keyCode == KeyEvent.VK_END) ||
		(keyCode == KeyEvent.VK_PAGE_DOWN) || (keyCode == KeyEvent.VK_PAGE_UP) || (keyCode == KeyEvent.VK_UP);

		if(event.getSource() == getTextField())
			flag|= ((event.getKeyChar() != KeyEvent.CHAR_UNDEFINED) && (event.getKeyChar() != '\0'))&& (keyCode != KeyEvent.VK_TAB) && (keyCode!= KeyEvent.VK_ENTER);                                          

		return flag;
	}   


	public void addChangeListener(final ComponentHost l) {
		if(changeListeners.contains(l))
			return;        
		changeListeners.addElement(l);
	}

	public void removeChangeListener(final ComponentHost l) {
		changeListeners.removeElement(l);
	}    

	public void addCommitListener(final ComponentHost l) {
		if(commitListeners.contains(l))
			return;        
		commitListeners.addElement(l);
	}

	public void removeCommitListener(final ComponentHost l) {
		commitListeners.removeElement(l);
	}

	/**
	 * Each element is cast to ComponentHost, so only such objects may be stored in the given
	 * vector.
	 */
	protected void fireTextEvent(final TextWidget src, final int id, java.util.Vector listeners) {
		for (int k = 0; k < listeners.size(); k++) {
			((ComponentHost) listeners.elementAt(k)).onTextEvent(src, id);
		}
	}

	public void addItemListener(final ItemListener l) {
		if(itemListeners.contains(l))
			return;
		itemListeners.addElement(l);
	}

	public void removeItemListener(final ItemListener l) {
		itemListeners.removeElement(l);
	}

	/**
	 * Returns a one-element array holding the pane's current text.
	 */
	public Object[] getSelectedObjects() {
		return new Object[]{getTableText()}; 
	}

	private void fireItemEvent(final ItemEvent event) {
		for (int i = 0; i < itemListeners.size(); i++) {
			((ItemListener) itemListeners.elementAt(i)).itemStateChanged(event);
		}
	}


	public void addActionListener(final ActionListener l) {
		if(actionListeners.contains(l))
			return;
		actionListeners.addElement(l);
	}

	public void removeActionListener(final ActionListener l) {
		actionListeners.removeElement(l);
	}

	private void fireActionEvent(final ActionEvent event) {
		for (int i = 0; i < actionListeners.size(); i++) {
			((ActionListener) actionListeners.elementAt(i)).actionPerformed(event);
		}
	}

	/**
	 * Widens to the insets plus the button's preferred width plus the popup's preferred width, but
	 * only without an explicit preferred width, and never narrows it. With insets 2 and 2, a
	 * button of 20 and a popup of 100, the width is at least 124.
	 */
	protected Dimension adjustPreferredSize(Dimension dim) {
		Dimension popupSize = popup.superPreferredSize();  
		Dimension tfSize = textField.getPreferredSize();        
		Insets insets = getInsets();
		int w = insets.left + insets.right + tfSize.width + popupSize.width;
		if(!hasPrefWidth()) {
			dim.width = Math.max(dim.width, w);
		}
		return dim;
	}

	/**
	 * Does nothing without a table, when the table cannot receive focus, or when the event manager
	 * says to yield. Otherwise it records lastRow, clears committed, resets the preferred size,
	 * caps the height at 200, makes the popup at least as wide as this control, shows it and
	 * focuses the table.
	 */
	public void openDropdown(final InputEvent event) {
		if(table == null)
			return;
		if(!table.canReceiveFocus()) {
			return;
		}
		if(getEventManager().shouldYield(table, event)) {
			return;
		}        
		lastRow = getSelectedRow();
		committed = false;
		popup.preparePopup();            
		popup.setPrefWidth(-1);
		popup.setPrefHeight(-1);                       
		popup.setMaxHeight(200);
		popup.setMinWidth(getBounds().width);
		popup.showPopup();
		if(table != null)
			table.requestFocus();        
	}

	/**
	 * Returns the first selected row, or null when there is no table or no selection.
	 */
	private TreeNode getSelectedRow() {
		if(table != null) {
			Vector selectedRows = table.getSelectedRows();
			if(selectedRows.size() > 0)
				return (TreeNode) selectedRows.elementAt(0);
		}
		return null;
	}

	private void clearRowHighlight() {
		TreeNode row = getSelectedRow();
		if(row != null) {
			row.setSelected(false);
		}        
	}

	/**
	 * Closing goes through popup.notifyOwner, the same call used by the commit paths.
	 */
	public void hideDropdown() {
		popup.notifyOwner();
	}

	/**
	 * A blocking click on the button, or on the pane outside table mode, toggles the popup. When
	 * it opens with dragging armed and no stored press, the press is kept as pressEvent, with x
	 * shifted by the button's location when the button was clicked, so the coordinates are
	 * relative to this control. The superclass sees the event in every case.
	 */
	public void mousePressed(final MouseEvent event) {
		if(event.isConsumed())
			return;        
		if((event.getSource() == textField)|| ((event.getSource() == listPane) && !tableMode)) {                       
			if(isBlockingClick(event)) {
				if(popup.isShowing())
					hideDropdown();
				else {
					openDropdown(event);
					if(event.isConsumed())
						return;
					if((isDragArmed()) && (isBlockingClick(event)) && (isShowing())&& (super.pressEvent == null)) {
						super.pressEvent = event;
						if(event.getSource() == textField) {
							super.pressEvent =new MouseEvent(this, event.getID(), event.getWhen(), event.getModifiers(), event.getX() + textField.getLocation().x, event.getY(), 
									event.getClickCount(), event.isPopupTrigger());
						}
					}

					event.consume();
				}
			}
		}
		super.mousePressed(event);
	} 

	/**
	 * Any drag that has a drag handler closes an open popup.
	 */
	public void mouseDragged(final MouseEvent event) {
		super.mouseDragged(event);
		if(getDragHandler() != null) {
			if(popup.isShowing()) {
				hideDropdown();
			}
		}        
	}


	public void onColumnsReordered(TreeTable table, Vector columns) {
	}


	public void onColumnSelectionChanged(TreeTable table, boolean triggerEvent) {
	}


	public void onCellSelectionChanged(TreeTable table, boolean triggerEvent) {
	}


	/**
	 * Always copies the pane text into text and selectedValue into displayText, then fires an item
	 * event. Only with triggerEvent does it mark the value committed, close the popup and fire an
	 * action event.
	 */
	public void onRowActivated(TreeTable table, TreeNode node, boolean triggerEevent) {
		setText(getTableText());
		setDisplayText(selectedValue);
		fireItemEvent(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getText(), ItemEvent.SELECTED));
		if(triggerEevent) {
			committed = true;
			hideDropdown();
			fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getText()));
		}


	}


	public void onCellActivated(TreeTable table, TreeNode node, int col, boolean triggerEevent) {
	}


	/**
	 * Reads column 0 of the first selected row. A String serves as both text and value, and an
	 * Element supplies its "text" and "value" attributes; any other item leaves both unchanged,
	 * but the temporary values are still published.
	 */
	public void onRowSelectionChanged(TreeTable table, boolean triggerEvent) {
		Vector selected = table.getSelectedRows();
		if(selected.size() == 0)
			return;
		Object item = ((TreeNode) selected.elementAt(0)).getItem(0);        
			if(item instanceof String) {                
				setTableText((String)item);                
				selectedValue = (String)item;
			} 
			else if(item instanceof Element) {
				setTableText(((Element)item).getAttribute("text"));                
				selectedValue = ((Element)item).getAttribute("value");                                
			}
		
		updateTempValues(getTableText(), selectedValue);        
	}

	/**
	 * Each old value is the new one with "x" appended, for example "abc" against "abcx", so the
	 * old and new values always differ.
	 */
	private void updateTempValues(String text, String value)  {
		notifyPropertyChange("tempText", text + "x", text);
		notifyPropertyChange("tempValue", value + "x", value);
	}
	

	public void onAfterSort(TreeTable table) {
	}


	public boolean onColumnSorted(TreeTable table, ConfigurableControl column) {
		return true;
	}


	public void onCellEdited(TreeTable table, TreeNode row, ConfigurableControl cell, String text) {
	}


	}
