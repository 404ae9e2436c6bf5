/*
 * Supplies the in-memory file store used as the HTTP cache; the store is static, so every
 * ResourceManager returns the same instance.
 */
package com.obnonor.client.net.impl.cache;

import com.obnonor.client.storageservice.FileStore;
import com.obnonor.client.storageservice.impl.InMemoryFileStoreImpl;

public class ResourceManager {
	private static FileStore _temporaryInternetFiles = new InMemoryFileStoreImpl("Temporary Internet Files");
    private boolean isReady = false;

    public ResourceManager() {
        this.isReady = true;
    }

	public FileStore getTemporaryInternetFiles() {
		return _temporaryInternetFiles;
	}
}
