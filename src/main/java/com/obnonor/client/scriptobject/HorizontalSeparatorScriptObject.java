/*
 * Panel script object whose only addition is isSeparator(), which returns true unconditionally.
 */
package com.obnonor.client.scriptobject;

public class HorizontalSeparatorScriptObject extends PanelScriptObject
{

	HorizontalSeparatorScriptObject(Object componentObject)
	{
		super(componentObject);
	}

	public boolean isSeparator()
	{
		return true ;
	}
}
