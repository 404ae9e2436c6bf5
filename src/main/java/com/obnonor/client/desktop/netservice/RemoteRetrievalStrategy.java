/*
 * Retrieves over the network by delegating to the session's DesktopNetServiceImpl. On a
 * NetServiceException it logs the exception and passes the same request to the successor strategy.
 * With a NullRetrievalStrategy successor the failure is thrown again with that strategy's message;
 * with a local successor the request falls back to locally loaded content.
 */
package com.obnonor.client.desktop.netservice;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

public class RemoteRetrievalStrategy implements RetrievalStrategy {
  private RetrievalStrategy _successor;
  private ClientSessionImpl _clientSession;
  private Log _log = LogFactory.getLog("RemoteRetrievalStrategy");

  public RemoteRetrievalStrategy(RetrievalStrategy successor, ClientSessionImpl clientSession) {
    _successor = successor;
    _clientSession = clientSession;
  }

  public HttpResponse retrieve(HttpRequest request) throws NetServiceException {
    try {
      return this.getNetService().superRetrieve(request);
    } catch (NetServiceException ex) {
      logException(ex);
      return _successor.retrieve(request);
    }
  }
  
  public HttpResponse retrieveAndProcess(HttpRequest request) throws NetServiceException {
    try {
      return this.getNetService().superRetrieveAndProcess(request);
    } catch (NetServiceException ex) {
      logException(ex);
      return _successor.retrieveAndProcess(request);
    }
  }
  
  private DesktopNetServiceImpl getNetService() {
    // The cast requires the session's net service to be a DesktopNetServiceImpl; any other type
    // throws ClassCastException on each call.
    return (DesktopNetServiceImpl)_clientSession.getNetService();
  }

  private void logException(Throwable exception) {
    _log.exception(exception);
  }
}
