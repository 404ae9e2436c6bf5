/*
 * Wraps a single NTabbedPane.NTab for scripts, returning its text directly and its view wrapped
 * through ScriptObjectManager. Null is returned when the tab or view is absent.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NTabbedPane;

public class TabScriptObject extends PanelScriptObject
{

	TabScriptObject(Object componentObject)
	{
		super(componentObject);
	}

	public String getText()
	{
		String strReturn = null;
		NTabbedPane.NTab tab = getTab();
		if (tab != null)
		{
			strReturn = tab.getText();
		}
		return strReturn;
	}

	public Object getView()
	{
		Object objReturn = null;
		NTabbedPane.NTab tab = getTab();
		if (tab != null)
		{
			Object viewObj = tab.getView();
			if (viewObj != null)
			{
				objReturn = ScriptObjectManager.createScriptObject(viewObj);
			}
		}
		return objReturn;
	}

	protected NTabbedPane.NTab getTab()
	{
		return (NTabbedPane.NTab) (_componentObject);
	}

}
