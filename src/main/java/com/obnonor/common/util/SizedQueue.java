package com.obnonor.common.util;

import com.obnonor.util.ResourceDictionary;

import java.util.LinkedList;

/**
 *  SizedQueue is a Queue implementation that has configurable size and behavior when full
 *
 */
public class SizedQueue implements Queue
{
	public final static Mode DROP_MODE = new Mode();
	public final static Mode BLOCK_MODE = new Mode();
    private static final String MSG_NEGATIVE_MAX_SIZE_SPECIFIED = "negativeMaxSizeSpecified";
    private static final String MSG_NULL_MODE_SPECIFIED = "nullModeSpecified";
	
	private LinkedList _items = new LinkedList();
	private int _maxSize = -1;
	private Mode _mode = BLOCK_MODE;
	
	public SizedQueue(int maxSize, Mode mode)
	{
		// Zero is rejected as well as negative sizes.
		if (maxSize <= 0)
            throw new IllegalArgumentException(ResourceDictionary.getMessage( MSG_NEGATIVE_MAX_SIZE_SPECIFIED, SizedQueue.class, String.valueOf(maxSize) ) );
        if (mode == null)
            throw new NullPointerException(ResourceDictionary.getMessage( MSG_NULL_MODE_SPECIFIED, SizedQueue.class ));
		_maxSize = maxSize;
		_mode = mode;
	}
	
	/**
	 * Returns true if the queue is full
	 */
	public boolean isFull()
	{
		synchronized (_items)
		{
			// enqueue holds this lock across the check and its add; other callers act on the
			// answer after the lock is released.
			return (_items.size() >= _maxSize);
		}
	}
	
	/**
	 * Returns the maximum size of the queue
	 */
	public int getMaximumSize()
	{
		return _maxSize;
	}
	
	/**
	 * Returns the number of items in the queue
	 */
	public int size()
	{
		synchronized (_items)
		{
			return _items.size();
		}
	}

	/**
	 * Clears the queue of items
	 */
	public void clear()
	{
		synchronized (_items)
		{
			_items.clear();
		}
	}
	
	/**
	 * Enqueues an object if the queue isn't full.
	 * If the queue is full the setting of the queue
	 * is used to determine what happens to the
	 * enqueued object. One of three things can occur
	 * via the return value of the method:
	 * 1. the function returns immediately with 
	 *	  the object queued and true returned
	 * 2. the function blocks until the object is 
	 *	  queued and true is returned
	 * 3. the function return immediately with 
	 *	  the object not queued and false returned
	 */
	public boolean enqueue(Object obj)
	{
		synchronized (_items)
		{
		while (isFull())
		{
			if (_mode == DROP_MODE)
				return false;
			else if (_mode == BLOCK_MODE)
			{
				try
				{
					// Blocked producers wait on this queue's own lock and check fullness again after waking.
					_items.wait();
				}
				catch (InterruptedException iex)
				{
					// An interrupted producer drops the item and reports it as not queued.
					return false;
				}
			}
		}
			
			_items.add(obj);
			_items.notifyAll(); // Wake up any dequeue callers
		}
		return true;
	}
	
	/**
	 * Dequeues an item from the queue. If the queue is empty
	 * this method blocks until an item is enqueued, and
	 * returns null if it is interrupted while waiting.
	 */
	public Object dequeue()
	{
		boolean exception = false;
		Object item = null;
		synchronized (_items)
		{
			while (_items.size() == 0 && !exception)
			{
                try { _items.wait(); }
                catch (InterruptedException iex) { exception = true; }
			}
			// The item is removed under the lock on _items, so no other dequeue can take it first,
			// and waiting producers are woken once its space is made.
			if (!exception)
			{
				item = _items.remove(0);
				_items.notifyAll();
			}
		}
        
        if (exception)
            return null;

		return item;
	}
	
	/**
	 * SizedQueue mode
	 */
	public final static class Mode {
		/**
		 * The private constructor limits modes to DROP_MODE and BLOCK_MODE, which are compared by
		 * identity.
		 */
		private Mode() {}
	}
}
