package com.obnonor.server.messaging;

import com.obnonor.server.util.ObnonorServerLifecycleListener;

import javax.servlet.ServletContext;

/** Server lifecycle listener responsible for the overall shutdown of the messaging layer.
  * When the server is going down, this class ensures that the MessagingFactory class knows
  * about it so that the appropriate resources can be closed.
  *
  */
public class MessagingLifecycleMonitor implements ObnonorServerLifecycleListener
{

  //******************************************************************
  //***                     Public APIs                            ***
  //******************************************************************

  /** Does nothing; the messaging layer is initialized on first use.
    *
    * @param context  The servlet context.
    */
  public void onInitialize(ServletContext context)
  {
  }

  /** Handles notification that the server is being shut down, and ensures that the messaging
    * layer is shut down gracefully.
    *
    * @param context  The servlet context.
    */
  public void onDestroy(ServletContext context)
  {
    // Only factories already created and cached by getFactory are shut down; unused configured
    // instances were never started.
    MessagingFactory.shutdownMessaging();
  }
}
