package com.obnonor.xml.xpath;

import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Enumeration that wraps elements in a concrete class that
 * contains strings which are not traditionally associated 
 * with being children in a DOM.  It leaves the default state
 * of children at the base level wrapped in an Element but 
 * can <code>wrapIfRequired</code> wraps actual text in an 
 * appropriate Text object.
 */
public class ChildrenEnumeration implements Enumeration
{
	private Vector  _children    = null;
	private Element _parent      = null;
	private boolean _forward     = true;
	private int     _currentStep = Integer.MAX_VALUE;

	/**
	 * Construct a new children enumeration from
	 * which the caller can subsequently call
	 * nextElement and hasMoreElements.
	 * 
	 * @param parent    The parent element whose children we are iterating
	 */
	public ChildrenEnumeration(Element parent)
	{
		this(parent, true);
	}
	
	/**
	 * Construct a new children enumeration from
	 * which the caller can subsequently call
	 * nextElement and hasMoreElements.
	 * 
	 * @param parent The parent element whose children we are iterating
	 * @param forward Whether the children are iterated first to last
	 */
	public ChildrenEnumeration(Element parent, boolean forward)
	{
		_children    = parent.getChildren(); 
		_parent      = parent; 
		_forward     = forward;

		if(_forward)
			_currentStep = 0;
		else
			_currentStep = _children.size() - 1;
	}
	
	/**
	 * Return the next node in the children enumeration.
	 */
	public Object nextElement()
	{
		if(!hasMoreElements())
			throw new NoSuchElementException();
		
		// The wrapper is created before the step moves, so a text node records its own child
		// index.
		Object returnValue = wrapIfRequired(_children.elementAt(_currentStep));
		if(_forward)
			_currentStep++;
		else
			_currentStep--;
		
		return returnValue;
	}
	
	/**
	 * Return a boolean that determines if there
	 * are any more children left.  If
	 * <code>hasMoreElements</code> returns true
	 * we are guaranteed that <code>nextElement</code>
	 * will also return the next child of the parent.
	 */
	public boolean hasMoreElements()
	{
		if(_forward)
			return _currentStep < _children.size();
		else
			return _currentStep >= 0;
	}

	/**
	 * Wrap the current child if it requires being wrapped.
	 * The only instance we are handling where it would NOT
	 * require wrapping is if the child is an Element.
	 * 
	 * @param child
	 */
	private Object wrapIfRequired(Object child)
	{
		if(child instanceof String)
		{
			// Text children are stored as String and wrapped with their parent and position; each
			// call creates a new wrapper.
			Text newText = new Text(_parent, (String)child, _currentStep);
			return newText;
		}
		else if(child instanceof Element)
		{
			return (Element)child;
		}
		else
		{
			// Only String and Element children are expected; a null child would fail here with
			// NullPointerException.
			throw new IllegalStateException(ResourceDictionary.getMessage("unknownChildTypeEncountered",ChildrenEnumeration.class, child.getClass().getName()));
		}
	}
}
