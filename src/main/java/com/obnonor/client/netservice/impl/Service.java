package com.obnonor.client.netservice.impl;

import com.obnonor.session.SessionConfig;

/**
 * Receives the session configuration once it becomes available.
 */
public interface Service {
  
  public void configAvailable(SessionConfig config);
  
}
