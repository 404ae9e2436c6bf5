/*
 * Plugin subclass with no members of its own; its behaviour comes from Plugin.
 */
package com.obnonor.client.resource;

import com.obnonor.client.plugin.Plugin;

public class ResourcePlugin extends Plugin
{

}//class ResourcePlugin
