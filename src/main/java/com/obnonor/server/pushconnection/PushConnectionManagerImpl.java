/*
 * Keeps at most one live push connection per session id in a singleton service, along with
 * listeners that are told when connections start and stop. createPushConnection runs on the
 * request's own thread for the whole life of a connection. It ends and waits out any older
 * connection for the same session, registers the new one, sends onConnect, and then calls
 * watchClientCommunicatorAndSendNewMessages. When that call returns or throws, it sends
 * onDisconnect, drops the mapping and wakes waiting threads. The session object's monitor,
 * together with _runningConnections, hands control from an old connection's thread to its
 * replacement.
 */
package com.obnonor.server.pushconnection;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.licensing.LicenseManager;
import com.obnonor.server.protocol.util.ClientCommunicator;
import com.obnonor.server.protocol.util.ClientServerProtocolService;
import com.obnonor.server.services.ServiceException;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.session.InvalidSessionException;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.SessionManager;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.XmlUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class PushConnectionManagerImpl extends ServiceImpl implements PushConnectionManager
{
    private static final String DESCRIPTION = ResourceDictionary.getMessage("serviceDescription", PushConnectionManagerImpl.class);
    private static final String KILLING_EXISTING_CONNECTION = ResourceDictionary.getMessage("killingExistingConnection", PushConnectionManagerImpl.class);

    private static final String PUSH_CONNECTION_LISTENERS_XPATH = "/server/push-connection-manager/push-connection-listeners/listener/@class";

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to obtain the
     * manager.
     */
    private static PushConnectionManagerImpl s_instance = new PushConnectionManagerImpl();

    private static SessionManager s_sessionManager = null;
    private static ClientServerProtocolService s_cspService = null;

    /**
     * Maps session id to PushConnectionImpl. An entry lives from registration in
     * createPushConnection until endPushConnection or the request thread's exit removes it.
     */
    private Map _sessionIdToPushConnection = Collections.synchronizedMap(new HashMap());
    /**
     * Connections whose request thread has not yet left createPushConnection.
     */
    private Set _runningConnections = Collections.synchronizedSet(new HashSet());
    /**
     * A plain HashSet whose add, remove and iteration all lock on the set itself.
     */
    private Set _listeners = new HashSet();


    public static PushConnectionManagerImpl getInstance()
    {
        return s_instance;
    }

    /**
     * Resolved from ServiceManager on first use and then cached; the static lock keeps concurrent
     * first calls to a single lookup.
     */
    private static synchronized SessionManager getSessionManager()
    {
        if (s_sessionManager == null)
        {
            s_sessionManager = ServiceManager.getSessionManager();
        }
        return s_sessionManager;
    }

    /**
     * Same lazy, synchronized caching as getSessionManager, looked up by interface.
     */
    private static synchronized ClientServerProtocolService getClientServerProtocolService()
    {
        if (s_cspService == null)
        {
            s_cspService = (ClientServerProtocolService)ServiceManager.getServiceByInterface(ClientServerProtocolService.class);
        }
        return s_cspService;
    }

    private PushConnectionManagerImpl()
    {
    }

    /**
     * Listeners named in configuration are registered here, so they are in place before any
     * connection is created.
     */
    protected void init() throws ServiceException
    {
        loadPushConnectionListenersFromConfig();
    }

    protected String getStatusDetails()
    {
        StringBuffer buff = new StringBuffer("Sessions with PushConnections\n");

        // Holding the map's lock keeps the key iteration from overlapping with puts or removes by
        // connection threads.
        synchronized (_sessionIdToPushConnection)
        {
            // With no connections the header is replaced, so the report begins "No
            // PushConnections" and lists no ids.
            if (_sessionIdToPushConnection.size() == 0)
            {
                buff = new StringBuffer("No PushConnections\n");
            }

            for (Iterator i = _sessionIdToPushConnection.keySet().iterator(); i.hasNext(); )
            {
                buff.append("    ").append((String)i.next()).append("\n");
            }
        }

        // Appended after the id list: the XML-encoded statistics report, then the listener count,
        // e.g. "3 PushConnectionListeners under management."
        buff.append("\n\n")
            .append(XmlUtils.encode(ConnectionStatistics.getReportForAllInstancesAsXml()))
            .append("\n\n")
            .append(String.valueOf(_listeners.size())).append(" PushConnectionListeners under management.");

        return buff.toString();
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    public PushConnection findBySession(ServerSession session) throws InvalidSessionException
    {
        Token token = getPerformanceMeter().start("findBySession()");
        try
        {
            if (session == null)
                throw new InvalidSessionException("sessionNull");
            return findPushConnectionBySession(session);
        }
        finally
        {
            getPerformanceMeter().stop(token);
        }
    }

    public PushConnection findById(String sessionId) throws InvalidSessionException
    {
        Token token = getPerformanceMeter().start("findById()");
        try
        {
            if (sessionId == null)
                throw new InvalidSessionException("sessionIdNull");

            // The lookup may yield null for an unknown id; findPushConnectionBySession then throws
            // with "null" as its detail.
            ServerSession session = getSessionManager().findById(sessionId);
            return findPushConnectionBySession(session);
        }
        finally
        {
            getPerformanceMeter().stop(token);
        }
    }

    /**
     * This only asks the session's ClientCommunicator to open a push connection; no entry is added
     * to the map here.
     */
    public void establishPushConnection(ServerSession session) throws InvalidSessionException
    {
        Token token = getPerformanceMeter().start("establishPushConnection( ServerSession )");
        try
        {
            if (session == null)
                throw new InvalidSessionException("sessionNull");
            establishPushConnectionBySession(session);
        }
        finally
        {
            getPerformanceMeter().stop(token);
        }
    }

    public void establishPushConnection(String sessionId) throws InvalidSessionException
    {
        Token token = getPerformanceMeter().start("establishPushConnection( String )");
        try
        {
            if (sessionId == null)
                throw new InvalidSessionException("sessionIdNull");

            ServerSession session = getSessionManager().findById(sessionId);
            establishPushConnectionBySession(session);
        }
        finally
        {
            getPerformanceMeter().stop(token);
        }
    }

    /**
     * Counts only connections currently registered in the map, not request threads still
     * finishing.
     */
    public int getPushConnectionCount()
    {
        return _sessionIdToPushConnection.size();
    }

    public void addPushConnectionListener(PushConnectionListener listener)
    {
        Token token = getPerformanceMeter().start("addPushConnectionListener()");
        try
        {
            if (listener == null)
                throw new IllegalArgumentException(ResourceDictionary.getMessage("nullListener", PushConnectionManagerImpl.class));

            synchronized (_listeners)
            {
                _listeners.add(listener);
            }
        }
        finally
        {
            getPerformanceMeter().stop(token);
        }
    }

    public boolean removePushConnectionListener(PushConnectionListener listener)
    {
        Token token = getPerformanceMeter().start("removePushConnectionListener()");
        try
        {
            if (listener == null)
                throw new IllegalArgumentException(ResourceDictionary.getMessage("nullListener", PushConnectionManagerImpl.class));

            synchronized (_listeners)
            {
                return _listeners.remove(listener);
            }
        }
        finally
        {
            getPerformanceMeter().stop(token);
        }
    }

    /**
     * Blocks the calling request thread for the connection's entire lifespan, and the performance
     * token measures that whole span. Throws InvalidSessionException when the request has no valid
     * session.
     */
    public void createPushConnection(ObnonorServletRequestWrapper request,
                                     ObnonorServletResponseWrapper response)
        throws InvalidSessionException
    {
        PerformanceMeter meter = getPerformanceMeter();
        Thread currentThread = Thread.currentThread();
        String originalThreadName = currentThread.getName();
        Token token = meter.start("PushConnection Lifespan");

        // Set only after onConnect has been sent, so onDisconnect fires only for connections that
        // were announced.
        boolean notified = false;

        PushConnectionImpl connection = null;
        ServerSession session = getSessionManager().findByRequest(request);
        try
        {
            if ((session == null) || (!session.isValid()))
            {
                throw new InvalidSessionException("sessionExpiredOrFailedOver",
                    (session == null ? "null" : session.getSessionId()));
            }

            // Renames the thread to carry the session id for diagnostics; finally restores the
            // original name.
            currentThread.setName(
                new StringBuffer()
                    .append("PushConnection Session: ")
                    .append(session.getSessionId()).toString());

            connection = (PushConnectionImpl)_sessionIdToPushConnection.get(session.getSessionId());
            if (connection != null)
            {
                if (getLog().isDebug())
                {
                    getLog().debug(KILLING_EXISTING_CONNECTION);
                }

                // End the existing connection and wait until its thread signals that it has finished
                synchronized (session)
                {
                    // endPushConnection removes the old entry and ends it. The old thread then
                    // leaves watchClientCommunicatorAndSendNewMessages and reaches its finally
                    // block.
                    endPushConnection(session);

                    try
                    {
                        // The wait has no timeout. If the old thread never reaches its finally
                        // block, this request blocks forever.
                        // Checked under the lock: a thread that has finished has sent its notify.
                        while (_runningConnections.contains(connection))
                        {
                            // wait releases the session monitor, so the old thread's finally can
                            // take it and call notifyAll. The loop re-checks because notifyAll
                            // also wakes waiters for other connections of this session.
                            session.wait();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // After an interrupt the method logs it and goes on to create the new
                        // connection, even if the old thread may still be running.
                        getLog().exception(e);
                    }
                }
            }

            ClientCommunicator cc = getClientServerProtocolService().getClientCommunicator(session);
            connection = new PushConnectionImpl(session, cc, this, response, getLog(), meter);
            // Added before the map put, so a later replacing request will wait for this thread
            // whenever it can find the entry.
            _runningConnections.add(connection);

            _sessionIdToPushConnection.put(session.getSessionId(), connection);

            response.setIsThisResponseAPushConnection(true);
            // A listener that throws in onConnect is logged inside notifyListeners, so notified
            // still becomes true and the connection still runs.
            notifyListeners(connection, request);
            notified = true;

            // Returns only when the connection has ended; everything after this point is cleanup.
            connection.watchClientCommunicatorAndSendNewMessages();
        }
        finally
        {
            if (notified)
            {
                // A null request makes notifyListeners send onDisconnect instead of onConnect.
                notifyListeners(connection, null);
            }

            if (session != null)
            {
                // The map entry is removed before notifyAll. A waiting replacement therefore puts
                // its own entry only after this removal and cannot lose it here. If
                // endPushConnection already removed the entry, this is a no-op.
                _sessionIdToPushConnection.remove(session.getSessionId());

                synchronized (session)
                {
                    // The removal and notifyAll happen under the same monitor that waiters hold
                    // while checking _runningConnections, so a waiter cannot miss the signal. When
                    // connection is null because the session check failed, the removal has no
                    // effect.
                    _runningConnections.remove(connection);
                    session.notifyAll();
                }
            }

            currentThread.setName(originalThreadName);
            meter.stop(token);
        }
    }

    /**
     * Removing the entry first means lookups stop returning the connection before it is shut down.
     * The owning request thread then finishes its own cleanup in createPushConnection.
     */
    public void endPushConnection(ServerSession session)
    {
        Token token = getPerformanceMeter().start("endPushConnection()");
        try
        {
            if (session == null)
                throw new InvalidSessionException("sessionNull");

            PushConnectionImpl connection = (PushConnectionImpl)_sessionIdToPushConnection.remove(session.getSessionId());
            if (connection != null)
            {
                connection.endConnection();
            }
        }
        finally
        {
            getPerformanceMeter().stop(token);
        }
    }

    /**
     * Callbacks run while the listener set is locked, so add and remove calls block until every
     * listener has returned. Each listener is timed separately, and any Throwable it throws is
     * logged so later listeners are still called.
     */
    private void notifyListeners(PushConnection connection, HttpServletRequest request)
    {
        synchronized (_listeners)
        {
            for (Iterator i = _listeners.iterator(); i.hasNext(); )
            {
                PushConnectionListener listener = (PushConnectionListener)i.next();
                Token token = getPerformanceMeter().start(
                    new StringBuffer()
                    .append(listener.getClass().getName())
                    .append(request != null ? ".onConnect()" : ".onDisconnect()")
                    .toString());
                try
                {
                    if (request != null)
                    {
                        listener.onConnect(connection, request);
                    }
                    else
                    {
                        // onDisconnect receives only the session, not the connection.
                        listener.onDisconnect(connection.getServerSession());
                    }
                }
                catch (Throwable t)
                {
                    getLog().exception(
                        ResourceDictionary.getMessage(
                            "listenerNotificationFailure",
                            PushConnectionManagerImpl.class,
                            listener.getClass().getName()), t);
                }
                finally
                {
                    getPerformanceMeter().stop(token);
                }
            }
        }
    }

    /**
     * Rejects null or invalid sessions with the session id (or "null") as detail. A valid session
     * with no connection yields null.
     */
    private PushConnection findPushConnectionBySession(ServerSession session) throws InvalidSessionException
    {
        if ((session == null) || (!session.isValid()))
        {
            throw new InvalidSessionException("sessionExpiredOrFailedOver", (session == null ? "null" : session.getSessionId()));
        }

        return (PushConnection)_sessionIdToPushConnection.get(session.getSessionId());
    }

    /**
     * Uses the same validity check as the lookup path before asking the protocol service for the
     * session's communicator.
     */
    private void establishPushConnectionBySession(ServerSession session) throws InvalidSessionException
    {
        if ((session == null) || (!session.isValid()))
        {
            throw new InvalidSessionException("sessionExpiredOrFailedOver", (session == null ? "null" : session.getSessionId()));
        }

        ClientServerProtocolService protocolService = getClientServerProtocolService();
        ClientCommunicator client = protocolService.getClientCommunicator(session);
        client.openPushConnection();
    }

    private void loadPushConnectionListenersFromConfig() throws ServiceException
    {
        // Each configured class name is checked against LicenseManager, loaded, and instantiated
        // through its no-argument constructor.
        List pushConnectionListenerClassNames = Configuration.getStrings(PUSH_CONNECTION_LISTENERS_XPATH, "obnonor.xml");

        try
        {
            for (Iterator i = pushConnectionListenerClassNames.iterator(); i.hasNext(); )
            {
                String className = (String)i.next();

                // A disallowed listener is skipped and logged only at debug level; it does not
                // fail initialization.
                if (!LicenseManager.isListenerAllowed(className))
                {
                    if (getLog().isDebug())
                    {
                        getLog().debug(ResourceDictionary.getMessage(
                            "licenseDoesNotAllowListener", PushConnectionManagerImpl.class,
                            new String[]
                            {
                                className
                            }));
                    }
                    continue;
                }

                Class listenerClass = Class.forName(className);

                if (getLog().isDebug())
                {
                    getLog().debug(ResourceDictionary.getMessage(
                        "loadedListener",
                        PushConnectionManagerImpl.class,
                        new String[]
                        {
                            listenerClass.getName()
                        }));
                }

                Object listener = listenerClass.newInstance();

                if (listener instanceof PushConnectionListener)
                {
                    addPushConnectionListener((PushConnectionListener)listener);
                }
                else
                {
                    // Thrown inside the try, so the catch below wraps it in a second
                    // ServiceException.
                    throw new ServiceException(
                        "initializationFailure", PushConnectionManagerImpl.class.getName());
                }
            }
        }
        catch (Exception e)
        {
            // Any failure stops loading at that class. Listeners already registered from earlier
            // entries stay in _listeners.
            throw new ServiceException(
                "initializationFailure", PushConnectionManagerImpl.class.getName(), e);
        }
    }
}
