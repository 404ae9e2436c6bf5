/*
 * Exposes a tabbed pane to scripts by reading the NTabbedPane tab vector and wrapping each tab
 * through ScriptObjectManager. A missing tab vector counts as no tabs.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NTabbedPane;

import java.util.Vector;

public class TabPaneScriptObject extends PanelScriptObject
{

	TabPaneScriptObject(Object componentObject)
	{
		super(componentObject);
	}

	public int getTabCount()
	{
		int retCount = 0;
		Vector vTabs = getTabbedPane().getTabs();

		if (vTabs != null)
		{
			retCount = vTabs.size();
		}
		return retCount;
	}

	public Object getTabAt(int tabIndex)
	{
		Object objReturn = null;
		Vector vTabs = getTabbedPane().getTabs();

		if (vTabs != null)
		{
			int size = vTabs.size();
			// Out-of-range indexes, including negative ones, give null instead of an exception.
			if (tabIndex >= 0 && tabIndex < size)
			{
				Object tab = vTabs.elementAt(tabIndex);
				objReturn = ScriptObjectManager.createScriptObject(tab);
			}
		}

		return objReturn;
	}

	public Vector getTabs()
	{
		Vector vReturn = new Vector();
		Vector vTabs = getTabbedPane().getTabs();
		if (vTabs != null)
		{
			int size = vTabs.size();
			Object tab = null;
			for (int i = 0; i < size; i++)
			{
				tab = vTabs.elementAt(i);
				vReturn.add(ScriptObjectManager.createScriptObject(tab));
			}
		}
		else
		{
			return vReturn;
		}

		return vReturn;
	}

	public void selectTab(int index)
	{
		// Selection goes through the tab's own script object, which clicks the tab as a user
		// would. The cast assumes the manager builds a TabScriptObject for tab entries.
		TabScriptObject tabScriptObject = (TabScriptObject) getTabAt(index);
		tabScriptObject.fireClick();
	}

	public Object getSelectedTab()
	{
		Object objReturn = null;
		Object tab = getTabbedPane().getSelectedTab();
		if (tab != null)
		{
			objReturn = ScriptObjectManager.createScriptObject(tab);
		}
		return objReturn;
	}

	protected NTabbedPane getTabbedPane()
	{
		return (NTabbedPane) _componentObject;
	}
}
