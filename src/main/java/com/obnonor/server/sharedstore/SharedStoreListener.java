package com.obnonor.server.sharedstore;

import java.util.Map;

/**
 * Callbacks from a SharedStore to listeners registered with addListener. Despite its name,
 * entrySet reports one name-value pair being set and is unrelated to Map.entrySet().
 */
public interface SharedStoreListener
{

    /*
    * Notification that a name-value pair has been set in the <code>SharedStore</code>
    * @param name name of the value set in SharedStore
    * @param value the value set in SharedStore
    */
    void entrySet(Object name, Object value);

    /*
    * Notification that a mapping has been removed from the <code>SharedStore</code>
    * @param key key of the mapping removed
    */
    void entryRemoved(Object key);

    /*
    * Notification that a map has been added to the <code>SharedStore</code>
    * @param contents the map added
    */
    void contentsSet(Map contents);

    /*
    * Notification that the contents in the <code>SharedStore</code> have been cleared
    */
    void contentsCleared();

}
