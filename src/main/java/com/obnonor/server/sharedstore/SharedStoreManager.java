package com.obnonor.server.sharedstore;

import com.obnonor.server.services.Service;

/**
 * The <code>SharedStoreManager</code> creates <code>SharedStore</code>s. The services
 * that are implemented on the server side are given access to the <code>SharedStore</code>s.
 */
public interface SharedStoreManager extends Service
{
    /**
     * Returns a unique <code>SharedStore</code>.
     * A new <code>SharedStore</code> is created if the a <code>SharedStore</code>
     * for the specified name is not found.
     *
     * @param name        the unique name identifier for the store.
     */
    SharedStore getSharedStore(String name);

    /**
     * Removes the <code>SharedStore</code> specified by the <code>name</code>
     *
     * @param name the unique name identifier for the store.
     */
    void removeSharedStore(String name);
}
