package com.obnonor.common.util;

/**
* An interface for a Queue data structure
*/
public interface Queue 
{
	/**
	 * Returns the number of items in the queue
	 */
	public int size();
	
	/**
	 * Clears the queue of items
	 */
	public void clear();
	
	/**
	 * Enqueues an item in the queue. The return indicates if the item was actually queued
	 * (true) and therefore has an expection at some later point, or if it couldn't be queued
	 * (false) and therefore has no exception.
	 */
	public boolean enqueue(Object obj);
	
	/**
	 *	Dequeues an item from the queue. Implementations may
	 *  block on this function until an item is available,
	 *  or return null.
	 */
	public Object dequeue();
}
