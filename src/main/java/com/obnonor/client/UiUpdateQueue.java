package com.obnonor.client;

import com.obnonor.client.mco.AbstractMco;
import com.obnonor.client.netservice.impl.InvocationTargetRuntimeException;
import com.obnonor.util.PlatformInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Thread Safe Queue for UI Update tasks. This queue maintains a single thread
 * for enqueing, dequeing, and processing the operations.
 */
public class UiUpdateQueue
    extends AbstractMco implements Runnable
{
    /**
     * The command queue thread.
     */
    private Thread _queueProcessor;

    /**
     * The command queue vector.
     */
    private Vector _queue = new Vector();

    /**
     * Runnable -> object table for synchronized tasks.
     */
    private Hashtable _synchronizedObjects = new Hashtable();

    /**
     * Runnable -> exception table for causing throwable.
     */
    private Hashtable _exceptionToTasks = new Hashtable();

    /**
     * Should we be no more?
     */
    private volatile boolean _killed = false;

    /**
     * Java 1.2+ SwingUtilities.invokeLater method.
     */
    private Method _invokeLater = null;

    /**
     * Java 1.2+ SwingUtilities.invokeAndWait method.
     */
    private Method _invokeAndWait = null;

    /**
     * Java 1.2+ SwingUtilities.isEventDispatchThread method.
     */
    private Method _isEventDispatchThread = null;

    /**
     * Has a thread name been specified?
     */
    private boolean _eventDispatchThreadNameSet = false;

    /**
     * Whatever the name of the thread is that we don't want to own.
     */
    private String _eventDispatchThreadName = "";

    /**
     * Whether we always want to use our own internal thread rather than the
     * system's event dispatch thread (J2SE only).
     */
    private boolean _alwaysUseOwnThread = false;


    /**
     * Construct a ui update queue and start its queue processing thread.
     */
    UiUpdateQueue()
    {
        //J2SE only?
        if (PlatformInfo.isJvm12Plus() && !_alwaysUseOwnThread)
        {
            // On 1.2+ work is handed to the Swing event dispatch thread through reflection, and no
            // own thread is started. If lookup fails, the Method fields stay null and later
            // invokes throw NullPointerException.
            try
            {
                Class swingUtil = Class.forName("javax.swing.SwingUtilities");
                // Caches the Runnable class in a static field so it is looked up only once.
                Class[] args =
                {runnableClass == null ? (runnableClass = loadClass(
                        "java.lang.Runnable")) : runnableClass};
                try
                {
                    _invokeLater = swingUtil.getMethod("invokeLater", args);
                    _invokeAndWait = swingUtil.getMethod("invokeAndWait", args);
                    _isEventDispatchThread = swingUtil.getMethod(
                            "isEventDispatchThread", null);
                }
                catch (SecurityException ex)
                {
                    ex.printStackTrace();
                }
                catch (NoSuchMethodException ex)
                {
                    ex.printStackTrace();
                }
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            //start the queue processor
            _queueProcessor = new Thread(this, "Update Queue");
            // Only the own-thread path has _queueProcessor. Elsewhere it is null, and methods that
            // dereference it run only on this path.
            _queueProcessor.start();
        }
    }

    /**
     * Are we the one the UI updater?
     * @return true if we're the one
     */
    public boolean isUiUpdateThread()
    {
        //yes, we did specify one
        if (Thread.currentThread() == _queueProcessor)
        {
            return true;
        }
        //J2SE only?
        if (PlatformInfo.isJvm12Plus() && !_alwaysUseOwnThread)
        {
            try
            {
                // Both Method arguments are null because the method is static and takes no
                // parameters.
                return ((Boolean)_isEventDispatchThread.invoke(null, null)).
                        booleanValue();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            //no, no system thread, therefore no
            return false;
        }
        return false;
    }

    /**
     * Manualy kill (unload) the queue processing thread.
     */
    public void unload()
    {
        //we're done
        _killed = true;
        //in J2SE with no override?
        if (!PlatformInfo.isJvm12Plus() || _alwaysUseOwnThread)
        {
            //stop the thread
            _queueProcessor.interrupt();
        }
    }

    /**
     * Process the command queue.
     */
    public void run()
    {
        // Only one processor thread runs this loop. Tasks run outside the monitor so that
        // enqueuers are not blocked while a task executes.
        Runnable r;
        while (!_killed)
        {
            r = null;
            try
            {
                synchronized (this)
                {
                    // An if is used rather than a loop, so a spurious or early wakeup is
                    // tolerated: the size check that follows simply finds nothing and the loop
                    // runs again.
                    if (_queue.size() == 0)
                    {
                        //wait for an enqueue
                        wait();
                    }
                    if (_queue.size() > 0)
                    {
                        //dequeue the first element
                        r = (Runnable)_queue.elementAt(0);
                        _queue.removeElementAt(0);
                    }
                }
                //we got one, so run it
                if (r != null)
                {
                    r.run();
                }
            }
            catch (InterruptedException ex)
            {
                //stop the thread
                if (!_killed)
                {
                    //if we are being killed (unloaded) don't bother printing
                    //this exception
                    ex.printStackTrace();
                }
                // Waiters of all queued tasks are woken once the loop has ended.
                break;
            }
            catch (InvocationTargetRuntimeException ex)
            {
                // The exception is stored before finally wakes the waiter, so invokeAndWait finds
                // it once lock.wait returns.
                if (r != null && _synchronizedObjects.get(r) != null)
                {
                    //this is a synchronized task so queue up any exception
                    //it may have thrown
                    _exceptionToTasks.put(r, ex.getCausalThrowable());
                }
                else
                {
                    //operation has no monitor to receive the exception, so
                    //print out the stack trace
                    ex.printStackTrace();
                }
            }
            catch (Throwable ex)
            {
                if (r != null && _synchronizedObjects.get(r) != null)
                {
                    //this is a synchronized task so queue up any exception
                    //it may have thrown
                    _exceptionToTasks.put(r, ex);
                }
                else
                {
                    //operation has no monitor to receive the exception, so
                    //print out the stack trace
                    ex.printStackTrace();
                }
            }
            finally
            {
                // Runs whether or not the task succeeded, so a blocked invokeAndWait caller always
                // wakes for a task that was actually taken off the queue.
                if (r != null)
                {
                    //monitor in case this is a blocking operation
                    Object lock = _synchronizedObjects.remove(r);
                    if (lock != null)
                    {
                        synchronized (lock)
                        {
                            lock.notify();
                        }
                    }
                }
            }
        }
        //null out the queue for any pending tasks and release their locks
        Vector locks;
        synchronized (this)
        {
            locks = new Vector(_synchronizedObjects.values());
            _queue.removeAllElements();
            _synchronizedObjects.clear();
        }
        for (int i = 0; i < locks.size(); i++)
        {
            synchronized (locks.elementAt(i))
            {
                locks.elementAt(i).notify();
            }
        }
    }

    /**
     * Add an object/method tuple for later execution (execution must be in 11
     * specific).
     * @param c Object upon which to execute
     * @param m method to execute
     * @param args arguments
     */
    public void invokeLater(Object c, Method m, Object[] args)
    {
        invokeLater(new UiUpdateTask(c, m, args));
    }

    /**
     * Add an object/method tuple for later execution (execution must be in 11
     * specific) and wait for completion. This method should only be called from
     * a non-UI thread; the Java system doesn't allow it (J2SE only?), and the
     * *Obnonor* system doesn't allow it.
     * @param c Object upon which to execute
     * @param m method to execute
     * @param args arguments
     * @exception InvocationTargetException if the task fails
     */
    public void invokeAndWait(Object c, Method m, Object[] args)
        throws InvocationTargetException
    {
        invokeAndWait(new UiUpdateTask(c, m, args));
    }

    /**
     * Add a Runnable for later execution (execution must be in 11 specific) and
     * wait for completion. This method should only be called from a non-UI
     * thread; the Java system doesn't allow it (J2SE only?), and the
     * *Obnonor* system doesn't allow it.
     * @param r Runnable to execute
     * @exception InvocationTargetException if the task fails
     */
    public void invokeAndWait(Runnable r)
        throws InvocationTargetException
    {
        //call it
        try
        {
            //J2SE only?
            if (PlatformInfo.isJvm12Plus() && !_alwaysUseOwnThread)
            {
                try
                {
                    // Swing's invokeAndWait throws when called on the event dispatch thread, so in
                    // that case the task runs inline.
                    if (((Boolean)_isEventDispatchThread.invoke(null, null)).
                        booleanValue())
                    {
                        //already on the event thread, so run it directly
                        r.run();
                    }
                    else
                    {
                        Object[] args =
                        {
                        r};
                        _invokeAndWait.invoke(null, args);
                    }
                }
                catch (IllegalArgumentException ex)
                {
                    ex.printStackTrace();
                }
                catch (IllegalAccessException ex)
                {
                    ex.printStackTrace();
                }
                catch (InvocationTargetException ex)
                {
                    // The reflective call adds one wrapping layer, and Swing's invokeAndWait adds
                    // another around the task's own failure. Those layers are peeled off here so
                    // that callers see the task's original cause.
                    InvocationTargetException e;
                    if (ex.getTargetException() instanceof
                        InvocationTargetException)
                    {
                        e = (InvocationTargetException)ex.getTargetException();
                    }
                    else
                    {
                        e = ex;
                    }
                    if (e != null && e.getTargetException() instanceof
                        InvocationTargetRuntimeException)
                    {
                        //unwrap and re throw
                        Throwable e2 = ((InvocationTargetRuntimeException)e.
                                        getTargetException()).
                                       getCausalThrowable();
                        if (e2 instanceof InvocationTargetException)
                        {
                            throw (InvocationTargetException)e2;
                        }
                        throw new InvocationTargetException(e2);
                    }
                    else
                    {
                        throw ex;
                    }
                }
                catch (InvocationTargetRuntimeException ex)
                {
                    //extract the exception
                    Throwable e = ex.getCausalThrowable();
                    if (e instanceof InvocationTargetException)
                    {
                        //if it is the right kind just throw it
                        throw (InvocationTargetException)e;
                    }
                    //wrap it in the right kind and throw it
                    throw new InvocationTargetException(e);
                }
            }
            else
            {
                //not in this thread AND not supposed to be in the named thread?
                if (_queueProcessor != Thread.currentThread() &&
                    !Thread.currentThread().getName().equals(
                         _eventDispatchThreadName))
                {
                    // The caller holds lock before enqueueing, and the processor can only notify
                    // after entering lock. This means the notify cannot happen before lock.wait
                    // releases it, and no wakeup is lost.
                    Object lock = new Object();
                    synchronized (lock)
                    {
                        //or no sync object since we can't always wait for it.
                        synchronized (this)
                        {
                            if (_killed)
                            {
                                return;
                            }
                            //enqueue this task for later (synchronous) execution
                            _queue.addElement(r);
                            _synchronizedObjects.put(r, lock);
                            notify();
                        }
                        try
                        {
                            //and wait
                            lock.wait();
                        }
                        catch (InterruptedException e)
                        {
                        e.printStackTrace();}
                        //this method description says throw the exception
                        Throwable exception = (Throwable)_exceptionToTasks.
                                              remove(r);
                        if (exception != null)
                        {
                            // Rethrown inside the outer try, so the catch at the end delivers it
                            // as an InvocationTargetException.
                            throw exception;
                        }
                    }
                }
                else
                {
                    // The processor thread or the named dispatch thread would deadlock waiting on
                    // itself, so those threads run the task directly.
                    try
                    {
                        //we can execute now
                        r.run();
                    }
                    catch (InvocationTargetRuntimeException ex)
                    {
                        //extract the exception and re throw it.
                        Throwable e = ex.getCausalThrowable();
                        if (e instanceof InvocationTargetException)
                        {
                            //if it is the right type just throw it
                            throw (InvocationTargetException)e;
                        }
                        //wrap it in the right type and throw it
                        throw new InvocationTargetException(e);
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            if (ex instanceof InvocationTargetException)
            {
                //if it is the right type just throw it
                throw (InvocationTargetException)ex;
            }
            //wrap it in the right type and throw it
            throw new InvocationTargetException(ex);
        }
    }

    /**
     * Add a Runnable for later execution (execution must be in 11 specific).
     * @param r Runnable to execute
     */
    public void invokeLater(Runnable r)
    {
        //J2SE only?
        if (PlatformInfo.isJvm12Plus() && !_alwaysUseOwnThread)
        {
            Object[] args =
            {
            r};
            try
            {
                // Any failure inside the task happens later on the event thread, so only
                // reflective errors can surface here, and they are only printed.
                _invokeLater.invoke(null, args);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // notify wakes the single processor thread if it waits on an empty queue.
            synchronized (this)
            {
                //queue this up
                _queue.addElement(r);
                //wake up the iuv update process if applicable
                notify();
            }
        }
    }

    /**
     * Don't allow the system event thread to own any UI updating (J2SE only).
     * Even on a 1.1 platform, allow an alternate thread name to be specified in
     * order to process UI events.
     * @param alternateEventThreadName thread name
     */
    public void set11EventDispatchThreadName(String alternateEventThreadName)
    {
        //don't send a null name
        if (alternateEventThreadName != null &&
            //only allow this to be called once
            !_eventDispatchThreadNameSet &&
            //unless we are not "10" (either 1.1 or always our own thread)
            (!PlatformInfo.isJvm12Plus() || _alwaysUseOwnThread))
        {
            //don't switch to us
            if (alternateEventThreadName.equals(_queueProcessor.getName()))
            {
                // Naming the queue's own thread would be redundant, because it already runs tasks
                // inline. The name is left unset so that a later call can still choose another
                // one.
                return;
            }
            _eventDispatchThreadName = alternateEventThreadName;
            _eventDispatchThreadNameSet = true;
        }
    }

    /**
     * A cheesy method to load classes for this class.
     * @param className name to load
     * @return loaded class
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            // Turns a missing class into an Error so that the caller needs no checked-exception
            // handling.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Filled lazily by the constructor on first use.
     */
    static Class runnableClass;

    /**
     * An internal Runnable adapter to wrap an update task so that Java's
     * swing.invokeLater and invokeAndWait can be used regardless of the
     * underlying platform.
     */
    private static class UiUpdateTask
        implements Runnable
    {
        /**
         * The object to instrument upon.
         */
        private Object _object;

        /**
         * The method to invoke on the object.
         */
        private Method _method;

        /**
         * The arguments for the method invocation.
         */
        private Object[] _args;


        /**
         * Constructs an Update Task with the method specified to execute on the
         * object specified with the arguments specified.
         * @param c Object instance
         * @param m Method to execute on the object instance.
         * @param args Arguments to supply to the method.
         */
        private UiUpdateTask(Object c, Method m, Object[] args)
        {
            _object = c;
            _method = m;
            _args = args;
        }

        /**
         * Execute the method as per the thread UiUpdateQueue specification.
         * @exception InvocationTargetRuntimeException wraps the
         *                         InvocationTargetException thrown by the
         *                         invoked method.
         */
        public void run()
        {
            try
            {
                execute();
            }
            catch (InvocationTargetException e)
            {
                //at least print out th real exception stack trace
                e.getTargetException().printStackTrace();
                // The wrapper keeps the InvocationTargetException, so queue code can recover the
                // real cause via getCausalThrowable.
                String message = e.getMessage();
                if (message == null)
                {
                    message = e.getTargetException().getMessage();
                }
                if (message == null)
                {
                    message = "InvocationTargetRuntimeException";
                }
                throw new InvocationTargetRuntimeException(message, e);
            }
        }

        /**
         * Execute the method as per the thread UiUpdateQueue specification.
         * @exception InvocationTargetException if the invoked method throws.
         */
        public void execute()
            throws InvocationTargetException
        {
            try
            {
                // Reflective access and argument errors are printed and swallowed, so such a task
                // ends as if it succeeded.
                _method.invoke(_object, _args);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
    }
}
