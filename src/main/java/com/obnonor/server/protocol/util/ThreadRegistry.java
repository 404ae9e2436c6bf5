package com.obnonor.server.protocol.util;

import com.obnonor.util.ResourceDictionary;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Registry of the threads that are currently registered for processing.
 */
public class ThreadRegistry
{
    /**
     * Singleton access
     */
    public static ThreadRegistry getInstance() {
        return s_instance;
    }

    /**
     * Singleton code
     */
    private ThreadRegistry() {
    }

    /**
     * Register a thread.  Fail if the thread is already registered.
     * @param t The thread to register.
     * @throws IllegalStateException If the thread is already registered.
     */
    public void registerThread(Thread t) throws IllegalStateException
    {
        // The check and the add are two separate steps on the synchronized set, so two threads
        // registering the same Thread at the same moment can both pass the check. Whichever adds
        // second has no effect, because this is a set.
        if (containsThread(t))
            throw new IllegalStateException(ResourceDictionary.getMessage("duplicateThreadMapping", threadRegistryClass == null ? (threadRegistryClass = classForName("com.obnonor.server.protocol.util.ThreadRegistry")) : threadRegistryClass));

        // Threads are held strongly. A thread that is never unregistered stays in the set after it
        // ends and cannot be garbage collected.
        _threads.add(t);
    }

    /**
     * Remove a thread from the registry.
     * @param t The thread to unregister.
     */
    public void unregisterThread(Thread t)
    {
        _threads.remove(t);
    }

    /**
     * Check the thread registry for the given thread.
     * @param t The thread we're checking for.
     * @return true if the thread is registered.
     */
    public boolean containsThread(Thread t)
    {
        return _threads.contains(t);
    }


    /**
     * The registered threads
     */
    private Set _threads = Collections.synchronizedSet(new HashSet());

    /**
     * The instance is created eagerly when the class loads, so getInstance() never returns null.
     */
    private static ThreadRegistry s_instance = new ThreadRegistry();
    
    
    // class mapping code 
     static Class threadRegistryClass;

     /**
      * A ClassNotFoundException is rethrown as NoClassDefFoundError, so callers see an Error
      * rather than a checked exception.
      */
     static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		} 
     }  

}
