/*
 * Adds nothing to ToggleButtonScriptObject; the constructor just passes the component on.
 */
package com.obnonor.client.scriptobject;

public class RadioButtonScriptObject extends ToggleButtonScriptObject
{
	RadioButtonScriptObject(Object componentObject)
	{
		super(componentObject);
	}
}
