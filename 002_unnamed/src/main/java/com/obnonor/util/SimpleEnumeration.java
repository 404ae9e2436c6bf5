package com.obnonor.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * <code>SimpleEnumeration</code> is a class that implements java.util.Enumeration
 * over a <code>Vector</code> of distinct elements. Its methods are not
 * <code>synchronized</code>, and the enumeration can be restarted with
 * <code>reset()</code>.
 * 
 * @see java.util.Vector 
 *
 */
public class SimpleEnumeration implements Enumeration {

	/**
	 * Elements are kept distinct: addElement skips anything already present as decided by
	 * equals().
	 */
	private Vector _elements = new Vector();
	private int _currentIndex = 0;
	
	/**
	 * Constructor for SimpleEnumeration
	 */
	public SimpleEnumeration() {
		super();
	}
	public SimpleEnumeration( SimpleEnumeration en ) {
		// The copy has its own Vector but shares the element objects, and its cursor restarts at
		// zero rather than copying the source position.
		_elements = (Vector)en._elements.clone();
	}
	public boolean hasMoreElements() { 
		return _elements.size() > _currentIndex; 
	}
	public Object nextElement() {
		if ( hasMoreElements() )
			return _elements.elementAt( _currentIndex++ );
		else
			return null;
	}
	public void removeElement( Object o ) {
		// Removing an element at or before the cursor shifts the rest down, so the next element is
		// skipped.
		if ( this.contains( o ) )
			_elements.removeElement( o );
	}
	public void addElement( Object o ) {
		if ( !this.contains( o ) )
			_elements.addElement( o );
	}
	public void addAll( Enumeration en ) {
		while( en.hasMoreElements() )
			addElement( en.nextElement() );
	}
	public boolean contains( Object o ) { return _elements.contains( o ); }
	public void reset() { _currentIndex = 0; }
}
