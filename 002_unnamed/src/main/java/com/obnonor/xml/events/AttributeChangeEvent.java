package com.obnonor.xml.events;

import com.obnonor.xml.Element;

/**
 * Generic data bean represents an attribute change
 * in a DOM.
 *
 */
public class AttributeChangeEvent extends DomChangeEvent
{
	private String _attributeName  = null;
	private String _oldValue       = null;
	private String _newValue       = null;

	/**
	 * Construct an empty <code>AttributeChangeEvent</code>.
	 */
	public AttributeChangeEvent()
	{
		super();
	}

	/**
	 * @param source The element whose attribute is changing
	 * @param attributeName The name of the changing attribute
	 * @param newValue The value being set
	 */
	public AttributeChangeEvent( Element source, String attributeName, String newValue )
	{
		super(source);
		_attributeName = attributeName;
		// The old value is read from the source element at construction time, so the event must be
		// built before the attribute is changed; a null result means the attribute was absent.
		_oldValue = source.getAttribute(_attributeName);
		_newValue = newValue;
	}

	/**
	 * Return the name of this attribute.
	 *
	 * @return
	 */
	public String getName()
	{
		return _attributeName;
	}

	/**
	 * Return the original value of this attribute.
	 *
	 * @return
	 */
	public String getOldValue()
	{
		return _oldValue;
	}

	/**
	 * Return the new value of this attribute.
	 *
	 * @return
	 */
	public String getNewValue()
	{
		return _newValue;
	}

	/**
	 * Modify the new value of this attribute and
	 * consequently the outcome of the change.  You
	 * may only set this value before the change has
	 * been committed.
	 *
	 * @param newValue
	 * @see AttributeChangeListener
	 */
	public void setNewValue( String newValue )
	{
		if(newValue == null)
			throw new IllegalArgumentException("Can\'t set the attribute value as null");

		// A current value that no longer equals the captured old value means the change has
		// already been applied, so the new value can no longer be altered.
		String currentValue = getSourceElement().getAttribute(getName());
		if(currentValue != null && !currentValue.equals(_oldValue))
			throw new IllegalStateException("You may only change the new value of " +
											"attributes before the change has been " +
											"committed (accepted by all registered " +
											"AttributeChangeListener objects)");

		if(_newValue != null && _newValue.equals(_oldValue))
			;

		// Any non-null value is accepted here, including one equal to the old value.
		_newValue = newValue;

	}
}
