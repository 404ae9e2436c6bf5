/*
 * Lifecycle hooks for the test script plugin, which do nothing when a session loads or unloads it.
 */
package com.obnonor.plugin.testscript.config;

import com.obnonor.client.ClientSession;
import com.obnonor.client.tags.PluginLifecycle;

public class TestScriptPlugin implements PluginLifecycle
{
	public void pluginLoaded(ClientSession clientSession)
	{
	}

	public void pluginUnloaded(ClientSession clientSession)
	{
	}
}
