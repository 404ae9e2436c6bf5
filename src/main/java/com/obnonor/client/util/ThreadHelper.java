package com.obnonor.client.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class invokes a specified method of a specified object on its own
 * thread, once or repeatedly at a poll interval. If any exception is thrown
 * during the invocation, this class catches it and records it.
 */
public class ThreadHelper implements Runnable
{
	private Object _targetObject;
	private Method _targetMethod;
	/**
	 * A null array means a method with no arguments.
	 */
	private Object _parameters[];
	private Thread _thread;
	private Object _result;
	private boolean _completed = false;
	private long _pollInterval = 0;
	private long _delay = 0;
	/**
	 * This flag is set from other threads but is not volatile; interrupt() also interrupts the
	 * thread so that a sleep ends at once.
	 */
	private boolean _interrupted = false;
	private ThreadHelperListener _listener = null;
	private Throwable _throwable = null;

	/**
	 * Constructor for ThreadHelper. Creates a new ThreadHelper on the specified
	 * target, invoking the specified method with the specified parameters.
	 */
	public ThreadHelper(Object newTarget, String methodName, Object newParameters[]) throws NoSuchMethodException
	{
		this(newTarget, methodName, newParameters, null);
	}

	/**
	 * Constructor for ThreadHelper. Creates a new ThreadHelper on the specified
	 * target, invoking the specified method with the specified parameters.
	 * Delay, interval, parameter types and listener are taken from params.
	 */
	public ThreadHelper(Object newTarget, String methodName, Object newParameters[], InvocationParameters params) throws NoSuchMethodException
	{
		_targetObject = newTarget;
		Class paramTypes[] = null;
		if (params != null)
		{
			_pollInterval = params.getInterval();
			_delay = params.getInitDelay();
			paramTypes = params.getParameterTypes();
			_listener = params.getListener();
		}

		Class finalTypes[] = null;
		if (newParameters != null)
		{
			_parameters = newParameters;
			// A types array shorter than the parameter array throws
			// ArrayIndexOutOfBoundsException, and a null argument with no given type throws
			// NullPointerException.
			finalTypes = new Class[_parameters.length];
			for (int i = 0; i < _parameters.length; i++)
			{
				if (paramTypes != null && paramTypes[i] != null)
				{
					finalTypes[i] = paramTypes[i];
				} else
				{
					finalTypes[i] = _parameters[i].getClass();
				}
			}
		}
		// getMethod finds public methods only and throws NoSuchMethodException rather than
		// returning null, so the thread starts as part of construction.
		_targetMethod = _targetObject.getClass().getMethod(methodName, finalTypes);
		if (_targetMethod != null)
		{
			_thread = new Thread(this, _targetObject.getClass().getName() + "-" + methodName
					+ "-thread");
			_thread.start();
		} else
		{
			System.out.println("Can't find out method: <" + methodName + ">");
		}
	}

	/**
	 * Constructor for ThreadHelper. Creates a new ThreadHelper on the specified
	 * target, invoking the specified method with the specified parameters.
	 */
	public ThreadHelper(Object newTarget, String methodName, Object newParameters[], Class[] paramTypes, long delay, long interval, ThreadHelperListener l) throws NoSuchMethodException
	{
		_targetObject = newTarget;
		_pollInterval = interval;
		_delay = delay;
		_listener = l;
		Class parameterTypes[] = null;
		if (newParameters != null)
		{
			_parameters = newParameters;
			parameterTypes = new Class[_parameters.length];
			for (int i = 0; i < _parameters.length; i++)
			{
				if (paramTypes != null && paramTypes[i] != null)
				{
					parameterTypes[i] = paramTypes[i];
				} else
				{
					parameterTypes[i] = _parameters[i].getClass();
				}
			}
		}
		_targetMethod = _targetObject.getClass().getMethod(methodName, parameterTypes);
		if (_targetMethod != null)
		{
			_thread = new Thread(this, _targetObject.getClass().getName() + "-" + methodName
					+ "-thread");
			_thread.start();
		} else
		{
			System.out.println("Can't find out method: <" + methodName + ">");
		}
	}

	/** Stop this invocation helper and interrupt the thread. */
	public void interrupt()
	{
		_interrupted = true;
		if ((_thread != null) && (_thread.isAlive()))
		{
			_thread.interrupt();
		}
	}

	/**
	 * Execute the method on the target, repeating at the poll interval if one
	 * is set. Failures are reported to the listener or logged. When done, this
	 * method signals the completion to any waiting threads.
	 */
	public void run()
	{
		long extraSleepInterval = 0;
		Method extraSleepMethod = null;
		try
		{
			// The optional getExtraSleepTime hook is used only when the target method is named
			// "polling".
			extraSleepMethod = _targetObject.getClass().getMethod("getExtraSleepTime", null);
		} catch (Exception e)
		{
		}

		if (_delay > 0)
		{
			try
			{
				Thread.sleep(_delay);
			} catch (InterruptedException ex)
			{
				signalCompletion();
				return;
			}
		}
		while (!_interrupted)
		{
			if ((null != extraSleepMethod) && (_targetMethod.getName().equals("polling")))
			{
				// The loop sleeps again while the target reports more than 40 ms of extra sleep;
				// if the hook fails, its value counts as 0 and the loop ends.
				do
				{
					try
					{
						extraSleepInterval = ((Long) extraSleepMethod.invoke(_targetObject, null)).longValue();
						try
						{
							Thread.sleep(extraSleepInterval);
						} catch (InterruptedException e)
						{
							signalCompletion();
							return;
						}
					} catch (Exception e)
					{
						extraSleepInterval = 0;
					}
				} while (extraSleepInterval > 40);
			}

			// The exception is cleared on each pass, so join reports only the outcome of the last
			// invocation.
			_throwable = null;

			try
			{
				_result = _targetMethod.invoke(_targetObject, _parameters);
				if (_listener != null)
				{
					_listener.invocationCompleted(_targetMethod, _parameters, _result);
				}
			} catch (InvocationTargetException e)
			{
				if (_listener != null)
				{
					try
					{
						_listener.invocationFailed(_targetMethod, _parameters, e.getTargetException());
					} catch (RuntimeException ex)
					{
						ex.printStackTrace();
					}
				} else
				{
					System.err.println(e.getTargetException() + " with " + _targetMethod.getName());
					e.getTargetException().printStackTrace();
				}
				_throwable = e.getTargetException();
			} catch (IllegalAccessException e)
			{
				System.err.println(e);
				if (_listener != null)
				{
					_listener.invocationFailed(_targetMethod, _parameters, e);
				}
				_throwable = e;
				break;
			} catch (Throwable e)
			{
				e.printStackTrace();
				if (_listener != null)
				{
					_listener.invocationFailed(_targetMethod, _parameters, e);
				}
				_throwable = e;
			}

			if (_interrupted)
				break;
			try
			{
				if (_pollInterval > 0)
				{
					Thread.sleep(_pollInterval);
				}
			} catch (InterruptedException e)
			{
				break;
			}
			// With no poll interval the method is invoked exactly once.
			if (_pollInterval <= 0)
				break;
		}
		// The completion signal is reached on every exit path, so join never waits forever once
		// run has started.
		signalCompletion();
	}

	/**
	 * Signal the completion of the method invocation. This method is called
	 * after the target invocation finishes. It sets the completed flag and
	 * notifies any waiting threads.
	 */
	synchronized void signalCompletion()
	{
		_completed = true;
		notifyAll();
	}

	/**
	 * Wait until the invocation completes and return its result. If an
	 * exception was thrown during the last invocation, it is rethrown by this
	 * method.
	 */
	public synchronized Object join() throws Throwable
	{
		// Interrupts are ignored, so join waits until the run has finished, whatever happens to
		// the calling thread.
		while (!_completed)
		{
			try
			{
				wait();
			} catch (InterruptedException ex)
			{
			}
		}
		if (_throwable != null)
		{
			throw _throwable;
		}
		return _result;
	}

	/**
	 * Returns true if the invocation thread is alive.
	 */
	public boolean isAlive()
	{
		return _thread.isAlive();
	}

}
