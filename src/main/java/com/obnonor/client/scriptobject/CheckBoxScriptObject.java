/*
 * Wraps a check box, reusing the toggle button script behaviour unchanged.
 */
package com.obnonor.client.scriptobject;

/**
 * NexaApplication CheckBox Script Object
 */
public class CheckBoxScriptObject extends ToggleButtonScriptObject {
	CheckBoxScriptObject(Object componentObject) {
		super(componentObject);
	}

}
