package com.obnonor.plugin.accessibility;

import com.obnonor.client.ClientSession;
import com.obnonor.client.tags.PluginLifecycle;

/**
 * Accessibility plugin whose lifecycle hooks perform no work.
 */
public class AccessibilityPlugin implements PluginLifecycle {

    /**
     * Left empty on purpose; the plugin needs no setup when the session loads it.
     */
    @Override
    public void pluginLoaded(ClientSession session) {
    }

    /**
     * Nothing to release on unload, since pluginLoaded acquires nothing.
     */
    @Override
    public void pluginUnloaded(ClientSession session) {
    }
}
