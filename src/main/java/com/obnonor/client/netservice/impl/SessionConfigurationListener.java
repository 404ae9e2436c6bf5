package com.obnonor.client.netservice.impl;

import com.obnonor.session.SessionConfig;

/**
 * Callback that is notified when a session configuration becomes available.
 */
public interface SessionConfigurationListener {
  public void sessionConfigurationAvailable(SessionConfig sessionConfig);
}
