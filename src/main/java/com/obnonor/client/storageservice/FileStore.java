package com.obnonor.client.storageservice;

/**
 * A file store implementation is a persistence mechanism that enables a
 * web application to store files on a client-side device.
 */
public interface FileStore {

  /**
   * Paths are relative to the store, as for the other methods.
   */
  public long getLastModified (String path);

  public void setLastModified (String path, long lastModified);

  public String getName ();

  public boolean contains (String relativePath);

  public void remove (String relativePath);

  public byte[] get (String relativePath);

  public void put (String relativePath, byte[] b);

  /**
   * Clears all files in the file store.
   */
  public void clear ();

  /**
   * @return all keys that has a value associated with it.
   */
  public String[] keys ();

}
