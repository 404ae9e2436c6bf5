/*
 * Makes a rich label act as an editor that carries one text value: beginEditing sets the text,
 * getSelectedObjects returns the current text as its one element, and text events reach registered
 * item listeners as ItemEvents whose item is the text.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

public class NTextField 
	extends 	NRichLabel
	implements	NEditor
	{
	private Vector		_itemListeners = new Vector();

	public NTextField(ApplicationContext c)
	{
		super(c);
		setComponentDefaults("textField");
	}

	public void beginEditing(String text)
	{
		setText(text);
	}
	
	public Object[] getSelectedObjects()
	{
		String s = getText();
		return new Object[] { s };
	}
		
	public void addItemListener(ItemListener l) 
	{
		// A listener already registered is not added again, so it gets one call per event.
		if(_itemListeners.contains(l))
			return;
		_itemListeners.addElement(l);
	}

	public void removeItemListener(ItemListener l) 
		{ _itemListeners.removeElement(l); }

	public void processNTextEvent(int eventId)
	{
		super.processNTextEvent(eventId);
		// Ids of 2 and above go only to the superclass; lower ids also notify the item listeners.
		if (eventId >= 2) 
			return;
		
		ItemEvent e = new ItemEvent(this, ItemEvent.ITEM_FIRST, getText(), ItemEvent.SELECTED);
		
		for(int i = 0; i < _itemListeners.size(); i++)
			((ItemListener)_itemListeners.elementAt(i)).itemStateChanged(e);
	}
	protected boolean isFixedWide() {return true;}
	/**
	 * Height is fixed only while the field is not scrolled.
	 */
	protected boolean isFixedHigh() {return !isScrolled();}

	private int _maskDataType = 0;

	/** The data type the mask is read as, as given by the date field bridge. */
	public void setMaskDataType(int type) {
		_maskDataType = type;
	}

	public int getMaskDataType() {
		return _maskDataType;
	}

	public boolean isPasswordField() {
		return getRTControl().isPassword();
	}
}
