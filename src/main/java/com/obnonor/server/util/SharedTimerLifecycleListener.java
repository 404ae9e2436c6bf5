/*
 * Lifecycle listener that cancels the shared timer when the server is destroyed. Startup needs no
 * action.
 */
package com.obnonor.server.util;

import com.obnonor.common.util.SharedTimer;

import javax.servlet.ServletContext;

public class SharedTimerLifecycleListener 
  implements ObnonorServerLifecycleListener
{
  public void onInitialize(ServletContext context) {}
  public void onDestroy(ServletContext context) { SharedTimer.TIMER.cancel(); }
}
