package com.obnonor.client.netservice.impl;

/**
 * Receives the session id; createSessionImpl calls it only for a non-empty id.
 */
public interface SessionIdSetter {
  
  public void setSessionId(String id);

}
