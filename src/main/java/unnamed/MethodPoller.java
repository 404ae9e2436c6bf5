package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import com.obnonor.client.util.ThreadHelperListener;

/******************************************************************************
       A class to repeat a particular method call on a timed interval.

******************************************************************************/
public class MethodPoller implements Runnable
{
    /**
     * Calls one method by reflection on its own thread. It calls it once, or repeatedly every
     * interval while the interval is positive, until cancelled.
     */
    private Object          target = null;
    private Method          method = null;
    private Object[]        args = null;

    private Thread          thread = null;
    private Object          result = null;
    private boolean         finished = false;
    private long            interval = 0;
    private long            initialDelay = 0;
    private boolean         cancelled = false;
    private ThreadHelperListener        listener = null;
    private Throwable       lastError = null;

/*****************************************************************************/

/**
 * Create a MethodPoller to call the given method of the given object
 * once.  The call will begin immediately.
 */

    public MethodPoller(Object target, String methodName, Object[] args)
    throws NoSuchMethodException
    {
        this(target, methodName, args, null);
    }

/*****************************************************************************/

/**
 * Create a MethodPoller to call the given method of the given object,
 * with the interval, initial delay, parameter types and handler taken
 * from the given call details.  The thread starts immediately.
 */

    public MethodPoller(Object target, String methodName, Object[] args, ScheduledCall callDetails)
    throws NoSuchMethodException
    {
        this.target= target;
        Class[] parameterTypes = null;

        // Without call details the interval is 0, so the method runs once with no delay and no
        // handler.
        if (callDetails != null)
        {
            interval = callDetails.getDuration();
            initialDelay = callDetails.getTimestamp();
            parameterTypes = callDetails.getParameterTypes();
            listener = callDetails.getHandler();
        }

        Class[] argTypes = null;
        if(args != null)
        {
            this.args = args;
            argTypes = new Class[this.args.length];

            for (int i = 0; i < this.args.length; i++)
            {
                // Declared parameter types take priority, so primitive or supertype parameters can
                // be matched. Otherwise each argument's runtime class is used, which fails on a
                // null argument.
                if (parameterTypes != null && parameterTypes[i] != null)
                    argTypes[i] = parameterTypes[i];
                else
                    argTypes[i] = this.args[i].getClass();
            }
        }

        method = this.target.getClass().getMethod(methodName, argTypes);

        if (method!=null)
        {
            // The thread starts inside the constructor, so the fields above must all be set before
            // this point.
            thread = new Thread(this,
                target.getClass().getName() + "-" + methodName + "-thread");
            thread.start();
        }
        else
        {
            System.out.println("Can't find out method: <" + methodName + ">");
        }
    }

/*****************************************************************************/

/**
 * Cancel this MethodPoller's scheduled calls asap.
 */

    public void cancel()
    {
        cancelled = true;

        if (thread != null && thread.isAlive())
            thread.interrupt();
    }

/*****************************************************************************/

    @Override
    public void run()
    {
        long sleepTime = 0;
        Method injectedSleep = null;

        try
        {
            // Optional hook: a target may report how long it wants to wait before the next call.
            injectedSleep = target.getClass().getMethod("getExtraSleepTime", null);
        }
        catch (Exception exc)
        {
            // No big deal.
        }

        // Holds off initial execution of 'method' for a period of time (defaults to 0 ms)
        if (initialDelay > 0)
        {
            try
            {
                Thread.sleep(initialDelay);
            }
            catch (InterruptedException exc)
            {
                // Cancelled
                markFinished();
                return;
            }
        }

        while(!cancelled)
        {
            // polling service sleeps on its own if the time between calls are too infrequent.
            if (injectedSleep != null && method.getName().equals("polling"))
            {
                // Only for a method named "polling". Sleeps repeatedly while the target asks for
                // more than 40 ms, so the wait can be extended while the thread sleeps.
                do
                {
                    try
                    {
                        sleepTime = ((Long)injectedSleep.invoke(target, null)).longValue();
                        try
                        {
                            Thread.sleep(sleepTime);
                        }
                        catch(InterruptedException exc)
                        {
                            // poller cancelled
                            markFinished();
                            return;
                        }
                    }
                    catch (Exception exc)
                    {
                        // default to no sleep
                        sleepTime = 0;
                    }
                }
                while (sleepTime > 40); // keep sleeping while the target asks for more than 40 ms
            }

            try
            {
                lastError = null;

                result = method.invoke(target, args);

                if(listener != null)
                    listener.invocationCompleted(
                        method, args, result);
            }
            catch(InvocationTargetException e)
            {
                if(listener != null)
                {
                    try
                    {
                        listener.invocationFailed(
                            method, args, e.getTargetException());
                    }
                    catch(RuntimeException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    System.err.println(e.getTargetException()+" with "+ method.getName());
                    e.getTargetException().printStackTrace();
                }

                lastError = e.getTargetException();
            }

            catch(IllegalAccessException e)
            {
                // Stops polling.
                System.err.println(e);
                if(listener != null)
                    listener.invocationFailed(
                        method, args, e);
                lastError = e;

                // Access errors will not go away on a retry, so polling stops. Errors thrown by
                // the invoked method do not stop polling.
                break;
            }
            catch(Throwable e)
            {
                e.printStackTrace();
                if(listener != null)
                    listener.invocationFailed(
                        method, args, e);
                lastError = e;
            }

            if(cancelled)
                break;

            // Either we've returned from method() or we've broken from
            // the try/catch due to an error.  Go to sleep, unless we
            // don't want to repeat the call.
            try
            {
                if (interval > 0)
                    Thread.sleep(interval);
            }
            catch(InterruptedException e)
            {
                // poller cancelled
                break;
            }

            // A non-positive interval means a single call.
            if (interval <= 0)
                break;
        }

        markFinished();
    }

/*****************************************************************************/

    synchronized void markFinished()
    {
        finished = true;
        notifyAll();
    }

/*****************************************************************************/

    public boolean isRunning()
    {
        return thread.isAlive();
    }
}
