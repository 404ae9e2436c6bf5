package com.obnonor.common.util;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;

import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * Objects can extend QueueProcessor as an alternative to
 * simply run()ning a process or using a timer to process 
 * a queue of similiar things
 *
 */
public abstract class QueueProcessor
{
    private final static Object SHUTDOWN_TOKEN = new Object();
    private static final String MSG_CANT_START_STOPPED_PROCESSOR = "cantRestartProcessor";
    private static final String MSG_ERROR_FROM_PROCESS = "errorInProcessCall";

    private static Log s_log = LogFactory.getLog("QueueProcessor");

    /**
     * Weak keys let processors that are no longer referenced be collected without being stopped;
     * the values are unused.
     */
    private static WeakHashMap s_instances = new WeakHashMap();
    
    /**
     * Stops all processing queues. Safe to call even when no queue processor
     * instances exist.
     */
    public static void stopAllProcessors()
    {
        synchronized (s_instances)
        {
            for (Iterator i = s_instances.keySet().iterator(); i.hasNext();)
            {
                QueueProcessor qp = (QueueProcessor)i.next();
                // stop() on an already stopped processor returns at once, so calling this again is
                // harmless.
                qp.stop();
            }
        }
    }
    
    // Holds the queue items
    private Queue _queue = null;
    
    // The "runnable" that processes the queue
    private Processor _processor = new Processor();
    
    // The thread that processes the queue
    private Thread _thread = null;

    // Used to see if anything has been stopped() yet
    private volatile boolean _isStopped = false;
    
    // Used to see if the thread has been started yet
    private volatile boolean _isStarted = false;

    // A DEFAULT thread priority for this thread
    private int _threadPriority = Thread.NORM_PRIORITY;
    
    /**
     * This constructor will send the queue a BlockingQueue.
     */
    public QueueProcessor()
    {
        this(new BlockingQueue());
    }

    /**
     * This constructor will send the queue a BlockingQueue.
     * The thread that processes the queue will have the
     * given priority
     */
    public QueueProcessor(int priority)
    {
        this(new BlockingQueue());
        // The priority is applied only when start() creates the thread.
        _threadPriority = priority;
    }
    
    /**
     * This constructor sets the queue used by
     * the QueueProcessor
     */
    public QueueProcessor(Queue queue)
    {
        synchronized (s_instances)
        {
            // The instance is registered before its queue is set, so stopAllProcessors may reach
            // it while _queue is still null.
            s_instances.put(this, null);
        }
        _queue = queue;
    }
    
    /**
     * This method is called from the thread
     * started by start() and should be overridden
     * to perform work based on the queue item 
     */
    protected abstract void process(Object obj);
        
    /**
     * Starts the QueueProcessor
     */
    public final synchronized void start()
    {
        // A stopped processor cannot be restarted; a new instance is needed.
        if (_isStopped)
            throw new IllegalStateException(ResourceDictionary.getMessage( MSG_CANT_START_STOPPED_PROCESSOR, QueueProcessor.class, getClass().getName() ));
                    
        if (_isStarted) return;
        
        _thread = new Thread( _processor );
        _thread.setDaemon(true);
        _thread.setPriority(_threadPriority);
        _thread.setName("QueueProcessor(" + getClass().getName() + ")");
        _thread.start();
        _isStarted = true;
    }
    
    /**
     * Queues an item for execution using the underlying queue.
     * The return indicates if the item was actually queued
     * (true) and therefore has an expectation of at some later 
     * point being executed, or if it wasn't executed (false) and
     * so has no expectation that it will be executed.
     */
    public final boolean enqueue(Object obj) 
    {
        // The shutdown token is let through after stop so the blocked thread can be woken.
        if (_isStopped && obj != SHUTDOWN_TOKEN)
            return false;
            
        return _queue.enqueue(obj);
    }

    /**
     * Stops the queue processing thread
     */
    public final synchronized void stop()
    {
        if (_isStopped)
            return;
            
        // The flag is set before the queue is cleared, so enqueue rejects new items from this
        // point on.
        _isStopped = true;
        
        // Clear the enqueued items from the queue
        _queue.clear();
        
        // Enqueue this object so the blocking queue gets hit
        if (_isStarted)
            enqueue(SHUTDOWN_TOKEN);
    }
    
    /**
     * Processes the Queue
     */
    private final class Processor implements Runnable
    {
        public void run()
        {
            // Processing loop
            while (_isStopped == false)
            {
                // Any Throwable from process is logged and the loop continues, so one bad item
                // does not end the thread.
                try 
                {
                    // Get the next object to process
                    Object obj = _queue.dequeue();
                        
                    // If the service is stopped or there's no object, skip
                    if (_isStopped || obj == null)
                        continue;
                        
                    // Process the object
                    process(obj);
                }
                catch (Throwable ex)
                {
                    s_log.exception(ResourceDictionary.getMessage( MSG_ERROR_FROM_PROCESS, QueueProcessor.class, QueueProcessor.this.getClass().getName() ),ex); 
                }
            }
        }
    }

}
