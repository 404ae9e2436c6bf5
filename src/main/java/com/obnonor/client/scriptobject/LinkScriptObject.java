/*
 * Adds nothing to LabelScriptObject; every label query applies unchanged to the wrapped component.
 */
package com.obnonor.client.scriptobject;

public class LinkScriptObject extends LabelScriptObject
{
	LinkScriptObject(Object componentObject)
	{
		super(componentObject) ;
	}
}
