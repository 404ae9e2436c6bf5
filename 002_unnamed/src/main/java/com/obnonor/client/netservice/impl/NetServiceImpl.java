/*
 * Runs a client's traffic with its server. Most session commands and page fetches travel as one
 * two-part multipart POST: a command part built by prepareRequest through the session's
 * CspCommandSender, then a page request. sendMultipartRequest follows up to five redirects and
 * checks that two parts came back, and the batch then goes to the session or UI thread.
 * Synchronous calls have asynchronous twins that hand a reflective call to MethodPoller. The
 * shared state is the topic listener table, the polling task, the push connection, and the session
 * id that initSession stores. Every network path clears lastResponse at its start and sets it
 * again in its finally block.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.mco.AbstractMco;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetService;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.PushConnectionListener;
import com.obnonor.messaging.MessageListener;
import com.obnonor.protocol.util.CspCommandSender;
import com.obnonor.protocol.util.OrderedMessageReceiver;
import com.obnonor.session.ClientInfo;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.PlatformInfo;
import com.obnonor.util.UidProvider;
import com.obnonor.util.UrlUtils;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.applet.Applet;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.RequestFailureListener;
import unnamed.HttpResponseBuilder;
import unnamed.NetServiceCallback;
import unnamed.HttpHelper;
import unnamed.ComponentFactory;
import unnamed.HttpListener;
import unnamed.DefaultRenderer;
import unnamed.HttpService;
import unnamed.ScheduledCall;
import unnamed.ResponseBatch;
import unnamed.SessionResponseHandler;
import unnamed.MethodPoller;
import unnamed.Codec;
import unnamed.DefaultSink;
import unnamed.EntryList;
import unnamed.UrlUtils2;
import unnamed.RenderException;

/**
 * Implementation of NetService.
 */

public class NetServiceImpl extends AbstractMco implements NetService  {

  /**
   * When null, openBrowser starts an operating-system process instead of using the applet context.
   * The user agent is passed to the transport only when this is non-null.
   */
  private Applet                  applet;
  /**
   * Base of every resolved URL and of the multipart endpoint. It stays null when the constructor
   * gets a null server URL, and resolution then passes a null server part to UrlUtils2.
   */
  private URL                     serverUrl;
  private ClientSessionImpl       session;
  /**
   * Each network method clears this at its start and assigns it in finally. On success it usually
   * ends null, because the local response is only filled on error paths; on failure it holds the
   * error response, the transport's response or the batch, in that order of preference.
   */
  private HttpResponse            lastResponse;
  /**
   * Reads and writes are guarded by synchronizing on the table itself in subscribeTopics and
   * removeListener. A topic whose last listener goes away is removed, not left holding an empty
   * Vector.
   */
  private Hashtable               topicListeners = new Hashtable(); // indexed by topic string, contains Vector of MessageListeners
  /**
   * Push monitor interval in milliseconds. configurePushConnection may replace it from a panel
   * parameter and add a latency tolerance to it before handing it to the push connection.
   */
  private long                    pingInterval = 15000L;

  /**
   * When true, prepareRequest adds acknowledgements and gap naks from the push receiver to every
   * session command it builds.
   */
  private boolean                 reliableMessaging = false;
  /**
   * At most one polling task exists; setPolling creates it only when this is null and nulls it
   * again on cancel.
   */
  private MethodPoller            pollingTask = null;
  /**
   * Stamped after every multipart exchange and every redirect hop; getExtraSleepTime measures the
   * next poll from it.
   */
  private long                    lastPollTime = 0;

  /**
   * Set only when initSession receives a non-empty sessionId. terminateSession and the disconnect
   * command in closePushConnection run only while it is true.
   */
  private boolean                 sessionEstablished = false;
  private PushConnectionManager   pushConnection = new PushConnectionManager(this);
  /**
   * Created on the first openPushConnection and reused for every later connect.
   */
  private SessionResponseHandler  pushHandler;

  /**
   * Holds the EntryList given to every transport as its credential context; configureCookies also
   * seeds it with the initial cookies.
   */
  private DefaultSink             sink = new DefaultSink();
  private boolean                 allowPushUnsupported;
  private boolean                 reversePolling;

  private Log                     log = LogFactory.getLog("NetService"); 

  /**
   * Feeds nextRequestId; it is post-incremented, so the first synchronize sends id "0", the next
   * "1".
   */
  private long                    pollCounter = 0;
  /**
   * Measures only the initSession exchange, from just before the send to its return, redirects
   * included.
   */
  private long                    roundTripTime = 0;
  
  /**
   * When false and a session id is known, the id travels in the X-NXSESSIONID header on the
   * multipart and direct requests.
   */
  private boolean                 sessionIdInBody = true;
  private String                  sessionId = null; 

  /**
   * Passed as Boolean objects because the reflectively scheduled methods declare a Boolean
   * parameter, and the Class arrays built below must match it.
   */
  public static final Boolean     TRUE_FLAG  = Boolean.TRUE;
  public static final Boolean     FALSE_FLAG = Boolean.FALSE;
  /**
   * Also named in the NetServiceException that initSession throws when the exchange fails.
   */
  private String                  currentUrl; //the url for op 5
  private ClientPanel             panel;
  
  /**
   * Chooses how setRequestMethod assigns the HTTP method: resolved by HttpHelper when false,
   * defaulted to POST only if unset when true.
   */
  private boolean httpRequestMethodCompatible = false;

  /**
   * Constructor.
   */
  public NetServiceImpl(String serverUrl, ClientSessionImpl session, Applet applet, ClientPanel panel) throws MalformedURLException {
    // Defaults before the panel is read: push stays blocked in unsupported environments and
    // reverse polling is on.
    this.allowPushUnsupported = false;
    this.reversePolling = true;
    this.session = session;
    this.applet = applet;
    this.panel = panel;
    // The server URL is parsed only when given, and a malformed one propagates as
    // MalformedURLException. Reliable messaging is copied from the session config at this moment
    // only.
    if (serverUrl != null && serverUrl.length() >= 0) {
      setReliableMessaging(this.session.getSessionConfig().isReliableMessagingEnabled());
      this.serverUrl = new URL(serverUrl);
    }
    // The cookie setup runs after serverUrl is assigned because it resolves the cookie path from
    // that URL. The panel flags below all come from its parameters.
    if (panel != null) {
    // set up some of the external systems detected through the
    // panel parameters
      configureCookies(panel.getParameter("cookie"));
      String tmpflag = panel.getParameter("allowPushInUnsupportedEnvs");
      // Only the exact lowercase string "true" enables this; a missing or other value keeps the
      // default false.
      if ("true".equals(tmpflag)) {
        this.allowPushUnsupported = true;
      }
      // Exact "true" or "false" overrides; any other value, null included, leaves reverse polling
      // at its default true.
      tmpflag = panel.getParameter("reversePollingEnabled");
      if ("true".equals(tmpflag)) {
        this.reversePolling = true;
      } else if ("false".equals(tmpflag)) {
        this.reversePolling = false;
      }
      tmpflag = panel.getParameter("enableHttpRequestMethodCompatible");
      // This flag alone is compared case-insensitively, so "TRUE" also enables it.
      if ("true".equalsIgnoreCase(tmpflag)) {
        this.httpRequestMethodCompatible = true;
      }
      tmpflag = panel.getParameter("use-http-request-header-for-session-id");
      // With "true", the session id moves from the request body to a header once initSession has
      // obtained it.
      if ("true".equals(tmpflag)) {
        this.sessionIdInBody = false;
      }
      // Runs last so that the ping settings read from the panel are in place before the monitor
      // interval is set.
      configurePushConnection();
    }
  }
  
  /**
   * Open the default Web browser.
   */
  public void openBrowser(String url) throws MalformedURLException { 
    // The window target comes from the context path with '/' turned into 'x'. For example
    // "/shop/app" becomes "xshopxapp", so pages of one application share a named window.
    openBrowser(url, session.getApplicationContextPath().replace('/', 'x')); 
  }

  /**
   * Open the default or specified browser.
   */
  public void openBrowser(String url, String target) throws MalformedURLException {
    // Resolving first means a bad URL throws before any browser or process is touched.
    URL fullUrl = createFullyQualifiedUrl(url);
    // Outside an applet, a helper process is chosen by a case-insensitive "win" match on os.name.
    // Any launch failure is swallowed, so the caller gets no signal either way.
    if (applet == null) {
      try {
        if (System.getProperty("os.name").toLowerCase().indexOf("win") != -1) {  // windows
          Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", fullUrl.toString()});
        } else {
          Runtime.getRuntime().exec(new String[] {"netscape", fullUrl.toString()});
        }
      } catch (Exception e) {
        // ignored
      }
    } else {
      // Inside an applet the browser shows the page through the applet context in the named
      // target.
      applet.getAppletContext().showDocument(fullUrl, target);
    }
  }

  /**
   * Create a fully qualified URL from a relative URL.
   */
  public URL createFullyQualifiedUrl(String path) throws MalformedURLException {
    // With no server URL, a null server part goes to UrlUtils2, which then decides how the context
    // path and the relative path combine.
    if (serverUrl == null) {
      return (createFullyQualifiedUrl(null, session.getApplicationContextPath(), path, true));
    } else {
      return (createFullyQualifiedUrl(serverUrl.toString(), session.getApplicationContextPath(), path, true));
    }
  }

  /**
   * Create a fully qualified URL from the given server URL and relative path, again taking the context
   * path into account.
   */
  public URL createFullyQualifiedUrl(String serverPart, String path) throws MalformedURLException {
    return createFullyQualifiedUrl(serverPart, session.getApplicationContextPath(), path, true);
  }

  /**
   * @see com.obnonor.client.netservice.NetService#createFullyQualifiedUrl(java.lang.String, java.lang.String, java.lang.String, boolean)
   */
  public URL createFullyQualifiedUrl(String serverPart, String path, String ref, boolean absoluteOnly) throws MalformedURLException {
    
    // The string from buildUrl is parsed by java.net.URL, so a result it cannot parse raises
    // MalformedURLException.
    return (new URL(buildUrl(serverPart, path, ref, absoluteOnly)));
  }

  /**
   * Resolves the given url against the server url and the application context path.
   */
  public String resolveUrl(String url) throws MalformedURLException {
    // The string twin of createFullyQualifiedUrl(String): same inputs and the same absoluteOnly
    // true, but no URL parsing of the result.
    if (this.serverUrl == null) {
      return (buildUrl(null, session.getApplicationContextPath(), url, true));
    } else {
      return (buildUrl(this.serverUrl.toString(), session.getApplicationContextPath(), url, true));
    } 
  }

  /**
   * Resolves the given url against the given server part and the application context path.
   */
  public String resolveUrlWithContext(String serverPart, String url) throws MalformedURLException {
    return (buildUrl(serverPart, session.getApplicationContextPath(), url, true));
  }

  /**
   * Builds a url string from the server part, the context path and the reference.
   */
  public String buildUrl(String serverPart, String path, String ref, boolean absoluteOnly) throws MalformedURLException {
    // Every URL this class resolves passes through here, so changing the resolution rule changes
    // all of them.
    return (UrlUtils2.resolveUrl(serverPart, path, ref, absoluteOnly));
  }

  /**
   * Get the server URL (host, port, protocol) as specified in the constructor. 
   */
  public URL getServerUrl() {
    return(serverUrl); 
  }

  /**
   * Create a new, empty HttpRequest.
   */
  public HttpRequest createHttpRequest(String uri) {
    // Every request starts as an octet-stream body with the given URI. The direct-send path in
    // retrieve removes the Content-Type again when the body is empty.
    HttpRequest request = ComponentFactory.createRequest();
    request.setHeader("Content-Type", "application/octet-stream");
    request.setUri(uri);
    return(request);
  }

  /**
   * Retrieve a page from the given HttpRequest and then send it to the UI
   * thread for rendering.
   * @param request HttpRequest
   * @throws NetServiceException
   */
  public HttpResponse retrieveAndProcess(HttpRequest request) throws NetServiceException {
    // final response will go to the UI for rendering
    setRequestMethod(request, isHttpRequestMethodCompatible());
    // An absolute URI under this server is rewritten relative to the server-plus-context prefix
    // from UrlUtils2. This way the getResource command built next names a context-relative page.
    if (UrlUtils2.isAbsoluteUrl(request.getUri()) && getServerUrl() != null) {
      request.setUri(UrlUtils2.getRelativePagePath(request.getUri(),
      UrlUtils2.buildServerContext(getServerUrl().toString(), session.getApplicationContextPath())));
    }
    // Operation 2 is the page fetch. prepareRequest returns null for classpath URIs or in offline
    // mode 1, so the session part can be null here.
    return(retrieveAndProcess(request, prepareRequest(request, session, 2, null), TRUE_FLAG));
  }
  
  /**
   * MethodPoller looks this method up by name with the parameter types (HttpRequest, HttpRequest,
   * Boolean), so changing that signature breaks the asynchronous variant. Throwables that are not
   * NetServiceException are wrapped.
   */
  public HttpResponse retrieveAndProcess(HttpRequest request, HttpRequest postSessionRequest, Boolean succeedForUi) throws NetServiceException {
    try {
      // Repeated here because the asynchronous path calls this method directly, without passing
      // through the one-argument overload.
      setRequestMethod(request, isHttpRequestMethodCompatible());
      return executeRequest(request, postSessionRequest, 2, succeedForUi);
    } catch (Throwable t) {
      if (t instanceof NetServiceException) {
        throw (NetServiceException) t;
      } else {
        throw new NetServiceException(t);
      }
    }
  }

  
  /**
   * Asynchronously retrieve a page from the given HttpRequest and then send it to the UI
   * thread for rendering.  Failure is forwarded back to the given listener. 
   * @param request HttpRequest
   */
  public void retrieveAndProcessAsynchronously(HttpRequest request, NetServiceListener listener) {
    // final response will go to the UI for rendering
    try {
      // Without a listener, failures still reach the session through a RequestFailureListener.
      if (listener == null) {
        listener = new RequestFailureListener(session);
      }
      try {
        // A method the request cannot use is reported to the listener synchronously, and nothing
        // is scheduled.
        setRequestMethod(request, isHttpRequestMethodCompatible());
      } catch (NetServiceException e) {
        if (listener != null) {
          listener.requestFailed("retrieveAndProcessAsynchronously", e);
        }
        return;
      }
      // Same relative rewrite as the synchronous overload, done on the caller's thread before
      // scheduling.
      if (UrlUtils2.isAbsoluteUrl(request.getUri()) && getServerUrl() != null) {
        request.setUri(UrlUtils2.getRelativePagePath(request.getUri(),
        UrlUtils2.buildServerContext(getServerUrl().toString(), session.getApplicationContextPath())));
      }
      // The session command is built now on the calling thread, so any acks and naks it drains go
      // with it even if the scheduled call runs later.
      HttpRequest postSessionRequest = prepareRequest(request, session, 2, null);
      Object[] params = new Object[] {request, postSessionRequest, TRUE_FLAG};
      // These lazily cached classes must match retrieveAndProcess(HttpRequest, HttpRequest,
      // Boolean) exactly, or the method lookup fails with NoSuchMethodException.
      Class[] paramClasses = new Class[] {(httpRequestClass == null) ?
                        (httpRequestClass = NetServiceImpl.loadClass("com.obnonor.client.netservice.HttpRequest")) :
                        httpRequestClass,
                        (httpRequestClass == null) ?
                        (httpRequestClass = NetServiceImpl.loadClass("com.obnonor.client.netservice.HttpRequest")) :
                        httpRequestClass,
                        (booleanClass == null) ?
                        (booleanClass = NetServiceImpl.loadClass("java.lang.Boolean")) :
                        booleanClass};
      ScheduledCall schedule = new ScheduledCall();
      schedule.setParameterTypes(paramClasses);
      schedule.setHandler(new NetServiceCallback(listener, session));
      // Creating the poller schedules the call; its outcome goes to NetServiceCallback, which
      // holds the listener. A NoSuchMethodException from the lookup is caught below and reported.
      new MethodPoller(this, "retrieveAndProcess", params, schedule);
    } catch(NoSuchMethodException e) {
      if (listener != null) {
        listener.requestFailed("retrieveAndProcessAsynchronously", new NetServiceException(e));
      }
    }
  }

  /**
   * Retrieve a page from the given uri and then send it to the UI thread for
   * rendering.  Should the uri refer to a class loader resource the resource
   * is returned instead.
   * @param uri A fully qualified uri, such as http://localhost:8080/Nexel/test; 
   * not an uri relative to the context path.
   */
  public HttpResponse retrieveAndProcess(String uri) throws NetServiceException {
    // The relative rewrite applies to this scratch request only, which serves to build the session
    // command. The original uri string is what is passed on.
    HttpRequest request = createHttpRequest(uri);
    if (UrlUtils2.isAbsoluteUrl(request.getUri()) && getServerUrl() != null) {
      request.setUri(UrlUtils2.getRelativePagePath(request.getUri(),
      UrlUtils2.buildServerContext(this.getServerUrl().toString(), session.getApplicationContextPath())));
    }
    return(retrieveAndProcess(uri, prepareRequest(request, session, 2, null), TRUE_FLAG));
  }
  
  public HttpResponse retrieveAndProcess(String uri, HttpRequest postSessionRequest, Boolean succeedForUi) throws NetServiceException{
    if (uri != null && uri.length() != 0 && (uri.toLowerCase().startsWith("classpath://") ||
                                          session.getOfflineMode() == 1)) {
       HttpResponse response = loadClasspathResource(stripClasspathPrefix(uri), succeedForUi);
       return response;
    }
    // The page request is rebuilt from the original uri, so the relative rewrite above affected
    // only the session command.
    return retrieveAndProcess(createHttpRequest(uri), postSessionRequest, succeedForUi);
  }


  /**
   * Asynchronously retrieve a page from the given uri and then send it to the UI thread for
   * rendering.  Should the uri refer to a class loader resource the resource
   * is returned instead.  Failure is forwarded back to the given listener. 
   * @param uri A fully qualified uri, such as http://localhost:8080/Nexel/test; 
   * not an uri relative to the context path.
   */
  public void retrieveAndProcessAsynchronously(String uri, NetServiceListener listener) {
    // Mirrors the String overload. Its Class array is (String, HttpRequest, Boolean) so the poller
    // finds retrieveAndProcess(String, HttpRequest, Boolean).
    try {
      HttpRequest request = createHttpRequest(uri);
      if (UrlUtils2.isAbsoluteUrl(request.getUri()) && getServerUrl() != null) {
        request.setUri(UrlUtils2.getRelativePagePath(request.getUri(),
        UrlUtils2.buildServerContext(getServerUrl().toString(), session.getApplicationContextPath())));
      }
      HttpRequest postSessionRequest = prepareRequest(request, session, 2, null);
      Object[] params = new Object[] {uri, postSessionRequest, NetServiceImpl.TRUE_FLAG};
      ScheduledCall schedule = new ScheduledCall();
      if (listener == null) {
        listener = new RequestFailureListener(session);
      }
      schedule.setHandler(new NetServiceCallback(listener, session));
      Class[] paramClasses = new Class[3];
      paramClasses[0] = (stringClass == null) ? (stringClass = NetServiceImpl.loadClass("java.lang.String")) : stringClass;
      paramClasses[1] = (httpRequestClass == null) ?
                        (httpRequestClass = NetServiceImpl.loadClass("com.obnonor.client.netservice.HttpRequest")) :
                        httpRequestClass;
      paramClasses[2] = (booleanClass == null) ?
                        (booleanClass = NetServiceImpl.loadClass("java.lang.Boolean")) :
                        booleanClass;
      schedule.setParameterTypes(paramClasses);
      new MethodPoller(this, "retrieveAndProcess", params, schedule);
    } catch(NoSuchMethodException e) {
      if (listener != null) {
        listener.requestFailed("retrieveAndProcessAsynchronously", new NetServiceException(e));
      }
    }
  }

  /**
   * Shared core for page fetches and session termination. It sends the two-part request for the
   * given operation, hands the whole batch to the session and returns the page part.
   */
  private HttpResponse executeRequest(HttpRequest request, HttpRequest postSessionRequest, int flag, Boolean forUi)
                    throws NetServiceException {
    HttpResponse response = null;
    HttpService transport = null;
    ResponseBatch batch = null;
    // Cleared here and reassigned in finally, so a reader of lastResponse sees only this call's
    // outcome.
    lastResponse = null; 
    transport = ComponentFactory.createHandler();
    try {
      batch = sendRequest(request, postSessionRequest, transport, session, flag);
      HttpResponse finalResponse = null;
      // A null batch means sendMultipartRequest found the session timed out, and the method then
      // returns null without dispatching.
      if (batch != null) {
        session.dispatchResponse(batch, forUi);        
        // Part 0 of a two-part batch is the page response, as sendMultipartRequest labels it with
        // the page URI. Any other count returns the batch itself.
        if (batch.getCount() == 2) {
          finalResponse = batch.getResponseAt(0);
        } else {
          finalResponse = batch;
        }
      }
      return finalResponse;
    } catch (InvocationTargetException e) {
        if (batch != null) {
        if (batch.getCount() == 2) {
          response = batch.getResponseAt(0);
        } else {
          response = batch;
        }
      }
      throw new NetServiceException(e.getTargetException(), response);
    } catch (NetServiceException e) {
      // An exception that already carries an error response is rethrown unchanged. Otherwise the
      // transport's response, or failing that the batch, is attached to a new exception, keeping
      // the original cause when there is one.
      if (e.getErrorResponse() != null) {
        response = e.getErrorResponse();
        throw e;
      } else {
        // use the response held by the handler
        response = transport.getResponse();
        if (response == null) {
          response = batch;
        }
        if (e.getCausalThrowable() != null) {
          throw new NetServiceException(e.getCausalThrowable(), response);
        } else {
          throw new NetServiceException(e, response);
        }
      }
    } catch (IOException e) {
        response = transport.getResponse();
        // The request URI is named in the exception only when it is non-empty.
        if (request.getUri() == null || request.getUri().length() == 0) {
          throw new NetServiceException(e, response);
        } else {
          throw new NetServiceException(e, request.getUri(), response);
        }
    } finally {
      lastResponse = response;
    }
  }
  
  /**
   * Retrieve a page from the given uri.  The request is fired immediately and returns
   * with the response back from the server.  Should the uri refer to a class
   * loader resource the resource is returned instead.
   * @param uri A fully qualified uri, such as http://localhost:8080/Nexel/test;
   * not an uri relative to the context path.
   * @return HttpResponse
   * @throws NetServiceException
   */
  public HttpResponse retrieve(String uri) throws NetServiceException {
    // Operation 1 is pass-through. For same-host URIs prepareRequest returns null, so the second
    // argument is often null.
    HttpRequest postSessionRequest = prepareRequest(createHttpRequest(uri), session, 1, null);
    return retrieve(uri, postSessionRequest, TRUE_FLAG);
  }

  /**
   * Also the reflective target of retrieveAsynchronously(String, ...), with parameter types
   * (String, HttpRequest, Boolean).
   */
  public HttpResponse retrieve(String uri, HttpRequest postSessionRequest, Boolean forUi) throws NetServiceException {
    // A null or empty uri throws IllegalArgumentException, which is not wrapped as a
    // NetServiceException.
    if (uri != null && uri.length() != 0) {
      if (uri.toLowerCase().startsWith("classpath://") ||
          session.getOfflineMode() == 1) {
        HttpResponse response = HttpHelper.loadResource(session.getClassLoader2().getResource(), stripClasspathPrefix(uri));
        if (response!= null && response instanceof HttpResponseBuilder) {
          if (!uri.toLowerCase().startsWith("classpath://")) {
            uri = "classpath:/"+stripClasspathPrefix(uri);
          }
          ((HttpResponseBuilder) response).setUri(uri);
        }
        return response;
      }
    } else {
        throw new IllegalArgumentException("invalid url parameter.");
    }
    try {
      // Non-NetServiceException throwables from the request path are wrapped, so callers see one
      // checked exception type.
      return retrieve(createHttpRequest(uri), postSessionRequest, forUi);
    } catch (Throwable t) {
      if (t instanceof NetServiceException) {
        throw (NetServiceException) t;
      } else {
        throw new NetServiceException(t);
      }
    }
  }

  /**
   * Asynchronously retrieve a page from the given uri.  Should the uri refer to a class loader resource the resource
   * is returned instead.
   * @param uri A fully qualified uri, such as http://localhost:8080/Nexel/test;
   * not an uri relative to the context path.
   * @param listener NetServiceListener notified on failure
   */
  public void retrieveAsynchronously(String uri, NetServiceListener listener) {
    try {
      // The pass-through session command is built on the caller's thread before the call is
      // scheduled.
      HttpRequest postSessionRequest = prepareRequest(createHttpRequest(uri), session, 1, null);
      Object[] params = new Object[] {uri, postSessionRequest, NetServiceImpl.TRUE_FLAG};
      ScheduledCall schedule = new ScheduledCall();
      if (listener == null) {
        listener = new RequestFailureListener(session);
      }
      schedule.setHandler(new NetServiceCallback(listener, session));
      Class[] paramClasses = new Class[3];
      // Types (String, HttpRequest, Boolean) select retrieve(String, HttpRequest, Boolean) by
      // reflection.
      paramClasses[0] = (stringClass == null) ? (stringClass = NetServiceImpl.loadClass("java.lang.String")) : stringClass;
      paramClasses[1] = (httpRequestClass == null) ?
                        (httpRequestClass = NetServiceImpl.loadClass("com.obnonor.client.netservice.HttpRequest")) :
                        httpRequestClass;
      paramClasses[2] = (booleanClass == null) ?
                        (booleanClass = NetServiceImpl.loadClass("java.lang.Boolean")) :
                        booleanClass;
      schedule.setParameterTypes(paramClasses);
      new MethodPoller(this, "retrieve", params, schedule);
    } catch(NoSuchMethodException e) {
      if (listener != null) {
        listener.requestFailed("retrieveAsynchronously", new NetServiceException(e));
      }
    }
  }

  /**
   * Asynchronously retrieve a page from the given HttpRequest.
   * @param request HttpRequest
   * @param listener NetServiceListener notified on failure
   */
  public void retrieveAsynchronously(HttpRequest request, NetServiceListener listener) {
    try {
      if (listener == null) {
        listener = new RequestFailureListener(session);
      }
      try {
        // An unusable method is reported to the listener at once, and no call is scheduled.
        setRequestMethod(request, isHttpRequestMethodCompatible());
      } catch (NetServiceException e) {
        if (listener != null) {
          listener.requestFailed("retrieveAsynchronously", e);
        }
        return;
      }
      HttpRequest postSessionRequest = prepareRequest(request, session, 1, null);
      Object[] params = new Object[] {request, postSessionRequest, NetServiceImpl.TRUE_FLAG};
      ScheduledCall schedule = new ScheduledCall();
      schedule.setHandler(new NetServiceCallback(listener, session));
      Class[] paramClasses = new Class[3];
      // Types (HttpRequest, HttpRequest, Boolean) select retrieve(HttpRequest, HttpRequest,
      // Boolean) by reflection.
      paramClasses[0] = (httpRequestClass == null) ?
                        (httpRequestClass = NetServiceImpl.loadClass("com.obnonor.client.netservice.HttpRequest")) :
                        httpRequestClass;
      paramClasses[1] = (httpRequestClass == null) ?
                        (httpRequestClass = NetServiceImpl.loadClass("com.obnonor.client.netservice.HttpRequest")) :
                        httpRequestClass;
      paramClasses[2] = (booleanClass == null) ?
                        (booleanClass = NetServiceImpl.loadClass("java.lang.Boolean")) :
                        booleanClass;
      schedule.setParameterTypes(paramClasses);
      new MethodPoller(this, "retrieve", params, schedule);
    } catch(NoSuchMethodException e) {
      if (listener != null) {
        listener.requestFailed("retrieveAsynchronously", new NetServiceException(e));
      }
    }
  }
  
 /**
  * Retrieve a page from the given HttpRequest.  The request is fired immediately and returns
  * with the response back from the server.
  * @param request HttpRequest
  * @return HttpResponse
  * @throws NetServiceException
  */
  public HttpResponse retrieve(HttpRequest request) throws NetServiceException {
    setRequestMethod(request, isHttpRequestMethodCompatible());
    HttpRequest postSessionRequest = prepareRequest(request, session, 1, null);
    return(retrieve(request, postSessionRequest, TRUE_FLAG));
  }
  
  /**
   * Two paths. A request to another host travels inside the multipart envelope to this server; a
   * same-host request goes straight to the transport with no session part and no dispatch to the
   * session.
   */
  public HttpResponse retrieve(HttpRequest getRequest, HttpRequest postSessionRequest, Boolean forUi) throws NetServiceException{
    setRequestMethod(getRequest, isHttpRequestMethodCompatible());
    String uri = getRequest.getUri();
    HttpResponse response = null;
    ResponseBatch batch = null;
    HttpService transport = null;
    lastResponse = null;
    transport = ComponentFactory.createHandler();
    try { 
      if (UrlUtils2.isAbsoluteUrl(uri) && getServerUrl() != null &&
          !uri.toLowerCase().startsWith(new StringBuffer().append(getServerUrl().getProtocol()).append("://").append(getServerUrl().getHost()).toString().toLowerCase())) {
        // a request to another host can't be combined with the session request,
        // so both are sent as one multipart request.
        batch = sendRequest(getRequest, postSessionRequest, transport, session, 1);
        if (batch != null) {
          // With more than one part, the session reply at index 1 goes to the UI thread, and a
          // failure there is only printed. The page part then gets status 200 and the batch URI
          // before it is returned.
          if (batch.getCount() > 1) {
            // send the session part of the response to the UI
            try {
              session.dispatchToUiThread(batch.getResponseAt(1), forUi);
            } catch (InvocationTargetException e) {
              e.printStackTrace();
            }
            ((HttpResponseBuilder) batch.getResponseAt(0)).setStatusCode(200);
            ((HttpResponseBuilder) batch.getResponseAt(0)).setUri(batch.getUri());
            return batch.getResponseAt(0);
          }
          // A single-part batch is returned as it is.
          return batch;
        }
        return null;
      } else {
        // The changes below are made on the object returned by clone(), not on the caller's
        // request.
        HttpRequest request = (HttpRequest) getRequest.clone();
        // The user agent goes to the transport only in applet mode and only when its string does
        // not contain the launcher detector class name; otherwise null is passed.
        transport.setCredential(getMessageContext(),
            ( (applet != null) && (session.getClientInfo().getUserAgent() != null) && (session.getClientInfo().getUserAgent().indexOf("com.obnonor.client.launcher.DefaultJvmDetector") == -1)) ? session.getClientInfo().getUserAgent() : null);
        // The URI is made absolute against the server URL and context path before the direct send.
        request.setUri(createFullyQualifiedUrl(request.getUri()).toString());
        if ((request.getContent() == null) || (request.getContent().length == 0))
          request.setHeader("Content-Type", null);   //clean up if no need to send
        // The session id goes in the header only in header mode and after initSession has set it.
        if (!sessionIdInBody && sessionId != null)
          request.setHeader("X-NXSESSIONID", sessionId);
        // The transport's response is returned directly; lastResponse stays null on success.
        return transport.sendRequest(request);
      }
    } catch (NetServiceException e) {
      if (e.getErrorResponse() != null) {
        response = e.getErrorResponse();
        throw e;
      } else {
        // use the response held by the handler
        response = transport.getResponse();
        if (response == null) {
          response = batch;
        }
        if (e.getCausalThrowable() != null) {
          throw new NetServiceException(e.getCausalThrowable(), response);
        } else {
          throw new NetServiceException(e, response);
        }
      }
    } catch (IOException e) {
      response = transport.getResponse();
      // The URI is included in the exception only when it is absolute.
      if (UrlUtils2.isAbsoluteUrl(getRequest.getUri())) {
        throw new NetServiceException(e, getRequest.getUri(), response);
      } else {
        throw new NetServiceException(e, response);
      }
    } finally {
      lastResponse = response;
    }
  }

  /**
   * Asynchronously retrieve a page from the given context path and a individual xinclude file and process the response.
   * @param contextUrl The context portion of url, such as http://localhost:8080/Nexel; 
   * @param uri A uri, such as classpath://foo/helloworld.xml or foo  
   * not an uri relative to the context path.
   */
  public void getXIncludeAsynchronously(String contextUrl, String uri, NetServiceListener listener) {
   try {
      // The two String parameters match getXInclude(String, String), which is looked up by name
      // when scheduled.
      Object[] params = new Object[] { contextUrl, uri };
      ScheduledCall schedule = new ScheduledCall();
      if (listener == null) {
        listener = new RequestFailureListener(session);
      }
      schedule.setHandler(new NetServiceCallback(listener, session));
      Class[] paramClasses = new Class[2];
      paramClasses[0] = (stringClass == null) ? (stringClass = NetServiceImpl.loadClass("java.lang.String")) : stringClass;
      paramClasses[1] = (stringClass == null) ? (stringClass = NetServiceImpl.loadClass("java.lang.String")) : stringClass;
      schedule.setParameterTypes(paramClasses);
      new MethodPoller(this, "getXInclude", params, schedule);
    } catch(NoSuchMethodException e) {
      if (listener != null) {
        listener.requestFailed("getXIncludeAsynchronously", new NetServiceException(e));
      }
    }
  }
  /**
   * Classpath URIs, or any URI in offline mode 1, are loaded from the class loader and labelled
   * with the original uri. They are not dispatched to the UI.
   */
  public HttpResponse getXInclude(String contextUrl, String uri) throws NetServiceException, MalformedURLException {
    if (uri != null && uri.length() > 0) {
      if (uri.toLowerCase().startsWith("classpath://") ||
            this.session.getOfflineMode() == 1) {
        HttpResponse response = HttpHelper.loadResource(session.getClassLoader2().getResource(), stripClasspathPrefix(uri));
        if (response instanceof HttpResponseBuilder) {
            ((HttpResponseBuilder) response).setUri(uri);
        }
        return response;
      }
    }
    // Cleared only after the classpath branch, so a class-loader load leaves the previous
    // lastResponse untouched.
    lastResponse = null;
    HttpRequest getRequest = createHttpRequest(uri);
    setRequestMethod(getRequest, isHttpRequestMethodCompatible());
    HttpResponse response = null;
    HttpService transport = null;
    ResponseBatch batch = null;
    // The relative rewrite happens before both the session command and the page part are built
    // from this request.
    if (UrlUtils2.isAbsoluteUrl(getRequest.getUri()) && getServerUrl() != null) { 
      getRequest.setUri(UrlUtils2.getRelativePagePath(getRequest.getUri(),
      UrlUtils2.buildServerContext(getServerUrl().toString(), session.getApplicationContextPath())));
    }
    transport = ComponentFactory.createHandler();
    try {
      // Operation 18 builds a handleXInclude command from the context URL and the relative URI.
      // The same array reaches sendMultipartRequest so redirects rebuild the same command.
      batch = sendMultipartRequest(getRequest, 
                prepareRequest(getRequest, session, 18, new String[]{contextUrl, getRequest.getUri()}), 
                transport, session, 18, new String[]{contextUrl, getRequest.getUri()});
      if (batch != null) {
        // In a two-part reply, the session part is dispatched without the UI-success flag. The
        // page part is cast to DefaultRenderer to take the batch URI, so the transport's page
        // responses must be of that type here.
        if (batch.getCount() == 2) {
          try {
            session.dispatchToUiThread(batch.getResponseAt(1), NetServiceImpl.FALSE_FLAG);
          } catch(InvocationTargetException e) {
            e.printStackTrace();
          }
          HttpResponse _response = batch.getResponseAt(0);
          ((DefaultRenderer)_response).setUri(batch.getUri());
          return batch.getResponseAt(0);
        }
        return batch;
      }
      return null;
    } catch (MalformedURLException e) {
      // MalformedURLException passes through unwrapped, unlike the other failures.
      throw e;
    } catch (NetServiceException e) {
      if (e.getErrorResponse() != null) {
        response = e.getErrorResponse();
        throw e;
      } else {
        // use the response held by the handler
        response = transport.getResponse();
        if (response == null) {
          response = batch;
        }
        if (e.getCausalThrowable() != null) {
          // Errors from this path always carry the requested uri.
          throw new NetServiceException(e.getCausalThrowable(), uri, response);
        } else {
          throw new NetServiceException(e, uri, response);
        }
      }
    } catch (IOException e) {
      response = transport.getResponse();
      // With an empty uri, the transport's response is dropped from the exception.
      if (uri == null || uri.length() == 0) {
        throw new NetServiceException(e);
      } else  {
          throw new NetServiceException(e, uri, response);
      }
    } finally {
      lastResponse = response;
    }
  }

  /**
   * Open the push connection.
   */
  public synchronized void openPushConnection() throws NetServiceException, ProtocolException {
    // A timed-out session shows the timeout notice and returns quietly; no exception reaches the
    // caller.
    if (session.isSessionTimedOut()) {
      session.showSessionTimeout();
      return;
    }
    
    // Environment checks apply only when push is not allowed everywhere and HttpHelper says the
    // server URL is not plain HTTP. Two known JVM conditions then raise ProtocolException.
    if (!allowPushUnsupported && !HttpHelper.isPlainHttp(getServerUrl())) {
      if (PlatformInfo.isJvm11NS()) {  // known detectable conditions
        throw new ProtocolException("Push connection is not supported with the Netscape JVM.");
      }
      if (PlatformInfo.isJvm13()) {  // known detectable conditions
        throw new ProtocolException("Push connection is not supported with the 1.3 JVM and https.");         
      }
    }
    // The synchronized method and this check together prevent a second connect while one is open
    // or under way.
    if (!pushConnection.isConnected() && !pushConnection.isConnecting()) {
      if (pushHandler == null) {
        pushHandler = new SessionResponseHandler(session);
      }
      pushConnection.connect(pushHandler, false);
    }
    // The monitor is checked separately, so a call while already connected still restarts a
    // stopped monitor.
    if (!pushConnection.isMonitorRunning()) {
      pushConnection.scheduleMonitor();
    }
  }

  /**
   * Sends an open push connection request.
   */
  public void sendPushRequest(HttpListener listener) throws NetServiceException {
    // Operation 7 goes to the push endpoint with the listener. sendMultipartRequest returns null
    // for it and skips the two-part check.
    sendPushCommand(null, 7, listener);
  }

  /**
   * Disconnect the push connection.
   */
  public void disconnectPush() throws NetServiceException {
    // Operation 8 asks the server to close push; its batch is dispatched to the session inside
    // sendPushCommand.
    sendPushCommand(null, 8, null);
  }
  
  /**
   * Closes the push connection.
   */
  public void resetPushConnection() {
    // Only the local connection is closed; the server is not told.
    pushConnection.closeConnection();
  }
  
  /**
   * Adds a listener of the push connection to the server. 
   */
  public void addPushConnectionListener(PushConnectionListener listener) {
    pushConnection.addPushConnectionListener(listener);
  } 
  
  /**
   * Removes an existing listener of the push connection to the
   * server.
   */
  public boolean removePushConnectionListener(PushConnectionListener listener) {
    return pushConnection.removePushConnectionListener(listener);
  }
  
  /**
   * Send a close push connection request and close the push connection.
   */
  public synchronized void closePushConnection() {
    // Runs only where openPushConnection would not throw for the environment. The disconnect
    // command is sent only for an established session with a live, uncancelled connection.
    if (allowPushUnsupported || HttpHelper.isPlainHttp(getServerUrl())) {
      try {
        if (sessionEstablished && pushConnection.isConnected() && !pushConnection.isConnectionCancelled()) {
          disconnectPush();
        }
      } catch (NetServiceException e) {
        // A failed command is printed, and the finally block still tears down the socket and the
        // monitor.
        e.printStackTrace();
      } finally {
        // Need to disconnect any non-closed socket connections
        if (pushConnection.isConnected() && !pushConnection.isConnectionCancelled())
          pushConnection.disconnect();
        if (pushConnection.isMonitorRunning()) {
          pushConnection.stopMonitor();
        }
      }
    }
  }

  /**
   * Send a push command to the server.
   */
  public void sendPushCommand(String uri, int command, HttpListener pushListener) throws NetServiceException {
    // Builds and sends a push command. Only operation 8 dispatches its batch; for 7 the batch is
    // null. All failures use the netServicePushConnectionFailure message key.
    HttpService transport = null;
    ResponseBatch batch = null;
    lastResponse = null;
    // A null uri is allowed here; disconnectPush and sendPushRequest both pass null.
    HttpRequest getRequest = createHttpRequest(uri);
    HttpRequest postSessionRequest;
    HttpResponse response = null;
    transport = ComponentFactory.createHandler();
    try {
      postSessionRequest = prepareRequest(getRequest, session, command, null);
      // Position 0 holds the listener, which sendMultipartRequest casts to HttpListener for
      // operation 7.
      Object[] operationParams = new Object[] {pushListener};
      batch = sendMultipartRequest(getRequest, postSessionRequest, transport, session, command, operationParams);
      if (command == 8) {
        if (batch != null) {
          session.dispatchResponse(batch, NetServiceImpl.FALSE_FLAG);
        }
      }
    } catch (InvocationTargetException e) {
        if (batch != null) {
        if (batch.getCount() == 2) {
          response = batch.getResponseAt(0);
        } else {
          response = batch;
        }
      }
      throw new NetServiceException("netServicePushConnectionFailure", e.getTargetException(), response);
    } catch (NetServiceException e) {
      if (e.getErrorResponse() != null) {
        response = e.getErrorResponse();
        throw e;
      } else {
        // use the response held by the handler
        response = transport.getResponse();
        if (response == null) {
          response = batch;
        }
        if (e.getCausalThrowable() != null) {
          throw new NetServiceException("netServicePushConnectionFailure", e.getCausalThrowable(), response);
        } else {
          throw new NetServiceException("netServicePushConnectionFailure", e, response);
        }
      }
    } catch (IOException e) {
      response = transport.getResponse();
      if (uri == null || uri.length() == 0) {
        throw new NetServiceException("netServicePushConnectionFailure", e, response);
      } else {
        throw new NetServiceException("netServicePushConnectionFailure", e, response);
      }
    } finally {
      lastResponse = response;
    }
  }

  /**
   * Returns whether the push connection is connected.
   */
  public boolean isPushConnected() {
    // Null-safe, though the field is assigned at construction.
    return( (pushConnection != null) && (pushConnection.isConnected()) );
  }

  /**
   * Subscribe the given listener to messages published to the given topic.
   */
  public void subscribe(String topic, MessageListener listener) throws NetServiceException {
    // Asynchronous mode: the server is told and the listener is recorded locally.
    subscribeTopic(topic, listener, false);
  }
  
  /**
   * Subscribe the given listener to messages published to the given topics.
   */
  public void subscribe(String[] topics, MessageListener listener) throws NetServiceException {
    subscribeTopics(topics, listener, false);
  }
  
  /**
   * Subscribe the given listener to messages published to the given topic.
   */
  public void subscribeTopic(String topic, MessageListener listener, boolean synchronous) throws NetServiceException {
    subscribeTopics(new String[]{topic}, listener, synchronous);
  }
  
  /**
   * Subscribe the given listener to messages published to the given topics.
   * When synchronous, only the subscribe command is sent and no listener is registered.
   */
  public void subscribeTopics(String[] topics, MessageListener listener, boolean synchronous) throws NetServiceException {
    // An empty array or a null listener is rejected before anything is sent.
    if (topics == null || topics.length == 0|| listener == null) {
      throw new IllegalArgumentException("Topic and MessageListener instance can't be null.");
    }
    // A topic containing '*' rejects the whole call before any command is sent.
    for (int i = 0; i < topics.length; i++) {
      String topic = topics[i];
      if (topic.indexOf("*") != -1){
        throw new IllegalArgumentException("Subscription topics cannot contain '*' (" + topic + ")");
      }
    }

    // Synchronous mode only sends the subscribe command and leaves the table alone; resubscribeAll
    // uses it to renew server state for topics already recorded.
    if (synchronous) {
      sendSubscriptionCommand(topics, 3);
    } else {
      // The command is sent inside the lock before the table changes. If it throws, no listener is
      // recorded for any topic of the call.
      synchronized(topicListeners) {
        if (topics != null && topics.length > 0) {
          // send command to server only if we have at least one topic to subscribe to
          sendSubscriptionCommand(topics, 3);
          // need to add the topics to the client side
          for (int i = 0; i < topics.length; i++) {
            String subTopic = topics[i];
            // A listener already on a topic is not added twice, so repeated subscribes are
            // idempotent per listener.
            Vector topicSubList = (Vector) topicListeners.get(subTopic);
            if (topicSubList == null) {
              // create a new vector, add the listener and then place it in the table
              topicSubList = new Vector();
              topicSubList.addElement(listener);
              topicListeners.put(subTopic, topicSubList);
            } else {
              // just add the new listener
              if (!topicSubList.contains(listener)) {
                topicSubList.addElement(listener);
              }
            }
          }
        }
      }
    }
  }  

  /**
   * Unsubscribe from receiving messages published with a given topic.
   */
  public void unsubscribe(String topic) throws NetServiceException {
    // need to check if we have a listener for the topic
    if (null == topic) {
      throw new IllegalArgumentException("Topic can't be null.");
    }
    
    // The whole topic is dropped with all its listeners, and only after the unsubscribe command
    // succeeds. An unknown topic sends nothing.
    Vector topicSubList = (Vector) topicListeners.get(topic);
    if (topicSubList != null) {
      sendSubscriptionCommand(new String[]{topic}, 4);
      topicListeners.remove(topic);
    }
  }    

  /**
   * Remove the specified listener for this topic only.
   * Removing the last listener for a topic unsubscribes from that topic.
   */
  public void unsubscribe(String topic, MessageListener listener) throws NetServiceException {
    removeListener(topic, listener);
  }

  /**
   * Remove the specified listener of this topic.
   * Removing the last listener for a topic unsubscribes from that topic.
   */
  private void removeListener(String topic, MessageListener listener) throws NetServiceException {
    // Nulls are rejected with IllegalArgumentException before the table is touched.
    if (null == topic || listener == null) {
      throw new IllegalArgumentException("Topic or MessageListener instance can't be null.");
    }
    
    synchronized(topicListeners) {
      // When the given listener is the topic's only one, the server gets an unsubscribe and the
      // topic leaves the table. When others remain, the listener is removed locally and the server
      // is not told. An unregistered listener changes nothing.
      Vector topicSubList = (Vector) topicListeners.get(topic);
      if (topicSubList != null) {
        if (topicSubList.size() > 0) {
          if (topicSubList.contains(listener)) {  
            if (topicSubList.size() == 1) {
              sendSubscriptionCommand(new String[]{topic}, 4);
              topicListeners.remove(topic); // no more listeners
            } else {
              topicSubList.removeElement(listener);
            }
          }
        }
      }
    }
  }    
  
  /**
   * Sends operation 3 (subscribe) or 4 (unsubscribe) for each topic in one multipart exchange with
   * an empty page URI. The batch is dispatched with the UI-success flag.
   */
  public void sendSubscriptionCommand(String[] topics, int command) throws NetServiceException {
    HttpRequest getRequest = createHttpRequest(""); 
    HttpResponse response = null; 
    ResponseBatch batch = null;
    HttpService transport = ComponentFactory.createHandler();
    lastResponse = null;
    try {
      // Position 0 holds the topic array that applyOperationParams iterates.
      Object[] operationParams = new Object[] {topics};
      HttpRequest postSessionRequest = prepareRequest(getRequest, session, command, operationParams);
      batch = sendMultipartRequest(getRequest, postSessionRequest, transport, session, command, operationParams);
      session.dispatchResponse(batch, NetServiceImpl.TRUE_FLAG);
     } catch (InvocationTargetException e) {
      // batch can be null
      if (batch != null) {
        if (batch.getCount() == 2) {
          response = batch.getResponseAt(0);
        } else {
          response = batch;
        }
      }
      throw new NetServiceException(e.getTargetException(), response);
    } catch (NetServiceException e) {
      if (e.getErrorResponse() != null) {
        response = e.getErrorResponse();
        throw e;
      } else {
        // use the response held by the handler
        response = transport.getResponse();
        if (response == null) {
          response = batch;
        }
        if (e.getCausalThrowable() != null) {
          throw new NetServiceException(e.getCausalThrowable(), response);
        } else {
          throw new NetServiceException(e, response);
        }
      }
    } catch (IOException e) {
      response = transport.getResponse();
      if (getRequest.getUri() == null || getRequest.getUri().length() == 0) {
        throw new NetServiceException(e, response);
      } else {
        throw new NetServiceException(e, getRequest.getUri(), response);
      }
    } finally {
      lastResponse = response;
    }
  }
  
  
  
  /**
   * Resubscribe to all existing topics.
   */  
  public void resubscribeAll() throws NetServiceException {
    // Collects every topic that still has a listener and renews them all in one synchronous
    // subscribe. Empty entries are logged and skipped, and nothing is sent when no topic
    // qualifies.
    Vector topicSubs = new Vector();
    Enumeration keys = topicListeners.keys();
    MessageListener l = null;
    
    while ( keys.hasMoreElements() ) {
      String topic = (String)keys.nextElement();
      Vector topicSubList = (Vector) topicListeners.get(topic);
      if (topicSubList.size()>0) {
        topicSubs.addElement(topic);
        // Any listener will do here: synchronous mode registers none and only needs a non-null
        // value to pass validation.
        l = (MessageListener) topicSubList.elementAt(0);
      } else {
        log.info("The topic " + topic + " does not have any associated listeners.");
      }
    }
    
    if (topicSubs.size() > 0) {
      String[] topicsString = new String[topicSubs.size()];
      topicSubs.copyInto(topicsString); 
      this.subscribeTopics(topicsString, l, true);  
    }  
  }
  
  /**
   * Returns the listeners subscribed to the given topic.
   */
  public Vector getListeners(String topic) {
    // Returns the live Vector from the table, or null for an unknown topic.
    return (Vector) topicListeners.get(topic);
  }

  /**
   * Publishes a message to the given topic. 
   */
  public void publish(String topic, String textMessage) throws NetServiceException {
    // Each overload differs only in its command code: 9 text, 10 bytes, 11 Document, 12 Element,
    // 13 Serializable, 14 XmlSerializable. applyOperationParams turns the code into the matching
    // sender call.
    sendPublish(topic, textMessage, 9);
  }
  
  /**
   * Publishes a message to the given topic. 
   */
  public void publish(String topic, byte[] binaryData) throws NetServiceException {
    sendPublish(topic, binaryData, 10);
  }

  /**
   * Publishes a message to the given topic. 
   */
  public void publish(String topic, Document documentMessage) throws NetServiceException {
    sendPublish(topic, documentMessage, 11);
  }
  
  /**
   * Publishes a message to the given topic. 
   */
  public void publish(String topic, Element elementMessage) throws NetServiceException {
    sendPublish(topic, elementMessage, 12);
  }
  
  
  /**
   * Publishes a message to the given topic. 
   */
  public void publish(String topic, Serializable serializedMessage) throws NetServiceException {
    sendPublish(topic, serializedMessage, 13);
  }

  public void publish(String topic, XmlSerializable messageObject) throws NetServiceException {
    sendPublish(topic, messageObject, 14);
  }

  
  /**
   * Both arguments must be non-null. The topic and content travel as operation parameters [topic,
   * content], and the batch is dispatched with the UI-success flag.
   */
  public void sendPublish(String topic, Object content, int command) throws NetServiceException {
    if (topic == null || content == null) {
      throw new IllegalArgumentException("Topic and content can't be null.");
    }
    HttpService transport = null;
    ResponseBatch batch = null;
    HttpRequest getRequest = createHttpRequest("");
    lastResponse = null;
    HttpResponse response = null;
    transport = ComponentFactory.createHandler();
    try { 
      Object[] operationParams = new Object[] {topic, content};
      HttpRequest postSessionRequest = prepareRequest(getRequest, session, command, operationParams);
      batch = sendMultipartRequest(getRequest, postSessionRequest, transport, session, command, operationParams);
      session.dispatchResponse(batch, NetServiceImpl.TRUE_FLAG);
    } catch (InvocationTargetException e) {
      // batch can be null
      if (batch != null) {
        if (batch.getCount() == 2) {
          response = batch.getResponseAt(0);
        } else {
          response = batch;
        }
      }
      throw new NetServiceException(e.getTargetException(), response);
    } catch (NetServiceException e) {
      if (e.getErrorResponse() != null) {
        response = e.getErrorResponse();
        throw e;
      } else {
        // use the response held by the handler
        response = transport.getResponse();
        if (response == null) {
          response = batch;
        }
        if (e.getCausalThrowable() != null) {
          throw new NetServiceException(e.getCausalThrowable(), response);
        } else {
          throw new NetServiceException(e, response);
        }
      }
    } catch (IOException e) {
      response = transport.getResponse();
      if (getRequest.getUri() == null || getRequest.getUri().length() == 0) {
        throw new NetServiceException(e, response);
      } else {
        throw new NetServiceException(e, getRequest.getUri(), response);
      }
    } finally {
      lastResponse = response;
    }
  }
  /**
   * Sends a sync session request.
   */
  public void synchronize() throws NetServiceException {
    // Operation 15 sends a ping carrying the next request id.
    sendSynchronizeCommand(nextRequestId(), 15);
  }
  
  /**
   * Sends a polling session request. 
   */
  public void polling() throws NetServiceException {
    // The polling task invokes this by name with no arguments, so renaming it breaks polling.
    synchronize();
  }

  /**
   * Starts a server session with operation 5 (create session plus fetch url). On success it stores
   * the session id and dispatches the reply. Class-loader and offline URLs skip the server, so no
   * session is established for them.
   */
  public void initSession(String url) throws NetServiceException {
    HttpRequest postSessionRequest;
    HttpResponse response = null;
    ResponseBatch batch = null;
    HttpService transport = ComponentFactory.createHandler();
    HttpRequest bootstrapRequest = ComponentFactory.createRequest();
    // The bootstrap request carries no URI of its own; the page to load travels as a command
    // parameter.
    setRequestMethod(bootstrapRequest, isHttpRequestMethodCompatible());
    currentUrl = url;
    try {
      // Class-loader and offline loads are dispatched without the UI-success flag, and
      // sessionEstablished stays false.
      if (currentUrl.toLowerCase().startsWith("classpath://") ||
            session.getOfflineMode() == 1) {
        // no session request is sent for class loader resources
        loadClasspathResource(stripClasspathPrefix(currentUrl), NetServiceImpl.FALSE_FLAG);
      } else {
        Object[] operationParams = new Object[]{session.getClientInfo(), url};
        postSessionRequest = prepareRequest(bootstrapRequest, session, 5, operationParams);
        // The timing covers the whole exchange, redirects included.
        long sendTime = System.currentTimeMillis();
        batch = sendMultipartRequest(bootstrapRequest, postSessionRequest, transport, session, 5, operationParams);
        roundTripTime = System.currentTimeMillis() - sendTime;
        if (batch != null ) {
          // The session reply at index 1 is decoded as UTF-8 XML. Its root's first child is read
          // as an Element for the sessionId attribute.
          String str = new String(batch.getResponseAt(1).getContent(), "UTF8");
          try {
            Element serverInfo = (Element) ParserFactory.getParser().parseXml(str).getRootElement().getChildAt(0);
            String sid = serverInfo.getAttribute("sessionId");
            // Only a non-empty id marks the session established; otherwise the reply is still
            // dispatched but the header mode has no id to send.
            if (sid != null && sid.length() > 0) {
              session.setSessionId(sid);
              sessionId = sid;
              sessionEstablished = true;
            }
            // Dispatch happens only after a clean parse. A ParserException goes to the session's
            // handler with code 1, and the batch is not dispatched.
            session.dispatchResponse(batch, NetServiceImpl.TRUE_FLAG);
          } catch (ParserException e) {
            session.handleException(1, e);
          }       
        }
      }
    } catch (InvocationTargetException e) {
      if (batch != null) {
        if (batch.getCount() == 2) {
          response = batch.getResponseAt(0);
        } else {
          response = batch;
        }
      }
      // Dispatch failures are reported through the session handler, not rethrown, so the caller
      // returns normally.
      session.handleException(1, new RenderException("invocationTargetExceptionOccurred", e.getMessage(), e));
    } catch (NetServiceException e) {
      if (e.getErrorResponse() != null) {
        response = e.getErrorResponse();
        throw e;
      } else {
        // use the response held by the handler
        response = transport.getResponse();
        if (response == null) {
          response = batch;
        }
        if (e.getCausalThrowable() != null) {
          throw new NetServiceException(e.getCausalThrowable(), currentUrl, response);
        } else {
          throw new NetServiceException(e, currentUrl, response);
        }
      }
    } catch (java.io.IOException e) {
      response = transport.getResponse();
      try {
        this.extractInitPageUrl(this.buildUrl(this.serverUrl.toString(), session.getApplicationContextPath(), url, true));
      } catch (MalformedURLException e1){
        // ignored
      }
      if (url == null || url.length() == 0) {
        throw new NetServiceException(e, currentUrl, response);
      } else {
        throw new NetServiceException(e, currentUrl, response);
      }
    } finally {
      // Queued even on failure, so the client panel always gets its UI update.
      session.getUiUpdateQueue().invokeLater(session.getClientPanel());
      lastResponse = response;
    }
  }

  /**
   * Configure the push connection ping interval from the panel parameters.
   */
  private void configurePushConnection() {
    // Sets the push monitor interval from the panel. A tolerance is added to the interval: "20000"
    // and "5000" give 25000 ms. An unparseable interval keeps 15000, and a valid tolerance is
    // still added to it.
    try {
      String pingIntervalStr = null, pingLatencyTimeoutStr = null;
      if (panel != null) {
        pingIntervalStr = panel.getParameter("persistent-connection-ping-interval");
        pingLatencyTimeoutStr = panel.getParameter("persistent-connection-ping-latency-tolerance");
      }
      if (pingIntervalStr != null && pingIntervalStr.length() > 0) {
        try {
          pingInterval = Long.parseLong(pingIntervalStr);
        } catch(NumberFormatException e) {
          // Bad numbers are logged and ignored, not thrown.
          log.info(e.getMessage() + " when detecting the persistent-connection-ping-interval");
        }
      }
      if (pingLatencyTimeoutStr != null && pingLatencyTimeoutStr.length() > 0) {
        try {
          pingInterval = pingInterval + Long.parseLong(pingLatencyTimeoutStr);
        } catch(NumberFormatException e) {
          log.info(e.getMessage() + " when detecting the persistent-connection-ping-latency-tolerance");
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    // Set even with no panel, so the monitor always gets an interval, 15000 ms by default.
    pushConnection.setMonitorInterval(pingInterval);
  }

  /**
   * Ends a session only if one was established. Operation 17 closes push and exits when push is
   * connected, otherwise operation 6 only exits.
   */
  public void terminateSession(String url) {
    HttpRequest getRequest;
    HttpRequest postSessionRequest;
    try {
      if (sessionEstablished) {
        if (isPushConnected()) {
          getRequest = createHttpRequest(url);
          // The session command is built from one request and a fresh request for the same url is
          // sent as the page part.
          postSessionRequest = prepareRequest(getRequest, session, 17, null);
          executeRequest(createHttpRequest(url), postSessionRequest, 17, FALSE_FLAG);
        } else {
          getRequest = createHttpRequest(url);
          postSessionRequest = prepareRequest(getRequest, session, 6, null);
          executeRequest(createHttpRequest(url), postSessionRequest, 6, FALSE_FLAG);
        }
      }
    } catch (NetServiceException e) {
      // Failures are only printed; terminateSession never throws NetServiceException.
      e.printStackTrace();
    } finally {
      // Cleared whether or not the exit succeeded, so the session counts as ended locally either
      // way.
      if (sessionEstablished) {
        sessionEstablished = false;
      }
    }
  }

  /**
   * @param lastPollTime The lastPollTime to set.
   */
  public synchronized void setLastPollTime(long lastPollTime) {
    // Synchronized to pair with getExtraSleepTime, which reads this value together with the clock.
    this.lastPollTime = lastPollTime;
  }

  /**
   * Start the session monitor polling.
   */
  public void startPolling() {
    // A timed-out session shows its notice and returns; a polling interval of zero or less throws
    // IllegalArgumentException.
    if (session.isSessionTimedOut()) {
      session.showSessionTimeout();
      return;
    }
    if (session.getSessionConfig().getPollingInterval() <= 0) {
      throw new IllegalArgumentException("Can't start polling when the polling interval(" + session.getSessionConfig().getPollingInterval() + ") is less than or equal to 0.");
    }
    // Has no effect when a polling task already exists.
    setPolling(true, session.getSessionConfig().getPollingInterval());
  }
  
  /**
   * Stop the session monitor polling.
   */
  public void stopPolling() throws ProtocolException {
    // Reads reliable messaging from the session config, not from the local field, and refuses to
    // stop when it is on.
    if (session.getSessionConfig().isReliableMessagingEnabled()) {
      throw new ProtocolException("Polling is required when reliable messanging is enabled.");
    }
    setPolling(false, -1L);
  }
  
  /**
   * Cancel the polling thread without the reliable messaging check.
   */
  public void cancelPolling() {
    // Skips the reliable-messaging check, so this stops polling in every case.
    setPolling(false, -1L);
  }  
  
  /**
   * Set the flag to indicate if reliable messaging is on/off.
   * @param reliableMessaging
   */
  public void setReliableMessaging(boolean reliableMessaging){
    this.reliableMessaging = reliableMessaging;
  }
  
  /**
   * Disable the polling task and shut down the push connection. 
   */
  public void unload() {
    // Both the polling task and the push connection are shut down; the session itself is not ended
    // here.
    if (pollingTask != null) {
      pollingTask.cancel();
      pollingTask = null;
    } 
    if (pushConnection != null) {
      pushConnection.shutdown();
    }
  }

  /**
   * Send a synch session request.
   * @param requestId
   */
  private void sendSynchronizeCommand(String requestId, int command) throws NetServiceException {
    // Same exchange as the other command senders: builds a ping command for the given id with an
    // empty page URI and dispatches the batch with the UI-success flag.
    HttpService transport = null;
    HttpResponse response = null; 
    ResponseBatch batch = null;
    lastResponse = null;
    HttpRequest getRequest = createHttpRequest("");
    transport = ComponentFactory.createHandler();
    try { 
      Object[] operationParams = new Object[] {requestId};
      HttpRequest postSessionRequest = prepareRequest(getRequest, session, command, operationParams);
      batch = sendMultipartRequest(getRequest, postSessionRequest, transport, session, command, operationParams);
      session.dispatchResponse(batch, NetServiceImpl.TRUE_FLAG);
    } catch (InvocationTargetException e) {
      // batch can be null
      if (batch != null) {
        if (batch.getCount() == 2) {
          response = batch.getResponseAt(0);
        } else {
          response = batch;
        }
      }
      throw new NetServiceException(e.getTargetException(), response);
    } catch (NetServiceException e) {
      if (e.getErrorResponse() != null) {
        response = e.getErrorResponse();
        throw e;
      } else {
        // use the response held by the handler
        response = transport.getResponse();
        if (response == null) {
          response = batch;
        }
        if (e.getCausalThrowable() != null) {
          throw new NetServiceException(e.getCausalThrowable(), response);
        } else {
          throw new NetServiceException(e, response);
        }
      }
    } catch (IOException e) {
      response = transport.getResponse();
      if (getRequest.getUri() == null || getRequest.getUri().length() == 0) {
        throw new NetServiceException(e, response);
      } else {
        throw new NetServiceException(e, getRequest.getUri(), response);
      }
    } finally {
      lastResponse = response;
    }
  }

  protected String nextRequestId() {
    // Ids are consecutive decimal strings starting at "0".
    return(Long.toString(pollCounter++));
  }

  private ResponseBatch sendRequest(HttpRequest getRequest, HttpRequest postSessionRequest,
            HttpService transport, ClientSessionImpl localSession, int flag)
            throws NetServiceException, IOException {
    // The operation parameters are null, so any operation that reads them on redirect must use
    // sendMultipartRequest directly.
    return sendMultipartRequest(getRequest, postSessionRequest, transport, localSession, flag, null);
  }
  
  /**
   * Post the session request and the get request as one multipart request,
   * following redirects.
   */
  private ResponseBatch sendMultipartRequest(HttpRequest getRequest, HttpRequest postSessionRequest,
      HttpService transport, ClientSessionImpl localSession, int flag, Object[] operationParams) throws NetServiceException, IOException {
    // A timed-out session returns null, and the callers treat a null batch as nothing to dispatch.
    if (localSession.isSessionTimedOut()) {
      localSession.showSessionTimeout();
      return null;
    }
    
    ResponseBatch response;
    // The codec is the multipart envelope that holds the session part and the page part.
    Codec codec = ComponentFactory.createCodec();
    
    // Same user-agent rule as the direct send: passed only in applet mode without the launcher
    // detector marker.
    transport.setCredential(getMessageContext(),
                            ((applet != null) && (session.getClientInfo().getUserAgent() != null) && (session.getClientInfo().getUserAgent().indexOf("com.obnonor.client.launcher.DefaultJvmDetector") == -1)) ? session.getClientInfo().getUserAgent() : null);

    // Operation 7 posts to the push path; every other operation posts to the main path, both under
    // server URL plus context.
    if (flag == 7) {
        codec.setUri(UrlUtils2.concatThreePaths(getServerUrl().toString(), localSession.getApplicationContextPath(), "/Nexel/Push"));
    }
    else {
        codec.setUri(UrlUtils2.concatThreePaths(getServerUrl().toString(), localSession.getApplicationContextPath(), "/Nexel"));
    }

    // A fresh boundary id for every request keeps part separators unique.
    codec.setHeader("Content-Type", "multipart/mixed; boundary=" + UidProvider.createId());

    // pass session id
    if (!sessionIdInBody && sessionId != null) {
      codec.setHeader("X-NXSESSIONID", sessionId);
    }

    // The session part goes first and the page part second; codec.getPart(1) below relies on this
    // order.
    codec.addPart(postSessionRequest);
    codec.addPart(getRequest);
    
    // Only operation 7 passes a listener, so its operationParams[0] must be an HttpListener.
    if ((flag == 7)) {
      response = transport.openSession(codec, (HttpListener) operationParams[0]);
    } else {
      response = transport.openSession(codec, null);
    }
    
    boolean proceed = true;
    int redirectCount = 0;
    
    // Each redirect rebuilds the envelope around the new location, with a freshly prepared session
    // command. The fifth redirect is followed and the sixth throws netServiceRedirectCountLimit. A
    // redirect without a location ends the loop.
    while (HttpHelper.hasRedirect(response) && proceed) {        
          String redirectLocation = HttpHelper.getRedirectLocation(response);
          if (redirectLocation == null) {
          proceed = false;
        } else {
          redirectCount += 1;
          if (redirectCount > 5) { 
            throw new NetServiceException("netServiceRedirectCountLimit",
              new String[] {String.valueOf(5), redirectLocation, getRequest.getUri()});
          }
          Codec redirectMulti = ComponentFactory.createCodec();
          HttpRequest redirectedGet = (HttpRequest) getRequest.clone();
          redirectedGet.setUri(redirectLocation);
          // The redirect target gets the same relative rewrite as first requests, so the rebuilt
          // command names a context-relative page.
          if (UrlUtils2.isAbsoluteUrl(redirectedGet.getUri()) && getServerUrl() != null) {
            redirectedGet.setUri(UrlUtils2.getRelativePagePath(redirectedGet.getUri(),
            UrlUtils2.buildServerContext(getServerUrl().toString(), session.getApplicationContextPath())));
          }
          HttpRequest redirectedPost = prepareRequest(redirectedGet, localSession, flag, operationParams);
          transport.setCredential(getMessageContext(),
                                  ((applet != null) && (session.getClientInfo().getUserAgent() != null) && (session.getClientInfo().getUserAgent().indexOf("com.obnonor.client.launcher.DefaultJvmDetector") == -1)) ? session.getClientInfo().getUserAgent() : null);
          if (flag == 7) {
            redirectMulti.setUri(UrlUtils2.concatThreePaths(getServerUrl().toString(), localSession.getApplicationContextPath(), "/Nexel/Push"));
          } else {
            redirectMulti.setUri(UrlUtils2.concatThreePaths(getServerUrl().toString(), localSession.getApplicationContextPath(), "/Nexel"));
          }
          redirectMulti.setHeader("Content-Type", "multipart/mixed; boundary=" + UidProvider.createId());
          redirectMulti.addPart(redirectedPost);
          redirectMulti.addPart(redirectedGet);
          // dispatch the last part of the redirect response to the ui thread          
          if (response.getCount() > 1) {
            try {
              session.dispatchToUiThread(response.getResponseAt(response.getCount()-1), NetServiceImpl.FALSE_FLAG);
            } catch (InvocationTargetException e) {
              e.printStackTrace();
            }
          }
          
          response = null;
          if (flag == 7) {
             response = transport.openSession(redirectMulti, (HttpListener) operationParams[0]);
          } else {
             response = transport.openSession(redirectMulti, null);
          }
          // mark that we've grabbed a request
          this.setLastPollTime(System.currentTimeMillis()); 
        }
    }
      
    // just return if it's a push connection request
    if ( flag == 7 ) {
      // A push request returns null without checking its parts.
      return (null);
    }
    
    // always need two parts unless this is a push request
    if (response.getCount() < 2) {
      // Every other operation needs a page part and a session part; fewer raise
      // netServiceExpectedTwoPartResponse.
      throw new NetServiceException("netServiceExpectedTwoPartResponse", getRequest.getUri());
    }
    // For session creation, the batch and page part are labelled with the init page taken from the
    // requested URL by extractInitPageUrl.
    if (flag == 5) {
      String requestUri = this.extractInitPageUrl(this.createFullyQualifiedUrl(serverUrl.toString(), session.getApplicationContextPath(), (String)operationParams[1], true).toString());
      ((HttpResponseBuilder)response).setUri(requestUri);
      ((HttpResponseBuilder)response.getResponseAt(0)).setUri(requestUri);
    } else {
      // Other operations use the page URI of the first envelope, so after redirects the label
      // still names the page first requested. An empty URI leaves the labels unset.
      String requestUri = codec.getPart(1).getUri();
      if (requestUri != null && requestUri.length() > 0 ) {
        ((HttpResponseBuilder)response).setUri(this.createFullyQualifiedUrl(requestUri).toString());
        ((HttpResponseBuilder)response.getResponseAt(0)).setUri(this.createFullyQualifiedUrl(requestUri).toString());
      }
    }
    // mark that we've grabbed a request
    this.setLastPollTime(System.currentTimeMillis()); 
    return (response);
  }
  
  /**
   * Builds the session part of a two-part request: acknowledgements and naks when reliable
   * messaging is on, then the operation's command, all serialized by the session monitor. It
   * returns null when shouldPrepareRequest declines.
   */
  protected HttpRequest prepareRequest(HttpRequest getRequest, ClientSessionImpl localSession, int requestOperation, Object[] operationParams) {
    if (!shouldPrepareRequest(getRequest, requestOperation)) {
      return null;
    }
    // create the post request for the fetch
    CspCommandSender sender = localSession.getSessionMonitor();
    
    if (reliableMessaging) {
      OrderedMessageReceiver receiver = localSession.getPushConnection();
      // The ack numbers are read and updated under the receiver's lock. With expected 10 and last
      // acked 7, ack 9 is sent and lastAcked becomes 9; with last acked 9, nothing is sent.
      synchronized(receiver) {
        if (receiver.getLastAckedSeqNo() < receiver.getExpectedSeqNo() -1 ) {
         // send the ack
          sender.sendAck(receiver.getExpectedSeqNo() - 1);
          receiver.setLastAckedSeqNo(receiver.getExpectedSeqNo() - 1);
        }
      }
      
      // Each gap entry maps a start to an end sequence number. Equal ends send a single nak, for
      // example 5 to 5, and others send an interval nak, for example 5 to 8.
      Hashtable naks = receiver.getGapRanges();
      if (naks != null) {
        Enumeration keys = naks.keys(); 
        
        while (keys.hasMoreElements()) {
          Integer start = (Integer) keys.nextElement();
          Integer end = (Integer) naks.get(start);
          
          // check for singular nak
          if (start.intValue() == end.intValue()) {
           sender.sendNak(start);
          } else {
               // nak an interval
              sender.sendNakInterval(start, end);          
          }
          
        }
      }
    }
      
      applyOperationParams(getRequest, requestOperation, sender, operationParams);
      HttpRequest postSessionRequest = ComponentFactory.createRequest();
      try {
        // The accumulated commands are serialized once and sent as UTF-8. If that encoding is
        // missing, the platform default charset is used.
        postSessionRequest.setContent(sender.buildResponse().getBytes("UTF8"));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        postSessionRequest.setContent(sender.buildResponse().getBytes());
      }
      return(postSessionRequest); 
    
  }

  /**
   * Decide if a request should be prepared for the given operation.
   */
  protected boolean shouldPrepareRequest(HttpRequest getRequest, int requestOperation) {
    if (requestOperation == 1) {
      String uri = getRequest.getUri();
      // only absolute requests to another host need a separate session request
      if ((uri != null) && UrlUtils2.isAbsoluteUrl(uri) && getServerUrl() != null &&
            !uri.toLowerCase().startsWith(new StringBuffer().append(getServerUrl().getProtocol()).
            append("://").append(getServerUrl().getHost()).toString().toLowerCase())) {
        return (true);
      } else {
        return (false);
      }
    } else if (requestOperation == 2) {
      String uri = getRequest.getUri();
      // By operator precedence, a null URI returns true even in offline mode.
      if (uri == null || !uri.toLowerCase().startsWith("classpath://") &&
          !(session.getOfflineMode() == 1)) {
        return true;
      } else {
        return false;
      }
    }
    return (true);
  }

  private String extractInitPageUrl(String url) {
    // A null or empty URL, or a part before '?' that has neither '/' nor '\\', throws
    // IllegalArgumentException.
    if (url == null || url.length() == 0)
      throw new IllegalArgumentException("");
    String initPageUrl = url.trim();
    String key = "initpage=";
    int qindex = initPageUrl.indexOf('?');
    // The key is matched case-insensitively anywhere in the URL, and the value is cut from that
    // position up to the next '&'.
    int kindex = initPageUrl.toLowerCase().indexOf(key);
    if (qindex >= 0 && kindex >= 0) {
      String tmpUrl = initPageUrl.substring(0, qindex);
      int findex = tmpUrl.lastIndexOf('/');
      if (findex == -1)
        findex = tmpUrl.lastIndexOf('\\');
      if (findex == -1)
        throw new IllegalArgumentException("");
      String prefix = tmpUrl.substring(0, findex+1);
      String initPage = initPageUrl.substring(kindex+key.length());
      int andindex = initPage.indexOf('&');
      if (andindex < 0) {
        return (prefix + UrlUtils.decode(initPage));
      } else {
        return (prefix + UrlUtils.decode(initPage.substring(0, andindex)));
      }
    }
    return (initPageUrl);
  }

  private void applyOperationParams(HttpRequest getRequest, int operation, CspCommandSender sender, Object[] operationParams) {
    // Adds the command for one operation code to the sender. Each case expects its own
    // operationParams layout, and an unlisted code adds nothing, so the part then carries only
    // acks and naks.
    switch (operation) {
    case 5: // new session
      sender.createSession((ClientInfo) operationParams[0]);
      sender.getResource((String) operationParams[1]);
    break;
    case 6: // exit session without push
      sender.exitSession();
    break;
    case 2: // page fetch
      String uri = getRequest.getUri();
      sender.getResource(uri);
    break;
    case 1: // pass through
      sender.handleEvent(getRequest.getUri());
    break;
    // Push open request, sent to the push path by sendMultipartRequest.
    case 7:
      sender.requestPushOpen();
    break;
    case 8:
      sender.closePushConnection();
    break;
    // One subscribe command per topic in the array held at position 0.
    case 3:
      String[] topics = (String[]) operationParams[0];
      for (int i = 0; i < topics.length; i++) {
        sender.subscribe(topics[i]);
      }
    break;
    // Ping carrying the request id from nextRequestId.
    case 15:
      sender.sendPing((String) operationParams[0]);
    break;
    case 4:
      String[] unsubTopics = (String[]) operationParams[0];
      for (int i = 0; i < unsubTopics.length; i++) {
        sender.unsubscribe(unsubTopics[i]);
      }
    break;
    // Ping reply carrying the id at position 0.
    case 16:
      sender.sendPingReply((String) operationParams[0]);
    break;
    case 17: // exit session with push
      sender.closePushConnection();
      sender.exitSession();
    break;
    case 9:
      sender.publishText((String) operationParams[0], (String) operationParams[1]);
    break;
    case 10:
      sender.publishBytes((String) operationParams[0], (byte[]) operationParams[1]);
    break;
    case 11:
      sender.publishDocument((String) operationParams[0], (Document) operationParams[1]);
    break;
    case 13:
      sender.publishSerializable((String) operationParams[0], (Serializable) operationParams[1]);
    break;
    case 14:
      sender.publishXmlSerializable((String) operationParams[0], (XmlSerializable) operationParams[1]);
    break;
    case 18: // xinclude fetch
      sender.handleXInclude((String) operationParams[0], (String) operationParams[1]);
    break;
    case 12:
      sender.publishElement((String) operationParams[0], (Element) operationParams[1]);
      break;
    // Creates a session without also requesting a resource, unlike operation 5.
    case 19:
      sender.createSession((ClientInfo) operationParams[0]);
      break;
    default:
    break;
    }
  }

  /**
   * Turning on when a task exists keeps the old task and its interval; turning off when none
   * exists does nothing. The new task calls polling() by name with the interval as its
   * ScheduledCall duration.
   */
  public void setPolling(boolean newState, long interval) {
    // only 1 polling task is allowed.
    if (newState) { // turn on if it is off
      if (pollingTask == null) {  	
        try {
        ScheduledCall pollingSchedule = new ScheduledCall();
        pollingSchedule.setDuration(interval);
        pollingTask = new MethodPoller(this, "polling", null, pollingSchedule);
        } catch(NoSuchMethodException e) {
          e.printStackTrace();
        }
      }
    } else { // turn off if it's on
      if (pollingTask != null ) {
        pollingTask.cancel();
        pollingTask = null;
      }
    }
  }

  public synchronized long getExtraSleepTime(){
    // For example, a last poll at 1000 with interval 5000 at time 4000 gives 2000 ms more sleep;
    // an overdue poll gives 0.
    long diff = lastPollTime + session.getSessionConfig().getPollingInterval() - System.currentTimeMillis(); 
    return (diff > 0) ? diff : 0;
  }

  /**
   * Final so that every transport and the cookie setup share the same EntryList from the sink.
   */
  protected final EntryList getMessageContext() {
    return sink.getEntryList();
  }

  // configures the initial client cookies for the application path
  private void configureCookies(String initialCookies) {
    // Cookies are scoped to server URL plus context with a trailing '/'. "a=1; b=2" yields the
    // trimmed tokens "a=1" and "b=2", each parsed like a Set-Cookie header for that path.
    if (initialCookies == null || initialCookies.length() == 0)
      return;
    String ctx = UrlUtils2.concatPaths(this.serverUrl.toString(), session.getApplicationContextPath());
    System.out.println("server + app path--->"+ctx);
    StringTokenizer parser = new StringTokenizer(initialCookies, ";");
    if (!ctx.endsWith("/"))
      ctx += "/";
    while (parser.hasMoreTokens()) {
      HttpHelper.parseSetCookie(this.getMessageContext(), ctx, parser.nextToken().trim(), false);
    }
  }

  //Strip off classpath protocol from url string if it exists
  public static String stripClasspathPrefix(String uri) {
    String result = uri;
    if (uri.toLowerCase().startsWith("classpath://"))
      result = uri.substring("classpath://".length());
    if (!result.startsWith("/") && !result.startsWith("\\"))
      result = "/" + result;
    return result;
  }

  private HttpResponse loadClasspathResource(String resource, Boolean succeedForUi) throws NetServiceException {
    HttpResponse response = HttpHelper.loadResource(session.getClassLoader2().getResource(), resource);
    if (response != null) {
      if (response instanceof HttpResponseBuilder) {
        if (resource.startsWith("/") && resource.length()>1)
          resource = resource.substring(1);
        ((HttpResponseBuilder) response).setUri("classpath://"+resource);
      }
      HttpResponse rs = response;
      if (rs.getContent() != null) {
        try {
          session.dispatchToUiThread(rs, succeedForUi);
        } catch(InvocationTargetException e) {
          // On a dispatch failure, lastResponse is set before the exception goes up; a null
          // response is returned as null without dispatch.
          lastResponse = rs;
          throw new NetServiceException(e.getTargetException(), "classpath://"+resource, rs);
        }
      }
    }
    return response;
  }

  /**
   * Reopens the push connection asynchronously while its monitor is running.
   */
  public void reconnectPushIfNeeded() {
    // Reconnects only while the monitor runs, by scheduling openPushConnection by name on the
    // poller so the caller does not block.
    if (pushConnection.isMonitorRunning()) {
      try {
        new MethodPoller(this, "openPushConnection", null);
      } catch(NoSuchMethodException e) {
        e.printStackTrace();
      }
    }
  }
  
  public boolean isReversePolling() {
    return this.reversePolling;

  }
  
  public boolean isHttpRequestMethodCompatible() {
    return this.httpRequestMethodCompatible;
  }
  
  /**
   * In default mode, HttpHelper picks the method and overwrites any method already set. In
   * compatible mode, POST is set only when none is set. An IllegalArgumentException becomes a
   * NetServiceException.
   */
  private static void setRequestMethod(HttpRequest request, boolean httpRequestMethodCompatible) throws NetServiceException {
    try {
      if (httpRequestMethodCompatible == false) { 
        request.setRequestMethod(HttpHelper.resolveMethod(request));
      } else {
        if (request.getRequestMethod() == null) {
          request.setRequestMethod("POST");
        }
      }
    } catch (IllegalArgumentException e) {
      throw new NetServiceException(e);
    }
  }
  
  /**
   * Lazily filled caches of the Class objects used in the reflective parameter arrays above.
   */
  static Class httpRequestClass;
  static Class booleanClass;
  static Class stringClass;
  
  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError so the inline cache
   * expressions need no try block.
   */
  static Class loadClass(String name) {
    try {
      return(Class.forName(name));
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
