/*
 * Contract shared by the chained retrieval steps; retrieveAndProcess is the variant whose
 * implementations also have the response processed, not just returned.
 */
package com.obnonor.client.desktop.netservice;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;

public interface RetrievalStrategy {

  public HttpResponse retrieve(HttpRequest request) throws NetServiceException;
  
  public HttpResponse retrieveAndProcess(HttpRequest request) throws NetServiceException;
  
}
