package com.obnonor.xml.events;

import com.obnonor.xml.Element;

/**
 * Generic data bean represents an a Node structure change
 * in a DOM.
 *
 */
public class StructureChangeEvent extends DomChangeEvent
{
	/**
	 * These type codes are what getType returns; -1 means the event was built empty and no type is
	 * set.
	 */
	public static final short ELEMENT_NODE = 0;
	public static final short TEXT_NODE    = 1;
	public static final short ROOT_NODE    = 2;

	private Object _change    = null;
	private int    _index     = -1;
	private short  _eventType = -1;

	/**
	 * Construct an empty <code>StructureChangeEvent</code>.
	 */
	public StructureChangeEvent()
	{
		super();
	}

	/**
	 * Construct a new <code>StructureChangeEvent</code> that
	 * represents the fact that the root <code>Element</code>
	 * of the source document is changing.  No source element
	 * is set for this event.
	 *
	 * @param rootElement Element
	 */
	public StructureChangeEvent( Element rootElement )
	{
		// No source element is set, so getSourceElement returns null for root node changes.
		_change = rootElement;
		_index  = 0;
		_eventType = ROOT_NODE;
	}

	/**
	 * Construct a new <code>StructureChangeEvent</code> that
	 * represents the fact that an <code>Element</code> in the
	 * source document is changing.
	 * <p>
	 *
	 * @param parent Element
	 * @param newValue Element
	 * @param index int
	 */
	public StructureChangeEvent( Element parent, Element newValue, int index )
	{
		super(parent);
		_change    = newValue;
		// The index is stored unchecked; -1 remains only for events built with the empty
		// constructor.
		_index     = index;
		_eventType = ELEMENT_NODE;
	}

	/**
	 * Construct a new <code>StructureChangeEvent</code> that
	 * represents the fact that a text child in the
	 * source containing document is changing.
	 *
	 * @param parent Element
	 * @param newValue String
	 * @param index int
	 */
	public StructureChangeEvent( Element parent, String newValue, int index )
	{
		super(parent);
		_change    = newValue;
		_index     = index;
		_eventType = TEXT_NODE;
	}

	/**
	 * Return the index where the change to this parent element is occurring.
	 *
	 * @return int
	 */
	public int getIndex()
	{
		return _index;
	}

	/**
	 * Return the type of the structure change.
	 *
	 * @return short
	 */
	public short getType()
	{
		// Returns ELEMENT_NODE, TEXT_NODE, ROOT_NODE, or -1 for an empty event.
		return _eventType;
	}

	/**
	 * Return the new <code>String</code> or <code>Element</code>
	 * that is being inserted or removed into the source element
	 * depending on the context of this event.
	 *
	 * @return Object
	 */
	public Object getChange()
	{
		return _change;
	}

	/**
	 * Modify the object that represents the change in
	 * this value and its eventType.
	 *
	 * @param newValue
	 */
	public void setChange(Object newValue)
	{
		// If we are firing a RootEvent, it must
		// be an Element not a text change
		if(_eventType == ROOT_NODE)
		{
			// A null value also fails this check, so a root change can never be cleared.
			if(!(newValue instanceof Element))
				throw new IllegalArgumentException("The root " +
												   "element of " +
												   "Documents must " +
												   "be of type " +
												   "Element");
		}
		else
		{
			// Otherwise set the event type based on
			// the type of the changing object
			if(newValue instanceof Element)
				_eventType = ELEMENT_NODE;
			else
				_eventType = TEXT_NODE;
		}
		
		// For non-root events, anything that is not an Element, including null, is recorded as
		// TEXT_NODE.
		_change = newValue;
	}
}
