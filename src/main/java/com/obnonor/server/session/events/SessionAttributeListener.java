package com.obnonor.server.session.events;

/**
 * Notified when attributes on a server session change.
 */
public interface SessionAttributeListener {
  
  /**
   * Called when an attribute is set.
   */
  void attributeSet(SessionAttributeEvent evt);
  
  /**
   * Called when an attribute is removed from the session.
   */
  void attributeRemoved(SessionAttributeEvent evt);
  
}
