/*
 * Keeps the server's registry of live sessions in two maps guarded by one lock: session id to
 * session, and HTTP session id to a list of sessions. createSession builds and configures a
 * session, attaches attribute listeners, registers it in both maps, sets the id cookie when
 * cookies are in use, and only then notifies listeners. findByRequest resolves a request by
 * session id, then by HTTP session, then from the failover backup store, which re-registers the
 * recovered session through failoverSession. Listeners are notified in three ordered tiers: pre,
 * regular, then post. init must run first, since it loads the listener classes and the
 * cookie-or-header mode from configuration.
 */
package com.obnonor.server.session;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.clustering.ClusteringConfiguration;
import com.obnonor.server.clustering.backup.repository.BackupRepositoryManager;
import com.obnonor.server.licensing.LicenseManager;
import com.obnonor.server.services.ServiceException;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.CookieUtils;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.session.config.SessionConfigurationService;
import com.obnonor.server.session.config.SessionConfigurationTemplate;
import com.obnonor.server.session.events.ServerSessionListener;
import com.obnonor.server.session.events.SessionAttributeListener;
import com.obnonor.server.util.ConfigurationException;
import com.obnonor.server.util.SetXmlWrapper;
import com.obnonor.server.util.Token;
import com.obnonor.server.xml.ServerDocumentRegistry;
import com.obnonor.session.ClientInfo;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.UidProvider;
import com.obnonor.xml.ParserException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Singleton registry of Obnonor server sessions, indexed by session id and by HTTP session id; all
 * access to both maps is guarded by the monitor of _sessionIdToLocalSession.
 */
public class SessionManagerImpl extends ServiceImpl implements SessionManager {

   /**
    * Display text for getDescription, loaded from the class's resource messages.
    */
   private static final String DESCRIPTION =
      ResourceDictionary.getMessage("description", SessionManagerImpl.class);

   /**
    * Heading for getStatusDetails when at least one session is registered; NO_SESSIONS replaces it
    * when the map is empty.
    */
   private static final String SESSIONS =
      ResourceDictionary.getMessage("sessions", SessionManagerImpl.class);

   private static final String NO_SESSIONS =
      ResourceDictionary.getMessage("noSessions", SessionManagerImpl.class);

   private static final String SESSION_MANAGER_XPATH = "/server/session-manager";

   /**
    * Lists listener class names in obnonor.xml; init passes these lists to
    * loadSessionListenersFromConfig.
    */
   private static final String SESSION_LISTENERS_XPATH =
      "/server/session-manager/session-listeners/listener/@class";

   /**
    * Pre-tier listener classes, notified before the regular session listeners for every event.
    */
   private static final String OBNONOR_PRE_SESSION_LISTENERS_XPATH =
      "/server/session-manager/session-listeners/obnonor/pre/listener/@class";

   /**
    * Post-tier listener classes, notified last, after the reliable-messaging polling defaults have
    * been applied on creation.
    */
   private static final String OBNONOR_POST_SESSION_LISTENERS_XPATH =
      "/server/session-manager/session-listeners/obnonor/post/listener/@class";

   /**
    * Attribute listener classes that are stored as Class objects and instantiated once per
    * session.
    */
   private static final String SESSION_ATTRIBUTE_LISTENERS_XPATH =
      "/server/session-manager/session-attribute-listeners/listener/@class";

   private static final String NULL_SESSION_LISTENER_MSGID = "nullSessionListener";

   private static final String ADD_SESSION_LISTENER_MSGID = "addSessionListener";

   private static final String ADD_DUPLICATE_SESSION_LISTENER_MSGID =
      "addDuplicateSessionListener";

   private static final String REMOVE_SESSION_LISTENER_MSGID = "removeSessionListener";

    private static final String LISTENER_NOT_ALLOWED_BY_LICENSE_MSGID = "listenerNotAllowedByLicense";

    private static final String LISTENER_LOADED_MSGID = "listenerLoaded";

    private static final String SESSION_INVALIDATION_NOTIFICATION_MSGID = "sessionInvalidationNotification";

    private static final String POLLING_REQUIRED_WITH_RELIABLE_MESSAGING_MSGID = "pollingRequiredWithReliable";

    private static final String UNEXPECTED_LISTENER_TYPE_MSGID = "unexpectedListenerType";
    
   /**
    * Created eagerly when the class loads; the private constructor means this is the only
    * instance.
    */
   private static SessionManagerImpl s_instance = new SessionManagerImpl();

   /**
    * Looked up from the ServiceManager on first use and then cached for all later calls.
    */
   private static SessionConfigurationService s_sessionConfigService = null;
   
   private static BackupRepositoryManager s_backupRepository = null;
   
   public static SessionManagerImpl getInstance() {
      return s_instance;
   }
   
   /**
    * Resolves the configuration service on the first call; createSession needs it to build each
    * session's initial config.
    */
   private static SessionConfigurationService getSessionConfigurationService() {
      if ( s_sessionConfigService == null ) {
         s_sessionConfigService = (SessionConfigurationService)ServiceManager.getServiceByInterface(SessionConfigurationService.class);
      }
      return s_sessionConfigService;
   }  
   
   /**
    * Synchronized on the class, so concurrent first calls resolve the backup repository one at a
    * time before caching it.
    */
   private static synchronized BackupRepositoryManager getBackupRepositoryManager() {
      if ( s_backupRepository == null ) {
         s_backupRepository = 
            (BackupRepositoryManager)ServiceManager.getServiceByInterface(BackupRepositoryManager.class);
      }
      return s_backupRepository;
   }
      
   /**
    * Session id to ServerSession; its monitor also serves as the lock for
    * _httpSessionIdToLocalSession.
    */
   private Map _sessionIdToLocalSession = new HashMap();
   /**
    * HTTP session id to an ArrayList of ServerSession; in cookie mode createSession keeps at most
    * one entry per list, while header mode lets several sessions share one HTTP session.
    */
   private Map _httpSessionIdToLocalSession = new HashMap();
   /**
    * Wrapped as synchronized lists, but the notify methods still hold each list's monitor while
    * iterating, as Collections.synchronizedList requires.
    */
   private List _sessionListeners = Collections.synchronizedList(new ArrayList());
   private List _obnonorPreSessionListeners = Collections.synchronizedList
      (new ArrayList());
   private List _obnonorPostSessionListeners = Collections.synchronizedList
      (new ArrayList());
   /**
    * Holds Class objects, not instances; addPreloadedSessionAttributeListeners creates fresh
    * listeners from them for each session.
    */
   private Set  _sessionAttributeListenerClasses = Collections.synchronizedSet
      (new HashSet());
   /**
    * True means the session id travels in a cookie and HTTP-session fallback lookup is allowed;
    * false means it comes from the request wrapper or a header.
    */
   private boolean _useCookiesForSessionInformation = true;

   private SessionManagerImpl() {
   }

   /**
    * Builds a heading, a newline, then one line per session id indented by four spaces, reading
    * the map under its lock.
    */
   protected String getStatusDetails() {
      StringBuffer buff = new StringBuffer(SESSIONS);
      synchronized (_sessionIdToLocalSession) {
         if (_sessionIdToLocalSession.size() == 0) {
            buff = new StringBuffer(NO_SESSIONS);
         }

         buff.append("\n");

         Iterator i = _sessionIdToLocalSession.values().iterator();

         while (i.hasNext()) {
            buff.append("    " + ((ServerSession)i.next()).getSessionId() + "\n");
         }
      }

      return buff.toString();
   }

   /**
    * Loads the pre, regular and post listener tiers in that order, then the attribute listener
    * classes; a failure in any loader aborts init with a ServiceException.
    */
   protected void init() throws ServiceException {
      loadSessionListenersFromConfig   (OBNONOR_PRE_SESSION_LISTENERS_XPATH, _obnonorPreSessionListeners);
      loadSessionListenersFromConfig   (SESSION_LISTENERS_XPATH, _sessionListeners);
      loadSessionListenersFromConfig   (OBNONOR_POST_SESSION_LISTENERS_XPATH, _obnonorPostSessionListeners);
      loadSessionAttributeListenersFromConfig();

      // Reads the header-mode flag from client.xml, defaulting to false.
      _useCookiesForSessionInformation = Configuration.getBoolean
         ("/client-app/use-http-request-header-for-session-id", "client.xml", false);
         // Inverts the header flag into cookie mode: an absent setting gives false, so cookies are
         // used; a setting of true turns cookies off.
         _useCookiesForSessionInformation = ! _useCookiesForSessionInformation;
      try
      {
        // Any ConfigurationException from the registry is wrapped so init reports a single
        // ServiceException.
        ServerDocumentRegistry.init();
      }
      catch (ConfigurationException e)
      {
        throw new ServiceException("initializationFailure","SessionManager",e);
      }
   }


   /**
    * Drops every registered session and listener without notifying listeners of invalidation.
    */
   protected void deinit() throws ServiceException {
      _sessionIdToLocalSession.clear();
      _sessionListeners.clear();
      _obnonorPreSessionListeners.clear();
      _obnonorPostSessionListeners.clear();
      _httpSessionIdToLocalSession.clear();
      _sessionAttributeListenerClasses.clear();
   }

   public String getDescription() {
      return DESCRIPTION;
   }


   /**
    * Tries the explicit session id first, then the HTTP session in cookie mode, then the failover
    * backup store; it returns null if every step misses.
    */
   public ServerSession findByRequest(HttpServletRequest request) {
      Token token = getPerformanceMeter().start("findByRequest()");
      try {
         ServerSession session = null;
         String sessionId = getSessionId(request);

         // With no cookie or header id, findById is skipped and only the HTTP-session fallback can
         // find a session.
         if (sessionId != null) {
            session = findById(sessionId);
         }

         if (session == null) {

            //ArrayList will contain either 1 session or be null
            if ( _useCookiesForSessionInformation ) {
               // request.getSession() with no argument creates an HTTP session if none exists, so
               // this fallback can start a new one; the result is used only when the list holds
               // exactly one session.
               ArrayList list = findByHttpSessionId(request.getSession().getId());
               if (list != null && list.size() == 1) {
                  session = (ServerSession)list.get(0); 
               }
            }
         }

         //check to see if there is a stored session available
         if (session == null &&
            sessionId != null &&
            ClusteringConfiguration.isFailoverEnabled()) {
            // Backup recovery needs a known session id and clustering failover enabled; a
            // recovered session is bound to the current HTTP session by failoverSession.
            session = getBackupRepositoryManager().findBackupSession(sessionId);
            if (session != null) {
               failoverSession(session, request.getSession());
            }
         }

         return session;
      }
      finally {
         getPerformanceMeter().stop(token);
      }
   }

   /**
    * Returns null for an id that is not registered locally; backup sessions are not consulted
    * here.
    */
   public ServerSession findById(String sessionId) {
      Token token = getPerformanceMeter().start("findById()");
      try {
         synchronized (_sessionIdToLocalSession) {
            return (ServerSession)_sessionIdToLocalSession.get(sessionId);
         }
      }
      finally {
         getPerformanceMeter().stop(token);
      }
   }

   /**
    * Returns a copy built under the lock, so callers can iterate it without holding the lock or
    * seeing later changes.
    */
   public Set getAllSessions() {
      Token token = getPerformanceMeter().start("getAllSessions()");
      try {
         synchronized (_sessionIdToLocalSession) {
            Set s = new HashSet(_sessionIdToLocalSession.size());
            s.addAll(_sessionIdToLocalSession.values());
            return s;
         }
      }
      finally {
         getPerformanceMeter().stop(token);
      }
   }

   public int getSessionCount() {
      synchronized (_sessionIdToLocalSession){
         return _sessionIdToLocalSession.size();
      }
   }

   /**
    * Rejects null, but accepts a listener that is already present; the list then holds it twice
    * and it is notified twice per event. The contains check only chooses which debug message to
    * log.
    */
   public void addSessionListener(ServerSessionListener listener) {

      if (listener == null) {
         throw new IllegalArgumentException(ResourceDictionary.getMessage
                                            (NULL_SESSION_LISTENER_MSGID, SessionManagerImpl.class));
      }

      if (getLog().isDebug()) {
         if (_sessionListeners.contains(listener)) {
            getLog().debug(ResourceDictionary.getMessage
                              (ADD_DUPLICATE_SESSION_LISTENER_MSGID, SessionManagerImpl.class, listener.toString()));
         } else {
            getLog().debug(ResourceDictionary.getMessage
                              (ADD_SESSION_LISTENER_MSGID, SessionManagerImpl.class, listener.toString()));
         }
      }

      _sessionListeners.add(listener);
   }

   /**
    * Null is ignored silently; List.remove drops only the first occurrence of a listener that was
    * added more than once.
    */
   public void removeSessionListener(ServerSessionListener listener) {
      if (listener == null) {
         return ;
      }

      if (getLog().isDebug()) {
         getLog().debug(ResourceDictionary.getMessage
                           (REMOVE_SESSION_LISTENER_MSGID, SessionManagerImpl.class, listener.toString()));
      }

      _sessionListeners.remove(listener);
   }

   /**
    * Adds to the pre tier with no duplicate check, so its listeners run before the regular ones.
    */
   public void addObnonorPreSessionListener(ServerSessionListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException(ResourceDictionary.getMessage
                                            (NULL_SESSION_LISTENER_MSGID, SessionManagerImpl.class));
      }

      if (getLog().isDebug()) {
         getLog().debug(ResourceDictionary.getMessage
                           (ADD_SESSION_LISTENER_MSGID, SessionManagerImpl.class, listener.toString()));
      }

      _obnonorPreSessionListeners.add(listener);
   }

   /**
    * Adds to the post tier, whose listeners run after the regular ones and after any polling
    * adjustment made on creation.
    */
   public void addObnonorPostSessionListener(ServerSessionListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException(ResourceDictionary.getMessage
                                            (NULL_SESSION_LISTENER_MSGID, SessionManagerImpl.class));
      }

      if (getLog().isDebug()) {
         getLog().debug(ResourceDictionary.getMessage
                           (ADD_SESSION_LISTENER_MSGID, SessionManagerImpl.class, listener.toString()));
      }

      _obnonorPostSessionListeners.add(listener);
   }

   /**
    * Only the local map is checked; sessions held only in the failover backup store report false.
    */
   public boolean containsLocalSession(String sessionId) {
      synchronized (_sessionIdToLocalSession) {
         return _sessionIdToLocalSession.containsKey(sessionId);
      }
   }

   // make sure to be in a synchronized block when calling this
   private void invalidateSessionInternal(ServerSessionImpl session) {
      // Removes the session only from the id map and leaves the caller to update the HTTP session
      // list; it marks the session invalid before notifying, so listeners already see isValid
      // false, and they run while the caller holds the map lock.
      Token tok = getPerformanceMeter().start("invalidateObnonorSession()");
      String sessionId = session.getSessionId();
      _sessionIdToLocalSession.remove(sessionId);
      session.setValid(false);
      notifyListenersSessionInvalidated(session);
      getPerformanceMeter().stop(tok);
   }

   /**
    * In cookie mode this invalidates every session of the owning HTTP session; in header mode only
    * this session is invalidated and removed from its HTTP session list.
    */
   public void invalidateSession(ServerSession session) {
      ServerSessionImpl sessionImpl = (ServerSessionImpl)session;
      if ( _useCookiesForSessionInformation ) {
         invalidateSession(sessionImpl.getHttpSession().getId());
      } else {
         synchronized (_sessionIdToLocalSession) {
            // The lookup is repeated inside the lock so that the list removal matches the id-map
            // removal made by invalidateSessionInternal.
            ArrayList sessions = this.findByHttpSessionId(sessionImpl.getHttpSession().getId());
            this.invalidateSessionInternal(sessionImpl);
            sessions.remove(sessionImpl);
         }
      }
   }

   /**
    * Removes the HTTP session entry first, invalidates each listed session under the lock, then
    * clears the list so anyone still holding a reference to it sees it empty.
    */
   public void invalidateSession(String httpSessionId) {
      Token token = getPerformanceMeter().start("invalidateHttpSession()");
      try {
         synchronized (_sessionIdToLocalSession) {
            ArrayList sessions = findByHttpSessionId(httpSessionId);
            _httpSessionIdToLocalSession.remove(httpSessionId);
            if (sessions != null) {
               Iterator i = sessions.iterator();
   
               while (i.hasNext()) {
                  ServerSessionImpl obnonorSession = (ServerSessionImpl) i.next();
                  invalidateSessionInternal(obnonorSession);
               }
               sessions.clear();
            }
         }
      }
      finally {
         getPerformanceMeter().stop(token);
      }
   }

   /**
    * Builds, configures and registers a new session for the request and notifies listeners only
    * after the lock is released; in cookie mode it also replaces and invalidates any earlier
    * session of the same HTTP session.
    */
   public ServerSession createSession(ObnonorServletRequestWrapper request,
                                      ObnonorServletResponseWrapper response,
                                      ClientInfo                    clientInfo) {
      Token token = getPerformanceMeter().start("createSession()");

      try {
         String context = request.getContextPath();
         // Colons in the generated id become hyphens, so an id such as a:b:c is stored and sent as
         // a-b-c.
         String sessionId = UidProvider.createId().replace(':','-');

         // Recording the id on the wrapper lets getSessionId in header mode find the new session
         // later in the same request, before any header carries it.
         request.setObnonorSessionId(sessionId);

         ServerSession session = new ServerSessionImpl(sessionId,
                                                       context,
                                                       request.getSession(),
                                                       clientInfo);

         // The initial config is created and attached before the session is published in the maps,
         // so lookups never see a session without one.
         InitialSessionConfig initConfig = 
            getSessionConfigurationService().
               createConfigForSession(session, request);

         if (getLog().isDebug()) {
            getLog().debug(ResourceDictionary.getMessage
                              ("initSessionConfigCreated", SessionManagerImpl.class,
                               initConfig.toXml()));
         }

         ((ServerSessionImpl)session).setSessionConfig(initConfig);

         // Attribute listeners are attached before registration, so no attribute change on a
         // visible session can bypass them.
         addPreloadedSessionAttributeListeners(session);

         synchronized (_sessionIdToLocalSession) {
            _sessionIdToLocalSession.put(sessionId, session);

            String httpSessionId = request.getSession().getId();

            ServerSession old = null;

            // The lookup and the insertion of a new list both happen under the map lock, so two
            // requests cannot create separate lists for one HTTP session.
            ArrayList sessions = (ArrayList) _httpSessionIdToLocalSession.get(httpSessionId);

            if (sessions == null) {
               sessions = new ArrayList();

               _httpSessionIdToLocalSession.put(httpSessionId, sessions);
            }

            // Only cookie mode replaces a prior session; in header mode the new session is
            // appended, so one HTTP session can own several sessions.
            if ( _useCookiesForSessionInformation ) {
               if (sessions.size()==1)  {
                  // only one session is expected per HTTP session; replace it
                  old = (ServerSession) sessions.remove(0);
               }
            }

            // A replaced session that is already invalid is dropped from the list without being
            // invalidated again.
            if (old!=null && old.isValid()) {
               invalidateSessionInternal((ServerSessionImpl)old);
            }

            sessions.add(session);

            if ( _useCookiesForSessionInformation ) {
               // Sets the id cookie named from the context path, which is the value getSessionId
               // reads back on later requests in cookie mode.
               response.addCookie(new Cookie(getServerSessionIdCookieName(request),session.getSessionId()));
            }
         }

         // Called outside the lock; the creation notification may change the polling settings of
         // initConfig before post listeners run.
         notifyListenersSessionCreated(session, initConfig);

         return session;
      }
      finally {
         getPerformanceMeter().stop(token);
      }
   }

   /**
    * Converts a recovered backup session, attaches attribute listeners and registers it in both
    * maps under the new HTTP session; unlike createSession, it does not replace an existing
    * session in that list.
    */
   public ServerSession failoverSession(ServerSession session, HttpSession httpSession) {
      Token token = getPerformanceMeter().start("failoverSession()");

      try {
         ((ServerSessionImpl)session).convertFromBasicDocumentRegistry();

         addPreloadedSessionAttributeListeners(session);

         synchronized (_sessionIdToLocalSession) {
            ArrayList sessions = (ArrayList) _httpSessionIdToLocalSession.get(httpSession.getId());

            // A new list is stored in the map at the put below, together with the id-map entry,
            // while the lock is still held.
            if (sessions == null) {
               sessions = new ArrayList();
            }

            sessions.add(session);

            _sessionIdToLocalSession.put(session.getSessionId(),session);
            _httpSessionIdToLocalSession.put(httpSession.getId(), sessions);
            ((ServerSessionImpl)session).setHttpSession(httpSession);
        }

         notifyListenersSessionFailedOver(session);

         return session;
      }
      finally {
         getPerformanceMeter().stop(token);
      }
   }

   /**
    * Parses the reference set from XML and intersects it with the local ids; on a parse error it
    * logs the exception and returns the XML of an empty set.
    */
   public String getLiveSessionSubset(String referenceSetXml) {
      Set liveSessionSubset = null;

      try {
         SetXmlWrapper wrapper = new SetXmlWrapper(referenceSetXml);
         Set referenceSet = wrapper.getSet();
         liveSessionSubset = getLiveSessionSubset(referenceSet);
      }
      catch (ParserException e) {
         getLog().exception(e);
      }

      if (liveSessionSubset == null) {
         liveSessionSubset = new HashSet();
      }

      return new SetXmlWrapper(liveSessionSubset).toXml();
   }

   /**
    * Added classes are instantiated only for sessions created or failed over afterwards.
    */
   public void addSessionAttributeListenerClass(Class attributeListenerClass) {
      _sessionAttributeListenerClasses.add(attributeListenerClass);
   }

    /**
     * Drops the leading slash from the context path and turns remaining slashes into hyphens:
     * /shop/app gives shop-app-ServerSessionId, and the root context gives -ServerSessionId.
     */
    public String getServerSessionIdCookieName(HttpServletRequest request) {
   
     String contextPath = request.getContextPath(); //Starts with "/" unless it is the root context
     if (contextPath.startsWith("/")) {
        contextPath = contextPath.substring(1);
     }
     contextPath = contextPath.replace('/','-');
     return contextPath + "-ServerSessionId";

    }

   public String getSessionId(HttpServletRequest request) {
      String sessionId = null;

      if (sessionId == null) {
         // Cookie mode reads only the cookie; header mode prefers the id set on the request
         // wrapper by createSession and falls back to the X-NXSESSIONID header, returning null if
         // neither is present.
         if ( _useCookiesForSessionInformation ) {
            sessionId = CookieUtils.getCookieValue(request,getServerSessionIdCookieName(request));
         } else {
            if ( request instanceof ObnonorServletRequestWrapper ) {
               sessionId = ( (ObnonorServletRequestWrapper) request).getObnonorSessionId();
            }
            if ( sessionId == null ) {
               sessionId = request.getHeader("X-NXSESSIONID");
            }
         }
      }

      return sessionId;
   }

   /**
    * Snapshots the local ids under the lock, then retains them in the caller's set, changing and
    * returning that set: {a,b,c} against local {b,d} gives {b}.
    */
   private Set getLiveSessionSubset(Set referenceSet) {
      Set localSessionSet = null;

      synchronized (_sessionIdToLocalSession) {
         localSessionSet = new HashSet(_sessionIdToLocalSession.keySet());
      }

      referenceSet.retainAll(localSessionSet);

      return referenceSet;
   }

   /**
    * Returns the live list stored in the map, not a copy, so callers that change it do so inside
    * their own synchronized block; the lock is reentrant, so calling this while holding it is
    * fine.
    */
   private ArrayList findByHttpSessionId(String httpSessionId) {
      Token token = getPerformanceMeter().start("findByHttpSessionId()");
      try {
         ArrayList sessions = null;

         synchronized (_sessionIdToLocalSession) {
            sessions = (ArrayList) _httpSessionIdToLocalSession.get(httpSessionId);
         }

         return sessions;
      }
      finally {
         getPerformanceMeter().stop(token);
      }
   }

   /**
    * Notifies the pre, regular and post tiers in turn; an exception from one listener is logged
    * and the remaining listeners still run.
    */
   private void notifyListenersSessionCreated(ServerSession        session,
                                              InitialSessionConfig sessionConfig) {
      synchronized (_obnonorPreSessionListeners) {
         Iterator iter = _obnonorPreSessionListeners.iterator();

         while (iter.hasNext()) {
            try {
               ServerSessionListener listener = (ServerSessionListener) iter.next();
               listener.onSessionCreation(session, sessionConfig);
            } catch (Exception e) {
               getLog().exception(e);
            }
         }
      }

      synchronized (_sessionListeners) {
        Iterator iter = _sessionListeners.iterator();

        while (iter.hasNext()) {
           try {
              ServerSessionListener listener = (ServerSessionListener) iter.next();
              listener.onSessionCreation(session, sessionConfig);
           } catch (Exception e) {
              getLog().exception(e);
           }
        }
     }

     // With reliable messaging on, a polling interval of zero or less is replaced by the template
     // default and logged, so the post tier and the session see a positive interval.
     if ( sessionConfig.isReliableMessagingEnabled() &&
          sessionConfig.getPollingInterval() <= 0 ) {
        getLog().info(ResourceDictionary.getMessage
                      (POLLING_REQUIRED_WITH_RELIABLE_MESSAGING_MSGID, SessionManagerImpl.class,
                       new String[] {session.getSessionId(), 
                                     String.valueOf(SessionConfigurationTemplate.DEFAULT_RELIABLE_POLLING_INTERVAL)}));           
        sessionConfig.setPollingInterval(SessionConfigurationTemplate.DEFAULT_RELIABLE_POLLING_INTERVAL);
     }

     // Reliable messaging also forces polling on at startup, again before the post tier is
     // notified.
     if ( sessionConfig.isReliableMessagingEnabled() &&
          ! sessionConfig.isPollingEnabledAtStartup() ) {
        sessionConfig.enablePollingAtStartup();
     }


     synchronized (_obnonorPostSessionListeners) {
        Iterator iter = _obnonorPostSessionListeners.iterator();

        while (iter.hasNext()) {
           try {
              ServerSessionListener listener = 
                (ServerSessionListener) iter.next();
              listener.onSessionCreation(session, sessionConfig);
           } catch (Exception e) {
              getLog().exception(e);
           }
        }
     }

   }

   /**
    * Uses the same three-tier order as creation, logging each listener and session id at debug
    * level before each call; a failing listener is logged and skipped.
    */
   private void notifyListenersSessionInvalidated(ServerSession session) {
      synchronized (_obnonorPreSessionListeners) {
         Iterator iter = _obnonorPreSessionListeners.iterator();

         while (iter.hasNext()) {
            try {
               ServerSessionListener listener = (ServerSessionListener) iter.next();
               if ( getLog().isDebug() ) {
                 getLog().debug(ResourceDictionary.getMessage
                               (SESSION_INVALIDATION_NOTIFICATION_MSGID, SessionManagerImpl.class,
                                new String[] { listener.getClass().getName(),
                                               session.getSessionId() }));
               }
               listener.onSessionInvalidation(session);
            } catch (Exception e) {
               getLog().exception(e);
            }
         }
      }

      synchronized (_sessionListeners) {
        Iterator iter = _sessionListeners.iterator();
        while (iter.hasNext()) {
           try {
              ServerSessionListener listener = (ServerSessionListener) iter.next();

              if ( getLog().isDebug() ) {
                 getLog().debug(ResourceDictionary.getMessage
                               (SESSION_INVALIDATION_NOTIFICATION_MSGID, SessionManagerImpl.class,
                                new String[] { listener.getClass().getName(),
                                               session.getSessionId() }));
              }

              listener.onSessionInvalidation(session);
           } catch (Exception e) {
              getLog().exception(e);
           }
        }
     }

      synchronized (_obnonorPostSessionListeners) {
         Iterator iter = _obnonorPostSessionListeners.iterator();

         while (iter.hasNext()) {
            try {
               ServerSessionListener listener = (ServerSessionListener) iter.next();
               
               if( getLog().isDebug() ) { 
                  getLog().debug(ResourceDictionary.getMessage
                                 (SESSION_INVALIDATION_NOTIFICATION_MSGID,SessionManagerImpl.class,
                                  new String[] { listener.getClass().getName(),
                                                 session.getSessionId() }));
               }
               listener.onSessionInvalidation(session);
            } catch (Exception e) {
               getLog().exception(e);
            }
         }
      }
   }

   /**
    * Sends failover events through the pre, regular and post tiers in order; exceptions are logged
    * per listener so later listeners still run.
    */
   private void notifyListenersSessionFailedOver(ServerSession session) {
      synchronized (_obnonorPreSessionListeners) {
         Iterator iter = _obnonorPreSessionListeners.iterator();

         while (iter.hasNext()) {
            try {
               ServerSessionListener listener = (ServerSessionListener) iter.next();
               listener.onSessionFailover(session);
            } catch (Exception e) {
               getLog().exception(e);
            }
         }
      }

      synchronized (_sessionListeners) {
        Iterator iter = _sessionListeners.iterator();

        while (iter.hasNext()) {
           try {
              ServerSessionListener listener = (ServerSessionListener) iter.next();
              listener.onSessionFailover(session);
           } catch (Exception e) {
              getLog().exception(e);
           }
        }
     }

      synchronized (_obnonorPostSessionListeners) {
         Iterator iter = _obnonorPostSessionListeners.iterator();

         while (iter.hasNext()) {
            try {
               ServerSessionListener listener = (ServerSessionListener) iter.next();
               listener.onSessionFailover(session);
            } catch (Exception e) {
               getLog().exception(e);
            }
         }
      }
   }

   /**
    * Loads each configured class name in order and skips any that LicenseManager disallows; the
    * others are instantiated through their no-argument constructor and added to the given
    * collection.
    */
   private void loadSessionListenersFromConfig(String xPath, Collection listeners)
      throws ServiceException {
      List sessionListeners = Configuration.getStrings(xPath,"obnonor.xml");
      Iterator iter = sessionListeners.iterator();
      Class listenerClass = null;

      while (iter.hasNext()) {
         String className = (String) iter.next();
         
         if (!LicenseManager.isListenerAllowed(className)) {
            if (getLog().isDebug()) {
               getLog().debug(ResourceDictionary.getMessage
                              (LISTENER_NOT_ALLOWED_BY_LICENSE_MSGID, SessionManagerImpl.class, className));
            }
            continue;
         }
         
         try {
            listenerClass = Class.forName(className);
            if (getLog().isDebug()) {
               getLog().debug(ResourceDictionary.getMessage
                              (LISTENER_LOADED_MSGID, SessionManagerImpl.class, className));
            }
            Object listener = listenerClass.newInstance();

            if (listener instanceof ServerSessionListener) {
               listeners.add(listener);
            } else {
               // A class that is not a ServerSessionListener aborts init, so listeners configured
               // after it are never loaded.
               throw new ServiceException("initializationFailure",SessionManagerImpl.class.getName(),
                                          new UnexpectedListenerTypeException
                                          (ResourceDictionary.getMessage(UNEXPECTED_LISTENER_TYPE_MSGID,
                                                                         SessionManagerImpl.class,
                                                                         new String[] { listener.getClass().getName(),
                                                                                        ServerSessionListener.class.getName()}) 
                                           ));
            }
         }
         catch (ClassNotFoundException e) {
            // Each reflection failure is wrapped as an initialization failure, which stops init.
            throw new ServiceException("initializationFailure",SessionManagerImpl.class.getName(),e);
         }
         catch (IllegalAccessException e) {
            throw new ServiceException("initializationFailure",SessionManagerImpl.class.getName(),e);
         }
         catch (InstantiationException e) {
            throw new ServiceException("initializationFailure",SessionManagerImpl.class.getName(),e);
         }
      }
   }

  /**
   * Only loads and stores the classes, after the same license filter; the per-session instances
   * are created later in addPreloadedSessionAttributeListeners.
   */
  private void loadSessionAttributeListenersFromConfig() throws ServiceException {
      List sessionAttributeListeners =
         Configuration.getStrings(SESSION_ATTRIBUTE_LISTENERS_XPATH,"obnonor.xml");

      Iterator iter = sessionAttributeListeners.iterator();

      while (iter.hasNext()) {
         String className = (String) iter.next();
         
         if (!LicenseManager.isListenerAllowed(className)) {
            if (getLog().isDebug()) {
               getLog().debug(ResourceDictionary.getMessage
                              (LISTENER_NOT_ALLOWED_BY_LICENSE_MSGID, SessionManagerImpl.class, className));
            }
            continue;
         }
         
         try {
            Class listenerClass = Class.forName(className);
            if (getLog().isDebug()) {
               getLog().debug(ResourceDictionary.getMessage
                              (LISTENER_LOADED_MSGID, SessionManagerImpl.class, className));
            }

            _sessionAttributeListenerClasses.add(listenerClass);
         }
         catch (ClassNotFoundException e) {
            // An unknown class name aborts init, leaving attribute listener classes listed after
            // it unloaded.
            throw new ServiceException("initializationFailure",SessionManagerImpl.class.getName(),e);
         }
      }
   }

   /**
    * Needs a public constructor taking a ServerSession in each class; any reflection failure is
    * logged and that class is skipped for this session. The set is a HashSet, so the order in
    * which listeners are attached is not defined.
    */
   private void addPreloadedSessionAttributeListeners(ServerSession session) {
      synchronized(_sessionAttributeListenerClasses) {
         Iterator iter = _sessionAttributeListenerClasses.iterator();
   
         while (iter.hasNext()) {
            try {
               Class listenerClass = (Class)iter.next();
               Constructor constructor =
                  listenerClass.getConstructor(new Class[]{ServerSession.class});
               SessionAttributeListener listener =
                  (SessionAttributeListener)constructor.newInstance(new Object[]{session});
               session.addAttributeListener(listener);
            }
            catch(InvocationTargetException e) {
               getLog().exception(e);
            }
            catch(NoSuchMethodException e) {
               getLog().exception(e);
            }
            catch(InstantiationException e) {
               getLog().exception(e);
            }
            catch(IllegalAccessException e) {
               getLog().exception(e);
            }
         }
      }
   }
   
   /**
    * Carries the wrong-type message as the cause of the ServiceException raised while loading
    * listeners.
    */
   final private static class UnexpectedListenerTypeException extends Exception
   {
      public UnexpectedListenerTypeException(String s)
      {
         super(s);
      }
   
   }   
}
