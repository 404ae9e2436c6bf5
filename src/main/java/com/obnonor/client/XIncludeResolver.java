package com.obnonor.client;

import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.xinclude.XIncludeReader;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

public class XIncludeResolver extends com.obnonor.xml.ParserListener
  implements com.obnonor.xml.NamespaceConstants
{
  private ClientSessionImpl _clientSession;

  private Vector _includeElements = new Vector();
  private Vector _includeElementContexts = new Vector();

  private static final String XINCLUDE_TAG = "include".intern();
  private static final String HREF = "href".intern();

  public XIncludeResolver(ClientSessionImpl clientSession)
  {
    _clientSession = clientSession;
  }

  /**
   * @see com.obnonor.xml.ParserListener#onElementCreation()
   */
  public boolean onElementCreation(com.obnonor.xml.Element element,
                                   com.obnonor.xml.Element parent,
                                   int index,
                                   com.obnonor.xml.DocumentImpl ownerDocument,
                                   com.obnonor.xml.DocumentRegistry provider,
                                   com.obnonor.xml.ParserImpl parser,
                                   Vector parserListeners,
                                   boolean isThisElementHandledByANamespaceHandler)
  {
    // Bail if this isn't in our namespace.
    if(element.getNamespaceUri() != "http://obnonor.com/xinclude")
      return(true);

    // This is in our namespace, so it must be <include> or it has to be an error.
    if(element.getLocalName() == XINCLUDE_TAG)
    {
      // Check to see if an <include> is under a <macro> tag.  If it is, don't
      // handle it here.
      com.obnonor.xml.Element currentAncestor = parent;
      // Includes anywhere below a macro element are left untouched here, so they are neither
      // queued nor fetched by this resolver.
      while(currentAncestor != null)
      {
        if("macro".equals(currentAncestor.getLocalName()) &&
           "http://obnonor.com/macro".equals(currentAncestor.getNamespaceUri()))
        {
          return(true);
        }

        currentAncestor = currentAncestor.getParent();
      }

      // Passed the checks above, so queue up this XInclude.
      synchronized(getIncludeElements())
      {
        getIncludeElements().addElement(element);

        String urlContext = _clientSession.getUrlContext(Thread.currentThread());
        if(urlContext != null)
        {
          getIncludeElementContexts().addElement(urlContext);
        }
        else
        {
          // A placeholder keeps the two vectors index-aligned when the thread has no URL context;
          // requestXInclude treats any non-String entry as "use the server URL".
          getIncludeElementContexts().addElement(new Object());
        }

        // The queue is processed one fetch at a time; only the element that makes the queue
        // non-empty starts a request, later ones wait until the running request's listener
        // dequeues and chains to the next.
        if(_includeElements.size() == 1)
        {
          requestXInclude();
        }
      }
    }
    // This is some unrecognized tag in our namespace, so report an error.
    else
    {
      _clientSession.handleException(ExceptionContext.XINCLUDE_RESOLUTION_FAILURE, new InvalidXmlException("badTag", new String[] { XINCLUDE_TAG, element.getLocalName(), element.toXmlWithoutAutoAssignedIds(true), parent == null ? "" : parent.toXmlWithoutAutoAssignedIds(true) } ));
    }

    return(true);
  }

  /**
   * @return the list of xinclude elements.
   */
  private Vector getIncludeElements()
  {
    return(_includeElements);
  }

  /**
   * @return the list of xinclude url contexts.
   */
  private Vector getIncludeElementContexts()
  {
    return(_includeElementContexts);
  }

  private String createXIncludeQualifiedUrlString(String relativeUrl, String urlContext) throws MalformedURLException
  {
    if(urlContext != null)
    {
      return(((NetServiceImpl)_clientSession.getNetService()).createFullyQualifiedUrlAsString(urlContext, _clientSession.getApplicationContextPath(), relativeUrl, true));
    }
    else
    {
      return(((NetServiceImpl)_clientSession.getNetService()).createFullyQualifiedUrlAsString(_clientSession.getNetService().getServerUrl().toString(), _clientSession.getApplicationContextPath(), relativeUrl, true));
    }
  }

  private void requestXInclude()
  {
    com.obnonor.xml.Element e = null;
    Object context = null;
    synchronized(getIncludeElements())
    {
      // Returns with nothing to do when the queue is empty, which ends the chain of calls made
      // after each dequeue.
      if(_includeElements.size() == 0)
        return;
      // The head entry stays queued while its request is in flight; the listener removes it only
      // when the request fails or completes.
      e = (com.obnonor.xml.Element)_includeElements.elementAt(0);
      context = _includeElementContexts.elementAt(0);
    }
    
    String urlContext = null;

    if(context instanceof String)
    {
      urlContext = (String)context;
    }
    else
    {
      urlContext = null;
    }

    String href = e.getAttribute(HREF);
    String id = e.getAttribute("id");

    // Report a missing href attribute.
    if(href == null)
    {
      // A missing href is reported but processing continues, so the URL resolution below is
      // attempted with a null href.
      _clientSession.handleException(ExceptionContext.XINCLUDE_RESOLUTION_FAILURE, new InvalidXmlException("invalidXmlMissingAttribute", new String[] { HREF, e.toXmlWithoutAutoAssignedIds(true), e.getParent().toXmlWithoutAutoAssignedIds(true) }));
    }

    try
    {
      // Resolve the XInclude's URL.

      String xincludeContext = createXIncludeQualifiedUrlString(href, urlContext).toString();
      
      // Create a listener for the request.
      XIncludeResolver.XIncludeListener listener = new XIncludeResolver.XIncludeListener(_clientSession, e, xincludeContext, this);
      
      // Fire off the request to fetch the XInclude.
      ((NetServiceImpl)_clientSession.getNetService()).getXIncludeAsynchronously(id, xincludeContext, listener);
    }
    catch(Exception ex)
    {
      // Report this to the user.
      _clientSession.handleException(ExceptionContext.XINCLUDE_RESOLUTION_FAILURE, ex);

      // Remove this XInclude from the list.
      getIncludeElements().removeElementAt(0);
      // When the request cannot even be started, no listener will dequeue this entry, so it is
      // removed here before moving on to the next one.
      getIncludeElementContexts().removeElementAt(0);

      // Call ourselves again so that we can start the next XInclude (if there
      // is one).
      requestXInclude();
    }
  }
  
  public static class XIncludeListener implements NetServiceListener
  {
    private ClientSessionImpl _session;
    private com.obnonor.xml.Element _element;
    private String _context;
    private XIncludeResolver _resolver;

    public XIncludeListener(ClientSessionImpl session, com.obnonor.xml.Element e, String context, XIncludeResolver resolver)
    {
      _session = session;
      _element = e;
      _context = context;
      _resolver = resolver;
    }
  
    /**
     * @see NetServiceListener#requestFailed(String, NetServiceException)
     */
    public void requestFailed(String id, NetServiceException ex)
    {
      _session.handleException(ExceptionContext.XINCLUDE_RESOLUTION_FAILURE, ex);

      synchronized(_resolver.getIncludeElements())
      {
        // Remove this XInclude from the list.
        _resolver.getIncludeElements().removeElementAt(0);
        _resolver.getIncludeElementContexts().removeElementAt(0);

        // Call ourselves again so that we can start the next XInclude (if there
        // is one).
        _resolver.requestXInclude();
      }
    }
  
    /**
     * @see NetServiceListener#requestCompleted(String, HttpResponse)
     */
    public void requestCompleted(String id, HttpResponse response)
    { 
      try
      {
        if(response != null)
        {
          // Get the contents of the response and parse XML.
          byte[] b = response.getContent();

          // An empty response or one with no content bytes inserts nothing and leaves the include
          // element in the tree, but the queue still advances in the finally block.
          if(b != null)
          {
            // We have some bytes to parse.
            XIncludeReader reader = new XIncludeReader(new StringReader(new String(b, "UTF8")));

            // Parse into a document.
            com.obnonor.xml.Document d = _session.parseResponse(response, reader, true);

            // Replace the XInclude with the content. By adding the URL context
            // before calling this method, we allow relative URL and context-relative
            // URL resolution against the URL of the page we just parsed instead
            // of relative to the page we were parsing before we hit the xinclude.
            _session.addUrlContext(Thread.currentThread(), _context);
            // The fetched page's URL is pushed as this thread's context around the insert, so any
            // includes found inside the inserted content resolve against that page and are queued
            // with its context.
            _resolver.insertXInclude(_element, d);
            _session.removeUrlContext(Thread.currentThread());
          }
        }
      }
      catch(Exception ex)
      {
        _session.handleException(ExceptionContext.XINCLUDE_RESOLUTION_FAILURE, ex);
      }
      finally
      {
        // Runs whether parsing and inserting succeeded or threw, so a bad response never stalls
        // the queue.
        synchronized(_resolver.getIncludeElements())
        {
          // Remove this XInclude from the list.
          _resolver.getIncludeElements().removeElementAt(0);
          _resolver.getIncludeElementContexts().removeElementAt(0);

          // Recurse again to start the next XInclude (if there is one).
          _resolver.requestXInclude();
        }
      }
    }
  }

  /**
   * @return true if the element is the special <nxml> wrapper tag
   */
  private boolean isSpecialNxmlTag(com.obnonor.xml.Element e)
  {
    // The wrapper is recognised only when it has no namespace; an nxml element in any namespace is
    // inserted as an ordinary single root.
    if("nxml".equals(e.getLocalName()) && e.getNamespaceUri() == null)
      return(true);
    return(false);
  }

  private void insertXInclude(com.obnonor.xml.Element xinclude, com.obnonor.xml.Document doc)
  {
    try
    {
      // We're doing a big mess of DOM manipulation here, so make sure
      // no one can get into our way.
      com.obnonor.client.xml.ThreadBasedSynchronizer.pushSynchronizationState(false);

      // Take the document to insert and turn it into a list of elements.
      Vector toApply = null;

      // Check for the special <nxml></nxml> tag which represents and forest of
      // elements rather than a tree.
      com.obnonor.xml.Element root = doc.getRootElement();
      if(isSpecialNxmlTag(root))
      {
        // Special case, multiple children to apply.
        toApply = (Vector)root.getChildren().clone();
      }
      else
      {
        // One-element list. We just want the whole tree.
        toApply = new Vector(1);
        toApply.addElement(root);
      }
      
      com.obnonor.xml.Document targetDoc = xinclude.getOwnerDocument();
      com.obnonor.xml.Element parent = xinclude.getParent();

      // Apply the document content to the node that was an XInclude.
      if(toApply.size() == 0)
      {
        // We got an empty document, so it doesn't matter what we do.
        // Just remove the XInclude element if it has a non-null parent.
        if(parent != null)
        {
          // With no parent and empty content, the include element is simply left in place.
          parent.removeChild(xinclude);
        }
      }
      else
      {
        // In order to make sure we don't have to worry about the doc changing
        // underneath us while we are doing a tricky insert of multiple elements,
        // synchronize on the dom synchronization object associated with the
        // document that has the xinclude in it.
        synchronized(targetDoc.getDomSynchronizationObject())
        {
          if(parent != null)
          {
            // The new nodes replace their corresponding XInclude node.
            int index = parent.indexOfChild(xinclude);

            // The include's index is read before it is removed, so the first inserted item takes
            // exactly its position.
            parent.removeChild(xinclude);

            Enumeration pending = toApply.elements();

            while(pending.hasMoreElements())
            {
              Object item = pending.nextElement();

              if(item instanceof com.obnonor.xml.Element)
              {
                parent.insertChildAt(index, (com.obnonor.xml.Element)item);
              }
              else
              {
                // Non-element children are taken to be text strings; any other type would fail
                // this cast.
                parent.insertChildAt(index, (String)item);
              }

              // Advancing the index keeps the included items in document order; for example, with
              // the include at index 2 and three items, they land at 2, 3 and 4.
              index++;
            }
          }
          else
          {
            // This XInclude has no parent (it's the root element of some other
            // document besides the one we're applying it to) so the first
            // included item becomes the document's root element. An error is
            // logged if that item is not an element.
            Object obj = toApply.elementAt(0);

            if(obj instanceof com.obnonor.xml.Element)
            {
              // Only the first included item becomes the root; any further items in a multi-item
              // forest are dropped.
              targetDoc.setRootElement((com.obnonor.xml.Element)obj);
            }
            else
            {
              com.obnonor.util.LogFactory.getLog("XIncludeResolver").error("The result of an XInclude could not be applied due to the fact that it " +
                "would have to be the root element of the document, but the included content was not an element.");
            }
          }
        }
      }
    }
    finally
    {
      // Popped in finally so the synchronization state pushed above is restored even when DOM
      // manipulation throws.
      com.obnonor.client.xml.ThreadBasedSynchronizer.popSynchronizationState(false);
    } 
  }
}
