package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NDialog;

/**
 * NexaApplication Dialog Script Object
 */
public class DialogScriptObject extends WindowScriptObject {

	/**
	 * This is modal only through isModal; everything else is inherited from WindowScriptObject.
	 */
	DialogScriptObject(Object componentObject) {
		super(componentObject);
	}
		
	/**
	 * Returns <i>true</i> if the Dialog is modal.
	 */	
	public boolean isModal() {
		return getDialog().isModal();
	}
	
	/**
	 * Gets the current Dialog instance.
	 */
	protected NDialog getDialog() {
		return (NDialog) _componentObject;
	}

}
