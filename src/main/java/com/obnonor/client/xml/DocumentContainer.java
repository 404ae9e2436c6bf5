package com.obnonor.client.xml;

import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.Container;

/**
 * Exposes the documents of the session's document registry by name.
 * Only lookup is supported; the other operations do nothing.
 */
public class DocumentContainer extends Container
{
  public DocumentContainer(ClientSession session)
  {
    super(session);
  }

  /**
   * Each lookup goes to the session's document registry; nothing is cached here.
   */
  public Object get(String name)
  {
    return getSession().getDocumentRegistry().findDocument(name);
  }

  /**
   * Documents cannot be added through this container; the object is ignored.
   */
  public Object put(String name, Object obj)
  {
    return null;
  }

  public String getName(Object obj)
  {
    return null;
  }

  /**
   * This returns null rather than an empty array, as getObjects does.
   */
  public String[] getNames()
  {
    return null;
  }

  public boolean containsValue(Object obj)
  {
    return false;
  }

  public boolean removeValue(Object obj)
  {
    return false;
  }

  public Object remove(String name)
  {
    return null;
  }

  public Object[] getObjects()
  {
    return null;
  }

  public int size()
  {
    // This is always 0, even when get finds documents.
    return 0;
  }
}
