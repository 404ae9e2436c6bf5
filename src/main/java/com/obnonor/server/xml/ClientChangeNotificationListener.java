package com.obnonor.server.xml;

import com.obnonor.server.protocol.util.ThreadRegistry;
import com.obnonor.xml.NotificationListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The ClientChangeNotificationListener takes the current thread out of the
 * ThreadRegistry while notifications are running on it and registers it
 * again once the outermost of any nested notifications has finished.
 * Threads that were not registered when a notification began are left
 * alone.
 */
public class ClientChangeNotificationListener
		implements NotificationListener
{
	/** Map of reference (Thread object) to counts */
	private Map _threadToCount = new HashMap();
	
	/**
	 * Constructor for the ClientChangeNotificationListener.
	 */
	public ClientChangeNotificationListener() {
		super();
	}

	/**
	 * A thread enters the map only if it was registered when its outermost notification began;
	 * count 0 means one notification level is active.
	 */
	public synchronized void beforeNotification()
	{	
		Thread current = Thread.currentThread();
		//
		// Check on the count of nested updates for this thread
		Integer count = (Integer)_threadToCount.get(current);
		if(count != null) {
			//
			// Increment the count of nested updates
			count = new Integer(count.intValue() + 1);
			_threadToCount.put(current, count);
		}
		else
		{
			//
			// If the thread is registered, unregister it for the duration of the notification.
			ThreadRegistry registry = ThreadRegistry.getInstance();
			if(registry.containsThread(current)) {
				registry.unregisterThread(current);
				// Marks that this listener, not some other code, took the thread out of the
				// registry, so only such threads are put back.
				_threadToCount.put(current, new Integer(0));
			}
		}
	}

	public synchronized void afterNotification()
	{	
		Thread current = Thread.currentThread();
		Integer count = (Integer)_threadToCount.get(current);
		// Threads that were not registered at the start have no entry and are left unregistered.
		if(count != null) {
			//
			// If the number in the count is > 0 then there are
			// more nested updates so only decrement the count.
			// If the count is 0 then we are at the last update
			// and the thread needs to be re-registered.
			if(count.intValue() > 0) {
				count = new Integer(count.intValue() - 1);
				_threadToCount.put(current, count);
			}
			else {
				_threadToCount.remove(current);
				ThreadRegistry registry = ThreadRegistry.getInstance();
				// Re-registering happens in the same synchronized call as the map removal, so a
				// concurrent beforeNotification on this listener cannot interleave with it.
				registry.registerThread(Thread.currentThread());
			}
		}
	}
}
