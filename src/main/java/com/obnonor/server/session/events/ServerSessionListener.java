/*
 * Callbacks for a ServerSession's lifecycle: creation, which also receives the
 * InitialSessionConfig for new sessions, invalidation, and failover.
 */
package com.obnonor.server.session.events;

import com.obnonor.server.session.InitialSessionConfig;
import com.obnonor.server.session.ServerSession;

public interface ServerSessionListener {
  
  public void onSessionCreation(ServerSession session, InitialSessionConfig initial);
  
	public void onSessionInvalidation(ServerSession session);
  
	public void onSessionFailover(ServerSession session);
}
