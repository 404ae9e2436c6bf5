package com.obnonor.xml.xpath;

import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Enumeration over children of an <code>Element</code>.
 */
public class ChildrenEnumeration implements Enumeration
{
  private Vector  _children    = null;
  private Element _parent      = null;
  private boolean _forward     = true;
  /**
   * Set properly in the constructor; the initial value is never read.
   */
  private int     _currentStep = Integer.MAX_VALUE;

  /**
   * Creates a new <code>ChildrenEnumeration</code>
   * for the given <code>Element</code>,
   * in <em>forward</em> order.
   * @param element parent Element of the children
   */
  public ChildrenEnumeration(final Element element) {
    this(element, true);
  }

  /**
   * Constructs a new <code>ChildrenEnumeration</code>
   * for the given <code>Element</code>,
   * in the specified order.
   * @param element parent Element of the children
   * @param forward <code>boolean</code> if this <code>ChildrenEnumeration</code>
   * is in forward order.
   */
  public ChildrenEnumeration (final Element element, final boolean forward) 
  {
    // The child list is held live, so changes to the element during enumeration change what is
    // returned.
    _children   = element.getChildren();
    _parent     = element;
    _forward    = forward;
    if (_forward)
      _currentStep = 0;
    else
      _currentStep = _children.size() - 1;
  }

  /**
   * Returns the next element in this enumeration.
   * @see java.util.Enumeration#nextElement()
   */
  public Object nextElement() {
    if (!hasMoreElements())
      throw new NoSuchElementException();
    Object o = wrapIfRequired(_children.elementAt(_currentStep));
    if (_forward)
      _currentStep++;
    else
      _currentStep--;
    return o;
  }

  /**
   * Returns if more elements exist in this enumeration.
   * @see java.util.Enumeration#hasMoreElements()
   */
  public boolean hasMoreElements() {
    if (_forward)
      return _currentStep < _children.size();
    else
      return _currentStep >= 0;
  }

  /**
   * Transforms Strings into its text representation which is not
   * an XML object. 
   * @param o Object to conditionally wrap. 
   * @return a <code>Text</code> object if a String was passed in, otherwise the <code>Element</code> itself
   * @throws IllegalStateException if an unknown child type is encountered 
   */
  private Object wrapIfRequired (final Object o) {
    if (o instanceof String) {
      // The text is tagged with its current index before the step moves.
      return new Text(_parent, (String)o, _currentStep);
    } else if (o instanceof Element) {
      return o;
    }
    // Children are expected to be only String text or Element; anything else is rejected here, and
    // a null child fails with NullPointerException.
    throw new IllegalStateException(ResourceDictionary.getMessage("unknownChildTypeEncountered", 
                                                                  ChildrenEnumeration.class, 
                                                                  o.getClass().getName()));
  }
}
