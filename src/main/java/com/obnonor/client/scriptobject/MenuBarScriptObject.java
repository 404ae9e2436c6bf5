/*
 * Exposes an NToolbar-backed menu bar to scripts: each child component of the toolbar is a menu
 * bar item, wrapped through ScriptObjectManager.createScriptObject. Counting, listing and indexed
 * access read the toolbar's components at call time, so results follow its current children.
 * selectMenuAt opens a menu by simulated mouse events and hands back its popup's script object.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NMenu;
import com.obnonor.client.component.NToolbar;

import java.util.Vector;

public class MenuBarScriptObject extends PanelScriptObject
{
	MenuBarScriptObject(Object componentObject)
	{
		super(componentObject) ;
	}

	public int getMenuBarItemCount()
	{
		return getToolbar().getComponentCount() ;
	}

	public Vector getMenuBarItems()
	{
		Vector menus = new Vector() ;
		NToolbar toolbar = getToolbar() ;
		
		Object menu = null ;
		int count = toolbar.getComponentCount() ;
		for(int i = 0; i < count; i++)
		{
			menu = toolbar.getComponent(i) ;
			menus.add(ScriptObjectManager.createScriptObject(menu)) ;
		}

		return menus ;
	}

	public Object getMenuBarItemAt(int index)
	{
		Object retObject = null ;
		NToolbar toolbar = getToolbar() ;
		
		int count = toolbar.getComponentCount() ;
		// An out-of-range index, e.g. 3 with 3 components, yields null instead of throwing.
		if(index >= 0 && index < count)
		{
			Object menu = toolbar.getComponent(index) ;
			retObject = ScriptObjectManager.createScriptObject(menu) ;
		}

		return retObject ;
	}

	protected Object selectMenuAt(int index)
	{
		Object retObject = null ;
		NToolbar toolbar = getToolbar() ;
		
		int count = toolbar.getComponentCount() ;
		if(index >= 0 && index < count)
		{
			Object menu = toolbar.getComponent(index) ;
			// Components that are not NMenu produce null.
			if(menu != null && menu instanceof NMenu)
			{
				fireMouseEntered((NMenu)menu) ;
				fireClick((NMenu)menu) ;
				// The popup is read after the click and before the mouse-exit event is fired.
				Object popupMenu = ((NMenu)menu).getPopupMenu() ;
				if(popupMenu != null)
				{
					retObject = ScriptObjectManager.createScriptObject(popupMenu) ;
				}
				fireMouseExited((NMenu)menu) ;
			}
		}

		return retObject ;
	}

	protected NToolbar getToolbar()
	{
		return (NToolbar)_componentObject ;
	}
}
