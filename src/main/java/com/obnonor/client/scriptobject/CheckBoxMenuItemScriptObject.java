package com.obnonor.client.scriptobject;

/**
 * NexaApplication CheckBoxMenuItem Script Object
 */
public class CheckBoxMenuItemScriptObject extends CheckBoxScriptObject {
	CheckBoxMenuItemScriptObject(Object componentObject) {
		super(componentObject);
	}

	/**
	 * Fires mouseEnter, click, mouseExit to simulate mouse movement
	 */
	public void select() {
		// Entering, clicking, then exiting mimics a real pointer pass over the item, so the item
		// sees hover before the click.
		fireMouseEntered();
		fireClick();
		fireMouseExited();
	}

	/**
	 * Returns true if the item is a separator.
	 */
	public boolean isSeparator() {
		// This kind of item is never a separator.
		return false;
	}

}
