/*
 * Handles include elements in a fixed XInclude namespace during parsing by queueing them and
 * fetching their href content one at a time. processElement appends each element, together with
 * the URI currently on the calling thread's session URI stack, and starts a fetch only when the
 * queue has just gone from empty to one entry. XIncludeRequestListener, through the static
 * package-access hooks, splices the fetched content in place of the element, removes the head
 * entry and starts the next fetch. pendingElements and pendingOwners are parallel vectors kept
 * index-aligned under the pendingElements monitor.
 */
package com.obnonor.client;

import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ElementProcessor;
import com.obnonor.xml.NamespaceConstants;
import com.obnonor.xml.ParserImpl;
import com.obnonor.xml.XmlDocumentImpl;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.SyncStateListener;

/**
 * The XIncludeResolver takes care of dynamically including content via
 * x-include tags. The content is fetched from the network.
 */
public class XIncludeResolver extends ElementProcessor implements NamespaceConstants {
  private ClientSessionImpl session;
  private Vector pendingElements = new Vector();
  /**
   * Entry i is the base URI String for pendingElements entry i, or a plain Object when no URI was
   * known.
   */
  private Vector pendingOwners = new Vector();

  /**
   * Interned because processElement compares local names by identity, which only matches when the
   * element's names are interned too.
   */
  private final static String INCLUDE_TAG = "include".intern();
  private final static String HREF_ATTR = "href".intern();

  public XIncludeResolver(ClientSessionImpl session) {
    this.session = session;
  }

  /**
   * Returns true on every path.
   */
  public boolean processElement(Element element, Element owner, int index, XmlDocumentImpl doc, DocumentRegistry registry, ParserImpl parser,
      Vector data, boolean hasPrefixNameSpace) {
    // Identity comparison with a string literal, which Java interns.
    if (element.getNamespaceUri() != "http://obnonor.com/xinclude") {
      return true; //Not our element
    }
    // Any other local name in this namespace is reported with code 9 and otherwise left alone.
    if (element.getLocalName() != INCLUDE_TAG) {
      session.handleException(9,
                              new InvalidXmlException("badTag", new String[] { INCLUDE_TAG, element.getLocalName(), element.toXmlWithoutAutoAssignedIds(true),
          owner == null ? "" : owner.toXmlWithoutAutoAssignedIds(true) }));
      return true;
    }

    Element e = owner;
    // Walks up the ancestors; an include anywhere inside a macro definition stays in the tree
    // unresolved.
    while (e != null) {
      if ("macro".equals(e.getLocalName()) && "http://obnonor.com/macro".equals(e.getNamespaceUri())) {
        //XInclude elements found inside of macro definitions are not added.
        return true;
      }
      e = e.getParent();
    }

    synchronized (getPendingElements()) {
      getPendingElements().addElement(element);
      // When no URI is on the stack, a plain Object is queued, which processNextInclude reads as
      // no known base.
      String uriStr = session.peekUri(Thread.currentThread());
      if (uriStr != null) {
        getPendingOwners().addElement(uriStr);
      } else {
        getPendingOwners().addElement(new Object());
      }
      // A larger queue means a request is already in flight, and its listener starts the next one
      // when it finishes.
      if (pendingElements.size() == 1) {
        processNextInclude();
      }
    }
    return true;
  }

  private Vector getPendingElements() {
    return pendingElements;
  }

  private Vector getPendingOwners() {
    return pendingOwners;
  }

  /**
   * Resolves href against the including page's URI when known, otherwise against the server URL.
   */
  private String buildIncludeUrl(String href, String uri) throws MalformedURLException {
    if (uri != null) {
      return ((NetServiceImpl)session.getNetService()).buildUrl(uri, session.getApplicationContextPath(), href, true);
    } else {
      return ((NetServiceImpl)session.getNetService()).buildUrl(session.getNetService().getServerUrl().toString(),
                                                                session.getApplicationContextPath(),
                                                                href,
                                                                true);
    }
  }

  /**
   * Peeks at the head without removing it; the entry stays queued until the request ends, which
   * keeps processElement from starting a second fetch meanwhile.
   */
  private void processNextInclude() {
    Element element = null;
    Object pendingOwner = null;
    synchronized (getPendingElements()) {
      if (pendingElements.size() == 0) {
        return;
      } else {
        element = (Element)pendingElements.elementAt(0);
        pendingOwner = pendingOwners.elementAt(0);
      }
    }
    String uri = null;
    if (pendingOwner instanceof String) {
      uri = (String)pendingOwner;
    } else {
      //If we have a reference to an object, we don't know the real URI. In this
      // case
      //we leave the URI null, which forces the use of the servers root URL.
    }
    String href = element.getAttribute(HREF_ATTR);
    String eid = element.getAttribute("id");
    if (href == null) {
      session.handleException(9,
                              new InvalidXmlException("invalidXmlMissingAttribute", new String[] { HREF_ATTR, element.toXmlWithoutAutoAssignedIds(true),
                                  element.getParent().toXmlWithoutAutoAssignedIds(true) }));
    }
    try {
      // If the URL cannot be built or the request cannot be started, the head is dropped and the
      // next include is tried.
      String url = buildIncludeUrl(href, uri).toString();
      XIncludeRequestListener listener = new XIncludeRequestListener(session, element, url, this);
      ((NetServiceImpl)session.getNetService()).getXIncludeAsynchronously(eid, url, listener);
    } catch (Exception e) {
      session.handleException(9, e);
      getPendingElements().removeElementAt(0);
      getPendingOwners().removeElementAt(0);
      processNextInclude();
    }
  }

  /**
   * An unqualified nxml root marks a wrapper whose children are spliced in rather than the root
   * itself.
   */
  private boolean isNxmlRoot(Element test) {
    boolean nxmlRoot = false;
    if ("nxml".equals(test.getLocalName()) && test.getNamespaceUri() == null) {
      nxmlRoot = true;
    }
    return nxmlRoot;
  }

  private void replaceWithContent(Element element, Document newDocument) {
    try {
      // The pushed state is popped in the finally block on every exit.
      SyncStateListener.pushSyncState(false);
      Vector contents = null;
      Element root = newDocument.getRootElement();
      if (isNxmlRoot(root)) {
        // A copy, so the list being iterated is not the root's own child list while those children
        // are inserted elsewhere.
        contents = (Vector)root.getChildren().clone();
      } else {
        contents = new Vector(1);
        contents.addElement(root);
      }
      Document doc = element.getOwnerDocument();
      Element owner = element.getParent();
      // An empty result simply deletes the include element.
      if (contents.size() == 0) {
        if (owner != null) {
          owner.removeChild(element);
        }
        return;
      }
      synchronized (doc.getDomSynchronizationObject()) {
        if (owner != null) {
          // Items go in at increasing indexes to keep their order: an include at index 2 replaced
          // by [a, b] leaves a at 2 and b at 3.
          int index = owner.indexOfChild(element);
          owner.removeChild(element);
          Enumeration e = contents.elements();
          while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o instanceof Element) {
              owner.insertChildAt(index, (Element)o);
            } else {
              owner.insertChildAt(index, (String)o);
            }
            index++;
          }
        } else {
          // Without a parent the include is the document root, so only the first item can replace
          // it.
          Object o = contents.elementAt(0);
          if (o instanceof Element) {
            doc.setRootElement((Element)o);
          } else {
            LogFactory.getLog("XIncludeResolver")
                      .error("The result of an XInclude could not be applied due to the fact that it would have to be the root element of the document, but the included content was not an element.");
          }
        }
      }
    } finally {
      SyncStateListener.popSyncState(false);
    }
  }

  // Package access for XIncludeRequestListener.
  static Vector pendingElementsOf(XIncludeResolver resolver) {
    return resolver.getPendingElements();
  }

  static Vector pendingOwnersOf(XIncludeResolver resolver) {
    return resolver.getPendingOwners();
  }

  static void processNextIncludeOf(XIncludeResolver resolver) {
    // The listener calls this while holding the pendingElements monitor; re-entering it here is
    // allowed because Java monitors are reentrant.
    resolver.processNextInclude();
  }

  static void replaceIncludeOf(XIncludeResolver resolver, Element element, Document newDocument) {
    resolver.replaceWithContent(element, newDocument);
  }
}
