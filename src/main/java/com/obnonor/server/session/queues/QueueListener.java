/*
 * Callback given the session and DropEvent for dropped queue entries.
 */
package com.obnonor.server.session.queues;

import com.obnonor.server.session.ServerSession;

public interface QueueListener {
  
  
  void onEntryDropped(ServerSession session, DropEvent event);
}
