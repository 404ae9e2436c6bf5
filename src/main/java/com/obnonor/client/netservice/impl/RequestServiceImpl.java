package com.obnonor.client.netservice.impl;

import com.obnonor.client.net.HttpConnector;
import com.obnonor.client.net.HttpMultipartResponse;
import com.obnonor.client.net.HttpResponseMutable;
import com.obnonor.client.net.Invoker;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.net.impl.HttpEngineUtil;
import com.obnonor.client.net.impl.UrlPathUtil;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.protocol.ProtocolRequestCreator;
import com.obnonor.protocol.util.ProtocolResponseProcessor;
import com.obnonor.protocol.util.ServerCommunicator;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.awt.Image;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;

public class RequestServiceImpl extends AbstractRequestServiceImpl {

  public RequestServiceImpl(NetServiceInfo netServiceInfo) {
    super(netServiceInfo);
    // The communicator comes from an overridable factory method, and that method runs inside the
    // constructor before any subclass constructor body.
    _serverCommunicator = createServerCommunicator();
  }

  protected ServerCommunicator createServerCommunicator() {
    return new ServerCommunicator(getNetServiceInfo(), this);
  }

  /**
   * Builds protocol requests and performs the two-part exchanges for every synchronous method, and
   * through this instance for the asynchronous tasks as well.
   */
  protected ServerCommunicator _serverCommunicator;
  /**
   * Holds the last configuration passed to configAvailable and stays null until then.
   */
  protected SessionConfig _sessionConfig;
  /**
   * Holds the URI passed to the most recent createSessionImpl call, which may be null.
   */
  protected String _startPage;
  
  /**
   * Stays null until a session reply carries a non-empty sessionId attribute; while it is null,
   * direct requests get no session header.
   */
  protected String _sessionId = null;


  public HttpResponse retrieve(String uri) throws NetServiceException {
    HttpRequest request = createHttpRequest(uri);
    return retrieve(request);
  }

 /**
  * Adjusts the request method, then uses a get-resource creator with isXInclude false, so relative
  * or host-server URIs may bypass the communicator.
  */
 public HttpResponse retrieve(HttpRequest request) throws NetServiceException {
    AbstractRequestServiceImpl.updateRequestMethod(request, getNetServiceInfo().getHttpRequestMethodCompatible());

    return retrieve(request,
      _serverCommunicator.createGetResourceRequestCreator(request.getUri()),
      false);
  }

  public HttpResponse retrieveAndProcess(String url) throws NetServiceException {
    return retrieveAndProcess(createHttpRequest(url));
  }

  /**
   * Unlike retrieve, this builds the creator for event handling from the server URL and never
   * takes the direct HTTP path.
   */
  public HttpResponse retrieveAndProcess(HttpRequest request) throws NetServiceException {
    AbstractRequestServiceImpl.updateRequestMethod(request, getNetServiceInfo().getHttpRequestMethodCompatible());

    return retrieveAndProcess(request,
      _serverCommunicator.createHandleEventRequestCreator(request.getUri(),
        getServerUrl()));
  }

  public void retrieveAsynchronously(String uri, NetServiceListener listener)  {
    HttpRequest request = createHttpRequest(uri);
    retrieveAsynchronously(request, listener);
  }

  /**
   * Each call starts a new thread, and a null listener is replaced by the service's default one.
   * The log provider is registered for the thread before it starts so the task's logging can find
   * it; the task removes it when it finishes.
   */
  public void retrieveAsynchronously(HttpRequest request, NetServiceListener listener) {
    if (listener == null) {
      listener = getNetServiceInfo().getDefaultNetServiceListener();
    }

    // Launch a protocol thread here
    Thread t = new Thread(new AsynchRetrieveTask(request,
        listener,
        getNetServiceInfo().getInvoker(),
        this));

    LogFactory.addLogProvider(t, getNetServiceInfo().getLogProvider());

    t.start();
  }

  public void retrieveAndProcessAsynchronously(String uri, NetServiceListener listener) {
    HttpRequest request = createHttpRequest(uri);
    retrieveAndProcessAsynchronously(request, listener);
  }

  /**
   * Uses the same thread set-up as retrieveAsynchronously, but the task runs retrieveAndProcess.
   */
  public void retrieveAndProcessAsynchronously(HttpRequest request, NetServiceListener listener) {
    if (listener == null) {
      listener = getNetServiceInfo().getDefaultNetServiceListener();
    }

    // Launch a protocol thread here
    Thread t = new Thread(new AsynchRetrieveAndProcessTask(request,
        listener,
        getNetServiceInfo().getInvoker(),
        this));
    LogFactory.addLogProvider(t, getNetServiceInfo().getLogProvider());
    t.start();
  }

  public HttpResponse getXInclude(HttpRequest request, String nexaIncludeInfo)
      throws NetServiceException {
    // Passing true disables the direct HTTP path, so x-includes always go through the communicator
    // and their second part is processed asynchronously.
    return retrieve(request,
      _serverCommunicator.createHandleXIncludeRequestCreator(nexaIncludeInfo,
        request.getUri()), true);
  }

  public void getXIncludeAsynchronously(String nexaIncludeInfo, String uri,
      NetServiceListener listener) {

    HttpRequest request = createHttpRequest(uri);
    
    // Make an absolute URI relative to the server context
    if (UrlPathUtil.isFullyFormattedUrl(request.getUri()) &&
        getServerUrl() != null) {
      String relativeUri =
        UrlPathUtil.getRelativePageUrl(request.getUri(),
            UrlPathUtil.constructServerContext(this.getServerUrl().toString(),
                getNetServiceInfo().getContextPath()));
      request.setUri(relativeUri);
    }
    
    if (listener == null) {
      listener = getNetServiceInfo().getDefaultNetServiceListener();
    }

    // Launch a protocol thread here
    Thread t = new Thread(new AsynchXIncludeTask(request,
          listener,
          getNetServiceInfo().getInvoker(),
          this,
          nexaIncludeInfo));

    LogFactory.addLogProvider(t, getNetServiceInfo().getLogProvider());

    t.start();
  }

  /**
   * The outcome reaches the listener only through the invoker, either as response part 0 or as a
   * NetServiceException. Each such exception uses the key netServiceUrlError with the start URI
   * and wraps the cause.
   */
  public void createSessionImpl(String uri, NetServiceListener listener, SessionIdSetter sessionIdSetter) {
    HttpMultipartResponse httpMultiPartResponse = null;
    HttpRequest request = HttpFactory.newRequestInstance();
    HttpResponse response = null;
    NetServiceException nsException = null;
    _startPage = uri;

    try {

      AbstractRequestServiceImpl.updateRequestMethod(request, getNetServiceInfo().getHttpRequestMethodCompatible());

      // CLASSPATH HANDLING
      if (_startPage != null && (_startPage.toLowerCase().startsWith("classpath://")
          || getNetServiceInfo().getLoadingMode() == 1)) {
        sendToClassPathUri(NetServiceInfo.getClasspathUri(_startPage));
      }
      else {
        if (_startPage != null) {
          // A null start page targets the server root, built from an empty source, and the session
          // request then receives null as its page.
          request.setUri(createFullyQualifiedUrlAsString(this.getServerUrl().toString(), _startPage));
        }
        else {
          request.setUri(createFullyQualifiedUrlAsString(this.getServerUrl().toString(), ""));
        }

        ProtocolRequestCreator rc = _serverCommunicator.createCreateSessionRequestCreator(
          getNetServiceInfo().getClientInfo(), _startPage != null
            ? createFullyQualifiedUrlAsString(this.getServerUrl().toString(), _startPage)
            : null);

        // Part 1 carries the session configuration as XML; part 0 is what the listener receives on
        // success.
        httpMultiPartResponse = _serverCommunicator.makeTwoPartRequest(request, rc);
        if (httpMultiPartResponse != null) {
          String xmlConfigAsText;

          // Decoded as UTF-8. The charset is looked up by name at runtime, so an unsupported name
          // would surface as an IOException and be caught below.
          xmlConfigAsText = new String(httpMultiPartResponse.getPart(1).getContent(),
              "UTF8");
          Document xmlConfig = null;

          try {
            // The id is read from the sessionId attribute of the root's first child, which must be
            // an Element.
            xmlConfig = ParserFactory.getParser().parseXml(xmlConfigAsText);
            // get session id from xml document
            String val = ((Element)xmlConfig.getRootElement().getChildAt(0)).getAttribute("sessionId");

            // A missing or empty id leaves the stored id and the communicator's session state
            // unchanged.
            if (val != null && val.length() > 0) {
              _sessionId = val;
              sessionIdSetter.setSessionId(val);
              _serverCommunicator.setSessionActive();
            }

            // Process the response(s)
            ProtocolResponseProcessor.processProtocolResponse(
                getNetServiceInfo().getResponseProcessor(),
              httpMultiPartResponse);
            // Our request worked, so invoke the listener.
            getNetServiceInfo().getInvoker().invokeLater(new NetServiceListenerTask(listener,
                "createSession", httpMultiPartResponse.getPart(0)));
          } catch (ParserException e) {
            // A parse failure still pulls an error response out of the multipart reply, so the
            // listener's exception carries it.
            response = ProtocolResponseProcessor.getErrorResponseFromMultipartResponse(httpMultiPartResponse);
            nsException = new NetServiceException("netServiceUrlError", new String[] {uri}, e, response);

            getNetServiceInfo().getInvoker().invokeLater(new NetServiceListenerTask(listener,
                "createSession", nsException));
          }
        }
      } // end else
    } catch (IOException ioe) {
      // Here response is still null, because only the parse-failure branch assigns it.
      nsException = new NetServiceException("netServiceUrlError", new String[] {uri}, ioe, response);

      getNetServiceInfo().getInvoker().invokeLater(new NetServiceListenerTask(listener,
          "createSession", nsException));
    } catch (NetServiceException e) {
      nsException = new NetServiceException("netServiceUrlError", new String[] {uri}, e, response);

      getNetServiceInfo().getInvoker().invokeLater(new NetServiceListenerTask(listener,
          "createSession", nsException));
    }
  }

  // This will be used to post events to the server
  public HttpResponse retrieveAndProcess(HttpRequest request,
      ProtocolRequestCreator requestCreator) throws NetServiceException {
    HttpResponse resultPage = null;
    AbstractRequestServiceImpl.updateRequestMethod(request, getNetServiceInfo().getHttpRequestMethodCompatible());

    String tempUri = request.getUri();

    // CLASSPATH handling
    if (tempUri.toLowerCase().startsWith("classpath://")
        || getNetServiceInfo().getLoadingMode() == 1) {
      resultPage = HttpEngineUtil.getResourceAsHttpResponse(getNetServiceInfo().getNetworkClassLoader(),
        NetServiceInfo.getClasspathUri(tempUri));
      if (resultPage != null && resultPage instanceof HttpResponseMutable) {
        if (!tempUri.toLowerCase().startsWith("classpath://")) {
          tempUri = "classpath:/" + NetServiceInfo.getClasspathUri(tempUri);
        }
        ((HttpResponseMutable)resultPage).setUri(tempUri);
      }
      try {
        // A processor failure is unwrapped, so the NetServiceException carries the target
        // exception together with the loaded page.
        getNetServiceInfo().getResponseProcessor().processResponse(resultPage);
      } catch (InvocationTargetException e) {
        throw new NetServiceException("netServiceUrlError",
            new String[] {tempUri}, e.getTargetException(), resultPage);
      }
    }
    else {
      // On the server path, send processes the multipart reply and returns its first part.
      resultPage = send(request, requestCreator);
    }
    return resultPage;
  }

  /**
   * Use this method to get responses which might not have
   * a response processor, e.g. asynch images/x-include content
   */
  public HttpResponse retrieve(HttpRequest request,
      ProtocolRequestCreator requestCreator, boolean isXInclude)
      throws NetServiceException {
    HttpResponse resultPage = null;
    AbstractRequestServiceImpl.updateRequestMethod(request, getNetServiceInfo().getHttpRequestMethodCompatible());

    String tempUri = request.getUri();

    // CLASSPATH handling
    if (tempUri.toLowerCase().startsWith("classpath://")
        || getNetServiceInfo().getLoadingMode() == 1) {
      resultPage = HttpEngineUtil.getResourceAsHttpResponse(getNetServiceInfo().getNetworkClassLoader(),
        NetServiceInfo.getClasspathUri(tempUri));
      if (resultPage != null && resultPage instanceof HttpResponseMutable) {
        ((HttpResponseMutable)resultPage).setUri((tempUri.toLowerCase().startsWith("classpath://")) ? tempUri
            : "classpath:/" + NetServiceInfo.getClasspathUri(tempUri));
      }
    }
    else {

      HttpConnector httpClient = getNetServiceInfo().getHttpClient();
      boolean useDirectHttpRequest = false;
      if (!isXInclude) {
        useDirectHttpRequest =
          // Relative URI, unknown server or a URI on the host server
          (!UrlPathUtil.isFullyFormattedUrl(request.getUri()) || (getServerUrl() == null) || request.getUri().toLowerCase().startsWith(
          (getServerUrl().getProtocol() + "://" + getServerUrl().getHost()).toLowerCase()));
      }

      if (useDirectHttpRequest) {
        // Use the HttpConnector directly.
        try {
          // The work is done on a clone, so the caller's request keeps its original URI and
          // headers.
          HttpRequest reqCopy = (HttpRequest)request.clone();
          reqCopy.setUri(createFullyQualifiedUrl(reqCopy.getUri()).toString());
          // When the body is absent or empty, the Content-Type header is set to null.
          if (reqCopy.getContent() == null || reqCopy.getContent().length == 0)
            reqCopy.setHeader("Content-Type", null);

          // Set the session id via the request
          if(this.getNetServiceInfo().shouldSendSessionIdAsHeader()) {
            if(_sessionId != null)
              reqCopy.setHeader("X-NXSESSIONID", _sessionId);
          }

          resultPage = httpClient.get(reqCopy);
        } catch (MalformedURLException e) {
          // A malformed URL produced while qualifying the URI becomes a NetServiceException that
          // carries no response.
          throw new NetServiceException("netServiceUrlError", new String[] {request.getUri()}, e, null);
        }
      }
      else {
        HttpMultipartResponse response = (HttpMultipartResponse)_serverCommunicator.makeTwoPartRequest(
          request, requestCreator);

        if (response != null) {
          // Only replies with at least two parts are split. Part 0 becomes the page, stamped with
          // code 200 and the reply's URI, and part 1 goes to the response processor. A single-part
          // reply is returned whole and is not processed.
          if (response.getPartCount() > 1) {
            ((HttpResponseMutable)response.getPart(0)).setResponseCode(200);
            ((HttpResponseMutable)response.getPart(0)).setUri(response.getUri());

            try {
              if (!isXInclude)
                getNetServiceInfo().getResponseProcessor().processResponse(
                    response.getPart(1));
              else
                getNetServiceInfo().getResponseProcessor()
                  .processResponseAsynchronously(response.getPart(1));
            } catch (InvocationTargetException e) {
              // A processor failure is only printed here, and part 0 is still returned.
              e.printStackTrace();
            }

            resultPage = response.getPart(0);
          }
          else {
            resultPage = response;
          }
        }
      }
    }

    return resultPage;
  }

  /**
   * Holds the state shared by the asynchronous tasks. The listener message is the operation name,
   * a colon and the request URI, for example "retrieve:page.xml".
   */
  public static abstract class AsynchProtocolExecutor implements Runnable {
    protected HttpRequest _request;
    protected NetServiceListener _listener;
    protected RequestServiceImpl _requestService;
    protected Invoker _invoker;
    protected String _listenerMessage;

    public AsynchProtocolExecutor(HttpRequest request,
        NetServiceListener listener, Invoker invoker,
        RequestServiceImpl requestService, String info) {
      _request = request;
      _listener = listener;
      _invoker = invoker;
      _requestService = requestService;
      // The URI is read at construction time, so later changes to the request do not change the
      // message.
      _listenerMessage = info + ":" + request.getUri();
  }

    public abstract void run();
  }

  public static class AsynchRetrieveAndProcessTask extends AsynchProtocolExecutor {
    public AsynchRetrieveAndProcessTask(HttpRequest request,
        NetServiceListener listener, Invoker invoker,
        RequestServiceImpl requestService) {
      super(request, listener, invoker, requestService, "retrieveAndProcess");
    }

    public void run() {
      try {
        // Success and failure both reach the listener through the invoker. The finally block
        // removes the log provider that the starting method registered for this thread.
        HttpResponse response = _requestService.retrieveAndProcess(_request);
        // Notify the listener through the invoker
        _invoker.invokeLater(new NetServiceListenerTask(_listener, _listenerMessage,
            response));
      } catch (NetServiceException e) {
        _invoker.invokeLater(new NetServiceListenerTask(_listener, _listenerMessage, e));
      } finally {
        LogFactory.removeLogProvider(Thread.currentThread());
      }
    }
  }

  public static class AsynchXIncludeTask extends AsynchProtocolExecutor {
    /**
     * Holds the nexaIncludeInfo string that getXInclude receives.
     */
    private String _id;

    public AsynchXIncludeTask(HttpRequest request,
      NetServiceListener listener, Invoker invoker, RequestServiceImpl requestService,
      String id) {
      super(request, listener, invoker, requestService, "XInclude");
      _id = id;
    }

    public void run() {
      try {
        HttpResponse response = _requestService.getXInclude(_request, _id);
        // Notify the listener through the invoker
        _invoker.invokeLater(new NetServiceListenerTask(_listener, _listenerMessage, response));
      } catch (NetServiceException e) {
        _invoker.invokeLater(new NetServiceListenerTask(_listener, _listenerMessage, e));
      } finally {
        LogFactory.removeLogProvider(Thread.currentThread());
      }
    }
  }

  public static class AsynchRetrieveTask extends AsynchProtocolExecutor {
    public AsynchRetrieveTask(HttpRequest request, NetServiceListener listener,
        Invoker invoker, RequestServiceImpl requestService) {
      super(request, listener, invoker, requestService, "retrieve");
    }

    public void run() {
      try {
        // Calls the one-argument retrieve, so the request method is adjusted and the direct HTTP
        // path is allowed.
        HttpResponse response = _requestService.retrieve(_request);
        // Notify the listener through the invoker
        _invoker.invokeLater(new NetServiceListenerTask(_listener, _listenerMessage, response));
      } catch (NetServiceException e) {
        _invoker.invokeLater(new NetServiceListenerTask(_listener, _listenerMessage, e));
      } finally {
        LogFactory.removeLogProvider(Thread.currentThread());
      }
    }
  }

  /**
   * @param config
   *          the session configuration
   */
  public void configAvailable(SessionConfig config) {
    // The document registry must also implement SynchronizerSupplier, because it is cast without a
    // check; it is given the configuration's server UI document flag.
    _sessionConfig = config;
    _serverCommunicator.sessionConfigAvailable(config);
    ((SynchronizerSupplier)getNetServiceInfo().getDocumentRegistry()).setServerDomEnabled(
      config.isServerUiDocumentEnabled());
  }

  protected Image loadImageFromNonHostServer(String url) {
    // The superclass load is tried first, and asynchronous loading is the fallback only when it
    // returns null.
    Image image = super.loadImageFromNonHostServer(url);
    
    //If we could not retrieve the image from non-host server, fall back to
    //asynchronous loading.
    if (image == null) {
      image = loadImageAsynchonously(url);
    }
    return image;
  }
  
  private HttpResponse send(HttpRequest request,
      ProtocolRequestCreator requestCreator)
      throws NetServiceException {
    HttpResponse resultPage = null;
    // Send the request to the server
    HttpMultipartResponse response = _serverCommunicator.makeTwoPartRequest(
      request, requestCreator);

    // A reply that is null or has no parts is returned as is, without processing. Otherwise the
    // whole reply is processed and part 0 is returned.
    if (response != null && response.getPartCount() > 0) {
    // Process the response(s)
      ProtocolResponseProcessor.processProtocolResponse(getNetServiceInfo().getResponseProcessor(), response);
      resultPage = response.getPart(0);
    }
    else {
      resultPage = response;
    }

    return resultPage;
  }

  private HttpResponse sendToClassPathUri(String tempUri)
      throws NetServiceException {
    HttpResponse resultPage = null;

    resultPage = HttpEngineUtil.getResourceAsHttpResponse(getNetServiceInfo().getNetworkClassLoader(),
        tempUri);
    if (resultPage != null) {
      if (resultPage instanceof HttpResponseMutable) {
        if (tempUri.startsWith("/") && tempUri.length() > 1) {
          tempUri = tempUri.substring(1);
        }
        ((HttpResponseMutable)resultPage).setUri("classpath://" + tempUri);
      }
      if (resultPage.getContent() != null) {
        try {
          getNetServiceInfo().getResponseProcessor().processResponse(resultPage);
        } catch (InvocationTargetException e) {
          throw new NetServiceException("netServiceUrlError", new String[] {tempUri}, e.getTargetException(), resultPage);
        }
      }
    }
    return resultPage;
  }

}
