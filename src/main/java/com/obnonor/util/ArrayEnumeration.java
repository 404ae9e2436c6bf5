package com.obnonor.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Convenience class for allowing arrays to be used as Enumerations or Iterators.
 */
public class ArrayEnumeration
    implements Enumeration, Iterator {

    /**
     * Internal index to keep track of current element.
     */
    protected int _currentIndex_;

    /**
     * Internal index to keep track of end of array of elements.
     */
    protected int _lastIndex_;

    /**
     * Actual array of elements.
     */
    protected Object[] _array_;

    public ArrayEnumeration (Object[] array) {
        // Covers the whole array; a null array throws here.
        this(array, 0, array.length);
    }

    public ArrayEnumeration (Object[] array, int offset, int length) {
        _currentIndex_ = offset;
        // Holds the last valid index, so a length of 0 gives offset minus one and the enumeration
        // starts empty.
        _lastIndex_ = offset + length - 1;
        _array_ = array;
    }

    public boolean hasMoreElements () {
        return (_currentIndex_ <= _lastIndex_);
    }

    public boolean hasNext () {
        return hasMoreElements();
    }

    public Object nextElement () {
        // Also rejects indices outside the array, so a bad offset throws NoSuchElementException
        // instead of an array index error.
        if (!hasMoreElements() || 
            _currentIndex_ < 0 || 
            _currentIndex_ >= _array_.length) {
            
            throw new NoSuchElementException();
        }

        return (_array_[_currentIndex_++]);
    }

    public Object next () {
        return nextElement();
    }

    /**
     * The elements cannot be removed.
     */
    public void remove () {
        throw new UnsupportedOperationException();
    }
}
