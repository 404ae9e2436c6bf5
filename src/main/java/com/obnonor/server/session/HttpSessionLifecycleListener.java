/*
 * Connects servlet session destruction to the server's session manager: onInitialize stores the
 * manager from ServiceManager and looks up its public invalidateSession(String) method
 * reflectively, and sessionDestroyed later calls that method with the destroyed HttpSession's id.
 * Both pieces live in static fields, so onInitialize must run before any session is destroyed for
 * invalidation to reach the manager. Reflection errors in either step are logged and swallowed
 * rather than thrown.
 */
package com.obnonor.server.session;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.util.ObnonorServerLifecycleListener;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class HttpSessionLifecycleListener implements HttpSessionListener,ObnonorServerLifecycleListener {
  
  private static final Log s_log = LogFactory.getLog("Session");
  
  private static Method _invalidateSessionMethod = null;
  private static SessionManager _sessionManagerInstance = null;
  
  public void sessionCreated(HttpSessionEvent event) {
  }
  
  public void sessionDestroyed(HttpSessionEvent event) {
    HttpSession session = event.getSession();
    try {
      // Until onInitialize has found the method, or if its lookup failed, destroyed sessions are
      // skipped without notifying the manager.
      if (HttpSessionLifecycleListener._invalidateSessionMethod==null) return;
      HttpSessionLifecycleListener._invalidateSessionMethod.invoke(HttpSessionLifecycleListener._sessionManagerInstance,new Object[] {session.getId() });
    } catch (IllegalArgumentException e) {
      HttpSessionLifecycleListener.s_log.exception(e);
    } catch (IllegalAccessException e) {
      HttpSessionLifecycleListener.s_log.exception(e);
    } catch (InvocationTargetException e) {
      HttpSessionLifecycleListener.s_log.exception(e);
    }
  }
  
  public void onDestroy(ServletContext context) throws ObnonorException {
  }
  
  static Class stringClass;
  public void onInitialize(ServletContext context) throws ObnonorException {
    HttpSessionLifecycleListener._sessionManagerInstance = ServiceManager.getSessionManager();
    try {
      // getMethod searches the manager's runtime class, so only a public invalidateSession taking
      // exactly one String matches; the String Class object is cached in stringClass on first use.
      HttpSessionLifecycleListener._invalidateSessionMethod = HttpSessionLifecycleListener._sessionManagerInstance.getClass().getMethod("invalidateSession",new Class[] { stringClass==null ? stringClass=classForName("java.lang.String") : stringClass });
    } catch (SecurityException e) {
      HttpSessionLifecycleListener.s_log.exception(e);
    } catch (NoSuchMethodException e) {
      HttpSessionLifecycleListener.s_log.exception(e);
    }
  }
  
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
