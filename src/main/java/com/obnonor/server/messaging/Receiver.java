/*
 * Routes incoming messages to local subscribers through one FIFO queue per subscriber, drained by
 * tasks on the messaging thread pool. handleMessage drops messages not addressed to the local
 * application. It asks the SubscriptionManager for the topic's subscribers and enqueues the
 * message under each subscriber's monitor. It then submits a SubscriberQueueProcessor only when
 * the shared pending set does not already hold that subscriber. The processor delivers messages
 * until the queue is empty or its time budget is spent. Its onCompletion, under the same
 * subscriber monitor, either resubmits itself or removes the subscriber from the pending set.
 */
package com.obnonor.server.messaging;

import com.obnonor.common.util.Configuration;
import com.obnonor.common.util.Queue;
import com.obnonor.server.resourcepool.threads.TaskListener;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * This is the class that is responsible for receiving messages from servers on the
 * system. It should be instanciated by the clients that want to receive incoming messages.
 */
public abstract class Receiver implements MessagingConstants {
	/**
	 * Resource key logged when a subscriber returned for a topic has no queue in this receiver.
	 */
	private static final String MSG_NO_QUEUE_FOUND = "noQueueFound";
	private static final Log s_log = LogFactory.getLog("Messaging-Receiver");
	private PerformanceMeter _perfMeter = null;
	private SubscriptionManager _subscriptionManager = null;
	/**
	 * Maps each added subscriber to its own queue; it is a synchronized map because handleMessage
	 * reads it without holding the Receiver lock.
	 */
	private Map _subscriberToQueue = Collections.synchronizedMap( new HashMap() );
	/**
	 * Subscribers that currently have a processor submitted or running, so each subscriber gets
	 * one processor at a time from this class and its onMessage calls run one after another.
	 */
	private Set _subscribersWithPendingProcessors = Collections.synchronizedSet( new HashSet() );
	/**
	 * Constructor for a Receiver.
	 * 
	 * @param PerformanceMeter meter
	 */
	protected Receiver( PerformanceMeter meter ) {
		_perfMeter = meter;
		_subscriptionManager = new SubscriptionManager( meter );
	}

	/**
	 * 
	 * Add a subscriber to the Receiver.
	 * 
	 * @param Subscriber subscriber
	 */
	public final synchronized void addSubscriber( Subscriber subscriber ) {
		// The queue is registered before the subscription manager learns of the subscriber, so a
		// message routed to it in between still finds a queue instead of being skipped.
		SubscriberQueue queue = new SubscriberQueue();
		_subscriberToQueue.put( subscriber, queue );
		_subscriptionManager.addSubscriber( subscriber );
	}

	/**
	 * 
	 * Remove a subscriber from the Receiver.
	 * 
	 * @param Subscriber subscriber
	 */
	public final synchronized void removeSubscriber( Subscriber subscriber ) {
		// Unsubscribing first means later topic lookups stop returning this subscriber before its
		// queue is dropped.
		_subscriptionManager.removeSubscriber( subscriber );

		// deregister from the queueProcessor
		SubscriberQueue queue = (SubscriberQueue) _subscriberToQueue.remove( subscriber );
		// Null when the subscriber was never added or was already removed; clearing discards
		// undelivered messages, and a pending processor then finds the queue empty and ends.
		if ( queue != null ) {
			Token token = _perfMeter.start( "SubscriberQueue.stop()" );
			try {
				queue.clear();
			}
			finally {
				_perfMeter.stop( token );
			}
		}
	}

	/**
	 * Queues the message for every local subscriber of its topic.
	 * 
	 * @param msg
	 */
	protected final void handleMessage( Message msg ) {
		Token token = _perfMeter.start( "Receiver.handleMessage()" );
		try {
			// check to see if we're included in the destination
			if ( !isThisReceiverIncludedInDestination( msg ) ) {
				// Messages whose destination does not contain the local application are ignored.
				return;
			}
			// find the local subscribers
			Set subscribers = _subscriptionManager.getSubscribersForTopic(msg.getTopic());
			// Each subscriber gets the message in its own queue, so a slow subscriber does not
			// delay the others.
			Iterator iterator = subscribers.iterator();
			while ( iterator.hasNext() ) {
				Subscriber subscriber = (Subscriber) iterator.next();
				// A subscriber removed concurrently can still be returned by the lookup but have
				// no queue; it is skipped with only a debug log.
				SubscriberQueue queue = (SubscriberQueue) _subscriberToQueue.get( subscriber );
				if ( queue != null ) {
					// Same lock that onCompletion takes, so enqueueing and the pending check
					// cannot interleave with a finishing processor deciding whether to resubmit or
					// leave the pending set.
					synchronized( subscriber )
					{
						enqueueAndSubmit( subscriber, queue, msg );
					}
				}
				else {
					if ( s_log.isDebug() )
						s_log.debug( ResourceDictionary.getMessage( 
							MSG_NO_QUEUE_FOUND, 
							receiverClass == null 
								? (receiverClass = classForName( "com.obnonor.server.messaging.Receiver" ))
								: receiverClass ) );
				}
			}
		}
		finally {
			_perfMeter.stop( token );
		}
	}
	
	private void enqueueAndSubmit( Subscriber subscriber, SubscriberQueue queue, Message msg )
	{
		// Enqueue comes first so that a running processor, or its onCompletion check, sees this
		// message.
		queue.enqueue( msg );
		if ( !_subscribersWithPendingProcessors.contains( subscriber ) )
		{
			_subscribersWithPendingProcessors.add( subscriber );
			SubscriberQueueProcessor processor = new SubscriberQueueProcessor( queue, subscriber, _perfMeter, _subscribersWithPendingProcessors );
			// The processor is also passed as its own TaskListener, so the pool reports completion
			// and failure back to it.
			MESSAGING_THREAD_POOL.submitTask( processor, processor );
		}
	}
	
	private boolean isThisReceiverIncludedInDestination(Message msg) {
		Token token = _perfMeter.start("checkDestination()");
		try {        
			return msg.getDestination().contains( Application.LOCAL_APPLICATION ); 
		} finally {
			_perfMeter.stop(token);
		}
	}
	
	private static final class SubscriberQueueProcessor implements Runnable, TaskListener
	{
		/**
		 * Time budget compared against elapsed milliseconds in run; the configuration default is
		 * 20.
		 */
		private static final long ALOTTED_TIME = Configuration.getInterval( "/server/messaging/max-subscriber-processing-time", "obnonor.xml", 20 );
		private PerformanceMeter _perfMeter = null;
		private Queue _queue = null;
		private String _name = null;
		private Subscriber _subscriber = null;
		/**
		 * The Receiver's shared pending set; this processor removes its subscriber from it once
		 * the queue is empty.
		 */
		private Set _set = null;
		public SubscriberQueueProcessor( Queue queue, Subscriber subscriber, PerformanceMeter meter, Set set )
		{
			_subscriber = subscriber;
			_perfMeter = meter;
			_name = new StringBuffer( subscriber.getClass().getName() ).append( ".onMessage()" ).toString();
			_queue = queue;
			_set = set;
		}
		
		public void run()
		{
			// timeSpent starts at 0, so at least one message is delivered whenever the queue is
			// non-empty.
			long start, timeSpent = 0;
			Token token = _perfMeter.start( "SubscriberQueueProcessor.run()" );
			start = System.currentTimeMillis();
			
			if ( s_log.isDebug() && _queue.size() > 200 )
				s_log.debug( ResourceDictionary.getMessage( 
					"bigQueueProcess",
					receiverClass == null 
						? (receiverClass = classForName( "com.obnonor.server.messaging.Receiver" ))
						: receiverClass,
					new String[] { String.valueOf( _queue.size() ) }  ) );
			
			// Keeps going while messages remain and either the budget is not exceeded or the pool
			// has a free or growable thread. With a budget of 20, after 25 ms it stops only if the
			// pool is saturated, leaving the rest to the resubmit in onCompletion.
			while( _queue.size() > 0 && 
				( ( timeSpent <= ALOTTED_TIME ) || MESSAGING_THREAD_POOL.isResourceAvailable() || MESSAGING_THREAD_POOL.canGrow() ) )
			{
				Message msg = (Message) _queue.dequeue();
				// Null when removeSubscriber cleared the queue between the size check and dequeue;
				// continue re-checks the size, which is then 0.
				if ( msg == null )
				{
					if ( s_log.isDebug() )
						s_log.debug( ResourceDictionary.getMessage( 
							"queueClearedDuringProcessing", 
							receiverClass == null 
								? (receiverClass = classForName( "com.obnonor.server.messaging.Receiver" ))
								: receiverClass  ) );
					continue;
				}
				
				Token onMsgToken = _perfMeter.start( _name );
				try
				{
					// A subscriber's exception is logged and does not stop delivery of the
					// remaining messages.
					_subscriber.onMessage( msg );
				}
				catch ( Throwable t )
				{
					s_log.exception( t );
				}
				finally
				{
					_perfMeter.stop( onMsgToken );
				}
				
				// refresh the timeSpent
				timeSpent = System.currentTimeMillis() - start;
			}
			if ( s_log.isDebug() && _queue.size() > 100 )
				s_log.debug( ResourceDictionary.getMessage( 
					"bigQueueLeftAfterProcess",
					receiverClass == null 
						? (receiverClass = classForName( "com.obnonor.server.messaging.Receiver" ))
						: receiverClass,
					new String[] { String.valueOf( _queue.size() ) }  ) );
				
			_perfMeter.stop( token );
		}
		
		/**
		 * @see com.obnonor.server.resourcepool.threads.TaskListener#onFailure(Runnable, Throwable)
		 */
		public void onFailure( Runnable runnable, Throwable t )
		{
			s_log.exception( t );
		}

		/**
		 * @see com.obnonor.server.resourcepool.threads.TaskListener#onCompletion(Runnable)
		 */
		public void onCompletion( Runnable task ) 
		{
			Token token = _perfMeter.start( "SubscriberQueueProcessor.onCompletion()" );
			
			try
			{
				// Same monitor as handleMessage, so a message enqueued during this decision is
				// either counted by the size check or gets a new processor.
				synchronized( _subscriber )
				{
					// Resubmitting this instance keeps the subscriber in the pending set; removing
					// it lets the next handleMessage create a new processor.
					if ( _queue.size() > 0 ) // continue these processor cycle
						MESSAGING_THREAD_POOL.submitTask( this, this );
					else
						_set.remove( _subscriber );
				}
			}
			finally
			{
				_perfMeter.stop( token );
			}
		}
	}
	
	/**
	 * FIFO list whose every operation synchronizes on the queue, so producers and the processor
	 * can share it.
	 */
	private static final class SubscriberQueue implements Queue
	{
		private LinkedList _items = new LinkedList();
		public SubscriberQueue()
		{
		}
		public synchronized int size() { return _items.size(); }
		public synchronized void clear() { _items.clear(); }
		public synchronized boolean enqueue( Object obj ) 
		{
			_items.add( obj );
			return true;
		}
		public synchronized Object dequeue()
		{
			// Returns null on an empty queue instead of throwing, which run handles by re-checking
			// the size.
			if ( _items.size() > 0 )
				return _items.remove( 0 );
			return null;
		}
	}
	/**
	 * Lazily resolved Class passed to ResourceDictionary as the lookup context for this class's
	 * messages.
	 */
	static Class receiverClass;
	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError so callers need no checked-exception
	 * handling.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
