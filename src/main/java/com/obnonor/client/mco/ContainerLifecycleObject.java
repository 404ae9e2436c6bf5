package com.obnonor.client.mco;

/**
 * An object that is told when a Container takes it in and when it lets it go.
 */
public interface ContainerLifecycleObject {

  /** Called after the object has been put into <code>container</code> under <code>name</code>. */
  void addedToContainer(Container container, String name);

  /** Called after the object has been removed from <code>container</code>; <code>name</code> is null if it had none. */
  void removedFromContainer(Container container, String name);
}
