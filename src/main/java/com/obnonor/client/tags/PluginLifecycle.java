/*
 * Plugin callbacks the registry invokes at load and at unload.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientSession;

public interface PluginLifecycle
{
	public void pluginLoaded(ClientSession session);
	public void pluginUnloaded(ClientSession session);
}
