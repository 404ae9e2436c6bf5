/*
 * Queues protocol commands (handle event, get resource, subscribe, create or exit session,
 * XInclude) as XML messages through the inherited MessageCollector, and turns the queue into UTF-8
 * protocol bytes. Each protocol request is sent together with a document request as one two-part
 * multipart request, following up to five redirects. Session state is kept here: activity and the
 * last request time, listener notification on timeout, rejection and failover, and
 * acknowledgements of reliable messages that go out before each exchange. The synchronized
 * construction methods share the instance lock, and the sending path can share that same lock.
 */
package com.obnonor.protocol.util;

import com.obnonor.client.net.HttpConnector;
import com.obnonor.client.net.HttpMultipartRequest;
import com.obnonor.client.net.HttpMultipartResponse;
import com.obnonor.client.net.HttpResponseMutable;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.net.impl.HttpEngineUtil;
import com.obnonor.client.net.impl.UrlPathUtil;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.RequestService;
import com.obnonor.client.netservice.extended.ServerSessionListener;
import com.obnonor.client.netservice.impl.NetServiceInfo;
import com.obnonor.client.netservice.impl.SharedDocumentRegistry;
import com.obnonor.client.netservice.impl.SynchronizerSupplier;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.protocol.ProtocolRequestCreator;
import com.obnonor.session.ClientInfo;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.UidProvider;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Protocol building and request creation run under the instance monitor, so queued messages and
 * the protocol built from them are not interleaved between threads.
 */
public class ServerCommunicator extends MessageCollector implements SharedDocumentRegistry
{
    /**
     * Dialog document fetched through the request service and processed asynchronously once a
     * timeout is accepted.
     */
    private static final String SESSION_TIMEOUT_URL = "Obnonor/errorDialogs/sessionTimeout.xml";
    
    /**
     * Stays null unless the service info asks for protocol construction to be synchronized with
     * requests; it then becomes this, so makeTwoPartRequest's synchronized block shares the
     * monitor of the synchronized construct methods.
     */
    private Object _communicationsSynchObject = null;
    /**
     * Sequence numbers start at 1; getNextSequenceNumber hands out the current value and then
     * increments it, and resetSequenceNumber restores 1.
     */
    private int _messageCounter = 1;
    /**
     * Each {0} or {1} is filled with an XmlUtils-encoded value, except create-session, whose
     * placeholder takes the ClientInfo XML markup unencoded.
     */
    private static final MessageFormat GET_RESOURCE_TAG_FORMAT = new MessageFormat("<csp:get-resource url=\"{0}\" />");
    private static final MessageFormat HANDLE_EVENT_TAG_FORMAT = new MessageFormat("<csp:handle-event url=\"{0}\" />");
    private static final MessageFormat SUBSCRIBE_TAG_FORMAT = new MessageFormat("<csp:subscribe topic=\"{0}\" />");
    private static final MessageFormat UNSUBSCRIBE_TAG_FORMAT = new MessageFormat("<csp:unsubscribe topic=\"{0}\" />");
    private static final MessageFormat CREATE_SESSION_TAG_FORMAT = new MessageFormat("<csp:create-session>{0}</csp:create-session>");
    private static final String EXIT_SESSION_TAG = "<csp:exit-session />";
    private static final MessageFormat HANDLE_XINCLUDE_TAG_FORMAT = new MessageFormat("<csp:handle-xinclude includeId=\"{0}\" url=\"{1}\" />");
    /**
     * Must also be a SynchronizerSupplier, because constructProtocol casts it without a check.
     */
    private DocumentRegistry _documentRegistry;
    
    /**
     * Null until sessionConfigAvailable sees reliable messaging enabled; until then
     * addReliableMessageToBucket drops messages.
     */
    private OutgoingReliableMessageBucket _reliableMessageBucket;
    private ReliableMessageReceiver _reliableMessageReceiver;
    /**
     * Gates reviewReliableMessages; nothing in this class sets it back to false.
     */
    private boolean _reliableMessagingEnabled = false;
    
    /**
     * Set after each response received in makeTwoPartRequest.
     */
    private long _lastRequestTime;
    /**
     * Starts true; setSessionInactive clears it and stamps _sessionInactivationTime, which
     * handleSessionTimeout uses for its two-second window.
     */
    private boolean _sessionActive = true;
    private long _sessionInactivationTime;
    private NetServiceInfo _netServiceInfo;
    private RequestService _requestService;
    
    /**
     * Duplicates, judged by equals, are refused in addSessionInvalidatedListener; each fire method
     * walks the list by index.
     */
    private Vector _serverSessionListeners = new Vector();
    
    /**
     * The session passed to the superclass comes from the same service info that supplies the
     * document registry used for DOM updates.
     */
    public ServerCommunicator(NetServiceInfo netServiceInfo, RequestService requestService)
    {
        super(netServiceInfo.getSession(), null);
        _documentRegistry = netServiceInfo.getDocumentRegistry();
        _netServiceInfo = netServiceInfo;
        _requestService = requestService;
        
        if(netServiceInfo.shouldSynchronizeProtocolConstructionWithRequest())
        {
            _communicationsSynchObject = this;
        }
    }
    
    protected final RequestService getRequestService() { return _requestService; }
    
    /**
     * The receiver is set before the flag is enabled, because reviewReliableMessages synchronizes
     * on getReceiver() and a null receiver would throw a NullPointerException there.
     */
    public void sessionConfigAvailable(SessionConfig config)
    {
        if(config.isReliableMessagingEnabled())
        {
            setReliableMessageReceiver(new ReliableMessageReceiver(config, _netServiceInfo.getDocumentRegistry()));
            
            // The message time-to-live and cache cleanup period configure the outgoing bucket that
            // addReliableMessageToBucket fills.
            long sessionTimeout = config.getMessageTimeToLive();
            long sessionCacheCleanUpPeriod = config.getCacheCleanupTaskPeriod();
            this.setBucket(new OutgoingReliableMessageBucket(sessionTimeout, sessionCacheCleanUpPeriod));
            this.enableReliableMessaging();
        }
    }
    
    public void setSessionActive() { _sessionActive = true; }
    
    public void setSessionInactive()
    {
        _sessionActive = false;
        _sessionInactivationTime = System.currentTimeMillis();
    }
    
    public long getSessionTimeoutTime()
    {
        return _sessionInactivationTime;
    }
    
    public boolean isSessionActive()
    {
        return _sessionActive;
    }
    
    public void setLastRequestTime(long time)
    {
        _lastRequestTime = time;
    }
    
    public long getLastRequestTime()
    {
        return _lastRequestTime;
    }
    
    /**
     * Adding the same listener twice has no effect, so each listener is notified once per event.
     */
    public void addSessionInvalidatedListener(ServerSessionListener listener)
    {
        if(!_serverSessionListeners.contains(listener))
        {
            _serverSessionListeners.addElement(listener);
        }
    }

    public void removeSessionInvalidatedListener(ServerSessionListener listener)
    {
        _serverSessionListeners.removeElement(listener);
    }    
    
    private void fireSessionInvalidated()
    {
        for(int i=0; i<_serverSessionListeners.size(); i++)
        {
           ((ServerSessionListener)_serverSessionListeners.elementAt(i)).onSessionInvalidation();
        }
    }
    
    private void fireSessionRejected()
    {
        for(int i=0; i<_serverSessionListeners.size(); i++)
        {
            ((ServerSessionListener)_serverSessionListeners.elementAt(i)).onSessionRejected();
        }
    }

    /**
     * Listeners are told first; the rejection dialog is then fetched and processed asynchronously,
     * and any failure is only printed, never propagated to the caller.
     */
    public void handleSessionRejected()
    {
        fireSessionRejected();
        
        try
        {
            HttpResponse response = _requestService.retrieve("Obnonor/errorDialogs/sessionRejected.xml");
            _netServiceInfo.getResponseProcessor().processResponseAsynchronously(response);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Only notifies listeners; session state and the push connection stay as they are.
     */
    public void handleSessionFailover()
    {
        for(int i=0; i<_serverSessionListeners.size(); i++)
        {
            ((ServerSessionListener)_serverSessionListeners.elementAt(i)).onSessionFailover();
        }
    }
    
    
    /**
     * Ignores repeated timeouts within two seconds of the session becoming
     * inactive, notifies listeners and shows the session timeout dialog.
     */
    public void handleSessionTimeout()
    {
    	// With the session inactive, a call 1500 ms after inactivation returns here, while one
    	// 2500 ms after goes on and notifies listeners again.
    	if( !isSessionActive()
            && (System.currentTimeMillis() - getSessionTimeoutTime()) <= (2*1000) ) return;
    	
    	fireSessionInvalidated();
    	
    	// When dialogs are not allowed, listeners have been notified but the session stays active
    	// and the push connection stays open.
    	if( ! _netServiceInfo.isTimeoutDialogAllowed() ) return;
        
        try
        {
            HttpResponse response = _requestService.retrieve(SESSION_TIMEOUT_URL);
            _netServiceInfo.getResponseProcessor().processResponseAsynchronously(response);
            // Marked inactive only after the dialog was retrieved and handed off; if retrieve
            // throws, the session stays active and a later timeout repeats the whole sequence.
            setSessionInactive();
            closePushConnection();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void setReliableMessageReceiver(ReliableMessageReceiver reliableMessageReceiver)
    {
        _reliableMessageReceiver = reliableMessageReceiver;
    }
    
    public void enableReliableMessaging()
    {
        _reliableMessagingEnabled = true;
    }
    
    /**
     * Acknowledges the highest message received in order, then requests resends for gaps;
     * makeTwoPartRequest calls it before each exchange so the acks and naks go out with that
     * protocol.
     */
    private void reviewReliableMessages()
    {
        if(_reliableMessagingEnabled)
        {
            // Locking the receiver keeps the read, compare and update of the last ack id from
            // interleaving with other code that locks the receiver.
            synchronized(this.getReceiver())
            {
                int lastAckIdSentToServer = this.getReceiver().getLastAckIdSentToServer();
                int expectedMessageId = this.getReceiver().getExpectedMessageId();
                // Example: expected id 8 and last ack 5 gives ack 7 and records 7; if the last ack
                // is already 7, nothing is sent.
                if(lastAckIdSentToServer < expectedMessageId - 1)
                {
                    int ackId = expectedMessageId - 1;
                    this.ackMessage(ackId);
                    this.getReceiver().setLastAckIdSentToServer(ackId);
                }
            }
            
            // Keys are the first missing id and values the last; the range {3 to 3} sends one nak,
            // while {5 to 7} sends a single ranged nak. A null table means there is nothing to
            // request.
            Hashtable nakRanges= this.getReceiver().getNakRanges();
    
            if(nakRanges != null)
            {
                Enumeration keys = nakRanges.keys();
    
                while(keys.hasMoreElements())
                {
                     Integer firstElement = (Integer)keys.nextElement();
                     Integer lastElement = (Integer)nakRanges.get(firstElement);
                     
                     if(firstElement.intValue() == lastElement.intValue())
                     {
                         this.nakMessage(firstElement);
                     }
                     else
                     {
                         this.nakMessages(firstElement, lastElement);
                     }
                }
            }
        }
    
    }
    
    public void setBucket(OutgoingReliableMessageBucket bucket)
    {
        _reliableMessageBucket = bucket;
    }
    
    /**
     * "UTF8" is a charset name that Java accepts; the platform default encoding is used only if it
     * is rejected.
     */
    public byte[] constructEmptyPushProtocolBytes()
    {
        String protocol = constructSingletonOpenPush();
        byte[] protocolBytes = null;
    
        try
        {
            protocolBytes = protocol.getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            protocolBytes = protocol.getBytes();
        }
    
        return protocolBytes;
    }

    /**
     * Holds only an open-push-connection command and leaves the queued messages untouched; without
     * a session id the plain tags are written, otherwise the inherited formats carry the id.
     */
    private String constructSingletonOpenPush()
    {
        StringBuffer protocol = new StringBuffer();
    
        if (_session.getSessionId() == null)
        {
            protocol.append("<protocol>");
        }
        else
        {
            protocol.append(PROTOCOL_START_TAG_FORMAT.format(new String[] { _session.getSessionId() }));
        }
    
        if (_session.getSessionId() == null)
        {
            protocol.append("<csp:command-list xmlns:csp=\"http://obnonor.com/protocol\">");
        }
        else
        {
            protocol.append(COMMAND_LIST_START_TAG_FORMAT.format(new String[] { XmlUtils.encode(_session.getSessionId()) }));
        }
    
        protocol.append("<csp:open-push-connection/>");
        protocol.append("</csp:command-list>");
        protocol.append("</protocol>");
    
        return protocol.toString();
    }
    
    public synchronized String constructProtocol()
    {
        return constructProtocol(false);
    }
    
    /**
     * Pending synchronizer updates are flushed into DOM-update messages before the superclass
     * builds the protocol. They are skipped only when the polling-request-without-dom parameter is
     * exactly "true" and forceSingleSession is true; either one alone still flushes.
     */
    private synchronized String constructProtocol(boolean forceSingleSession)
    {
        Vector synchronizers = ((SynchronizerSupplier)_documentRegistry).getSynchronizers();

        String requestProp = _netServiceInfo.getParameter("polling-request-without-dom");

        boolean pollingRequestWithoutDom = false;        

        if ((requestProp!=null) && requestProp.equals("true")) 
            pollingRequestWithoutDom = true;

        if ((!(pollingRequestWithoutDom && forceSingleSession)))
        {        
            for (int i=0; i<synchronizers.size(); i++)
            {
                ThreadBasedSynchronizer synchronizer = (ThreadBasedSynchronizer)synchronizers.elementAt(i);
                String docName = synchronizer.getDocumentName();
                String updates = synchronizer.getAsUpdatesString();
                // A null updates string means the synchronizer has nothing to send; a null
                // document name routes the updates to the UI DOM instead of a named document.
                if(updates != null)
                {
                    if(docName == null)
                    {
                        updateUiDom(updates);    
                    }
                    else
                    {
                        updateDocumentDom(docName, updates);
                    }
                }
            }
        }

        return super.constructProtocol();
    }
    
    
    public synchronized byte[] constructProtocolBytes()
    {
        return constructProtocolBytes(false);
    }
    
    /**
     * The flag is passed on as forceSingleSession, so only callers that pass true can skip the DOM
     * flush.
     */
    public synchronized byte[] constructProtocolBytes(boolean pollingRequest)
    {
        String protocol = constructProtocol(pollingRequest);
        byte[] protocolBytes = null;
    
        try
        {
            protocolBytes = protocol.getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            protocolBytes = protocol.getBytes();
        }
    
        return protocolBytes;
    }
    
    protected int getNextSequenceNumber()
    {
    	return _messageCounter++;
    }
    
    /**
     * Stored under the boxed sequence id; nothing is kept when reliable messaging was never
     * configured.
     */
    protected void addReliableMessageToBucket(int id, String reliableMessage)
    {
        if(_reliableMessageBucket != null)
        {
            _reliableMessageBucket.addMessage(reliableMessage, new Integer(id));
        }
    }
       
    public synchronized void resetSequenceNumber()
    {
       _messageCounter = 1;
    }    
      
    /**
     * The URL can change on redirect, so createProtocolRequest always rebuilds the handle-event
     * message from the current value.
     */
    public ProtocolRequestCreator createHandleEventRequestCreator(final String url, final URL serverUrl)
    {
        return new ProtocolRequestCreator()
        {
            String _url = url;
            URL _serverUrl = serverUrl;
            public HttpRequest createProtocolRequest()
            {
                return ServerCommunicator.this.createHandleEventRequest(_url);
            }
    
            public boolean hasUserRequestPart()
            {
                return true;
            }
    
            public boolean handleRedirect(String newLocation)
            {
                // An absolute redirect is accepted only when it starts, ignoring case, with the
                // server's scheme followed by "://" and its host; a location on another host
                // returns false, and makeTwoPartRequest then returns the redirect response itself.
                // Relative locations, or an unknown server URL, are always accepted.
                if(UrlPathUtil.isFullyFormattedUrl(newLocation) && _serverUrl != null)
                {
                    String modServerUrl = new StringBuffer().append(_serverUrl.getProtocol()).append("://").append(_serverUrl.getHost()).toString();
                    if(!newLocation.toLowerCase().startsWith(modServerUrl.toLowerCase())) return false;
                }
                
                _url = newLocation;
                return true;
            }
        };
    }

    /**
     * Every redirect location is accepted without checking its host.
     */
    public ProtocolRequestCreator createGetResourceRequestCreator(final String url)
    {
        return new ProtocolRequestCreator()
        {
            String _url = url;
            
            public HttpRequest createProtocolRequest()
            {
                return ServerCommunicator.this.createGetResourceRequest(_url);
            }
    
            public boolean hasUserRequestPart()
            {
                return true;
            }
    
            public boolean handleRedirect(String newLocation)
            {
                _url = newLocation;
                
                return true;
            }
        };
    }
    
    /**
     * A null handleCodeBaseUrl yields a request with only the create-session command; after a
     * redirect the new location is used as the handle-event URL.
     */
    public ProtocolRequestCreator createCreateSessionRequestCreator(final ClientInfo clientInfo, final String handleCodeBaseUrl)
    {
        return new ProtocolRequestCreator()
        {
            String _url = handleCodeBaseUrl;
            
            public HttpRequest createProtocolRequest()
            {
                return ServerCommunicator.this.createCreateSessionRequest(clientInfo, _url);
            }
    
            public boolean hasUserRequestPart()
            {
                return true;
            }
    
            public boolean handleRedirect(String newLocation)
            {
               _url = newLocation;
               
               return true;
            }
        };
    }
    
    
    /**
     * The include id stays fixed, while the URL follows redirects.
     */
    public ProtocolRequestCreator createHandleXIncludeRequestCreator(final String includeId, final String href)
    {
        return new ProtocolRequestCreator()
        {
            String _url = href;
            
            public HttpRequest createProtocolRequest()
            {
                return ServerCommunicator.this.createHandleXIncludeRequest(includeId, _url);
            }
    
            public boolean hasUserRequestPart()
            {
                return true;
            }
    
            public boolean handleRedirect(String newLocation)
            {
                _url = newLocation;
                
                return true;
            }
        };
    }
   
    
        
    /**
     * Order matters: the request is created, the handle-event message is queued, and only then are
     * the protocol bytes built, so the message goes into this request's content. A URL served from
     * the classpath returns null and queues nothing.
     */
    public synchronized HttpRequest createHandleEventRequest(String url)
    {
        if(url != null && _netServiceInfo.shouldGetFromClasspath(url)) return null;
        
        HttpRequest protocolRequest = createProtocolRequest();
        handleEvent(getRelativeUrl(url));
        addProtocolContent(protocolRequest);
        
        return protocolRequest;
    }    
    
    /**
     * A request is built only when the URL is non-null, fully formatted, the server URL is known,
     * and the URL does not start with the server's scheme and host. Every other case, including a
     * classpath URL, returns null with nothing queued.
     */
    public synchronized HttpRequest createGetResourceRequest(String url)
    {
        if(url != null && _netServiceInfo.shouldGetFromClasspath(url)) return null;
        
        if (url != null &&
            UrlPathUtil.isFullyFormattedUrl(url) &&
            _netServiceInfo.getServerUrl() != null &&
            !url.toLowerCase()
               .startsWith(new StringBuffer().append(_netServiceInfo.getServerUrl().getProtocol()).append("://")
                    .append(_netServiceInfo.getServerUrl().getHost()).toString().toLowerCase()))
        {        
            HttpRequest protocolRequest = createProtocolRequest();
            getResource(getRelativeUrl(url));
            addProtocolContent(protocolRequest);
            
            return protocolRequest;
        }
        
        return null;
    }    
    
    /**
     * create-session is queued first; with a handle-event URL the request comes from
     * createHandleEventRequest, whose protocol bytes then carry both commands.
     */
    public synchronized HttpRequest createCreateSessionRequest(ClientInfo clientInfo, String handleEventUrlForCodebaseHandler)
    {
        createSession(clientInfo);
            
        if(handleEventUrlForCodebaseHandler != null)
        {
            return createHandleEventRequest(handleEventUrlForCodebaseHandler);
        }
        
        HttpRequest protocolRequest = createProtocolRequest();
        addProtocolContent(protocolRequest);
        
        return protocolRequest;
    }  
    
    /**
     * A null URL returns null, because there is no include to resolve.
     */
    public synchronized HttpRequest createHandleXIncludeRequest(String includeId, String url)
    {
        if(url != null && _netServiceInfo.shouldGetFromClasspath(url)) return null;

        if(url != null)
        {
            HttpRequest protocolRequest = createProtocolRequest();
            handleXinclude(includeId, getRelativeUrl(url));
            addProtocolContent(protocolRequest);
            
            return protocolRequest;
        }

        return null;
    }  
     
    /**
     * handle-event, get-resource, exit-session and XInclude commands go through the
     * post-DOM-change queue; subscribe and unsubscribe use the plain queue and create-session the
     * pre-DOM-change queue.
     */
    public synchronized void handleEvent(String url)
    {
        addPostDomChangeMessage(HANDLE_EVENT_TAG_FORMAT.format(new String[] {XmlUtils.encode(url)}));
    }
    
    public synchronized void getResource(String url)
    {
        addPostDomChangeMessage(GET_RESOURCE_TAG_FORMAT.format(new String[] {XmlUtils.encode(url)}));
    }
    
    public synchronized void subscribe(String topic)
    {
        addMessage(SUBSCRIBE_TAG_FORMAT.format(new String[] {XmlUtils.encode(topic)}));
    }
    
    public synchronized void unsubscribe(String topic)
    {
        addMessage(UNSUBSCRIBE_TAG_FORMAT.format(new String[] {XmlUtils.encode(topic)}));
    }
    
    public synchronized void createSession(ClientInfo clientInfo)
    {
        addPreDomChangeMessage(CREATE_SESSION_TAG_FORMAT.format(new String[] {clientInfo.toXml()}));
    }
    
    public synchronized void exitSession()
    {
        addPostDomChangeMessage(EXIT_SESSION_TAG);
    }
        
    /**
     * The fixed "server" string is passed to the inherited registerDocument together with the
     * document.
     */
    public synchronized void registerDocumentForServer(String documentName, Document document)
    {
        registerDocument(documentName, "server", document);
    }
    
    public synchronized void handleXinclude(String includeId, String url)
    {
        addPostDomChangeMessage(HANDLE_XINCLUDE_TAG_FORMAT.format(new String[] {XmlUtils.encode(includeId), XmlUtils.encode(url)}));
    }
    
    
    public OutgoingReliableMessageBucket getBucket()
    {
        return _reliableMessageBucket;
    }
    
    public ReliableMessageReceiver getReceiver()
    {
        return _reliableMessageReceiver;
    }
    
    /**
     * The multipart request is addressed to the protocol request's URI, and a fresh UidProvider id
     * is used as the part boundary. The protocol part is added before the document part.
     */
    public HttpMultipartRequest createTwoPartRequest(HttpRequest documentRequest, HttpRequest protocolRequest)
    {
        HttpMultipartRequest twoPartRequest = HttpFactory.newMultipartRequestInstance();
        
        String uri = protocolRequest.getUri();
        twoPartRequest.setUri(uri);
        
        
        String boundary = UidProvider.createId();
        twoPartRequest.setHeader("Content-Type","multipart/mixed; boundary=" + boundary);
        
        // The session id header is sent only when configured and once the session has an id.
        if(_netServiceInfo.shouldSendSessionIdAsHeader())
        {
            String sessionId = _session.getSessionId();
            if(sessionId != null)
            {
                twoPartRequest.setHeader("X-NXSESSIONID", sessionId);
            }
        }
        
        
        twoPartRequest.addPart(protocolRequest);
        twoPartRequest.addPart(documentRequest);
        
        return twoPartRequest;
    }
    
    /**
     * Returns null without any network traffic if the session is inactive, after running the
     * timeout handling. Otherwise it sends one exchange and follows redirects while the creator
     * wants its user part resent, rebuilding the protocol for each attempt.
     */
    public HttpMultipartResponse makeTwoPartRequest(HttpRequest requestToMake, ProtocolRequestCreator creator) throws NetServiceException
    {
        HttpConnector httpClient = _netServiceInfo.getHttpClient();
    
        String requestUrl = requestToMake.getUri();
        
        if(!isSessionActive()) 
        {
            handleSessionTimeout();
            return null;
        }
        
        reviewReliableMessages();
        
        HttpRequest protocolRequest = null;
        int redirectCount = 0;
        HttpMultipartResponse multipartResponse = null;
        
        // Without a shared sync object this locks a fresh Object, so concurrent calls are not
        // excluded from each other.
        synchronized(this.getSyncObject())
        {
            protocolRequest = creator.createProtocolRequest();
            
            while(true)
            {
                HttpResponse httpResponse = null;
                HttpMultipartRequest twoPartRequest = this.createTwoPartRequest(requestToMake, protocolRequest);
                try
                {
                    httpResponse = httpClient.get(twoPartRequest);
                }
                catch(NetServiceException e)
                {
                    // keep the server's error response on the rethrown exception
                    HttpResponse errorResponse = e.getErrorResponse();
                    // Wraps the failure with the requested URL and keeps the server's error
                    // response for the caller.
                    throw new NetServiceException("netServiceUrlError", 
                                                  new String[]{requestUrl},
                                                  e,
                                                  errorResponse);
                }
                
                ((HttpResponseMutable)httpResponse).setUri(requestToMake.getUri());
                
                // Any non-multipart reply is an error, because the protocol and document parts
                // must come back together.
                if(!(httpResponse instanceof HttpMultipartResponse))
                {
                    throw new NetServiceException("netServiceExpectedMultipartResponse", new String[]{requestUrl}, null, httpResponse);
                }
                else
                {
                    multipartResponse = (HttpMultipartResponse)httpResponse;
                }
            
                //set the specific uri for the doc request
                if(multipartResponse.getPartCount() > 0)
                {
                    HttpResponse part = multipartResponse.getPart(0);
                    ((HttpResponseMutable)part).setUri(requestToMake.getUri()); 
                }
                
                setLastRequestTime(System.currentTimeMillis());
    
                // Stops when the creator has no user part or the response is not a redirect.
                if(!creator.hasUserRequestPart() || !HttpEngineUtil.s_isRedirectMultipartResponse(multipartResponse)) break;
                
                String origUrl = requestToMake.getUri();
                String tempUrl = HttpEngineUtil.s_getRedirectLocationFromMultipartResponse(multipartResponse);
                
                // Cloned before the URI changes, so the request object passed in by the caller is
                // not the one that gets readdressed.
                requestToMake = (HttpRequest)requestToMake.clone();
                // A refused redirect returns the redirect response as is, without the two-part
                // check below.
                if(!creator.handleRedirect(tempUrl)) return multipartResponse;
                
                // Rebuilding queues the creator's command again for the new URL and builds new
                // protocol bytes.
                protocolRequest = creator.createProtocolRequest();
                requestToMake.setUri(tempUrl);
    
                // Five redirects are followed; the sixth raises the count to 6 and throws.
                if(++redirectCount > 5)
                {
                    throw new NetServiceException("netServiceRedirectCountLimit", new String[]{"5", origUrl, requestUrl});
                }
            }
        
            // A response that is not a redirect must have both a document part and a protocol
            // part.
            if(multipartResponse.getPartCount() < 2)
            {
                throw new NetServiceException("netServiceExpectedTwoPartResponse", new String[]{requestUrl}, null, multipartResponse);
            }
            
            return multipartResponse;
        }
    }
    
    /**
     * Returns the shared object when one is configured, otherwise a new object on every call.
     */
    private Object getSyncObject()
    {
        return (_communicationsSynchObject != null) ? _communicationsSynchObject : new Object();
    }
    
    /**
     * Every protocol request targets the URL from getNexelUrl, whatever URL the command names.
     */
    private synchronized HttpRequest createProtocolRequest()
    {
        HttpRequest  protocolRequest = HttpFactory.newRequestInstance();
 
        protocolRequest.setUri(_netServiceInfo.getNexelUrl());
        
        return protocolRequest;
    }
    
    /**
     * Passes no polling flag, so pending DOM updates are always flushed into these bytes.
     */
    private void addProtocolContent(HttpRequest protocolRequest)
    {
        protocolRequest.setContent(constructProtocolBytes());
    }
    
    /**
     * Relative URLs, or an unknown server URL, come back unchanged; otherwise the URL is made
     * relative to the context built from the server URL and context path.
     */
    private String getRelativeUrl(String url)
    {
        if(!UrlPathUtil.isFullyFormattedUrl(url) || _netServiceInfo.getServerUrl() == null)
        {
            return url;
        }
        
        String serverContext = UrlPathUtil.constructServerContext(_netServiceInfo.getServerUrl().toString(), _netServiceInfo.getContextPath());
        
        return UrlPathUtil.getRelativePageUrl(url, serverContext);
    }
}
