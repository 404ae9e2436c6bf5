package com.obnonor.server.util;

/**
 * The class <code>EmptyObjectIterator</code> returns an iterator,
 * that does not return anything on a next() method call
 */
public class EmptyObjectIterator
extends SingleObjectIterator
{
	/**
	 * Creates a new instance of <code>EmptyObjectIterator</code>
	 */
	public EmptyObjectIterator()
	{
		// Passes null as the single object; the empty behaviour described above rests on how
		// SingleObjectIterator treats null.
		super(null);
	}
}
