/*
 * Serves a request from locally loaded bytes when the ResourceLoader finds them, building a
 * synthetic 200 response whose URI is made absolute against the session's server URL and
 * application context path. When the loader returns null or fails with an I/O error, the same
 * request goes to the successor strategy, so instances chain with other RetrievalStrategy
 * implementations. A malformed URL instead ends the chain with a NetServiceException.
 * retrieveAndProcess takes the same path but also hands a locally built response to the client
 * session for processing before returning it.
 */
package com.obnonor.client.desktop.netservice;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.net.HttpResponseInternal;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.net.impl.UrlPathUtil;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;

public class LocalRetrievalStrategy implements RetrievalStrategy {
  private static final int DEFAULT_RESPONSE_CODE = 200;
  /**
   * Next strategy in the chain; it receives every request this one cannot satisfy locally.
   */
  private RetrievalStrategy _successor;
  private ResourceLoader _resourceLoader;
  private ClientSessionImpl _clientSession;
  private Log _log = LogFactory.getLog("LocalRetrievalStrategy");

  public LocalRetrievalStrategy(RetrievalStrategy successor, ResourceLoader resourceLoader, ClientSessionImpl clientSession) {
    _successor = successor;
    _resourceLoader = resourceLoader;
    _clientSession = clientSession;
  }

  public HttpResponse retrieve(HttpRequest request) throws NetServiceException {
    try {
      // A null result means the resource is not available locally and is not treated as an error.
      byte[] content = _resourceLoader.loadResource(request);

      if (content != null) {
        return createHttpResponse(request.getUri(), content);
      }
      return _successor.retrieve(request);
    } catch (MalformedURLException ex) {
      logException(ex);
      throw new NetServiceException(ex.getMessage());
    } catch (IOException ex) {
      logException(ex);
      return _successor.retrieve(request);
    }
  }

  public HttpResponse retrieveAndProcess(HttpRequest request) throws NetServiceException {
    try {
      byte[] content = _resourceLoader.loadResource(request);

      if (content != null) {
        HttpResponse response = createHttpResponse(request.getUri(), content);
        // The session processes the response before it is returned; an InvocationTargetException
        // raised in this try is turned into a NetServiceException rather than retried.
        _clientSession.processResponse(response, Boolean.TRUE);
        return response;
      }
      return _successor.retrieveAndProcess(request);
    } catch (MalformedURLException ex) {
      logException(ex);
      throw new NetServiceException(ex.getMessage());
    } catch (IOException ex) {
      logException(ex);
      return _successor.retrieveAndProcess(request);
    } catch (InvocationTargetException ex) {
      logException(ex);
      throw new NetServiceException(ex.getMessage());
    }
  }

  private HttpResponse createHttpResponse(String url, byte[] content) throws MalformedURLException {
    HttpResponseInternal response = HttpFactory.newResponseInstance();
    response.setUri(createFullyQualifiedUrl(url));
    response.setResponseCode(DEFAULT_RESPONSE_CODE);
    response.setContent(content);
    return response;
  }

  private String createFullyQualifiedUrl(String requestUri) throws MalformedURLException {
    String serverUrl = _clientSession.getNetService().getServerUrl().toExternalForm();
    String applicationContextPath = _clientSession.getApplicationContextPath();
    boolean keepContextPath = true;
    return UrlPathUtil.createFullyQualifiedUrl(serverUrl, applicationContextPath, requestUri, keepContextPath);
  }

  private void logException(Throwable exception) {
    _log.exception(exception);
  }
}
