/*
 * Exposes an NTextField to scripts, adding a clear action that delegates to the inherited
 * clearText and reporting the field's maximum length.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NTextField;

/**
 * This script Object is for NTextField
 */

public class TextFieldScriptObject extends LabelScriptObject
{

	TextFieldScriptObject(Object componentObject)
	{
		super(componentObject);
	}

	public void clear()
	{
		clearText();
	}

	public int getMaxLength()
	{
		return getTextField().getMaxLength();
	}

	protected NTextField getTextField()
	{
		return (NTextField) (_componentObject);
	}
}
