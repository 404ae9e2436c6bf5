/*
 * Holds, without setters, one attribute change: the session id, the attribute key and its value.
 */
package com.obnonor.server.session.events;

import com.obnonor.server.services.ServiceManager;
import com.obnonor.util.Log;

public class SessionAttributeEvent {
  
  private String _sessionId = null;
  private String _key = null;
  private Object _value = null;
  static private Log s_log = null;
  
  public SessionAttributeEvent(String sessionId, String key, Object value) {
    _sessionId = sessionId;
    _key = key;
    _value = value;
    // The shared log is fetched from the session manager only on the first construction, so
    // ServiceManager must already supply a session manager then.
    if (SessionAttributeEvent.s_log==null) SessionAttributeEvent.s_log = ServiceManager.getSessionManager().getLog();
  }

  public String getKey() {
    return _key;
  }

  public Object getValue() {
    return _value;
  }
  
  public String getSessionId() {
    return _sessionId;
  }
}
