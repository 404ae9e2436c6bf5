/*
 * Declares two no-argument callbacks for joining and leaving a container.
 */
package com.obnonor.client.container;

public interface ContainerLifecycleAwareService {

   public void addedToContainer();

   public void removedFromContainer();
   
}
