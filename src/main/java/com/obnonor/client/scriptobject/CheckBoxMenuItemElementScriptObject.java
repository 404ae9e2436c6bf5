/*
 * Wraps a check-box menu item element, adding nothing to the inherited menu item behaviour.
 */
package com.obnonor.client.scriptobject;

/**
 * NexaApplication CheckBoxMenuItem Element Script Object
 */
public class CheckBoxMenuItemElementScriptObject extends MenuItemElementScriptObject {

	CheckBoxMenuItemElementScriptObject(Object listItemElement) {
		super(listItemElement);
	}

}
