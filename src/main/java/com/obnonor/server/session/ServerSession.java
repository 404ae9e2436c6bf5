/*
 * Extends NxSession with a key-to-object attribute map, listeners for attribute changes through
 * SessionAttributeListener, and invalidate and isValid for ending the session and checking it.
 */
package com.obnonor.server.session;

import com.obnonor.server.session.events.SessionAttributeListener;
import com.obnonor.session.NxSession;

import java.util.Set;

/**
 * This class represents data associated with a given session.
 */
public interface ServerSession extends NxSession {
  
  void setAttribute(String key, Object o);
  
  Object getAttribute(String key);
  
  Object removeAttribute(String key);
  
  public void addAttributeListener(SessionAttributeListener listener) ;
  
  public boolean removeAttributeListener(SessionAttributeListener listener) ;
  
  Set getAttributeNames();
  
  void invalidate();
  
  boolean isValid();
}
