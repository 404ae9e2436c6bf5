package com.obnonor.server.session;

import com.obnonor.server.services.Service;
import com.obnonor.server.session.events.ServerSessionListener;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * SessionManager instances provide a means to map session properties to a users
 * session.  Session properties are bound to a session using the unique
 * ID of a users HttpSession.
 */
public interface SessionManager extends Service {
  
  /**
   * Looks up the session bound to the request's HttpSession id.
   */
  public ServerSession findByRequest(HttpServletRequest request);
  
    public ServerSession findById(String id);
    
  	/**
  	 * Returns all sessions the manager currently tracks.
  	 */
  	public Set getAllSessions();

    public int getSessionCount();
  	
  	public void addSessionListener(ServerSessionListener listener);
    
  	public void removeSessionListener(ServerSessionListener listener);

}
