/*
 * Describes a child being added to or removed from an element, or a document root being set: the
 * change itself is an Element or a text string, stored with its index and a type code. setChange
 * lets the change be replaced and keeps the type code consistent with what is stored.
 */
package com.obnonor.xml.events;

import com.obnonor.xml.Element;

public class StructureChangeEvent extends DomChangeEvent
{
    public static final short ELEMENT_NODE = 0;
    public static final short TEXT_NODE = 1;
    public static final short ROOT_NODE = 2;
    
    private Object _change = null;
    private int _index = -1;
    /**
     * -1 means no type yet, as left by the no-argument constructor until setChange runs.
     */
    private short _eventType = -1;
    
    public StructureChangeEvent()
    {
        super();
    }
    
    public StructureChangeEvent(Element rootNode)
    {
        // The root form sets no source element, so getSourceElement returns null, and the index is
        // fixed at 0.
        _change = rootNode;
        _index = 0;
        _eventType = ROOT_NODE;
    }
    
    public StructureChangeEvent(Element parent, Element documentFragment, int index)
    {
        super(parent);
        _change = documentFragment;
        _index = index;
        _eventType = ELEMENT_NODE;
    }
    
    public StructureChangeEvent(Element parent, String textnode, int index)
    {
        super(parent);
        _change = textnode;
        _index = index;
        _eventType = TEXT_NODE;
    }
    
    public int getIndex()
    {
        return _index;
    }
    
    public short getType()
    {
        return _eventType;
    }
    
    public Object getChange()
    {
        return _change;
    }
    
    public void setChange(Object newChange)
    {
        // A root event keeps its type and accepts only an Element; any other event is retyped from
        // the new value, so a String, or even null, makes it TEXT_NODE.
        if(_eventType == ROOT_NODE)
        {
            if(newChange instanceof Element)
            {}
            else
            {
                throw new IllegalArgumentException("The root element of Documents must be of type Element");
            }
        }
        else if(newChange instanceof Element)
        {
            _eventType = ELEMENT_NODE;
        }
        else
        {
            _eventType = TEXT_NODE;
        }
        _change = newChange;
    }
}
