package com.obnonor.xml.xpath;

import java.util.Vector;

/**
 * A specific Vector type only used for storing result sets.
 */
public class XPathResult extends Vector
{
    /**
     * Default constructor.
     * @see Vector#Vector()
     */
    public XPathResult()
    {
        super();
    }

    /**
     * @see Vector#Vector(int)
     */
    public XPathResult(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * @see Vector#Vector(int, int)
     */
    public XPathResult(int initialCapacity, int capacityIncrement)
    {
        super(initialCapacity, capacityIncrement);
    }
}
