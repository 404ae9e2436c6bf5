/*
 * Receives the network result for one queued include element and, whatever the outcome, removes
 * the resolver's head entry and starts the next include. On success the response bytes are decoded
 * as UTF-8, wrapped by NxmlWrapReader and parsed, and the resulting document replaces the element
 * while this include's URL sits on the session's per-thread URI stack.
 */
package com.obnonor.client;

import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.StringReader;

import unnamed.NxmlWrapReader;

public class XIncludeRequestListener implements NetServiceListener {
  private ClientSessionImpl session;
  private Element element;
  private String url;
  private XIncludeResolver resolver;

  public XIncludeRequestListener(ClientSessionImpl impl, Element element, String url, XIncludeResolver resolver) {
    this.session = impl;
    this.element = element;
    this.url = url;
    this.resolver = resolver;
  }

  public void requestFailed(String url, NetServiceException throwable) {
    session.handleException(ExceptionContext.XINCLUDE_RESOLUTION_FAILURE, throwable);
    // The head entry is the one this listener was created for, since the resolver only ever has
    // one request in flight.
    synchronized (XIncludeResolver.pendingElementsOf(resolver)) {
      XIncludeResolver.pendingElementsOf(resolver).removeElementAt(0);
      XIncludeResolver.pendingOwnersOf(resolver).removeElementAt(0);
      XIncludeResolver.processNextIncludeOf(resolver);
    }
  }

  public void requestCompleted(String url, HttpResponse response) {
    try {
      if (response != null) {
        byte[] data = response.getContent();
        // With no response or no content the element stays in the tree, but the finally block
        // still advances the queue.
        if (data != null) {
          NxmlWrapReader wrapReader = new NxmlWrapReader(new StringReader(new String(data, "UTF8")));
          Document newDocument = session.parseDocumentWithPrefix(response, wrapReader, true);
          //Push the URI of the page that was included onto the URI stack, just
          // in case the XInclude contains
          //more XIncludes...URIs need to work with relative include.
          session.pushUri(Thread.currentThread(), this.url);
          // Runs between the push and pop, so URI lookups during the splice see this include's
          // URL.
          XIncludeResolver.replaceIncludeOf(resolver, element, newDocument);
          session.popUri(Thread.currentThread());
        }
      }
    } catch (Exception e) {
      session.handleException(ExceptionContext.XINCLUDE_RESOLUTION_FAILURE, e);
    } finally {
      // In the finally block so both success and a parse or splice failure advance the queue
      // instead of stalling it.
      synchronized (XIncludeResolver.pendingElementsOf(resolver)) {
        XIncludeResolver.pendingElementsOf(resolver).removeElementAt(0);
        XIncludeResolver.pendingOwnersOf(resolver).removeElementAt(0);
        XIncludeResolver.processNextIncludeOf(resolver);
      }
    }
  }
}
