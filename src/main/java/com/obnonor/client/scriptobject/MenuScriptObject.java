/*
 * Script object over an NMenu: lists its menu item elements through the inherited child-element
 * accessors, and select() opens it with simulated mouse events, returning the popup menu's script
 * object.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NMenu;

import java.util.Vector;

public class MenuScriptObject extends ButtonScriptObject
{
	MenuScriptObject(Object componentObject)
	{
		super(componentObject) ;
	}


	public int getMenuItemElementCount()
	{
		return getChildElementCount() ;
	}

	
	public Vector getMenuItemElements()
	{
		return getChildElements() ;
	}


	public Object getMenuItemElementAt(int index)
	{
		return getChildElementAt(index) ;
	}


/**
* opens the menu
**/
	public Object select()
	{
		// A submenu only receives a mouse-enter event; other menus receive enter, click and exit.
		if(getMenu().isSubMenu())
		{
			fireMouseEntered() ;
		}
		else
		{
			fireMouseEntered() ;
			fireClick() ;
			fireMouseExited() ;
		}

		return getPopupMenu() ;
		
	}

	protected Object getPopupMenu()
	{
		Object retObj = null ;
		Object popup = getMenu().getPopupMenu() ;
		// Null when the menu has no popup.
		if(popup != null)
		{
			retObj = ScriptObjectManager.createScriptObject(popup) ;
		}

		return retObj ;
	}

	protected NMenu getMenu()
	{
		return (NMenu)_componentObject ;
	}
 	public boolean isSeparator()
	{
		return false ;
	}

}
