package com.obnonor.server.session;

import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;

import java.lang.reflect.Method;

/**
  * The server side extension to the SessionConfig class.
  * This class provide a list of metthods that allow setting
  * the session properties that can be done only at startup
  * and will be applied to all new sessions created.
  */
public class InitialSessionConfig extends SessionConfig {
	public InitialSessionConfig() {}
	/**
	 * The UI DOM is set up or removed in the registry right away, so a failure in the registry
	 * call makes construction throw IllegalStateException.
	 */
	public InitialSessionConfig(DocumentRegistry registry, boolean pushConnectionAllowed, boolean reliableMessagingEnabled,
                       long pollInterval, boolean serverDOMEnabled, long messageTTL, long cacheCleanupPeriod, boolean pollingEnabledAtStartup) {
    super(pushConnectionAllowed, reliableMessagingEnabled, pollInterval, serverDOMEnabled, messageTTL, cacheCleanupPeriod, pollingEnabledAtStartup);
    
    _registry = registry;
    
    if (serverDOMEnabled) {
      enableServerUiDom();
    }
    else disableServerUiDom();
	}

  /**
   * {@link PushClient PushClient} can open persistent HTTP connection
   * allowing server-initiated messaging. After calling this method
   * connections of this type are allowed in newely created sessions
   *
   */
  public void enablePushConnectionAtStartup() {
    _isPushConnectionEnabledAtStartup = true;
  }
  /**
   * disallow {@link PushClient PushClient} opening persistent HTTP connection
   * allowing server-initiated messaging. After calling this method
   * connections of this type are disallowed in all newely created sessions
   *
   */
  public void disablePushConnectionAtStartup() {
    _isPushConnectionEnabledAtStartup = false;
  }
  /**
   * Enable polling to be automatically invoked by all newely created 
   * clients. 
   *
   */
  public void enablePollingAtStartup() {
    _isPollingEnabledAtStartup = true;
  }
  /**
   * Disable polling to be automatically invoked by all newely created 
   * clients.
   *
   */
  public void disablePollingAtStartup() {
    _isPollingEnabledAtStartup = false;
  }
  /**
   * Enable reliable messaging for all newely created sessions.
   */
  public void enableReliableMessaging() {
    _isReliableMessagingEnabled = true;
  }
  /**
   * Disable reliable messaging for all newely created sessions.
   */
  public void disableReliableMessaging() {
    _isReliableMessagingEnabled = false;
  }
  /**
   * This method enables the server-side UiDOM for all new sessions.
   * 
   */
  public void enableServerUiDom() {
    // Requires the static lookups to have succeeded and a registry to be set; otherwise the invoke
    // fails and IllegalStateException is thrown with the flag unchanged.
    try {
	    Document ui 		= ParserFactory.getParser().createEmptyDocument();
	    Element root 		= ui.createElement("nxml");
	    // The returned id is not used; the call still fails fast if the registry cannot answer.
	    String id 		= (String)s_getSessionId.invoke(_registry,new Object[] {});
	    // Root is always a single nxml element with the fixed id nx:ui-root.
	    root.setAttribute("id", "nx:ui-root");
	    ui.setRootElement(root);
  		s_setUiDomMethod.invoke(_registry,new Object[] { ui });
    } catch (Exception e) {
    	LogFactory.getLog("SessionManager").exception(e);
      throw new IllegalStateException();
    }
    // Set only after the document was installed, so the flag never claims a DOM that failed to
    // register.
    _isServerUiDomEnabled = true;
	}
  
	/**
	 * This method disables the server-side UiDOM for all new sessions.
	 * 
	 */
	public void disableServerUiDom() {
    try {
			// Removes the shared document by its root name nxml, matching the element created in
			// enableServerUiDom.
			s_removeSynchronizedDoc.invoke(_registry,new Object[] { "nxml" });
		} catch (Exception e) {
			LogFactory.getLog("SessionManager").exception(e);
			throw new IllegalStateException();
		}
	  // Cleared only when removal succeeded; on failure the previous value remains.
	  _isServerUiDomEnabled = false;
	}

  	/**
   * Set the polling interval for all new sessions to <code>seconds</code>.
   */
  public void setPollingInterval(long seconds) {
    _pollingInterval = seconds;
  }
  
  	/**
   * Set the time-to-live in seconds for all messages cached by the server.
   * This value will be used for all new sessions that will be created.
   * This value is not used for sessions currently active.
   * 
   * @param seconds, the amount of time that each message added to
   * the message queue should stay in the queue.
   */
  public void setMessageTimeToLive(long seconds) {
    _messageTTL = seconds;
  }
  	/**
	   * Set the cache cleanup period for all BeanCache objects.
	   * This config property will be used for all new sessions that will be created.
	   * This value is not used for sessions currently active.
	   * 
	   * @param seconds, the amount of time that the BeanCache will wait between
	   * cleaning up objects that are no longer being referenced.
	   */
  public void setCacheCleanupPeriod(long seconds) {
    _cacheCleanupPeriod = seconds;
  }
  
  private static final String REGISTRY_CLASS_NAME = "com.obnonor.server.xml.ServerDocumentRegistry";
	private DocumentRegistry 	_registry = null;
	static Class documentClass;
	static Class stringClass;
  private static Method s_setUiDomMethod = null,
  								 s_getSessionId  = null,
  								 s_removeSynchronizedDoc = null;
  static {
    try {
			// Loaded through the server class loader, with initialization, since the registry
			// class may not be visible to this class's loader.
			Class sdpClass = Class.forName(REGISTRY_CLASS_NAME,true,ObnonorClassLoader.getInstance());
      //the registry methods are looked up reflectively through the server class loader
      s_setUiDomMethod 		 					= sdpClass.getMethod("setUiDocument",new Class[] { documentClass==null ? documentClass=classForName("com.obnonor.xml.Document") : documentClass});
  		s_removeSynchronizedDoc 				= sdpClass.getMethod("removeServerSideOfSharedDocument",new Class[] { stringClass==null ? stringClass=classForName("java.lang.String") : stringClass});
  		s_getSessionId 									= sdpClass.getMethod("getSessionId",new Class[] {});
  	} catch (Throwable t) {
      LogFactory.getLog("SessionManager").exception(t);
		}
  }
  /**
   * Wraps ClassNotFoundException as NoClassDefFoundError for use inside the lazy field
   * expressions.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError (e.getMessage());
    }
  }
}
