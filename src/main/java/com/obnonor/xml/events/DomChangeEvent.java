/*
 * Base for DOM change events, holding the source element; the no-argument constructor leaves it
 * null until a subclass calls setSourceElement.
 */
package com.obnonor.xml.events;

import com.obnonor.xml.Element;

public abstract class DomChangeEvent
{
    private Element _sourceElement = null;
    
    protected DomChangeEvent()
    {}
    
    protected DomChangeEvent(Element source)
    {
        _sourceElement = source;
    }
    
    public Element getSourceElement()
    {
        return _sourceElement;
    }
    
    protected void setSourceElement(Element source)
    {
        _sourceElement = source;
    }
}
