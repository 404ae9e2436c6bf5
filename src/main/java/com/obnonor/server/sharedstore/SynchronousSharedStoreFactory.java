package com.obnonor.server.sharedstore;

/**
 * A SharedStoreFactory which creates SynchronousSharedStore objects
 */

public class SynchronousSharedStoreFactory extends SharedStoreFactory
  {
  /**
   * Returns a new store on every call; SharedStoreManagerImpl caches it by name.
   */
  public SharedStore getSharedStore(String name)
    {
    return new SynchronousSharedStore(name);
    }
  }
