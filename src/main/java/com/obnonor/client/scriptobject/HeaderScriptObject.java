/*
 * Adds no members to ButtonScriptObject; the constructor passes the wrapped component straight up.
 */
package com.obnonor.client.scriptobject;

public class HeaderScriptObject extends ButtonScriptObject
{
	HeaderScriptObject(Object componentObject)
	{
		super(componentObject) ;
	}

}
