package com.obnonor.common.log;

import com.obnonor.common.util.BlockingQueue;

/**
 * For simplicity, Consumer instances should be thread-safe.  However,
 * for cases where that is not necessary, the Consumer should just
 * inherit from this class.  This class implements an asynchronous
 * queue and a proxy <em>Consumer</em> that provides synchronous access
 * to subclasses.
 * <p>In order to facilitate clean shutdown, implementing classes should
 * defer all resource cleanup to the <em>doShutdown</em> method, which is
 * called after the queue-processing thread has been told to stop.
 */
public abstract class AsynchronousLogConsumer implements LogConsumer
{

    /**
     * The internal BlockingQueue used to store LogEvents.
     */
    private BlockingQueue _queue = new BlockingQueue();


    /**
     * The proxy LogConsumer that consumes events on a separate thread.
     */
    private LogConsumerQueueProcessor _processor = new LogConsumerQueueProcessor();


    /**
     * Constructor.
     */
    public AsynchronousLogConsumer()
    {

        // Create the queue processor and initialize.
        Thread t = new Thread(_processor);
        // Daemon so a consumer that is never shut down does not keep the JVM alive; queued events
        // may be lost at exit.
        t.setDaemon(true);
        t.setName(new StringBuffer().append("LogConsumerQueueProcessor(").append(getClass().getName()).append(")").toString());
        t.start();

    }


    /**
     * Subclasses should implement this method to perform the actual
     * <em>LogEvent</em> consumption.  It is called from the internal
     * queue-processing thread.
     *
     * @param evt The single event to be consumed.
     */
    protected abstract void doConsume(LogEvent evt);


    /**
     * Subclasses should implement this method to perform any resource
     * shutdown.
     */
    protected abstract void doShutdown();


    /**
     * Adds the <em>LogEvent</em> to the internal queue, to be consumed
     * by the internal event queue processor.
     *
     * @param evt The event to be consumed.
     */
    public final void consume(LogEvent evt)
    {
        // Returns without waiting for consumption; doConsume runs later on the processor thread.
        _queue.enqueue(evt);
    }


    /**
     * Shutdown the internal processor and inform the subclasses.  After
     * this call <em>consume</em> should not be called.
     */
    public final void shutdown()
    {
        // The processor is stopped before doShutdown so subclasses can release resources; events
        // still queued at this point are not consumed.
        _processor.done();
        doShutdown();
    }


    /**
     * A convenient method to determine the number of LogEvents waiting
     * to be consumed.
     *
     * @return The number of LogEvents waiting to be consumed.
     */
    public int size()
    {
        // Counts only events not yet dequeued, not one currently inside doConsume.
        return _queue.size();
    }


    // ---
    // ----------------------------------------------------------
    // ---


    /**
     * A simple class that consumes events and should be run on a
     * separate thread.
     */
    private final class LogConsumerQueueProcessor implements Runnable
    {

        /**
         * Flag to allow the thread to be shutdown.
         */
        private boolean _done = false;


        /**
         * The thread managing this runnable.
         */
        private Thread _thread = null;


        /**
         * The consumption loop, waiting on the queue and handing each
         * event to the subclass until shutdown.
         */
        public void run()
        {
            _thread = Thread.currentThread();
            while (!_done)
            {
                // Blocks until an event arrives; a null result, as when the wait is interrupted by
                // done(), is skipped and the loop re-checks _done.
                LogEvent evt = (LogEvent) _queue.dequeue();
                if (evt != null) doConsume(evt);
            }
        }


        /**
         * Cleanly shutdown the queue-processing thread by setting the
         * <em>_done</em> flag and interrupting the thread to wake it.
         */
        public void done()
        {
            // The flag is set before the interrupt so the woken thread sees it and leaves the
            // loop.
            _done = true;
            // Null when done() runs before the thread has started run(); the flag alone then stops
            // the loop on its first check.
            if (_thread != null) _thread.interrupt();
        }

    }


}
