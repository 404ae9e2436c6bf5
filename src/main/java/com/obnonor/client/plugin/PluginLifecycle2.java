package com.obnonor.client.plugin;

import com.obnonor.client.ClientSession;
import com.obnonor.client.containers.ContextContainer;
import com.obnonor.client.tags.PluginLifecycle;

/**
 * This interface exposes extended plugin lifecycle. It expands on the PluginLifecycle
 * base of pluginLoaded and pluginUnloaded.
 */
public interface PluginLifecycle2 extends PluginLifecycle {
 
  /**
   * The pluginLoaded method is called as part of the plugin loading process. In it
   * the ClientSession will provide a ClientSession interface that provides access to 
   * relevant Obnonor functionality.
   * 
   * @param aSession The ClientSession that is loading the plugin.
   * @param aPluginFile the plug-in file that defines the plugin.
   */
  public void pluginLoaded(ClientSession aSession, PluginFile aPluginFile);

  /**
   * The pluginUnloaded method is called as part of the plugin unloading process.
   * 
   * @param aSession The ClientSession that is unloading the plugin.
   * @param aPluginFile the plug-in file that defines the plugin.
   */
  public void pluginUnloaded(ClientSession aSession, PluginFile aPluginFile);

  /**
   * The initializeContainers method is called as part of the framework's container initialization processing.
   * The method provides an opportunity for the PluginLifecycle implementation to initialize the parent container.
   * 
   * @param aSession the ClientSession that is loading the plugin.
   * @param aParentContainer the parent of the context container that is being initialized.
   */
  public void initializeContainers(ClientSession aSession, ContextContainer aParentContainer);
}
