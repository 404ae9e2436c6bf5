/*
 * Exposes a toolbar's child components to scripts by index and wraps each child through
 * ScriptObjectManager. Counts and indexes follow the toolbar's component order.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NToolbar;

import java.util.Vector;

public class ToolBarScriptObject extends PanelScriptObject
{

	ToolBarScriptObject(Object componentObject)
	{
		super(componentObject);
	}

	public int getObjectCount()
	{
		return getToolbar().getComponentCount();
	}

	public Vector getObjects()
	{
		Vector menus = new Vector();
		NToolbar toolbar = getToolbar();
		Object menu = null;
		int count = toolbar.getComponentCount();

		for (int i = 0; i < count; i++)
		{
			menu = toolbar.getComponent(i);
			menus.add(ScriptObjectManager.createScriptObject(menu));
		}

		return menus;
	}

	public Object getObjectAt(int index)
	{
		Object retObject = null;
		NToolbar toolbar = getToolbar();
		int count = toolbar.getComponentCount();

		// Indexes outside 0 to count-1 give null; with 3 children, for example, index 3 returns
		// null rather than throwing.
		if (index >= 0 && index < count)
		{

			Object menu = toolbar.getComponent(index);
			retObject = ScriptObjectManager.createScriptObject(menu);
		}

		return retObject;
	}

	protected NToolbar getToolbar()
	{
		return (NToolbar) (_componentObject);
	}
}
