package com.obnonor.client.util;

/**
 * This class is used to hold the optional parameters for the ThreadHelper class.
 * 
 * This class keeps default values and provides methods to set the parameters.
 */
public class InvocationParameters
{
	/**
	 * These defaults mean no initial delay, a single invocation and parameter types taken from the
	 * argument classes.
	 */
	private long _initDelay = 0;
	private long _interval = 0;
	/**
	 * A null entry here, or a null array, makes ThreadHelper use the runtime class of the matching
	 * argument.
	 */
	private java.lang.Class _parameterTypes[] = null;
	private ThreadHelperListener _listener = null;

	public long getInitDelay()
	{
		return _initDelay;
	}

	public void setInitDelay(long delay)
	{
		_initDelay = delay;
	}

	public long getInterval()
	{
		return _interval;
	}

	public void setInterval(long interval)
	{
		_interval = interval;
	}

	public ThreadHelperListener getListener()
	{
		return _listener;
	}

	public void setListener(ThreadHelperListener listener)
	{
		_listener = listener;
	}

	public Class[] getParameterTypes()
	{
		return _parameterTypes;
	}

	public void setParameterTypes(Class types[])
	{
		_parameterTypes = types;
	}
}
