package com.obnonor.server.resourcepool;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.util.ObnonorServerLifecycleListener;

import javax.servlet.ServletContext;

/**
* Obnonor Server lifecycle monitor that shuts down the resource pools
* when the Obnonor Server is destroyed.
* <br>
* This lifecycle monitor does not do anything on <b>onInitialize()</b>.
*/
public class ResourcePoolLifecycleMonitor implements ObnonorServerLifecycleListener
{
  /** Does nothing. */
  public void onInitialize( ServletContext context ) throws ObnonorException
  {
  }

  /**
  * Shuts down all of the current resource pools in the system.
  */
  public void onDestroy( ServletContext context ) throws ObnonorException
  {
    // Shuts down every pool known to ResourcePool, not only those created by this package.
    ResourcePool.shutdownAllPools();
  }
}
