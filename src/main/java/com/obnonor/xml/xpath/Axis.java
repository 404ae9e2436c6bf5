package com.obnonor.xml.xpath;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Enumeration over results for an ordered Axis type filter like CHILD, ANCESTOR, etc.
 */
public class Axis implements Enumeration
{
  public static final short ANCESTOR_AXIS           = 0;
  public static final short ANCESTOR_OR_SELF_AXIS   = 1;
  public static final short ATTRIBUTE_AXIS          = 2;
  public static final short CHILD_AXIS              = 3;
  public static final short DESCENDANT_AXIS         = 4;
  public static final short DESCENDANT_OR_SELF_AXIS = 5;
  public static final short FOLLOWING_AXIS          = 6;
  public static final short FOLLOWING_SIBLING_AXIS  = 7;
  public static final short PARENT_AXIS             = 8;
  public static final short PRECEDING_AXIS          = 9;
  public static final short PRECEDING_SIBLING_AXIS  = 10;
  public static final short SELF_AXIS               = 11;

  private static final String NODE                         = "node()";
  public static final String AXIS_DELIMITER              = "::";
  public static final String ANCESTOR                    = "ancestor" + AXIS_DELIMITER;
  public static final String ANCESTOR_OR_SELF            = "ancestor-or-self" + AXIS_DELIMITER;
  public static final String ATTRIBUTE                   = "attribute" + AXIS_DELIMITER;
  public static final String ATTRIBUTE_ABBREVIATED       = "@";
  public static final String CHILD                       = "child" + AXIS_DELIMITER;
  public static final String DESCENDANT                  = "descendant" + AXIS_DELIMITER;
  public static final String DESCENDANT_OR_SELF          = "descendant-or-self"  + AXIS_DELIMITER;
  public static final String FOLLOWING                   = "following"  + AXIS_DELIMITER;
  public static final String FOLLOWING_SIBLING           = "following-sibling"  + AXIS_DELIMITER;
  public static final String PARENT                      = "parent" + AXIS_DELIMITER;
  public static final String PARENT_ABBREVIATED          = "..";
  public static final String PRECEDING                   = "preceding" + AXIS_DELIMITER;
  public static final String PRECEDING_SIBLING           = "preceding-sibling" + AXIS_DELIMITER;
  public static final String SELF                        = "self" + AXIS_DELIMITER;
  public static final String SELF_ABBREVIATED            = ".";
  public static final String DESCENDANT_OR_SELF_NODE     = DESCENDANT_OR_SELF + NODE;
  public static final String SELF_NODE                   = SELF+NODE;
  public static final String PARENT_NODE                 = PARENT +NODE;


  /**
   * With a null context no sub-enumeration is added, so this instance never has elements; it is
   * returned when the FOLLOWING/PRECEDING child stack is empty.
   */
  public static final Enumeration EMPTY_ENUMERATION = new Axis(CHILD_AXIS, null);

  /**
   * context, could be document, element, etc ...
   */
  private Object                _context               = null;

  /**
   * enumerations with a parent that is being visited (all SUB_ENUMERATORs are for the current document)
   */
  private Vector                _subEnumerators        = new XPathResult();

  /**
   * nodes already visited (avoids endless recursion because of the same node appearing as a sub in multiple sub
   * enumerations)
   */
  private Hashtable             _nodesVisited          = new Hashtable();

  /**
   * one of a defined Axis type
   */
  private short                 _type                  = -1;

  /**
   * If FOLLOWING or PRECEDING Axis, then need to track this.
   */
  private Axis                  _currentSiblings       = null;
  private Vector                 _childEnumerationStack = null;

  private Vector              _precedingSiblings     = null;
  private int                   _currentIndex          = Integer.MAX_VALUE;

  // used for following_sibling
  private Enumeration           _followingSiblings     = null;
  private boolean               _isInitialized         = false;

  public Axis (final short type, final Object context) 
  {
    super();
    _type     = type;
    _context  = context;

    // Registering the context also marks it visited, so it is never expanded a second time through
    // another path.
    if (_context != null)
      addSubEnumeration(getSubEnumerationForNode(_context));

    if ((_type == FOLLOWING_AXIS) || (_type == PRECEDING_AXIS)) {
      _childEnumerationStack = new XPathResult();
      Object contextNode = context;
      // An attribute has no siblings, so the sibling axis starts with a null context and yields
      // nothing.
      if (context instanceof Attribute)
        contextNode = null;
      _currentSiblings = getNewSiblingAxis(contextNode);
    }
    if (_type == PRECEDING_SIBLING_AXIS) {
      // need to get the parent and set all the siblings
      Object parent = getParent(getContext());
      // Siblings are taken only from an Element parent; a root element's parent is the Document,
      // which gives an empty sibling list.
      if (parent instanceof Element) {
        _precedingSiblings = ((Element)parent).getChildren();
        _currentIndex = _precedingSiblings.size() - 1;
        // now advance currentPos
        while (hasMoreElements()) {
          if (nextElement() == getContext())
            break;
        }
      } else {
        _precedingSiblings = new XPathResult(0);
      }
    }
  }

  public short getType() {
    return _type;
  }

  public Object getContext() {
    return _context;
  }

  public boolean hasMoreElements() 
  {
    Enumeration   currentEnumeration;

    if ((_type == FOLLOWING_AXIS) || (_type == PRECEDING_AXIS))
    {
      // Order matters: finish the current child subtree, then the next sibling, then climb to the
      // parent's siblings.
      while (true)
      {
        if (getCurrentChildEnumeration().hasMoreElements())
          return true;
        if (moveToNextSibling())
          continue;
        if (moveUpAncestorNodesToNextSiblingAxis())
          continue;

        return false;
      }
    }
    else if (_type == PRECEDING_SIBLING_AXIS) {
      // The upper bound also covers the initial Integer.MAX_VALUE index before the list is set.
      return (_currentIndex >= 0) && (_currentIndex < _precedingSiblings.size());
    }
    else if (_type == FOLLOWING_SIBLING_AXIS) {
      // Following siblings are located lazily on first use, not in the constructor.
      if (!_isInitialized)
        initializeFollowingSibling();
         return (_followingSiblings != null) && _followingSiblings.hasMoreElements();
    }
    else
    {
      currentEnumeration = getCurrentSubEnumeration();
      return ((currentEnumeration != null) && currentEnumeration.hasMoreElements());
    }
  }

  public Object nextElement() 
  {
    if (!hasMoreElements())
      throw new NoSuchElementException();

    if ((_type == FOLLOWING_AXIS) || (_type == PRECEDING_AXIS))
    {
      // Each returned element pushes its own children to the front of the stack, giving a
      // depth-first walk.
      Object next = getCurrentChildEnumeration().nextElement();
      if (next instanceof Element)
        addChildEnumerationToStack((Element)next);
      return next;
    }
    else if (_type == PRECEDING_SIBLING_AXIS) 
    {
      return _precedingSiblings.elementAt(_currentIndex--);
    }
    else if (_type == FOLLOWING_SIBLING_AXIS)
    {
      return _followingSiblings.nextElement();
    }
    else
    {
      Enumeration currentEnumeration = getCurrentSubEnumeration();
      Object node = currentEnumeration.nextElement();
      // Every returned node is expanded for the next step, which is how ancestor and descendant
      // axes walk more than one level.
      addSubEnumeration(getSubEnumerationForNode(node));
      return node;
    }
  }

  /**
   * Retrieves the parent for the supplied object; an element without a parent
   * element yields its owning document.
   * @param child Object to get the parent for.
   * @return Parent for the supplied object.
   */
  private Object getParent(final Object child) {
    // retrieve parent
    Object parent = null;
    // Text and Attribute are checked before Element so each uses its own parent field.
    if (child instanceof Text)
      parent = ((Text)child).getParent();
    else if (child instanceof Attribute)
      parent = ((Attribute)child).getParent();
    else if (child instanceof Element) {
      parent = ((Element)child).getParent();
      if (parent == null)
        parent = ((Element)child).getOwnerDocument();
    }
    return parent;
  }

  private Enumeration getSubEnumerationForNode(final Object node) 
  {
    if (!_nodesVisited.containsKey(node))
    {
      // The value stored is unused; only key presence matters for preventing revisits.
      _nodesVisited.put(node, this);
      return getEnumerationForNode(node);
    }
    return null;
  }

  private Enumeration getCurrentSubEnumeration() {
    Enumeration   current = null;

    while ((_subEnumerators.isEmpty() == false) && (current == null)) {
      current = (Enumeration) _subEnumerators.lastElement();
      if (!current.hasMoreElements()) {
        _subEnumerators.removeElement(current);
        current = null;
      }
    }
    return current;
  }

  private void addSubEnumeration (final Enumeration e) {
    if (e != null)
      _subEnumerators.addElement(e);
  }

  /**
   * Retrieves the enumeration for the context node.
   *
   * @param context as returned by an enumeration.
   * @return the enumeration for the context node.
   * @throws XPathException if the axis type is unknown.
   */
  private Enumeration getEnumerationForNode (Object context)
  {
    switch (_type) {
      case ANCESTOR_AXIS :
        Object p = getParent(context);
        if (p == null)
          return null;
        return new SingleObjectEnumeration(p);
      case ANCESTOR_OR_SELF_AXIS :
        Object parent = getParent(context);
        // The context itself is always yielded first, even when it has no parent.
        if ((parent == null) && (context != getContext()))
          return null;
        else if (context == getContext())
          return new PrefixedEnumeration(context, new SingleObjectEnumeration(parent));
        else
          return new SingleObjectEnumeration(parent);
      case ATTRIBUTE_AXIS :
        // Only the starting node's attributes are listed; later nodes reached on this axis add
        // nothing.
        if ((context != getContext()) || !(context instanceof Element))
          return null;
        Element e = (Element)context;
        Enumeration names = e.getAttributeNames();
        return new AttributeEnumeration(e,names);

      case CHILD_AXIS :
        // Only the starting element expands to its children; children returned later are not
        // expanded again.
        if (context == getContext() && context instanceof Element)      // only the 'local element itself has the children'
          return new ChildrenEnumeration((Element)context);
        else if (context instanceof Document)
          return new SingleObjectEnumeration(((Document)context).getRootElement());
        return null;             // other elements are 'SELF', but not 'children'

      case DESCENDANT_AXIS :
        // Descendants are built by nesting a CHILD axis, which recursively expands each child
        // element.
        return ((context instanceof Element) || (context instanceof Document)) ? new Axis(CHILD_AXIS, context) : null;
      case DESCENDANT_OR_SELF_AXIS :
        if ((context instanceof Element) || (context instanceof Document)) {      // for elements ...
          if (context == getContext())                       // like self plus descendent if local
            return new PrefixedEnumeration(context, new Axis(CHILD_AXIS, context));
          else
            return new Axis(CHILD_AXIS, context);                      // like descendent if not local
        }
        if (context == getContext())                         // but if not local, other data types self only
          return new SingleObjectEnumeration(context);
        return null;
      case FOLLOWING_AXIS :
        // handled above, this by default, starts this path off - it is not sibling of anything
        return null;

      case FOLLOWING_SIBLING_AXIS :
        // handled above, this by default, starts this path off - it is not sibling of anything
        return null;

      case PARENT_AXIS :
        if (context == getContext()) {
          Object par = getParent(context);
          if (par == null)
            return null;
          else
            return new SingleObjectEnumeration(par);
        }
        return null;

      case PRECEDING_AXIS :
        // handled above, this by default, starts this path off - it is not sibling of anything
        return null;
      case PRECEDING_SIBLING_AXIS:
        // handled above, this by default, starts this path off - it is not sibling of anything
        return null;

      case SELF_AXIS :
        if (context == getContext())
          return new SingleObjectEnumeration(context);
        return null;

      default :
        // Reached only for a type outside the defined constants, and only when a non-null context
        // or visited node is expanded.
        throw new XPathException("unknownAxisType", String.valueOf(_type));
    }
  }

  private boolean moveUpAncestorNodesToNextSiblingAxis() {
    Object currentRoot = _currentSiblings.getContext();
    // Climbing stops at the document, so FOLLOWING and PRECEDING never reach past the root
    // element.
    if ((currentRoot == null) || (currentRoot instanceof Document))
      return false;
    currentRoot = getParent(currentRoot);
    if ((currentRoot == null) || (currentRoot instanceof Document)) {
      return false;
    } else {
      _currentSiblings = getNewSiblingAxis(currentRoot);
    }
    return true;
  }

  private boolean moveToNextSibling() {
    if (_currentSiblings.hasMoreElements() == false)
      return false;

    Object o = _currentSiblings.nextElement();
    if (o instanceof String)
      o = new Text((Element)getParent(_currentSiblings.getContext()), (String)o);
    if (o != null) {
      // The sibling itself is queued first; an element's children are added when it is returned.
      _childEnumerationStack.addElement(new SingleObjectEnumeration(o));
    }
    return true;
  }

  private void addChildEnumerationToStack (final Element context) {
    // Inserted at index 0 so the newest subtree is drained before older ones.
    _childEnumerationStack.insertElementAt(getNewChildrenEnumeration(context), 0);
  }

  private Enumeration getCurrentChildEnumeration() {
    if (_childEnumerationStack.size() == 0) {
      return EMPTY_ENUMERATION;
    }
    Enumeration e = (Enumeration) _childEnumerationStack.elementAt(0);

    // Drops exhausted enumerations from the front; if all are gone the last exhausted one is
    // returned, reporting no more elements.
    while ((e.hasMoreElements() == false) && (_childEnumerationStack.size() > 0)) {
      _childEnumerationStack.removeElementAt(0);
      if (_childEnumerationStack.size() > 0)
        e = (Enumeration) _childEnumerationStack.elementAt(0);
    }
    return e;
  }

  private Axis getNewSiblingAxis (final Object context) {
    if (_type == PRECEDING_AXIS)
      return new Axis(PRECEDING_SIBLING_AXIS, context);
    else if (_type == FOLLOWING_AXIS)
      return new Axis(FOLLOWING_SIBLING_AXIS, context);
    else
      throw new XPathException("methodShouldNotBeCalled", new String[]{"getNewSiblingAxis()", String.valueOf(_type)});
  }

  private ChildrenEnumeration getNewChildrenEnumeration (final Element context) {
    // PRECEDING walks children in reverse document order.
    if (_type == PRECEDING_AXIS)
      return new ChildrenEnumeration(context, false);
    else if (_type == FOLLOWING_AXIS)
      return new ChildrenEnumeration(context);
    else
      throw new XPathException("methodShouldNotBeCalled", new String[]{"getNewChildrenEnumeration()", String.valueOf(_type)});
  }

  private void initializeFollowingSibling() {
    // need to get the parent and set all the siblings
    this._isInitialized = true;
    final Object parent = getParent(getContext());
    if (parent instanceof Element) {
      _followingSiblings = ((Element)parent).getChildren().elements();
      Object o = null;
      // Skips up to and including the context; if the context is absent the enumeration ends up
      // exhausted.
      while (o != getContext() && _followingSiblings.hasMoreElements()) {
        o = _followingSiblings.nextElement();
      }
    }
  }
}
