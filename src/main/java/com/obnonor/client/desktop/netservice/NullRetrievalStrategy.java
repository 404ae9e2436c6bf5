/*
 * Terminal strategy at the end of every chain: both retrieval methods always throw a
 * NetServiceException whose message names the requested URI in quotes, so a request no earlier
 * strategy satisfied fails explicitly.
 */
package com.obnonor.client.desktop.netservice;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;

public class NullRetrievalStrategy implements RetrievalStrategy {
  private static final String RESOURCE_UNAVAILABLE = "Unable to Load Resource: ";

  public HttpResponse retrieve(HttpRequest request) throws NetServiceException {
    return throwNetServiceException(request.getUri());
  }

  public HttpResponse retrieveAndProcess(HttpRequest request) throws NetServiceException {
    return throwNetServiceException(request.getUri());
  }

  /**
   * Declared to return HttpResponse so callers can use it in a return statement; it never returns
   * normally.
   */
  private HttpResponse throwNetServiceException(String uri) throws NetServiceException {
    throw new NetServiceException(RESOURCE_UNAVAILABLE + "'" + uri + "'");
  }
}
