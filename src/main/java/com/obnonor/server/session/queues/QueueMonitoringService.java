/*
 * Service that registers and removes QueueListener callbacks; removal returns a boolean result.
 */
package com.obnonor.server.session.queues;

import com.obnonor.server.services.Service;

public interface QueueMonitoringService extends Service {
  
  void addQueueListener(QueueListener listener);
  
  boolean removeQueueListener(QueueListener listener) ;
}
