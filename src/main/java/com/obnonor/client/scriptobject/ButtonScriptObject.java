package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NButton;

/**
 * NexaApplication Button Script Object <br>
 * 
 * A JS/jpython ButtonScriptObject can expose the following methods: getAccessKey(), getShortcut(), getShortCutText(), and click().
 */
public class ButtonScriptObject extends LabelScriptObject {

	ButtonScriptObject(Object componentObject) {
		super(componentObject);
	}

	/**
	 * Returns the access key.
	 */
	public String getAccessKey() {
		// The access key is returned as a one-character string, whatever the char holds.
		return String.valueOf(getButton().getAccessKey());
	}

	/**
	 * Returns the short cut string.
	 */
	public String getShortcut() {
		return getButton().getShortcut();
	}

	/**
	 * Returns the short cut text.
	 */
	public String getShortCutText() {
		return getButton().getShortcutText();
	}

	/**
	 * Clicks the button.
	 */
	public void click() {
		// The button is clicked through the inherited click simulation, not by calling the
		// component directly.
		fireClick();
	}


	protected NButton getButton() {
		return (NButton) _componentObject;
	}
}
