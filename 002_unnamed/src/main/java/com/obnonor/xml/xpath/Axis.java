package com.obnonor.xml.xpath;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Enumeration of the nodes found along an XPath axis of the
 * given type, starting from a context node.
 * 
 *
 */
public class Axis implements java.util.Enumeration
{
	/**
	 * A child axis with no context, which never has elements; used when the child stack is empty.
	 */
	public static final Enumeration EMPTY_ENUMERATION = new Axis((short) 3, null);
	
	/**
	 * Context node of this axis
	 */
	private Object  _context  = null;
	
	/**
	 * List of child enumerations that are being utilized to find 
	 * objects in a Document
	 */
	private Vector      _subEnumerators    = new XPathResult();
	/**
	 * Tracks every node already expanded, so a node reached twice adds no second sub-enumeration.
	 */
	private Hashtable   _nodesVisited      = new Hashtable();
	
	/**
	 * Axis type
	 */
	private short  _type = -1;
	
	/**
	 * Variables for the following and preceding axes
	 */
	private Axis       _currentSiblings         = null;
	private Vector     _childEnumerationStack   = null;
	

	/**
	 * Variables for PRECEDING-SIBLING optimizations
	 */ 
	private Vector     _precedingSiblings       = null;
	/**
	 * Preceding siblings are read backwards by index; the value is reset in the constructor for
	 * type 10.
	 */
	private int        _currentIndex            = Integer.MAX_VALUE;
	
	/**
	 * Variables for FOLLOWING-SIBLING optimizations
	 */ 
	private Enumeration _followingSiblings       = null;
	private boolean     _isInitialized           = false;

	/**
	 * Construct a new Axis of the specified type from the given
	 * context.  A null context yields an empty axis.
	 * 
	 * @param axisType Type of the axis to construct
	 * @param context Context upon which to create the axis
	 */
	public Axis(short axisType, Object context)
	{
		_type    = axisType;
		_context = context;
		
		if(_context != null)
			addSubEnumeration(getSubEnumerationForNode(_context));

		/*
		 * The following (6) and preceding (9) axes walk the document
		 * through sibling axes and a stack of child enumerations.
		 */
		if(_type == 6 || _type == 9)
		{
			_childEnumerationStack = new XPathResult();
			// An attribute has no siblings of its own, so the sibling axis starts from no context.
			if(context instanceof Attribute)
				context = null;
			_currentSiblings = getNewSiblingAxis(context);
		}
		
		/*
		 * Performance enhancement for PRECEDING-SIBLING axis
		 */ 
		if(_type == 10)
		{
			Object parent = getParent(getContext());
			if(parent instanceof Element)
			{
				_precedingSiblings = ((Element)parent).getChildren();
				// Walks backwards from the last child until the context is consumed, so only the
				// siblings before it remain.
				_currentIndex = _precedingSiblings.size() - 1;
				
				while(hasMoreElements())
					if(nextElement() == getContext())
						break;
			}
			else
				_precedingSiblings = new XPathResult(0);
		}
	}
		
	/**
	 * Return the type of this Axis.
	 * 
	 * @return short
	 */
	public short getType()
	{
		return _type;
	}
	
	/**
	 * Return the context for this axis.
	 * 
	 * @return Object
	 */
	public Object getContext()
	{
		return _context;
	}

	/**
	 * Return a boolean indicating whether or not
	 * this Axis is exhausted.
	 * 
	 */
	public boolean hasMoreElements()
	{
		// Drains the current child enumeration, then moves to the next sibling, then climbs to the
		// next ancestor's siblings, until one of them yields a node.
		if (_type == 6 || _type == 9)
		{
			do 
			{
				if(getCurrentChildEnumeration().hasMoreElements())
					return true;
			}
			while(moveToNextSibling() || moveUpAncestorNodesToNextSiblingAxis());
			
			return false;
		} 
		else if (_type == 10)
		{
				// Once the index falls below zero, every preceding sibling has been returned.
				return _currentIndex >= 0 && _currentIndex < _precedingSiblings.size();
		}
		else if(_type == 7)
		{
			if(!_isInitialized)
				initializeFollowingSibling();
			
			return _followingSiblings != null && _followingSiblings.hasMoreElements();
		}
		else
		{		
			return (getCurrentSubEnumeration() != null && getCurrentSubEnumeration().hasMoreElements());
		}
	}
	
	/**
	 * Return the next node in the an Axis of a Document.
	 * 
	 */
	public Object nextElement()
	{
		if(!hasMoreElements())
			throw new NoSuchElementException();
		
		if (_type == 6 || _type == 9)
		{
			// Each element returned pushes its own children on top, giving a depth-first walk.
			Object nextElement = getCurrentChildEnumeration().nextElement();
			if(nextElement instanceof Element)
				addChildEnumerationToStack((Element)nextElement);
		
			return nextElement;
		} 
		else if (_type == 10)
		{
				return _precedingSiblings.elementAt(_currentIndex--);
		}		
		else if(_type == 7)
		{
			return _followingSiblings.nextElement();
		}
		else	
		{
			Object nextElem = getCurrentSubEnumeration().nextElement();
			// Expanding each node as it is returned lets ancestor and descendant axes follow the
			// chain; already visited nodes add nothing.
			addSubEnumeration(getSubEnumerationForNode(nextElem));
			return nextElem;
		}
	}
	
	/**
	 * Return the parent of this node as determined by the type
	 * of node we are getting the parent of.
	 * 
	 */
	private Object getParent(Object node)
	{
		Object parent = null;
		if(node instanceof Text)
			parent = ((Text)node).getParent();
		else if(node instanceof Attribute)
			parent = ((Attribute)node).getParent();
		else if(node instanceof Element)
		{
			parent = ((Element)node).getParent();
			// The root element's parent is taken to be its owning document.
			if(parent == null)
				parent = ((Element)node).getOwnerDocument();
		}
		
		return parent;
	}
	
	/**
	 * Return the enumeration for a node that has not been visited yet,
	 * or null if it has.
	 */
	private Enumeration getSubEnumerationForNode(Object node)
	{
		if(!_nodesVisited.containsKey(node))
		{
			// Marks the node before expanding it, so a cycle through the same node ends here.
			_nodesVisited.put(node, this);
			return getEnumerationForNode(node);
		}
		else
			return null;
	}
	
	/**
	 * Return the current <code>java.util.Enumeration</code> from
	 * the list of nodes that we are currently traversing.
	 * 
	 * @return Enumeration
	 */
	private Enumeration getCurrentSubEnumeration()
	{
		Enumeration subEnumeration = null;
		while(!_subEnumerators.isEmpty() && subEnumeration == null)
		{
			// Uses the newest enumeration first and discards exhausted ones until one with
			// elements remains.
			subEnumeration = (Enumeration) _subEnumerators.lastElement();
			
			if (!subEnumeration.hasMoreElements())
			{
				_subEnumerators.removeElement(subEnumeration);
				subEnumeration = null;
			}
		}
		
		return subEnumeration;
	}
	
	/**
	 * Add a sub enumeration to the list of enumerations
	 * that are expanding this Axis.
	 * 
	 * @param subEnumeration <code>java.util.Enumeration</code> to be 
	 * added to the stack.
	 */
	private void addSubEnumeration(Enumeration subEnumeration)
	{
		if(subEnumeration != null)
			_subEnumerators.addElement(subEnumeration);
	}
	
	/**
	 * Return the appropriate enumeration for a given node
	 * based on its type and this Axises type.
	 * 
	 * @param node
	 * @return
	 */
	private Enumeration getEnumerationForNode(Object node)
	{
		Enumeration subEnumeration = null;
		
		switch(_type)
		{
			// ancestor
			case 0:
			{
				Object parent = getParent(node);
				if(parent == null)
					return null;
				
				subEnumeration = new SingleObjectEnumeration(parent);
				break;
			}
			
			// ancestor-or-self
			case 1:
			{
				Object parent = getParent(node);
				if(parent == null && node != getContext())
					return null;
				
				if(node == getContext())
				{
					// The context itself comes first, then its parent; later parents are added as
					// each node is returned.
					subEnumeration = new PrefixedEnumeration(node, new SingleObjectEnumeration(parent));
				}
				else
				{
					subEnumeration = new SingleObjectEnumeration(parent);
				}
				break;
			}
				
			// attribute
			case 2:
				// Only the context element yields attributes; nodes reached later are not
				// expanded.
				if(node == getContext() && node instanceof Element)
				{
					Element context = (Element)node;
					Enumeration attrNames = context.getAttributeNames();
					subEnumeration = new AttributeEnumeration(context, attrNames);
				}
				else
				{
					subEnumeration = null;
				}
				break;
						
			// child
			case 3:
				if(node == getContext() && node instanceof Element)
				{
					subEnumeration = new ChildrenEnumeration((Element)node);
				}
				else if(node instanceof Document)
				{
					subEnumeration =  new SingleObjectEnumeration(((Document)node).getRootElement());
				}
				else
				{
					subEnumeration = null;
				}
				break;
				
			// descendant
			case 4:
				if(node instanceof Element || node instanceof Document)
				{	
					// A nested child axis returns a node's children, and each child is expanded
					// again, so the whole subtree is covered.
					subEnumeration =  new Axis((short) 3, node);
				}
				else
				{
					subEnumeration = null;
				}
				break;

			// descendant-or-self
			case 5:
				if(node instanceof Element)
				{
					if(node == getContext())
					{
						subEnumeration = new PrefixedEnumeration(node, new Axis((short) 3, node));
					}
					else
						subEnumeration = new Axis((short) 3, node);
				}
				else if(node instanceof Document)
				{
					if(node == getContext())
						subEnumeration = new PrefixedEnumeration(node, new Axis((short) 3, node));
					else
						subEnumeration = new Axis((short) 3, node);
				}
				else if(node == getContext())
				{
					subEnumeration = new SingleObjectEnumeration(node);
				}
				else
				{
					subEnumeration = null;
				}
				break;	

			case 6:
			case 7:
			case 9:
			case 10:
				// We process these axes somewhere else
				return null;
				
			// parent
			case 8:
				if(node == getContext())
				{
					Object parent = getParent(node);
					if(parent == null)
						return null;
					
					subEnumeration = new SingleObjectEnumeration(parent);
				}
				else
				{
					subEnumeration = null;
				}
				break;
				
			// self
			case 11:
				if(node == getContext())
				{
					subEnumeration = new SingleObjectEnumeration(node);
				}
				else
				{
					subEnumeration = null;
				}
				break;
				
			default:
				// Any axis code outside 0 to 11 is rejected here.
				throw new XPathException("unknownAxisType", String.valueOf(_type));
		}
		
		return subEnumeration;
	}
		
	/**
	 * Restart the enumeration on the sibling axis of the parent
	 * of the current sibling axis context, unless that parent
	 * is the Document.
	 */
	private boolean moveUpAncestorNodesToNextSiblingAxis()
	{
		Object context = _currentSiblings.getContext();
		if(context != null && !(context instanceof Document))
		{
			Object parent = getParent(context);
			// The climb stops below the document, so the root element's siblings are never
			// enumerated.
			if(parent != null && !(parent instanceof Document))
			{
				_currentSiblings = getNewSiblingAxis(parent);
				return true;
			}
		}
		
		return false;
	}
			
	/**
	 * Move to the next sibling in the sibling axis, placing it on the contained
	 * enumeration stack for processing later if it is an element.
	 * <p>
	 * Returns a boolean that determines if another sibling was found.
	 * 
	 * @return boolean
	 */
	private boolean moveToNextSibling()
	{
		if(_currentSiblings.hasMoreElements())
		{
			Object element = _currentSiblings.nextElement();
			if(element instanceof String)
				element = new Text((Element)getParent(_currentSiblings.getContext()), (String)element);
			if(element != null)
			{
				// The sibling is wrapped on its own, so it is returned first and then expanded
				// when it is yielded if it is an element.
				_childEnumerationStack.addElement(new SingleObjectEnumeration(element));
			}
			
			return true;
		}
		else
			return false;
	}	
	
	/**
	 * Push an enumeration of the children of the given element
	 * onto the top of the child enumeration stack.
	 * 
	 */
	private void addChildEnumerationToStack(Element parent)
	{	
		// Inserting at index 0 makes position 0 the top of the stack.
		_childEnumerationStack.insertElementAt(getNewChildrenEnumeration(parent), 0);
	}
		
	/**
	 * Return the <code>java.util.Enumeration</code> of children that are 
	 * being iterated for the parent at this level of the DOM.
	 * 
	 * @return Enumeration
	 */
	private Enumeration getCurrentChildEnumeration()
	{
		if(_childEnumerationStack.size() == 0)
			return EMPTY_ENUMERATION;
		
		Enumeration currentEnumeration = (Enumeration) _childEnumerationStack.elementAt(0);
		
		// Exhausted enumerations are removed from the top; if all are used up, the last empty one
		// is still returned.
		while(currentEnumeration.hasMoreElements() == false && _childEnumerationStack.size() > 0)
		{
			_childEnumerationStack.removeElementAt(0);
			if(_childEnumerationStack.size() > 0)
				currentEnumeration = (Enumeration) _childEnumerationStack.elementAt(0);
		}
		
		return currentEnumeration;
	}
	
	/**
	 * Return the appropriate sibling axis based on the
	 * type of axis that we are currently traversing.
	 * 
	 */
	private Axis getNewSiblingAxis(Object obj)
	{
		if(_type == 9)
		{
			return new Axis((short) 10, obj);
		}
		else if(_type == 6)
		{
			return new Axis((short) 7, obj);
		}
		else
			throw new XPathException("methodShouldNotBeCalled", 
							new String[] { "getNewSiblingAxis()" ,String.valueOf(_type)});
	}
	
	/**
	 * Return the appropriate <code>java.util.Enumeration</code> of children
	 * based on the type of axis that we are current searching.  For the
	 * preceding axis the children are enumerated in reverse order.
	 * 
	 * @param parent <code>Element</code>
	 * @return <code>java.util.Enumeration</code>
	 */
	private ChildrenEnumeration getNewChildrenEnumeration(Element parent)
	{
		ChildrenEnumeration newEnumeration = null;
	
		if(_type == 9)
		{
			// The preceding axis reads children last to first.
			newEnumeration = new ChildrenEnumeration(parent, false);
		}
		else if(_type == 6)
		{
			newEnumeration = new ChildrenEnumeration(parent);
		}
		else
			throw new XPathException("methodShouldNotBeCalled", 
							new String[] { "getNewChildrenEnumeration()", String.valueOf(_type)});

		return newEnumeration;
	}
	
	private void initializeFollowingSibling()
	{
		_isInitialized = true;
		
		Object parent = getParent(getContext());
		
		Object current = null;
		if(parent instanceof Element)
		{
			_followingSiblings = ((Element)parent).getChildren().elements();
			
			// Stops just after the context is found; if the context is not among the children,
			// nothing is left to return.
			while(current != getContext() && _followingSiblings.hasMoreElements())
			{
				current = _followingSiblings.nextElement();
			}
		}
	}
}
