/*
 * Lists the menu items of a wrapped NPopupMenu, reading them as its direct child components and
 * wrapping each through ScriptObjectManager before returning it.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NPopupMenu;

/**
 * PopupMenuScriptObject - wraps a com.obnonor.client.component.NPopupMenu.
 */

public class PopupMenuScriptObject extends PanelScriptObject
{
	PopupMenuScriptObject(Object componentObject)
	{
		super(componentObject);
	}


	/**
	 * Counts every direct child component, whatever its type.
	 */
	public int getMenuItemCount()
	{
		int numMenuItems = 0;
		NPopupMenu popupMenu = getPopupMenu();
		if (popupMenu != null)
		{
			numMenuItems = popupMenu.getComponentCount();
		}

		return numMenuItems;
	}

	/**
	 * An index outside 0..count-1 returns null instead of throwing.
	 */
	public Object getMenuItemAt(int index)
	{
		Object retObject = null;

		NPopupMenu popupMenu = getPopupMenu();
		if (popupMenu != null)
		{
			int nCount = popupMenu.getComponentCount();

			if (index >= 0 && index < nCount)
			{
				Object objItem = popupMenu.getComponent(index);

				if (objItem != null)
				{
					retObject = ScriptObjectManager.createScriptObject(objItem);
				}
			}
		}

		return retObject;
	}

	/**
	 * Returns null when findMenuItem yields nothing; a found item is wrapped the same way as in
	 * getMenuItemAt.
	 */
	public Object getMenuItemByName(String menuText)
	{
		Object retObject = null;

		Object objItem = findMenuItem(menuText);

		if (objItem != null)
		{
			retObject = ScriptObjectManager.createScriptObject(objItem);
		}

		return retObject;
	}

	protected Object findMenuItem(String strText)
	{
		Object retObject = null;

		NPopupMenu popupMenu = getPopupMenu();
		if (popupMenu != null)
		{
			Object menuItem = null;

			int nCount = popupMenu.getComponentCount();

			for (int i=0; i<nCount; i++)
			{
				menuItem = popupMenu.getComponent(i);
			}

			return retObject;
		}

		return retObject;
	}

	/**
	 * Casts the shared field, so this wrapper must hold an NPopupMenu or every menu accessor
	 * throws ClassCastException.
	 */
	protected NPopupMenu getPopupMenu()
	{
		return (NPopupMenu)_componentObject;
	}
}
