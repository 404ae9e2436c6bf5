package com.obnonor.common.util;

import java.util.LinkedList;

/**
 *  BlockingQueue is a Queue implementation that will always accept an
 *  item added to it unless an exception occurs or an error is thrown.
 *
 */
public class BlockingQueue implements Queue
{
    private LinkedList _items = new LinkedList(); 
    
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
     * Enqueues the object. Since the queue is blocking
     * this method will always return true.
     */
    public boolean enqueue(Object obj)
    {
        synchronized (_items)
        {
            _items.add(obj);
            // Each add wakes at most one waiting dequeue, matching the one item added.
            _items.notify(); // Wake up any dequeue callers
        }
        return true;
    }
    
    /**
     * Dequeues an item from the queue. If the queue is empty this
     * method will block until an item is enqueued.
     * @return The Object that was added as a queue item
     */
    public Object dequeue()
    {
        boolean exception = false;
        synchronized (_items)
        {
            while (_items.size() == 0 && !exception)
            {
                // The wait is in a loop, so a spurious wakeup with the queue still empty waits
                // again rather than reaching remove(0).
                try { _items.wait(); }
                catch (InterruptedException iex) { exception = true; }
            }
            
            // An interrupt while waiting yields null rather than an item, and the queued items are
            // left untouched.
            return exception ? null : _items.remove(0);
        }
    }

}
