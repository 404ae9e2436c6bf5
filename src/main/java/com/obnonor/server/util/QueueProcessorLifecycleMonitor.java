/*
 * Server lifecycle listener that does nothing at startup and calls
 * QueueProcessor.stopAllProcessors when the server is destroyed.
 */
package com.obnonor.server.util;

import com.obnonor.common.util.QueueProcessor;
import com.obnonor.exceptions.ObnonorException;

import javax.servlet.ServletContext;

public class QueueProcessorLifecycleMonitor 
  implements ObnonorServerLifecycleListener
{
  public void onInitialize(ServletContext context) throws ObnonorException
  {}

  public void onDestroy(ServletContext context) throws ObnonorException
  {
    QueueProcessor.stopAllProcessors();
  }
}
