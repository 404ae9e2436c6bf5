package com.obnonor.server.sharedstore;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 *
 * Any object that implements this interface can be shared among the applications
 * running within a single Obnonor Server.
 * A custom <code>SharedStore</code> needs to be added to SharedStoreManager<br>
 *
 * @see com.obnonor.server.sharedstore.SharedStoreManager
 */
public interface SharedStore
{

    /**
     * Associates the specified value with the specified key in the SharedStore.
     * Required for Maps
     */
    Object put(Object key, Object value) throws SharedStoreException;

    /**
     * Returns the value to which this map maps the specified key. Returns null
     * if the map contains no mapping for this key. Required for Maps
     */
    Object get(Object key);

    /**
     * Removes the mapping for this key from this map if it is present .
     * Required for Maps
     */
    Object remove(Object key) throws SharedStoreException;

    /**
     * Removes all mappings from this map .
     * Required for Maps
     */
    void clear() throws SharedStoreException;

    /**
     * Copies all of the mappings from the specified map to this map
     * These mappings will replace any mappings that this map had for any of the keys
     * currently in the specified map .
     * Required for Maps
     */
    void putAll(Map t) throws SharedStoreException;

    /**
     * Returns true if this map contains a mapping for the specified key.
     * Required for Maps
     */
    boolean containsKey(Object key);

    /**
     * Returns true if the specified Object is in the SharedStore .
     */
    boolean contains(Object o);

    /**
     * Returns the number of key-value mappings in this map.
     * Required for Maps
     */
    int size();

    /**
     * Returns true if this map contains no key-value mappings.
     * Required for Maps
     */
    boolean isEmpty();

    /**
     * Adds a <code>SharedStoreListener</code> on the <code>SharedStore</code>.
     *
     * @param listener    SharedStoreListener that is added.
     */
    void addListener(SharedStoreListener listener);

    /**
     * Removes a <code>SharedStoreListener</code> from the <code>SharedStore</code>.
     *
     * @param listener    SharedStoreListener that is removed.
     */
    void removeListener(SharedStoreListener listener);

    /**
     * Returns a collection view of all the keys contained in this map.
     * Required for Maps
     */
    Set keySet();

    /**
     * Returns a collection view of all the values contained in this map.
     * Required for Maps
     */
    Collection values();

}
