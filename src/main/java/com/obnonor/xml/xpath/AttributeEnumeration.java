package com.obnonor.xml.xpath;

import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This is not thread safe.
 */
public class AttributeEnumeration implements Enumeration
{
  private Element _element     = null;
  private Enumeration _names   = null;

  /**
   * @param parent the element whose attributes are enumerated
   * @param attributeNames the names of the attributes to enumerate
   */
  public AttributeEnumeration(final Element parent, final Enumeration attributeNames) {
    _element = parent;
    _names   = attributeNames;
  }

  /**
   * @see java.util.Enumeration#hasMoreElements()
   */
  public boolean hasMoreElements() {
    return _names.hasMoreElements();
  }

  /**
   * @see java.util.Enumeration#nextElement()
   */
  public Object nextElement() {
    // Guards the documented Enumeration contract so exhaustion gives NoSuchElementException rather
    // than whatever the name enumeration throws.
    if (!hasMoreElements())
      throw new NoSuchElementException();
    String name = (String)_names.nextElement();
    // The value is read from the element at the moment of enumeration, not when this enumeration
    // was created.
    return new Attribute(_element, name, _element.getAttribute(name));
  }

}
