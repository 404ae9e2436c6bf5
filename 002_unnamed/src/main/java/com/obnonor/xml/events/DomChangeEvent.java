package com.obnonor.xml.events;

import com.obnonor.xml.Element;

/**
 * A generic data bean which informs listening objects
 * of a change that is occurring in the source object
 * (the element who is firing the change).  This class
 * provides no utility other than referencing the source
 * element.
 *
 */
public abstract class DomChangeEvent
{
	private Element _sourceElement = null;
	
	/**
	 * Leaves the source element null until setSourceElement is called.
	 */
	protected DomChangeEvent()
	{
		super();
	}
	
	/**
	 * Construct a new DomChangeEvent, providing the source
	 * element that is firing the change (and thus getting
	 * this event fired on it).
	 *
	 * @param source Element
	 */
	protected DomChangeEvent(Element source)
	{
		_sourceElement = source;
	}

	/**
	 * Return the element on which the change represented
	 * by this event object was fired.
	 *
	 * @return Element
	 */
	public Element getSourceElement()
	{
		// Null for root node changes and for events built with the empty constructor.
		return _sourceElement;
	}
	
	/**
	 * Set the source element for this DOM change event.
	 *
	 * @param sourceElement <code>Element</code> to be the source
	 * for this element
	 */
	protected void setSourceElement(Element sourceElement)
	{
		// Subclasses may replace the source after construction, for example after building an
		// empty event.
		_sourceElement = sourceElement;
	}
}
