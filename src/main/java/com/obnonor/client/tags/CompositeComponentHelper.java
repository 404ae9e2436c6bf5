/*
 * Loads, caches and parses the XML definition behind a composite tag, and keeps the composite and
 * the root element of that definition in step. initDelegate fetches the definition once per
 * composite class per session and stores the text in a session-wide Hashtable. It also registers
 * the instance as an MCO and hands the parsed definition root to the UI content handler. The
 * bridge classes can override the definition element, file name and raw text, so each lookup
 * dispatches through the bridge first. initDelegate pushes a per-thread URL context in its finally
 * block, and initFinished must be called afterwards to pop it.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CompositeComponentHelper
{
  /**
   * Stored in the table in place of null, which a Hashtable cannot hold, so a class whose
   * definition is missing or failed to load still counts as loaded and is not fetched again.
   */
  private static final Object NULL_DEFINITION = new Object();
  
  /**
   * Shared by every instance in the JVM and appended to the class name so that MCO keys differ,
   * for example "MyTag0" and then "MyTag1".
   */
  private static int s_staticCounter = 0;
  
  /**
   * URI the definition was retrieved from, taken from the network response on first load or from
   * the session table on later loads.
   */
  private String _definitionUrlContext;
  private AbstractTagImpl _compositeInstance;

  CompositeComponentHelper(AbstractTagImpl instance)
  {
    _compositeInstance = instance;
  }

  /**
   * The finally block pushes the URL context for the current thread even after an early return or
   * an exception, so the caller must always follow with initFinished.
   */
  void initDelegate()
  {
    try
    {
      loadDefinitionFiles();
  
      _compositeInstance.getSession().getMcoContainer().addMco(
          _compositeInstance.getClass().getName() + s_staticCounter++, _compositeInstance);
        
      Element definitionElement = getDefinitionElement();
      if (definitionElement == null)
      { // no definition found
        return;
      }
      // The definition root takes the composite's id, so both elements answer to the same id.
      definitionElement.setAttribute("id", _compositeInstance.getElement().getAttribute("id"));
        
      Document ownerDocument = definitionElement.getOwnerDocument();
      // addDocument needs a document, so an element without an owner document is placed as the
      // root of a new empty one.
      if (ownerDocument == null)
      {
        ownerDocument = ParserFactory.getParser().createEmptyDocument();
        ownerDocument.setRootElement(definitionElement);
      }
        
      _compositeInstance.getUiContentHandler().addDocument(ownerDocument, "nxml");
    }
    finally
    {
      if (_definitionUrlContext != null)
      { // set the definition url context
        ((ClientSessionImpl)_compositeInstance.getSession()).addUrlContext(Thread.currentThread(), _definitionUrlContext);
      }
    }
  }
  
  void initFinished()
  {
    if (_definitionUrlContext != null)
    { // clear the definition url context
      ((ClientSessionImpl)_compositeInstance.getSession()).removeUrlContext(Thread.currentThread());
    }
  }
  
  /**
   * Expects a definition element to exist; it is looked up twice and relies on the cached root
   * being returned both times.
   */
  void unloadDelegate()
  {
    _compositeInstance.getUiContentHandler().removeDocument(getDefinitionElement().getOwnerDocument());
    _compositeInstance.getSession().getMcoContainer().removeMco(_compositeInstance);
    
    _compositeInstance.getUiContentHandler().deregister(getDefinitionElement());
  }
  
  /**
   * Copies every parameter of the event the session is currently handling into a new event whose
   * source is the composite's element, then fires it under the name held in its "event" parameter,
   * so an inner element's event appears to come from the composite.
   */
  void refireEventDelegate()
  {
    ClientEvent e = _compositeInstance.getSession().getEventHandler().getClientEvent();
    Enumeration parameterNames = e.getParameterNames();
    
    ClientEvent newEvent = new ClientEvent(_compositeInstance.getElement());
    while (parameterNames.hasMoreElements())
    {
      String parameterName = (String)parameterNames.nextElement();
      String value = e.getParameter(parameterName);
      newEvent.setParameter(parameterName, value);
    }
    
    _compositeInstance.fireEvent(newEvent.getParameter("event"), newEvent);
  }
  
  Element getElementByNameDelegate(String name)
  {
    Element definitionElement = getDefinitionElement();
    if (definitionElement == null)
    {
      return null;
    }
    
    // Matches elements at any depth under the definition root whose name attribute equals the
    // given name.
    XPath xpath = XPathFactory.createXPath("//*[@name='" + name + "'] ");
    Vector matches = xpath.evaluate(definitionElement);
    if (matches == null || matches.size() == 0)
    { // no match found
      return null;
    }
    else
    { // use the first match
      return (Element)matches.elementAt(0);
    }
  }
  
  /**
   * A change on the definition root is written back to the composite's own element; any other
   * source is mirrored onto the definition root.
   */
  void onAttributeRemovedDelegate(AttributeChangeEvent e)
  {
    String name = e.getName();
    if (e.getSourceElement() == getDefinitionElement())
    { // root element is writing back
      _compositeInstance.writeBackRemoveAttribute(name);
    }
    else
    { // non root element is writing back
      getDefinitionElement().removeAttribute(name);
    }
  }
  
  void attributeSetDelegate(AttributeChangeEvent e)
  {
    String name = e.getName();
    String value = e.getNewValue();
    if (e.getSourceElement() == getDefinitionElement())
    { // root element is writing back
      _compositeInstance.writeBackAttribute(name, value);
    }
    else if (name.startsWith("on") && 
             name.length() > 2 &&
             Character.isUpperCase(name.charAt(2)))
    { // this is an event
              
      // redirect the call to the composite
      getDefinitionElementDelegate().setAttribute(name,
              "mco://" + _compositeInstance.getName() + ".refireEvent()");
    }
    else
    { // non root element is writing back
      getDefinitionElement().setAttribute(name, value);
    }
  }
  
  /**
   * Goes through the bridge so that a subclass override of getDefinitionElement applies.
   */
  private Element getDefinitionElement()
  {
    if (_compositeInstance instanceof CompositeComponentBridge)
    {
      return ((CompositeComponentBridge)_compositeInstance).getDefinitionElement();
    }
    else if (_compositeInstance instanceof CompositeTagBridge)
    {
      return ((CompositeTagBridge)_compositeInstance).getDefinitionElement();
    }
    else
    { // assume composite component
      return getDefinitionElementDelegate();
    }
  }
  
  /**
   * Parsed root cached after the first success; while it is null, each call reads and parses the
   * raw definition again.
   */
  private Element _definitionRootElement = null;
  Element getDefinitionElementDelegate()
  {
    if (_definitionRootElement != null)
    { // found previous
      return _definitionRootElement;
    }
    
    try
    { 
      String definition = getRawDefinition();
      if (definition == null)
      { // no definition found
        return null;
      }
      else
      { // definition exists, parse into document
        
        // replace "mco://this" with "mco://" followed by the instance name
        int index = 0;
        
        do
        {
          index = definition.indexOf("mco://this", index);
          if (index != -1)
          {
              definition = definition.substring(0, index)
                         + "mco://" + _compositeInstance.getName()
                         + definition.substring(index+"mco://this".length());
              index += ("mco://" + _compositeInstance.getName()).length();
          }
        }
        while (index != -1);
        
        // index is -1 when this loop starts, and String.indexOf treats a negative start as 0, so
        // this pass scans the whole string.
        do
        {
          index = definition.indexOf("mco:this", index);
          if (index != -1)
          {
              definition = definition.substring(0, index)
                         + "mco:" + _compositeInstance.getName()
                         + definition.substring(index+"mco:this".length());
              index += ("mco:" + _compositeInstance.getName()).length();
          }
        }
        while (index != -1);
        
        
        // parse
        Document definitionDocument = ParserFactory.getParser().parseXml(definition);
        _definitionRootElement = definitionDocument.getRootElement();
        // Detaches the root from the document it was parsed into.
        definitionDocument.setRootElement(null);
        
        // support nxml document by using second level
        if (_definitionRootElement.getLocalName().equals("nxml"))
        { // skip defs children
          // For an "nxml" root, the first child element not named "defs" becomes the UI root; if
          // there is none, the "nxml" element itself stays the root.
          for (int i=0; i<_definitionRootElement.getChildCount(); i++)
          {
            Object o = _definitionRootElement.getChildAt(i);
            if (o instanceof Element)
            {
              Element e = (Element)o;
              if (!e.getLocalName().equals("defs"))
              { // the first child that is not a defs element is the ui root
                _definitionRootElement = e;
                break;
              }
            }
          }
        }
        
        return _definitionRootElement;
      }
    }
    catch (Exception ex)
    {
      // A failure to parse is printed and null is returned, which leaves the cache empty.
      ex.printStackTrace();
      return null;
    }
  }
  
  /**
   * "com.x.MyTag" yields "MyTagDefinition.xml"; the lastPeriod > 0 check leaves a name without a
   * package whole.
   */
  String getDefinitionFileNameDelegate()
  {
    // extract the class name
    String name = _compositeInstance.getClass().getName();
    int lastPeriod = name.lastIndexOf(".");
    if (lastPeriod > 0)
    {
    
      name = name.substring(lastPeriod+1);
    }
    
    name = name + "Definition.xml";
    
    
    return name;
  }
  
  private String getDefinitionFileName()
  {
    if (_compositeInstance instanceof CompositeComponentBridge)
    {
      return ((CompositeComponentBridge)_compositeInstance).getDefinitionFileName();
    }
    else if (_compositeInstance instanceof CompositeTagBridge)
    {
      return ((CompositeTagBridge)_compositeInstance).getDefinitionFileName();
    }
    else
    { // assume composite component
      return getDefinitionFileNameDelegate();
    }
  }
  
  /**
   * Returns null both for the sentinel and for a class whose definition was never loaded.
   */
  String getRawDefinitionDelegate()
  {
    Object cached = getHashtable().get(getDefinitionKeyName());
    if (cached == NULL_DEFINITION)
    { // no definition found
      return null;
    }
    return (String)cached;
  }
  
  private String getRawDefinition()
  {
    if (_compositeInstance instanceof CompositeComponentBridge)
    {
      return ((CompositeComponentBridge)_compositeInstance).getRawDefinition();
    }
    else if (_compositeInstance instanceof CompositeTagBridge)
    {
      return ((CompositeTagBridge)_compositeInstance).getRawDefinition();
    }
    else
    { // assume composite component
      return getRawDefinitionDelegate();
    }
  }
  
  /**
   * The check and the fetch run under one lock, so only the first instance of a class retrieves
   * the definition and later instances just restore the URL context. A null file name or a network
   * failure stores the sentinel, so the fetch is not retried.
   */
  private void loadDefinitionFiles()
  {
    String definition = null;
    synchronized (getClass())
    {
      if (loadedDefinitionFiles())
      { // loaded with lock, return
        _definitionUrlContext = (String)getHashtable().get(getDefinitionKeyName() + "UrlContext");
        return;
      }
      
      String definitionName = getDefinitionFileName();
      if (definitionName == null)
      { // set to null definition.
        setDefinition(null);
        return;
      }
      
      // The file name is resolved through createPluginJarUrl before it is retrieved.
      definitionName = _compositeInstance.createPluginJarUrl(definitionName);
      try
      {
        HttpResponse response = _compositeInstance.getSession().getNetService().retrieve(definitionName);
        // The URI is kept so relative URLs in the definition resolve against where it was loaded
        // from; it is kept in the session table for later instances of the same class.
        _definitionUrlContext = response.getUri();
        if (_definitionUrlContext != null)
        {
          getHashtable().put(getDefinitionKeyName() + "UrlContext", _definitionUrlContext);
        }
        // Decodes the bytes with the platform default charset.
        definition = new String(response.getContent());
        setDefinition(definition);
      }
      catch (NetServiceException e)
      {
        e.printStackTrace();
        // set to null definition.
        setDefinition(null);
      }
    }

    // When the definition was missing or failed to load, definition is null here and there is
    // nothing to parse.
    if (definition == null)
    {
      return;
    }
    // The definition is parsed again outside the lock, only to move each "defs" child of an "nxml"
    // root into the root of the UI document; this happens only in the call that performed the
    // fetch.
    try
    {
      // support full nxml documents by using second level
      
      Document doc = ParserFactory.getParser().parseXml(definition);
      
      Element rootElement = doc.getRootElement();
      if (rootElement.getLocalName().equals("nxml"))
      {
        Vector children = rootElement.getChildren();
        Element uiRoot = _compositeInstance.getUiDocument().getRootElement();
        for (int i=0; i<children.size(); i++)
        {
          Object o = children.elementAt(i);
          if (o instanceof Element &&
              ((Element)o).getLocalName().equals("defs"))
          { // move defs to root document definition
            uiRoot.appendChild((Element)o);
          }
        }        
      }
    }
    catch (ParserException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Key such as "com.x.MyTagDefinition"; the URL context is stored under the same key followed by
   * "UrlContext".
   */
  private String getDefinitionKeyName()
  {
    return _compositeInstance.getClass().getName() + "Definition";
  }
  
  private void setDefinition(String s)
  {
    getHashtable().put(getDefinitionKeyName(), s == null ? NULL_DEFINITION : s);
  }
  
  /**
   * A non-null entry, whether text or the sentinel, means a load was already attempted.
   */
  private boolean loadedDefinitionFiles()
  {
    synchronized (_compositeInstance.getClass())
    {
      Object o = getHashtable().get(getDefinitionKeyName());
      return o != null;
    }
  }
  
  /**
   * One table per session, kept in the system container under a fixed key and created lazily; all
   * composite classes share it, with entries keyed by class name.
   */
  private Hashtable getHashtable()
  {
    ClientSessionImpl session = (ClientSessionImpl)_compositeInstance.getSession();
    synchronized (_compositeInstance.getClass())
    {
      Hashtable table = (Hashtable)session.getSystemContainer().get("CompositeComponentHashtable");
      if (table == null)
      {
        table = new Hashtable();
        session.getSystemContainer().put("CompositeComponentHashtable", table);
      }
      return table;
    }
  }
}
