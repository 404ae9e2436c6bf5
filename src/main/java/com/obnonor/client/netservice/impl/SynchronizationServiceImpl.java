/*
 * Keeps a client session in step with its server by sending ping, close-push and exit-session
 * commands. Each command goes as a two-part request through a ServerCommunicator. When push is
 * supported, a PushConnectionManager keeps a streaming connection open, and an optional
 * ServerPoller thread periodically calls synchronize(true). The constructor derives the connection
 * timeout, push support and the protocol URI from NetServiceInfo. configAvailable later supplies
 * the SessionConfig that creates the poller and that stopPolling reads, so it must run before
 * stopPolling. Poll results go to polling request listeners, and removedFromContainer stops
 * polling, unloads push and exits the session on a new thread.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.container.ContainerLifecycleAwareService;
import com.obnonor.client.net.HttpMultipartRequest;
import com.obnonor.client.net.HttpMultipartResponse;
import com.obnonor.client.net.MultipartResponseListener;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.net.impl.HttpEngineUtil;
import com.obnonor.client.net.impl.UrlPathUtil;
import com.obnonor.client.netservice.ConnectionListener;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.extended.PollingRequestListener;
import com.obnonor.client.netservice.extended.ServerSessionListener;
import com.obnonor.client.netservice.extended.SynchronizationService;
import com.obnonor.protocol.ProtocolRequestCreator;
import com.obnonor.protocol.util.ProtocolResponseProcessor;
import com.obnonor.protocol.util.ServerCommunicator;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.PlatformInfo;

import java.net.ProtocolException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class SynchronizationServiceImpl implements SynchronizationService, SynchronizationServiceServerConnectorRetriever, ContainerLifecycleAwareService
{
    /**
     * Package-visible so the nested ServerPoller and other classes in this package can reach it;
     * it both carries the protocol command state and builds the protocol bytes.
     */
    ServerCommunicator _serverCommunicator;
    NetServiceInfo _netServiceInfo;
    /**
     * Supplies the outer session request for every command and is read directly for its
     * communicator and start page.
     */
    RequestServiceImpl _netService;

    /**
     * Stays null until configAvailable sees a polling interval above 0; startPolling throws while
     * it is null.
     */
    private ServerPoller _serverPoller = null;
    /**
     * Created only when push is supported, so it is null otherwise; this is why the poller,
     * cleanup and recovery code check it before use.
     */
    private PushConnectionManager _pushConnectionManager;
   
    /**
     * Command codes dispatched by setCommandType, which marks the matching command on the
     * communicator before the protocol bytes are built.
     */
    public static final int COMMAND_EXIT_SESSION_TYPE = 6;
    public static final int COMMAND_CLOSE_PUSH_CONNECTION_TYPE = 8;
    public static final int COMMAND_PING_TYPE = 15;
    public static final int COMMAND_PING_REPLY_TYPE = 16;
    public static final int COMMAND_CLOSE_PUSH_AND_EXIT_SESSION_TYPE = 17;

    private SessionConfig _sessionConfig;
    private String _protocolUri;
    private boolean _pushSupported;
    /**
     * Increments once per synchronize call and is sent as a string, so the first ping carries "0"
     * and the second "1".
     */
    private long _pingId = 0;
    private Log _log = LogFactory.getLog("SynchronizationService");
    private static final String CLIENT_CONNECTION_TIMEOUT = "client-connection-timeout";
    /**
     * -1 means no timeout; the poller treats any value of 0 or less as "the first failure already
     * counts as timed out".
     */
    private long _clientConnectionTimeout = -1;
    private Vector _connectionListeners = new Vector();
    /**
     * Starts true, so the first connectionLost fires onDisconnect and a connectionGained before
     * any loss does nothing.
     */
    private boolean _isConnected = true;
    /**
     * Every access synchronizes on the set itself, not on this service.
     */
    private Set pollingRequestListeners = new HashSet();

    public SynchronizationServiceImpl(ServerCommunicator serverCommunicator,
                                      NetServiceInfo netServiceInfo,  RequestServiceImpl netService)
    {
        _netService = netService;
        _serverCommunicator = serverCommunicator;
        _netServiceInfo = netServiceInfo;
        
        String connectionTimeout = netServiceInfo.getParameter(CLIENT_CONNECTION_TIMEOUT);
        
        if (connectionTimeout != null && connectionTimeout.length() > 0)
        {
            try 
            {
                // An unparsable value leaves the field at -1 and is only logged.
                _clientConnectionTimeout = Long.parseLong(connectionTimeout);
                // Zero or negative values are normalized to -1, so "0" and "-5" both mean no
                // timeout.
                if (_clientConnectionTimeout <= 0)
                {
                    _clientConnectionTimeout = -1;
                }
            }
            catch (NumberFormatException nfe)
            {
                _log.log((short) 2, nfe.getMessage() + " when detecting " + CLIENT_CONNECTION_TIMEOUT);
            }        
        }

        // The parameter forces push on; otherwise support is decided from the server URL.
        if ("true".equals(netServiceInfo.getParameter("allowPushInUnsupportedEnvs")))
        {
            _pushSupported = true;
        }
        else
        {
            _pushSupported = HttpEngineUtil.isPushConnectionSupported(_netServiceInfo.getServerUrl());
        }

        if (_pushSupported)
        {
            _pushConnectionManager = new PushConnectionManager(this, netServiceInfo);
        }

        // The protocol URI is built only when a server URL is known; otherwise it stays null and
        // constructProtocolRequest sets a null URI.
        if(_netServiceInfo.getServerUrl()!=null)
        {
            _protocolUri = UrlPathUtil.constructUrl(_netServiceInfo.getServerUrl().toString(), 
                _netServiceInfo.getContextPath(), "/Nexel");
        }

    }

    /* (non-Javadoc)
     * @see com.obnonor.client.netservice.extended.SynchronizationService#addServerSessionListener(com.obnonor.client.netservice.extended.ServerSessionListener)
     */
    public void addServerSessionListener(ServerSessionListener l)
    {
        _serverCommunicator.addSessionInvalidatedListener(l);
    }

    /* (non-Javadoc)
     * @see com.obnonor.client.netservice.extended.SynchronizationService#removeServerSessionListener(com.obnonor.client.netservice.extended.ServerSessionListener)
     */
    public void removeServerSessionListener(ServerSessionListener l)
    {
        _serverCommunicator.removeSessionInvalidatedListener(l);
    }

    /* (non-Javadoc)
     * @see com.obnonor.client.netservice.extended.SynchronizationService#addConnectionListener(com.obnonor.client.netservice.ConnectionListener)
     */
    public void addConnectionListener(ConnectionListener l)
    {
        // Duplicates are ignored by equals, so a listener added twice is notified once per event.
        if (_connectionListeners.contains(l))
        {
            return;
        }
        _connectionListeners.addElement(l);
    }

    /* (non-Javadoc)
     * @see com.obnonor.client.netservice.extended.SynchronizationService#removeConnectionListener(com.obnonor.client.netservice.ConnectionListener)
     */
    public void removeConnectionListener(ConnectionListener l)
    {
        // Null is ignored rather than passed to the Vector.
        if (l == null)
        {
            return;
        }
        _connectionListeners.removeElement(l);
    }


    /**
     * Listeners fire only on the connected-to-disconnected transition; being synchronized,
     * concurrent calls fire once, and listeners run while the lock on this service is held.
     */
    protected synchronized void connectionLost()
    {
        if (!_isConnected)
        {
            return;
        }
        _isConnected = false;

        _log.debug("Fire onDisconnect " + Thread.currentThread().getName());
        for (int i = 0; i < _connectionListeners.size(); i++)
        {
            final ConnectionListener cl = (ConnectionListener) _connectionListeners.elementAt(i);
            cl.onDisconnect();                    
        }
    }

    /**
     * Mirror of connectionLost: fires onReconnect only when moving from disconnected back to
     * connected.
     */
    protected synchronized void connectionGained()
    {
        if (_isConnected)
        {
            return;
        }

        _isConnected = true;

        _log.debug("Fire onReconnect " + Thread.currentThread().getName());
        for (int i = 0; i < _connectionListeners.size(); i++)
        {
            final ConnectionListener cl = (ConnectionListener) _connectionListeners.elementAt(i);
            cl.onReconnect();
        }
    }        

    
    /* (non-Javadoc)
     * @see com.obnonor.client.netservice.extended.SynchronizationService#openPushConnection()
     */
    public synchronized void openPushConnection() throws ProtocolException, NetServiceException
    {
        
        // With an inactive session, timeout handling runs instead of opening the connection.
        if(!_serverCommunicator.isSessionActive())
        {
            _serverCommunicator.handleSessionTimeout();
            return;
        }
        if (_pushSupported)
        {
			_pushConnectionManager.openPushConnection();
        }
        else
        {
            // When push is unsupported, only these two platforms raise an exception; on any other
            // platform the call returns without opening anything.
            if(PlatformInfo.isJvm11NS())
            {
                throw new ProtocolException("Push connection is not supported with the Netscape JVM.");
            }
            else if( PlatformInfo.isJvm13() )
            {
		throw new ProtocolException("Push connection is not supported with the 1.3 JVM and https.");
            }
        }
    }
	

    /* (non-Javadoc)
     * @see com.obnonor.client.netservice.extended.SynchronizationService#sendOpenPushConnection(com.obnonor.client.net.MultipartResponseListener)
     */
    public void sendOpenPushConnection(MultipartResponseListener listener) throws NetServiceException      
    {
        // In singleton mode, the open-push command is not marked on the communicator and an empty
        // push protocol payload is sent instead.
        boolean isSingleton = _netServiceInfo.shouldUseSingletonPushRequest();

        // Send a session request with no user request parts.
        HttpRequest outerRequest = _netService.createHttpRequest(null);

        if(!isSingleton)
        {
            // Must run before constructProtocolBytes below so the open-push command is part of the
            // bytes.
            _serverCommunicator.openPushConnection();
        }
        String uri = UrlPathUtil.constructUrl(_netServiceInfo.getServerUrl().toString(), 
            _netServiceInfo.getContextPath(), "/Nexel/Push");
        HttpRequest protocolRequest = HttpFactory.newRequestInstance();
        protocolRequest.setUri(uri);
        if(!isSingleton)
        {
            protocolRequest.setContent(_serverCommunicator.constructProtocolBytes());
        }
        else
        {
            protocolRequest.setContent(_serverCommunicator.constructEmptyPushProtocolBytes());
        }
        
        // The outer session request and the protocol part are combined; the streaming connection
        // then delivers response parts to the listener.
        HttpMultipartRequest pushRequest = _serverCommunicator.createTwoPartRequest(outerRequest, protocolRequest);        
        _netServiceInfo.getHttpClient().openStreamingMultipartConnection(pushRequest, listener);
    }


    /* (non-Javadoc)
     * @see com.obnonor.client.netservice.extended.SynchronizationService#sendClosePushConnection()
     */
    public HttpResponse sendClosePushConnection() throws NetServiceException
    {

        // First, create a session request with no user request parts.
        HttpRequest outerRequest = _netService.createHttpRequest(null);

        Object[] argsObject = null;

        // makeTwoPartRequest calls createProtocolRequest, which sets the close-push command on the
        // communicator just before the bytes are built; returning true from handleRedirect lets
        // redirects proceed.
        ProtocolRequestCreator creator = new ProtocolRequestCreator()
        {
            public HttpRequest createProtocolRequest()
            {
                return SynchronizationServiceImpl.this.constructProtocolRequest(COMMAND_CLOSE_PUSH_CONNECTION_TYPE, null);
            }

            public boolean hasUserRequestPart()
            {
                return false;
            }

            public boolean handleRedirect(String uri)
            {
                return true;
            }

        };
     
        HttpMultipartResponse mresp = _serverCommunicator.makeTwoPartRequest(outerRequest, creator);

        // A null response skips processing and is returned as null to the caller.
        if (mresp != null)
        {
            ProtocolResponseProcessor.processProtocolResponseAsynchronously(
                _netServiceInfo.getResponseProcessor(), mresp);
        }
        return mresp;
    }

    public void executeClosePushCommand()
    {        
        _pushConnectionManager.executeClosePushConnectionCommand();
    }

    
    /* (non-Javadoc)
     * @see com.obnonor.client.netservice.extended.SynchronizationService#closePushConnection()
     */
    public synchronized void closePushConnection()
    {
        if (_pushSupported)
        {
            _pushConnectionManager.closePushConnection();
        }
    }
    
    public boolean isPushConnectionOpen()
    {
        if (_pushSupported)
        {
            return _pushConnectionManager.isPushConnectionAlive();
        }
        else
        {
            return false;
        }
    }

    
    public void synchronize() throws NetServiceException
    {
        synchronize(false);
    }
    
    /**
     * The polling flag is passed through to constructProtocolBytes so a poll can be told apart
     * from an explicit synchronize.
     */
    private void synchronize(final boolean polling) throws NetServiceException
    {
        HttpRequest outerRequest = _netService.createHttpRequest("");
        
        Object[] argsObject = new Object[1];
        argsObject[0] = String.valueOf(_pingId++);

        ProtocolRequestCreator creator = new ProtocolRequestCreator()
        {
            public HttpRequest createProtocolRequest()
            {
                return SynchronizationServiceImpl.this.constructProtocolRequest(COMMAND_PING_TYPE, argsObject, polling);
            }

            public boolean hasUserRequestPart()
            {
                return false;
            }

            public boolean handleRedirect(String uri)
            {
                return true;
            }
        };
     
        
        HttpMultipartResponse mresponse
                       = _serverCommunicator.makeTwoPartRequest(outerRequest, creator);
               
            // Unlike close-push and exit, the ping response is processed synchronously; a failing
            // request surfaces as NetServiceException, which the poller counts as a failed poll.
            ProtocolResponseProcessor.processProtocolResponse(
                       _netServiceInfo.getResponseProcessor(), mresponse);
        }
                                 
    

        
        /**
         * Does nothing when the session is inactive or the loading mode is 1, but the finally
         * block still marks the session inactive on every path, including those early returns and
         * any exception.
         */
        public void exitSession(final String uri)
        {
        try
        {
            if (!_serverCommunicator.isSessionActive() ||
                    _netServiceInfo.getLoadingMode() == 1)
            {
                return;
            }
               
           
            HttpRequest outerRequest = _netService.createHttpRequest(uri);
            
            // With push open, a single combined command closes the push connection and exits the
            // session in one request.
            if (isPushConnectionOpen())
            {
                ProtocolRequestCreator creator = new ProtocolRequestCreator()
                {
                    public HttpRequest createProtocolRequest()
                    {
                        return SynchronizationServiceImpl.this.constructProtocolRequest(COMMAND_CLOSE_PUSH_AND_EXIT_SESSION_TYPE, null);
                    }

                    public boolean hasUserRequestPart()
                    {
                        return false;
                    }

                    public boolean handleRedirect(String redirectUri)
                    {
                        return true;
                    }
                };
             
                HttpMultipartResponse mresp = _serverCommunicator.makeTwoPartRequest(outerRequest, creator);
                ProtocolResponseProcessor.processProtocolResponseAsynchronously(_netServiceInfo.getResponseProcessor(), mresp);
            }
            else
            {
                ProtocolRequestCreator creator = new ProtocolRequestCreator()
                {
                    public HttpRequest createProtocolRequest()
                    {
                        return SynchronizationServiceImpl.this.constructProtocolRequest(COMMAND_EXIT_SESSION_TYPE, null);
                    }

                    public boolean hasUserRequestPart()
                    {
                        return false;
                    }

                    public boolean handleRedirect(String redirectUri)
                    {
                        return true;
                    }
                };
             
                HttpMultipartResponse mresp = _serverCommunicator.makeTwoPartRequest(outerRequest, creator);
                ProtocolResponseProcessor.processProtocolResponseAsynchronously(_netServiceInfo.getResponseProcessor(), mresp);
            }
        }
        catch(Exception e)
        {
            // Print the stack trace but otherwise try to recover.
            e.printStackTrace();
        }
        finally
        {
            _serverCommunicator.setSessionInactive();
        }
    }

    /* (non-Javadoc)
     * @see com.obnonor.client.netservice.extended.SynchronizationService#startPolling()
     */
    public void startPolling()
    {
        // Like openPushConnection, an inactive session triggers timeout handling instead of
        // starting the poller.
        if (!_serverCommunicator.isSessionActive())
        {
            _serverCommunicator.handleSessionTimeout();
            return;
        }

        //If the session is active then start up the polling thread
        if (_serverPoller != null)
        {
            _serverPoller.startPolling();
        }
        else
        {
            //If the server poller is null, then polling has not been set. Throw an exception.
            throw new IllegalArgumentException("Unable to start polling, check to ensure your application's polling "+
                "interval is set and greater than 0.");
        }
    }

    /* (non-Javadoc)
     * @see com.obnonor.client.netservice.extended.SynchronizationService#stopPolling()
     */
    public void stopPolling() throws ProtocolException
    {
        // Reads the config stored by configAvailable; polling cannot be stopped while reliable
        // messaging is on.
        if (_sessionConfig.isReliableMessagingEnabled())
        {
            throw new ProtocolException("Polling is required when reliable messaging is enabled.");
        }

        if (_serverPoller != null)
        {
            _serverPoller.stopPolling();
        }
    }

    public SharedDocumentRegistry getSharedDocumentRegistry()
    {
        // Returns the communicator held by the request service rather than this class's own field.
        return _netService._serverCommunicator;
    }

    /**
     * Order matters: push is opened first, then the poller is created, then it may be started. For
     * example, with interval 0 and polling enabled at startup, no poller exists, startPolling
     * throws IllegalArgumentException, and the outer catch only prints it.
     */
    public void configAvailable(SessionConfig sessionConfig)
    {
        _sessionConfig = sessionConfig;
        try
        {
            //Check to see at application startup if we are to open
            // the push connection immediately or if the user
            //must open it manually
            if (sessionConfig.isPushConnectionEnabledAtStartup())
            {                               
                try
                {
                    openPushConnection();
                }
                catch (Exception pushEx)
                {
                    pushEx.printStackTrace();
                }
            }

            //If the polling interval is greater than 0 then we instantiate a server poller
            // object. A server poller object will not start polling until
            // startPolling() is called.
            if (sessionConfig.getPollingInterval() > 0)
            {
                _serverPoller =
                    new ServerPoller(sessionConfig.getPollingInterval(),
                    sessionConfig.isReliableMessagingEnabled(), this, _serverCommunicator);
            }
            // If the application is to poll immediately, 
            // then get the poller to start polling           
            if (sessionConfig.isPollingEnabledAtStartup())                
            {     
                startPolling();
            }            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
       
    protected HttpRequest constructProtocolRequest(int type, Object[] argsObject)
    {
        return constructProtocolRequest(type, argsObject, false);
    }

    /**
     * setCommandType must come before constructProtocolBytes so the bytes carry the chosen
     * command.
     */
    private HttpRequest constructProtocolRequest(int type, Object[] argsObject, boolean polling)
    {
        setCommandType(type, argsObject);

        HttpRequest httpRequest = HttpFactory.newRequestInstance();
        httpRequest.setUri(_protocolUri);
        httpRequest.setContent(_serverCommunicator.constructProtocolBytes(polling));

        return httpRequest;
    }

    /**
     * The ping types expect a String at argsObject[0]; any unknown type leaves the communicator
     * unchanged and still yields a request.
     */
    private void setCommandType(int type, Object[] argsObject)
    {
        switch (type)
        {
            case COMMAND_PING_TYPE:
                _serverCommunicator.ping((String)argsObject[0]);
                break;

            case COMMAND_PING_REPLY_TYPE:
                _serverCommunicator.pingReply((String)argsObject[0]);
                break;
            
            case COMMAND_CLOSE_PUSH_CONNECTION_TYPE:
                _serverCommunicator.closePushConnection();
                break;

            case COMMAND_EXIT_SESSION_TYPE:
                _serverCommunicator.exitSession();
                break;
                
            case COMMAND_CLOSE_PUSH_AND_EXIT_SESSION_TYPE:
                _serverCommunicator.closePushConnection();
                _serverCommunicator.exitSession();
                break;               
            default:
        }
    }  

      
    /**
     * The push manager handles failover before the communicator does.
     */
    public void handleSessionFailedover()
    {
        _pushConnectionManager.handleFailover();
        _serverCommunicator.handleSessionFailover();
    }

    
    /**
     * Polling stops and push is unloaded before the session exit. The exit runs on its own thread
     * so removal does not wait on the network, and exitSession catches its own exceptions.
     */
    public void removedFromContainer()
    {
        _log.debug("Cleanup called.");
        
        if(_serverPoller!=null)
            _serverPoller.stopPolling();
            
        if(_log.isDebug())
        {
            _log.debug("removedFromContainer");
        }

        if (_pushConnectionManager != null)
        {
            // Stop the push connection manager from processing any more responses
            _pushConnectionManager.unload();
        }

        if(_serverCommunicator.isSessionActive())
        {
            Runnable r = new Runnable()
            {
                public void run()
                {
                    exitSession(_netService._startPage);
                }
            };
            new Thread(r).start();
        }
    }

    public void addedToContainer()
    {

        if(_log.isDebug())
        {
            _log.debug(getClass().getName() + " added to container");
        }
    }
    
    private long getClientConnectionTimeout()
    {
        return _clientConnectionTimeout;
    }

    /**
     * Unloads the current push manager and replaces it with a fresh one that it tries to open. If
     * opening fails, the failure is logged at level 4 and the new, unopened manager stays in
     * place.
     */
    private synchronized void recoverFromPollingFailure()
    {
        if(_log.isDebug())
        {
            _log.debug("recoverFromPollingFailure");
        }

        if (_pushConnectionManager != null)
        {
            _pushConnectionManager.unload();
            try
            {
                _pushConnectionManager = new PushConnectionManager(this, _netServiceInfo);
                _pushConnectionManager.openPushConnection();
            }
            catch (Exception ex)
            {
                _log.log((short) 4, "Unable to re-open push connection.", ex);
            }
        }
    }
    
    /**
     * Background loop that sleeps for the interval, polls, tracks the time of the last success
     * against the client connection timeout, and reports each outcome to the service's polling
     * listeners.
     */
    public static class ServerPoller implements Runnable
    {
        private long _pollInterval = 0;
        private SynchronizationServiceImpl _synchService;
        private boolean _pollingActive = false;
        private boolean isReliableMessage = false;
        private Thread _pollingThread;
        private String _threadName;
        private ServerCommunicator _serverCommunicator;
        /**
         * Set after a failed poll, so the next successful poll also notifies the push manager.
         */
        boolean isPollingFailure = false;

        /**
        * Constructs a new ServerPoller.
        * @param pollInterval a value greater than 0 which indicates in milliseconds how often to poll the server
        * @param isReliableMessage indicates whether or not reliable messaging is enabled
        * @param synchService a SynchronizationServiceImpl to perform the actual SynchronizationService poll
        * @param serverCommunicator the communicator used to check whether the session is active
        */
        public ServerPoller(long pollInterval, boolean isReliableMessage,
                            SynchronizationServiceImpl synchService, ServerCommunicator serverCommunicator)
        {
            _pollInterval = pollInterval;
            this.isReliableMessage = isReliableMessage;
            _synchService = synchService;
            _serverCommunicator = serverCommunicator;                
            // For example, 5000 gives "Client polling thread: (5000 ms)".
            _threadName = "Client polling thread: (" + _pollInterval + " ms)";
        }

        /**
        * Stops the polling thread.
        */
        public synchronized void stopPolling()
        {
            if (_pollingThread != null)
            {
                // Clearing the flag before interrupting makes the sleeping thread treat the
                // InterruptedException as expected and leave the loop.
                _pollingActive = false;                
                _pollingThread.interrupt();
                _pollingThread = null;
            }
        }
        /**
         * Indicates whether or not the client will poll the server.
         * @return true if polling is currently active.
         */
         public synchronized boolean isPolling()
         {
            return _pollingActive;
         }

        /**
        * Begin polling the server.
        */
        public synchronized void startPolling()
        {
            // At most one thread runs at a time; run's finally block clears the reference so
            // polling can be started again later.
            if (_pollingThread == null)
            {
                _pollingThread = new Thread(this, _threadName);
                // The log provider registered for this thread is removed in run's finally block.
                LogFactory.addLogProvider(_pollingThread, _synchService._netServiceInfo.getLogProvider());
                _pollingThread.start();
            }
        }
          

        /**
        * Polling Mechanism to keep the client and server in synch
        */
        private void poll() throws NetServiceException
        {
            // Stop polling once the session is no longer active.
            if (!_serverCommunicator.isSessionActive())
            {
                // When called from the polling thread, this interrupts itself and clears the flag,
                // so the loop ends after this iteration.
                stopPolling();
            }
            else if (_pollingActive)
            {
                // Skips the request if polling was stopped during the sleep.
                _synchService.synchronize(true);
            }
        }
        /**
        * Main polling loop
        */
        public void run()
        {
            // Set here and not in startPolling, so isPolling reports false until the thread has
            // actually begun.
            _pollingActive = true;
            
            // The last time we had a successful poll
            long lastSuccessfullPolling = -1;

            long clientConnectionTimeout = _synchService.getClientConnectionTimeout();
            boolean pollingRequestTimedOut = false;
            try
            {
                // The loop continues while polling is active and either no timeout has occurred or
                // reliable messaging is on. With reliable messaging, polling goes on after a
                // timeout, and each later failure is again reported as timed out until a poll
                // succeeds.
                do
                {
                    try
                    {
                        // The first request goes out one full interval after the thread starts.
                        Thread.sleep(_pollInterval);
                    }
                    catch (InterruptedException ie)
                    {
                        // An interrupt is expected when polling has been stopped;
                        // otherwise pass it on.
                        if (_pollingActive)
                        {
                            // Rethrowing reaches the outer catch, which prints the exception and
                            // ends the thread through finally.
                            throw ie;
                        }
                    }
    
                    try
                    {
                        poll();
                        // The push connection manager is null when push is not supported.
                        if (isPollingFailure && _synchService._pushConnectionManager != null)
                        {
                            // Runs on a success that follows a failure, as well as on each
                            // failure.
                            _synchService._pushConnectionManager.notifyPushConnectionException();
                        }
                        //The polling request was successfull
                        lastSuccessfullPolling = System.currentTimeMillis();
                        // Also resets the failure flag so the push manager is told only once per
                        // recovery.
                        isPollingFailure = false;
                        // Need to notify all listeners that a request was sent out and it was a success
                        _synchService.notifyPollingRequestSuccess();           
                    }
                    catch (NetServiceException nse)
                    {
                        if (this._synchService._pushConnectionManager != null)
                        {
                            this._synchService._pushConnectionManager.notifyPushConnectionException();
                        }
                        // The polling request was unsuccessfull

                        // If this is true, then so far we have not recieved a successfull connection
                        if (lastSuccessfullPolling == -1)
                        {
                            // With no earlier success, the timeout window starts at the first
                            // failure.
                            lastSuccessfullPolling = System.currentTimeMillis();
                        }

                        // Need to notify all listeners that a request was sent out and it was a failure
                        if ((clientConnectionTimeout <= 0) || (System.
                            currentTimeMillis() - lastSuccessfullPolling > clientConnectionTimeout))
                        {
                            // no timeout is set or it has elapsed, so this request has timed out
                            pollingRequestTimedOut = true;
                            // For example, with a timeout of 30000 and the last success at t, a
                            // failure at t+20000 is reported as not timed out, while one at
                            // t+31000 is reported as timed out; with a timeout of -1 every failure
                            // is timed out.
                            _synchService.notifyPollingRequestFailture(true, nse);           
                        }
                        else
                        {
                            // the timeout has not elapsed yet
                            _synchService.notifyPollingRequestFailture(false, nse);                              
                        }
                        // Lets the next successful poll notify the push manager.
                        isPollingFailure = true;
                    }
                }
                while (_pollingActive && (!pollingRequestTimedOut || isReliableMessage));
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                // We may have exited this loop with an
                //  exception in which case _pollingActive would be true
                _pollingThread = null;
                // The flag must be cleared here too, because leaving through the rethrown
                // interrupt skips the loop condition.
                _pollingActive = false;
                LogFactory.removeLogProvider(Thread.currentThread());
            }
        }
    } // end of public class ServerPoller    



    /**
     * Listener exceptions are swallowed so every listener is called. The set stays locked during
     * the loop, so adds and removes from other threads wait.
     */
    private void notifyPollingRequestSuccess()
    {
        synchronized(pollingRequestListeners)
        {
            Iterator it = pollingRequestListeners.iterator();
            while(it.hasNext())
            {
                try
                {
                    ((PollingRequestListener)it.next()).requestCompleted();
                }
                catch(Exception e)
                {
                    // a failing listener must not break the other listeners
                }
            }
        }
    }
        /**
         * Same locking and exception rule as the success notification; the flag tells listeners
         * whether the client connection timeout had elapsed.
         */
        private void notifyPollingRequestFailture(boolean isTimeOutFailure, NetServiceException nse)
    {
        synchronized(pollingRequestListeners)
        {
            Iterator it = pollingRequestListeners.iterator();
            while(it.hasNext())
            {
                try
                {
                    ((PollingRequestListener)it.next()).requestFailed(isTimeOutFailure, nse);
                }
                catch(Exception e)
                {
                    // a failing listener must not break the other listeners
                }
            }
        }
    }

        
    /**
     * Duplicates are skipped by equals, so each listener is notified once per poll.
     */
    public void addPollingRequestListener(PollingRequestListener l)
    {
         synchronized(pollingRequestListeners)
        {
            if(!pollingRequestListeners.contains(l))
            {
                pollingRequestListeners.add(l);
            }
        }
    }


    public void removePollingRequestListener(PollingRequestListener l)
    {
         synchronized(pollingRequestListeners)
        {
            pollingRequestListeners.remove(l);
        }
    }

  
} // end of SynchronizationServiceImpl
