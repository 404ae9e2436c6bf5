/*
 * Button script object whose select() simulates hover, click and leave in order; isSeparator()
 * returns false.
 */
package com.obnonor.client.scriptobject;

public class MenuItemScriptObject extends ButtonScriptObject 
{
	MenuItemScriptObject(Object componentObject)
	{
		super(componentObject) ;
	}


	public void select()
	{
		fireMouseEntered() ;
		fireClick() ;
		fireMouseExited() ;
	}

/**
* Returns false always
**/	
 	public boolean isSeparator()
	{
		return false ;
	}

}
