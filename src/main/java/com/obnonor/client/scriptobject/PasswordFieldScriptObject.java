/*
 * Adds nothing to TextFieldScriptObject; the constructor just passes the component on.
 */
package com.obnonor.client.scriptobject;

public class PasswordFieldScriptObject extends TextFieldScriptObject
{
	PasswordFieldScriptObject(Object componentObject)
	{
		super(componentObject);
	}
}
