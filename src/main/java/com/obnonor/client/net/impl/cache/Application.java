/*
 * Holds one ResourceManager, created in a static block and shared by every Application instance.
 */
package com.obnonor.client.net.impl.cache;

public class Application {
    static ResourceManager _resourceManager = null;

    static {
		_resourceManager = new ResourceManager();
    }

	public ResourceManager getResourceManager() {
		return _resourceManager;
	}
}
