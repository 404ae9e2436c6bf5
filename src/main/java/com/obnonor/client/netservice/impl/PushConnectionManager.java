/*
 * Keeps the current PushConnection, passes its lifecycle events on to the registered
 * PushConnectionListeners, and runs a periodic monitor thread that reopens a dropped connection.
 * openPushConnection closes any previous connection, builds a new one with the current timeout and
 * starts it. The monitor thread invokes monitorConnection at a fixed interval. PushConnection
 * calls back into pushConnectionEstablished, pushConnectionLost, pushConnectionClosed,
 * wasPushConnectionLost and the monitor start and stop methods. The _errorReported flag is shared
 * through these calls so that a loss is reported only once.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.net.MultipartResponseListener;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.PushConnectionListener;
import com.obnonor.client.util.InvocationParameters;
import com.obnonor.client.util.ThreadHelper;

import java.util.Vector;

/**
 * Handles the PushConnection on behalf of NetServiceImpl.
 */
public class PushConnectionManager
{	
	/**
	 * Set by pushConnectionLost and cleared by pushConnectionEstablished and
	 * pushConnectionClosedNormally. PushConnection reads it through wasPushConnectionLost before
	 * reporting a loss.
	 */
	private boolean _errorReported = false;

	NetServiceImpl  _netServiceImpl = null;

	private PushConnection _pushConnection = null;
	private ThreadHelper _liveMonitor = null;
	/**
	 * Milliseconds. Each PushConnection copies this value as its no-response timeout when it is
	 * built, and the monitor derives its interval from it, so setConnectionTimeOut only affects
	 * connections and monitors started afterwards.
	 */
	private long _connectionTimeOut = 45000;
	private Vector _pushConnectionListeners = new Vector();

	private PushConnectionManager()
	{
	}

	public PushConnectionManager(NetServiceImpl netServiceImpl)
	{
		_netServiceImpl = netServiceImpl;
	}

	private long getConnectionTimeOut()
	{
		return _connectionTimeOut;
	}

	boolean wasPushConnectionLost()
	{
		return _errorReported;
	}

	void pushConnectionClosedNormally()
	{	
		_errorReported = false;
		for(int i=0; i<_pushConnectionListeners.size(); i++)
		{
			PushConnectionListener listener = (PushConnectionListener)_pushConnectionListeners.elementAt(i);
			listener.pushConnectionClosed();
		}
	}

	void pushConnectionLost(Exception reason)
	{
		_errorReported = true;
		for(int i=0; i<_pushConnectionListeners.size(); i++)
		{
			PushConnectionListener listener = (PushConnectionListener)_pushConnectionListeners.elementAt(i);
			listener.pushConnectionLost(reason);
		}
	}

	void pushConnectionEstablished()
	{
		_errorReported = false;
		for(int i=0; i<_pushConnectionListeners.size(); i++)
		{
			PushConnectionListener listener = (PushConnectionListener)_pushConnectionListeners.elementAt(i);
			listener.pushConnectionEstablished();
		}
	}

	public boolean isPushConnectionStarting()
	{
		return _pushConnection != null && _pushConnection.isStarting();
	}

	public void addPushConnectionListener(PushConnectionListener listener)
	{
		_pushConnectionListeners.add(listener);
	}

	public boolean removePushConnectionListener(PushConnectionListener listener)
	{
		return _pushConnectionListeners.removeElement(listener);
	}

	/**
	 * Opens a push connection to the remote host.
	 */
	public void openPushConnection(MultipartResponseListener listener, boolean sync) throws NetServiceException
	{
		try
		{
			// Each open uses a fresh instance and closes the previous one first.
			closeLocalPushConnection();
			_pushConnection = new PushConnection(_netServiceImpl,listener, getConnectionTimeOut(), this);
			_pushConnection.start(sync);


			if(sync)
            {
				// In sync mode start has returned after onResponseStart or onLastPart woke it, or
				// without waiting if no start was pending. A connection that is not effectively
				// alive at this point counts as a failed open.
				if(!_pushConnection.isEffectivelyAlive())
				{
					throw new NetServiceException("netServicePushConnectionFailure", new String[0]);
				}
			}
		}
		catch(Exception e)
		{
			// A NetServiceException is rethrown unchanged so that it is not wrapped twice.
			if (e instanceof NetServiceException)
			{
				throw ((NetServiceException) e);
			}
			throw new NetServiceException("netServicePushConnectionFailure", e);
		}
	}


	/**
	 * Closes the local push connnection.
	 */
	public void closeLocalPushConnection()
	{
		// Closes only while its thread is alive. close(false) interrupts the thread and drops it
		// without waiting for onLastPart.
		if(_pushConnection != null && _pushConnection.isConnectionAlive())
			_pushConnection.close(false);
	}

	/**
	 * Determine if the push connection is alive.
	 *
	 * @return 				true if the push connection is alive, false otherwise
	 */
	public boolean isPushConnectionAlive()
	{
		return _pushConnection != null && _pushConnection.isEffectivelyAlive();
	}

	public void startMonitorThread()
	{
		// With the default 45000 ms timeout, the first check runs after a 9000 ms delay.
		startMonitorThread(getConnectionTimeOut()/5);
	}

	public void startMonitorThread(long delay)
	{
		try
		{
			InvocationParameters extraParams = new InvocationParameters();
			extraParams.setInitDelay(delay);

			// Example: a 45000 ms timeout gives a 9000 ms interval, while a 3000 ms timeout gives
			// 600, which is raised to 1000.
			long interval = 0;

					//check at a fifth of the timeout, but at most once a second.
			if(getConnectionTimeOut()/5 < 1000)
			{
				interval = 1000;
			}
			else
				interval = getConnectionTimeOut()/5;

			extraParams.setInterval(interval);

			// ThreadHelper is given the method name as a string, so it must match
			// monitorConnection exactly.
			_liveMonitor =  new ThreadHelper(this,"monitorConnection",null,extraParams);
		}
		catch(NoSuchMethodException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Supports the monitor thread. Reconnects a push connection that is no
	 * longer alive, or stops the monitor if it was closed normally.
	 */
	public void monitorConnection()
	{
		if(_pushConnection == null)
		{
			// The monitor may only run after openPushConnection has created a connection.
			throw new IllegalStateException("PushConnection is null.");
		}

		if(_pushConnection.isEffectivelyAlive())
			return;

		// Note that this can break because of lack of synchronization between check and calls.

		if (!_pushConnection.normallyClosed() || _pushConnection.isConnectionAlive())
		{
			// A synchronous close waits for onLastPart to finish before the same instance is
			// restarted.
			if(_pushConnection.isConnectionAlive())
			{
				_pushConnection.close(true);
			}

				//Notify that we are trying to reconnect.
			for(int i=0; i<_pushConnectionListeners.size(); i++)
			{
				PushConnectionListener listener = (PushConnectionListener)_pushConnectionListeners.elementAt(i);
				listener.pushConnectionAttemptingReconnect();
			}


			// Restarts the same PushConnection instance and blocks this monitor thread until the
			// response starts or the connection ends.
			_pushConnection.start(true);
			return;
		}

		// Reached only when the connection was closed normally and its thread is gone, so the
		// monitor stops itself.
		stopMonitorThread();
	}

	public void stopMonitorThread()
	{
		if(_liveMonitor != null && _liveMonitor.isAlive())
		{
			_liveMonitor.interrupt();
			_liveMonitor = null;
		}
	}

	public boolean isMonitorThreadAlive()
	{
		return _liveMonitor != null && _liveMonitor.isAlive();
	}

	public boolean isPushConnectionClosing()
	{
		return _pushConnection != null && _pushConnection.isClosing();
	}

	public void unload()
	{
		stopMonitorThread();

		try
		{
			Thread.sleep(500);
		}
		catch(Exception e)
		{
		}

		closeLocalPushConnection();
	}

	/**
	 * Unlike pushConnectionClosedNormally, this leaves _errorReported as it is.
	 */
	void pushConnectionClosed()
	{	
		for(int i=0; i<_pushConnectionListeners.size(); i++)
		{
			PushConnectionListener listener = (PushConnectionListener)_pushConnectionListeners.elementAt(i);
			listener.pushConnectionClosed();
		}
	}

	public void setClosePushConnection()
	{
		if(_pushConnection != null) {
			// Once the flag is marked, onLastPart treats the end as a requested close, and
			// normallyClosed returns true, so the monitor will not reconnect.
			_pushConnection.setCloseFlag();
		}
	}
	
	public void setConnectionTimeOut(long correctedPingInterval)
	{
		_connectionTimeOut = correctedPingInterval;
	}
}
