/*
 * Describes an attribute change on an element: the attribute name, the value read from the element
 * when the event was built, and a replacement value that may be swapped before the change is
 * committed.
 */
package com.obnonor.xml.events;

import com.obnonor.xml.Element;

public class AttributeChangeEvent extends DomChangeEvent
{
    private String _attributeName = null;
    private String _oldValue = null;
    private String _newValue = null;
    
    public AttributeChangeEvent()
    {
        super();
    }
    
    public AttributeChangeEvent(Element source, String name, String newValue)
    {
        super(source);
        _attributeName = name;
        // The old value is read from the element at construction, so the event must be built
        // before the attribute is changed.
        _oldValue = source.getAttribute(_attributeName);
        _newValue = newValue;
    }
    
    public String getName()
    {
        return _attributeName;
    }
    
    public String getOldValue()
    {
        return _oldValue;
    }
    
    public String getNewValue()
    {
        return _newValue;
    }
    
    public void setNewValue(String value)
    {
        if(value == null)
        {
            throw new IllegalArgumentException("Can't set the attribute value as null");
        }
        else
        {
            // The new value may be replaced only while the element still holds the old value or
            // has none; once the element shows a different value the change counts as committed
            // and an IllegalStateException is thrown.
            String elementValue = getSourceElement().getAttribute(getName());
            if(elementValue == null || elementValue.equals(_oldValue))
            {
                if(_newValue != null && _newValue.equals(_oldValue))
                {
                }
            }
            else
            {
                throw new IllegalStateException("You may only change the new value of attributes before the change has been committed (accepted by all registered AttributeChangeListener objects)");
            }
        }
        _newValue = value;
    }
}
