package com.obnonor.server.resourcepool.threads;

/**
 * Interface for listeners to task completion or failure.
 */
public interface TaskListener {

  /**
   * Called in the case of an exception escaping the {@link java.lang.Runnable#run} method of the <code>task</code>.
   */
  public void onFailure(Runnable task, Throwable t);

  /**
   * Called upon successful completion of the <code>task</code>.
   */
  public void onCompletion(Runnable task);
}
