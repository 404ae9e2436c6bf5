/*
 * Desktop network service that adds retrieval policies, a single retry after session
 * renegotiation, and connection monitoring to NetServiceImpl. Retrieve calls pass through
 * overloads that supply a request and the default policy, then go to a SessionTimeoutDecorator.
 * The decorator sends through the RetrievalStrategy registered for the policy. If the session was
 * renegotiated during the call, it resends the request as a two-part multipart request, with the
 * last saved protocol request first. Messaging calls replay that saved protocol request after
 * renegotiation. A timer pings the server every 5 seconds and notifies listeners when the
 * connected state changes; unload cancels it.
 */
package com.obnonor.client.desktop.netservice;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.desktop.DesktopClientSessionImpl;
import com.obnonor.client.desktop.Logs;
import com.obnonor.client.net.HttpClient;
import com.obnonor.client.net.HttpMultipartRequest;
import com.obnonor.client.net.HttpMultipartResponse;
import com.obnonor.client.net.HttpResponseInternal;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.net.impl.UrlPathUtil;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.impl.DefaultNetServiceListenerImpl;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.client.netservice.impl.NetServiceListenerAdaptor;
import com.obnonor.client.util.InvocationParameters;
import com.obnonor.client.util.ThreadHelper;
import com.obnonor.messaging.MessageListener;
import com.obnonor.util.UidProvider;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.applet.Applet;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the client service for desktops.
 */

public class DesktopNetServiceImpl extends NetServiceImpl implements DesktopNetService
{

    // Implementation Notes: Extends the NetService class by providing additional convenience methods. DesktopNetService extends the public methods by
    // allowing for an optional RetrievalPolicy param. It also provides asynchronous versions of all supporting methods.

    private static final long   DEFAULT_POLLING_INTERVAL   = 5000;
    /**
     * Path requested with the REMOTE policy by isServerAvailable to test whether the server
     * answers.
     */
    private static final String SIMPLE_PING_REQUEST_URI    = "/Nexel/Ping";

    /**
     * Starts false and is changed only through setIsConnected by the timer task, so the first
     * successful ping fires onConnect.
     */
    private boolean             _isConnected;
    /**
     * Used by every overload that takes no policy, and by createSession.
     */
    private RetrievalPolicy     _defaultRetrievalPolicy;
    private RetrievalStrategyRegistry _retrievalStrategyRegistry;
    private Timer               _timer;
    private ConnectionNotifierTask _connectionNotifier;
    /**
     * Last protocol request saved by constructProtocolRequest; it is the first part of every retry
     * and messaging replay, and it is null until one has been saved.
     */
    private HttpRequest         _savedProtocolRequest;

    /**
     * Class objects cached on first use by executeAsynchronously to describe the (HttpRequest,
     * RetrievalPolicy) parameter types.
     */
    static Class                _httpRequestClass;
    static Class                _retrievalPolicyClass;


    public DesktopNetServiceImpl(RetrievalStrategyRegistry retrievalStrategyRegistry, String serverUrl, DesktopClientSessionImpl clientSession, Applet applet, ClientPanel clientPanel)
                  throws MalformedURLException
    {
        super(serverUrl, clientSession, applet, clientPanel);

        _retrievalStrategyRegistry    = retrievalStrategyRegistry;
        _defaultRetrievalPolicy       = RetrievalPolicy.LOCAL_THEN_REMOTE;
        _connectionNotifier           = new ConnectionNotifierTask(this);
        _timer                        = new java.util.Timer();

        // The first ping runs 1000 ms after construction and then every 5000 ms on the timer's own
        // thread until unload cancels the timer.
        _timer.schedule(_connectionNotifier, 1000, 5000);
        // Replaces the JVM-wide default authenticator, so any HTTP authentication challenge in the
        // process is answered through the dialog.
        Authenticator.setDefault(new BasicAuthenticator());
    }


    /**
     * Each retrieve overload ends in retrieve(HttpRequest, RetrievalPolicy), with a string turned
     * into a request and a missing policy replaced by the default.
     */
    public HttpResponse retrieve(String url) throws NetServiceException
    {
        return retrieve(createHttpRequest(url));
    }


    public HttpResponse retrieve(HttpRequest request) throws NetServiceException
    {
        return retrieve(request, _defaultRetrievalPolicy);
    }


    public HttpResponse retrieve(String url, RetrievalPolicy retrievalPolicy) throws NetServiceException
    {
        return retrieve(createHttpRequest(url), retrievalPolicy);
    }


    public HttpResponse retrieve(HttpRequest request, RetrievalPolicy retrievalPolicy) throws NetServiceException
    {
        // The request is wrapped so that it is retried once the session has been renegotiated.
        RequestType requestType  = new RetrieveRequestType();
        // The decorator sends once through the policy's strategy and retries only if the session
        // was renegotiated during that send.
        RequestType decorator    = new SessionTimeoutDecorator(requestType);

        return decorator.send(request, retrievalPolicy);
    }


    /**
     * Calls the base-class retrieve directly, bypassing the policy and the decorator added by this
     * class.
     */
    HttpResponse superRetrieve(HttpRequest request) throws NetServiceException
    {
        return super.retrieve(request);
    }


    public HttpResponse retrieveAndProcess(String url) throws NetServiceException
    {
        return retrieveAndProcess(createHttpRequest(url));
    }


    public HttpResponse retrieveAndProcess(HttpRequest request) throws NetServiceException
    {
        return retrieveAndProcess(request, _defaultRetrievalPolicy);
    }


    public HttpResponse retrieveAndProcess(String url, RetrievalPolicy retrievalPolicy) throws NetServiceException
    {
        return retrieveAndProcess(createHttpRequest(url), retrievalPolicy);
    }


    public HttpResponse retrieveAndProcess(HttpRequest request, RetrievalPolicy retrievalPolicy) throws NetServiceException
    {
        // The request is wrapped so that it is retried once the session has been renegotiated.
        RequestType requestType  = new RetrieveAndProcessRequestType();
        RequestType decorator    = new SessionTimeoutDecorator(requestType);

        return decorator.send(request, retrievalPolicy);
    }


    /**
     * Calls the base-class retrieveAndProcess directly, bypassing the policy and the decorator
     * added by this class.
     */
    HttpResponse superRetrieveAndProcess(HttpRequest request) throws NetServiceException
    {
        return super.retrieveAndProcess(request);
    }


    public void retrieveAsynchronously(String url, NetServiceListener listener)
    {
        retrieveAsynchronously(url, listener, _defaultRetrievalPolicy);
    }


    public void retrieveAsynchronously(HttpRequest request, NetServiceListener listener)
    {
        retrieveAsynchronously(request, listener, _defaultRetrievalPolicy);
    }


    public void retrieveAsynchronously(String url, NetServiceListener listener, RetrievalPolicy retrievalPolicy)
    {
        retrieveAsynchronously(createHttpRequest(url), listener, retrievalPolicy);
    }


    public void retrieveAsynchronously(HttpRequest request, NetServiceListener listener, RetrievalPolicy retrievalPolicy)
    {
        // ThreadHelper calls the method named "retrieve" that takes (HttpRequest,
        // RetrievalPolicy), so the background call still goes through the decorator. The last
        // argument names the public method in failure reports.
        executeAsynchronously("retrieve", request, retrievalPolicy, listener, "retrieveAsynchronously");
    }


    public void retrieveAndProcessAsynchronously(String url, NetServiceListener listener)
    {
        retrieveAndProcessAsynchronously(url, listener, _defaultRetrievalPolicy);
    }


    public void retrieveAndProcessAsynchronously(HttpRequest request, NetServiceListener listener)
    {
        retrieveAndProcessAsynchronously(request, listener, _defaultRetrievalPolicy);
    }


    public void retrieveAndProcessAsynchronously(String url, NetServiceListener listener, RetrievalPolicy retrievalPolicy)
    {
        retrieveAndProcessAsynchronously(createHttpRequest(url), listener, retrievalPolicy);
    }


    public void retrieveAndProcessAsynchronously(HttpRequest request, NetServiceListener listener, RetrievalPolicy retrievalPolicy)
    {
        executeAsynchronously("retrieveAndProcess", request, retrievalPolicy, listener, "retrieveAndProcessAsynchronously");
    }


    public void setDefaultRetrievalPolicy(RetrievalPolicy retrievalPolicy)
    {
        _defaultRetrievalPolicy = retrievalPolicy;
    }


    public boolean isConnected()
    {
        return _isConnected;
    }


    public void addConnectionListener(ConnectionListener connectionListener)
    {
        _connectionNotifier.addConnectionListener(connectionListener);
    }


    public boolean removeConnectionListener(ConnectionListener connectionListener)
    {
        return _connectionNotifier.removeConnectionListener(connectionListener);
    }


    public void publish(String topic, XmlSerializable content) throws NetServiceException
    {
        super.publish(topic, content);
        // The base-class publish runs first. Only afterwards is the renegotiation flag checked and
        // the saved protocol request replayed, and the same pattern holds for each messaging
        // method below.
        handleMessagingSessionTimeout(COMMAND_PUBLISH_XMLSERIALIZABLE_TYPE, new Object[]{topic, content});
    }


    public void publish(String topic, Serializable content) throws NetServiceException
    {
        super.publish(topic, content);
        handleMessagingSessionTimeout(COMMAND_PUBLISH_SERIALIZABLE_TYPE, new Object[]{topic, content});
    }


    public void publish(String topic, Element content) throws NetServiceException
    {
        super.publish(topic, content);
        handleMessagingSessionTimeout(COMMAND_PUBLISH_ELEMENT_TYPE, new Object[]{topic, content});
    }


    public void publish(String topic, Document content) throws NetServiceException
    {
        super.publish(topic, content);
        handleMessagingSessionTimeout(COMMAND_PUBLISH_DOCUMENT_TYPE, new Object[]{topic, content});
    }


    public void publish(String topic, byte[] content) throws NetServiceException
    {
        super.publish(topic, content);
        handleMessagingSessionTimeout(COMMAND_PUBLISH_BYTE_ARRAY_TYPE, new Object[]{topic, content});
    }


    public void publish(String topic, String content) throws NetServiceException
    {
        super.publish(topic, content);
        handleMessagingSessionTimeout(COMMAND_PUBLISH_UTF8_STRING_TYPE, new Object[]{topic, content});
    }


    public void subscribe(String topic, MessageListener listener) throws NetServiceException
    {
        super.subscribe(topic, listener);
        handleMessagingSessionTimeout(COMMAND_SUBSCRIBE_TYPE, new Object[]{topic});
    }


    public void subscribe(String[] topics, MessageListener listener) throws NetServiceException
    {
        super.subscribe(topics, listener);
        handleMessagingSessionTimeout(COMMAND_SUBSCRIBE_TYPE, new Object[]{topics});
    }


    public void unsubscribe(String topic) throws NetServiceException
    {
        super.unsubscribe(topic);
        handleMessagingSessionTimeout(COMMAND_UNSUBSCRIBE_TYPE, new Object[]{topic});
    }


    public void unsubscribe(String topic, MessageListener listener) throws NetServiceException
    {
        super.unsubscribe(topic, listener);
        handleMessagingSessionTimeout(COMMAND_UNSUBSCRIBE_TYPE, new Object[]{topic});
    }


    public void synchronize() throws NetServiceException
    {
        super.synchronize();

        // A fresh ping id is generated for each synchronize call.
        String pingId = getNewPingId();

        handleMessagingSessionTimeout(COMMAND_PING_TYPE, new Object[]{pingId});
    }


    /** 
     * Posts the client information and then retrieves and processes the start page.
     * 
     * @param startPage
     * 
     * @throws NetServiceException if there is a transport error
     */
    public void createSession(String startPage) throws NetServiceException
    {
        // postClientInfo logs and swallows its own failure, so the start page is still requested
        // even if posting the client information failed.
        postClientInfo();

        HttpRequest request = createHttpRequest(startPage);

        // The strategy is called directly rather than through SessionTimeoutDecorator, so no
        // renegotiation retry happens here.
        getRetrievalStrategy(_defaultRetrievalPolicy).retrieveAndProcess(request);
    }


    public void postClientInfo()
    {
        try
        {
            createSessionWithoutStartPage();
        }
        catch (NetServiceException ex)
        {
            Logs.getDefaultLog().exception("Unable to Post Client Information", ex);
        }
    }


    public void unload()
    {
        super.unload();
        // Cancelling stops any further pings; a ping already running finishes.
        _timer.cancel();
    }


    /**
     * Always returns the base-class request. It also becomes the saved request for later retries
     * unless the command creates a session or the current thread has failover info. In those two
     * cases the earlier saved request is kept.
     */
    protected HttpRequest constructProtocolRequest(HttpRequest request, ClientSessionImpl clientSession, int commandType, Object[] args)
    {
        HttpRequest local = super.constructProtocolRequest(request, clientSession, commandType, args);

        if (!isCreateSessionCommandType(commandType) &&!isSessionFailoverInfo())
        {
            _savedProtocolRequest = local;
        }
        else
        {
            return local;
        }

        return _savedProtocolRequest;
    }


    void setIsConnected(boolean state)
    {
        _isConnected = state;
    }


    private RetrievalStrategy getRetrievalStrategy(RetrievalPolicy retrievalPolicy)
    {
        return _retrievalStrategyRegistry.getRetrievalStrategy(retrievalPolicy);
    }


    private boolean isServerAvailable()
    {
        try
        {
            // Any exception from building or sending the ping counts as unavailable. REMOTE forces
            // a network request, so a locally stored copy cannot report the server as up.
            HttpRequest request = createHttpRequest(DesktopNetServiceImpl.SIMPLE_PING_REQUEST_URI);

            getRetrievalStrategy(RetrievalPolicy.REMOTE).retrieve(request);

            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }


    private boolean wasSessionRenegotiated()
    {
        DesktopClientSessionImpl session = (DesktopClientSessionImpl) getSession();

        // A missing session counts as not renegotiated. Callers reset the flag only after this
        // returned true, so the session exists when they do.
        return session != null && session.wasSessionRenegotiated();
    }


    private void resetWasSessionRenegotiated()
    {
        DesktopClientSessionImpl session = (DesktopClientSessionImpl) getSession();

        session.resetWasSessionRenegotiated();
    }


    /** 
     * Resends the saved protocol request together with the given request.
     * 
     * @param request
     * 
     * @return the multipart response
     * 
     * @throws NetServiceException if there is a transport error
     */
    private HttpMultipartResponse retryRequest(HttpRequest request) throws NetServiceException
    {
        try
        {
            // Any failure is rewrapped as a NetServiceException that keeps only the message.
            return makeTwoPartRequest(_savedProtocolRequest, request);
        }
        catch (Exception ex)
        {
            throw new NetServiceException(ex.getMessage());
        }
    }


    private boolean isCreateSessionCommandType(int commandType)
    {
        return (commandType == COMMAND_CREATE_SESSION_TYPE || commandType == COMMAND_CREATE_SESSION_WITHOUT_START_PAGE_TYPE);
    }


    private boolean isSessionFailoverInfo()
    {
        DesktopClientSessionImpl clientSession = (DesktopClientSessionImpl) getSession();

        // Failover info is looked up for the calling thread, so the answer can differ between
        // threads.
        return (clientSession.getFailoverInfo(Thread.currentThread()) != null);
    }


    private String getUserAgent()
    {
        String userAgent = getClientSession().getClientInfo().getUserAgent();

        // a user agent naming the JVM detector marks a client that is not running in a browser
        boolean isBrowserClient = userAgent != null && userAgent.indexOf("com.obnonor.client.launcher.DefaultJvmDetector") == -1;

        return ((getApplet() != null && isBrowserClient) ? userAgent : null);
    }


    /** 
     * Resends the saved protocol request if the session was renegotiated.
     * 
     * @param commandType
     * @param args
     * 
     * @throws NetServiceException if there is a transport error
     */
    private void handleMessagingSessionTimeout(int commandType, Object[] args) throws NetServiceException
    {
        if (wasSessionRenegotiated())
        {
            // The flag is cleared before the resend, so the next messaging call does not replay
            // again unless another renegotiation happens.
            resetWasSessionRenegotiated();

            try
            {
                // The second part is a request for an empty URL because there is no user payload.
                // Its empty URI also skips the URI stamping in makeTwoPartRequest.
                HttpMultipartResponse response = makeTwoPartRequest(_savedProtocolRequest, createHttpRequest(""));

                getClientSession().processTwoPartResponse(response, INVOKE_WAIT);
            }
            catch (Exception ex)
            {
                throw new NetServiceException(ex.getMessage());
            }
        }
    }


    /** 
     * Sends the protocol request and the user request as one multipart request.
     * 
     * @param protocolRequest
     * @param userRequest
     * 
     * @return the multipart response
     * 
     * @throws IOException if there is a network error
     * @throws ConnectException if server cannot be contacted
     * @throws FileNotFoundException if page requested does not exist
     * @throws NetServiceException if there is a transport error
     */
    private HttpMultipartResponse makeTwoPartRequest(HttpRequest protocolRequest, HttpRequest userRequest) throws FileNotFoundException, ConnectException, IOException, NetServiceException
    {
        HttpMultipartRequest   multipartRequest = createMultipartRequest(protocolRequest, userRequest);
        HttpClient  httpClient             = createHttpClient();
        // Part 0 of the request is the protocol request and part 1 is the user request, both sent
        // to the /Nexel servlet in one round trip.
        HttpMultipartResponse response = httpClient.get(multipartRequest, null);

        // A response with fewer than two parts is rejected, e.g. one part gives "There is 1 part."
        if (response.getPartCount() < 2)
        {
            throw new NetServiceException("DesktopNetService can't resolve a multipart part response. There is " + response.getPartCount() + " part.");
        }

        // The user request's URI is stamped onto the whole response and its first part, which
        // RetrieveRequestType.retry returns. Callers then see the URL they asked for rather than
        // the servlet URL.
        String originalUri = multipartRequest.getPart(1).getUri();

        if ((originalUri != null) && (originalUri.length() > 0))
        {
            String fullyQualifiedOriginalUrl = createFullyQualifiedUrl(originalUri).toString();

            ((HttpResponseInternal) response).setUri(fullyQualifiedOriginalUrl);
            ((HttpResponseInternal) response.getPart(0)).setUri(fullyQualifiedOriginalUrl);
        }

        return response;        // This is the complete HttpMultipartResponse.
    }


    private HttpClient createHttpClient()
    {
        // A new client is built per request but shares the service's cookie manager, so session
        // cookies carry across requests.
        HttpClient httpClient = HttpFactory.newClientInstance();

        httpClient.setCookieManager(getCookieManager(), getUserAgent());

        return httpClient;
    }


    private HttpMultipartRequest createMultipartRequest(HttpRequest protocolRequest, HttpRequest userRequest)
    {
        // The servlet URL is built from the server URL, the session's application context path and
        // "/Nexel".
        String   nexelServletUri = UrlPathUtil.constructUrl(getServerUrl().toString(), getClientSession().getApplicationContextPath(), "/Nexel");
        // A fresh unique id is used as the multipart boundary for each request.
        String               contentType     = new StringBuffer().append("multipart/mixed; boundary=").append(UidProvider.createId()).toString();
        HttpMultipartRequest multipartRequest = HttpFactory.newMultipartRequestInstance();

        multipartRequest.setUri(nexelServletUri);
        multipartRequest.setHeader("Content-Type", contentType);
        multipartRequest.addPart(protocolRequest);
        multipartRequest.addPart(userRequest);

        return multipartRequest;
    }


    private void executeAsynchronously(String methodToCall, HttpRequest request, RetrievalPolicy retrievalPolicy, NetServiceListener listener, String methodCalled)
    {
        try
        {
            // A null listener is replaced before wrapping, so both the background result and a
            // failure in the catch below still reach a listener.
            if (listener == null)
            {
                listener = new DefaultNetServiceListenerImpl(getClientSession());
            }

            InvocationParameters extraParams = new InvocationParameters();

            extraParams.setListener(new NetServiceListenerAdaptor(listener, getClientSession()));
            // The parameter types select the two-argument overload by reflection; each Class is
            // loaded once and then reused.
            extraParams.setParameterTypes(new Class[]{(_httpRequestClass != null
                                ? _httpRequestClass
                                : (_httpRequestClass = loadClass("com.obnonor.client.netservice.HttpRequest"))),
                                                      (_retrievalPolicyClass != null
                                ? _retrievalPolicyClass
                                : (_retrievalPolicyClass = loadClass("com.obnonor.client.desktop.netservice.RetrievalPolicy")))});

            new ThreadHelper(this, methodToCall, new Object[]{request, retrievalPolicy}, extraParams);
        }
        catch (NoSuchMethodException ex)
        {
            // A missing method is reported through the listener under the public method's name
            // rather than thrown to the caller.
            listener.requestFailed(methodCalled, new NetServiceException(ex.getMessage(), ex));
        }
    }


    static Class loadClass(String classname)
    {
        try
        {
            // A ClassNotFoundException is turned into a NoClassDefFoundError, so callers have no
            // checked exception to handle.
            return Class.forName(classname);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    /**
     * send makes the first attempt under a policy; retry resends after session renegotiation
     * without a policy, as a multipart request.
     */
    public interface RequestType
    {
        public HttpResponse send(HttpRequest request, RetrievalPolicy retrievalPolicy) throws NetServiceException;
        public HttpResponse retry(HttpRequest request) throws NetServiceException;
    };

    public class RetrieveRequestType implements RequestType
    {
        public HttpResponse send(HttpRequest request, RetrievalPolicy retrievalPolicy) throws NetServiceException
        {
            RetrievalStrategy strategy = getRetrievalStrategy(retrievalPolicy);

            return strategy.retrieve(request);
        }

        public HttpResponse retry(HttpRequest request) throws NetServiceException
        {
            // Returns only the first part of the multipart response, without processing it.
            return retryRequest(request).getPart(0);
        }
    };

    public class RetrieveAndProcessRequestType implements RequestType
    {
        public HttpResponse send(HttpRequest request, RetrievalPolicy retrievalPolicy) throws NetServiceException
        {
            RetrievalStrategy strategy = getRetrievalStrategy(retrievalPolicy);

            return strategy.retrieveAndProcess(request);
        }

        public HttpResponse retry(HttpRequest request) throws NetServiceException
        {
            try
            {
                HttpMultipartResponse retriedResponse = retryRequest(request);

                // Both parts go through the client session for processing before the whole
                // multipart response is returned.
                getClientSession().processTwoPartResponse(retriedResponse, Boolean.TRUE);

                return retriedResponse;
            }
            catch (InvocationTargetException ex)
            {
                throw new NetServiceException(ex.getMessage());
            }
        }
    };

    /**
     * Wraps a RequestType so that a send during which the session was renegotiated is retried. The
     * retry is not checked again, so at most one retry happens per call.
     */
    public class SessionTimeoutDecorator implements RequestType
    {
        private RequestType _requestType;

        public SessionTimeoutDecorator(RequestType requestType)
        {
            _requestType = requestType;
        }

        public HttpResponse send(HttpRequest request, RetrievalPolicy retrievalPolicy) throws NetServiceException
        {
            HttpResponse response = _requestType.send(request, retrievalPolicy);

            if (wasSessionRenegotiated())
            {
                resetWasSessionRenegotiated();
                return retry(request);
            }
            return response;
        }

        public HttpResponse retry(HttpRequest request) throws NetServiceException
        {
            return _requestType.retry(request);
        }
    }

    /**
     * Timer notifier for firing connection/dis-connection events.
     */
    private static class ConnectionNotifierTask extends TimerTask
    {

        /**
         * A copy-on-write list lets listeners be added or removed from other threads while the
         * timer thread iterates over a snapshot.
         */
        private List _connectionListeners;
        private final DesktopNetServiceImpl service;


        private ConnectionNotifierTask(DesktopNetServiceImpl service)
        {
            this.service = service;
            _connectionListeners = new CopyOnWriteArrayList();
        }


        public void addConnectionListener(ConnectionListener connectionListener)
        {
            _connectionListeners.add(connectionListener);
        }


        public boolean removeConnectionListener(ConnectionListener connectionListener)
        {
            return (_connectionListeners.remove(connectionListener));
        }


        public void run()
        {
            // Listeners fire only on a change of state, e.g. pings that succeed, succeed, fail
            // give one onConnect followed by one onDisconnect.
            if (service.isServerAvailable())
            {
                notifyListenersOnConnection();
            }
            else
            {
                notifyListenersOnDisconnection();
            }
        }


        private void notifyListenersOnConnection()
        {
            if (!service.isConnected())
            {
                service.setIsConnected(true);

                Iterator itr = _connectionListeners.iterator();

                while (itr.hasNext())
                {
                    ConnectionListener listener = (ConnectionListener) itr.next();

                    listener.onConnect();
                }
            }
        }


        private void notifyListenersOnDisconnection()
        {
            if (service.isConnected())
            {
                service.setIsConnected(false);

                Iterator itr = _connectionListeners.iterator();

                while (itr.hasNext())
                {
                    ConnectionListener listener = (ConnectionListener) itr.next();

                    listener.onDisconnect();
                }
            }
        }
    }
}
