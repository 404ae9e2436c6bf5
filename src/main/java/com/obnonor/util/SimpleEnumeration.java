/*
 * Keeps an ordered list of objects without duplicates and enumerates it through one cursor, which
 * reset rewinds; addAll fills it from any other Enumeration.
 */
package com.obnonor.util;

import java.util.Enumeration;
import java.util.Vector;

public class SimpleEnumeration implements Enumeration {

    private Vector _elements;
    private int _currentIndex;

    public SimpleEnumeration() {
        _elements = new Vector();
	    _currentIndex = 0;
    }

    public SimpleEnumeration(SimpleEnumeration copy) {
	    // shallow copy of the elements; iteration starts from the beginning
	    _elements = (Vector) copy._elements.clone();
    }

    public boolean hasMoreElements() {
        return _elements.size() > _currentIndex;
    }

    /**
     * Past the end this returns null instead of throwing NoSuchElementException, so a stored null
     * and exhaustion look alike.
     */
    public Object nextElement() {
    	Object returnValue = null;
    	
    	if (hasMoreElements()) {
    		returnValue = _elements.elementAt(_currentIndex++);
    	}
    	
        return returnValue;
    }

    public void removeElement(Object element) {
        if (contains(element)) {
            _elements.removeElement(element);
        }
    }

    /**
     * Duplicates are detected with equals through Vector.contains, so an equal second object is
     * dropped.
     */
    public void addElement(Object element) {
        if (!contains(element)) {
            _elements.addElement(element);
        }
    }

    public void addAll(Enumeration source) {
        while (source.hasMoreElements()) {
            addElement(source.nextElement());
        }
    }
    
    public boolean contains(Object element) {
        return _elements.contains(element);
    }
    
    /**
     * Elements are kept; only the cursor goes back to index 0.
     */
    public void reset() {
	    _currentIndex = 0;	    
    }
}
