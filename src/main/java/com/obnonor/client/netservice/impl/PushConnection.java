package com.obnonor.client.netservice.impl;

import com.obnonor.client.net.MultipartResponseListener;
import com.obnonor.client.net.impl.HttpEventMulticaster;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.util.ThreadHelper;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

/**
 * Helper class used internally by PushConnectionManager.  This runs the open push connection
 * call and maintains state about the push connection.
 *
 * Each time a connection is opened, a new instance of this class is used.
 */
public class PushConnection implements Runnable, MultipartResponseListener
{
	private ThreadHelper _pushConnectionThread = null;
	private MultipartResponseListener _listeners, _externalListener;
	private NetServiceImpl _netServiceImpl;
	private Object syncCloseObject = new Object();
	private Object syncOpenObject = new Object();

	//---------------------------- PUSH CONNECTION STATE -------------------------------

	private long _lastResponsePartTimeStamp = 0;
	private boolean _closing = false;
	private boolean _starting = false;
	private long _pushConnectionNoResponseTimeOut = 0;

	private boolean _parserException = false;
	private boolean _responseStart = false;
	private boolean _closeIsCalled = false;

	private static final int UNINITIALIZED_STATE = 0;
	private static final int THREAD_STARTING = 1;
	private static final int THREAD_ENDING_AND_NO_WAIT = 2;
	private static final int THREAD_ENDED = 3;

	private int _runningState = UNINITIALIZED_STATE;

	private static final int UNINITIALIZED_TIMESTAMP = 0;

	private boolean _reversePollingEnabled = false;

	private boolean _retry = false;

	private PushConnectionManager _pushManager = null;

	/**
	 * Holds the two most recent parts, newest at index 0. A close request may sit in either one.
	 * The array is cleared after every close check so the parts are not kept.
	 */
	HttpResponse []_lastParts = new HttpResponse [2];

	/**
	 * Constructor.
	 */
	public PushConnection(NetServiceImpl netServiceImpl, MultipartResponseListener listener, long timeout, PushConnectionManager manager)
	{
		this._externalListener = listener;
		this._netServiceImpl = netServiceImpl;
		_pushConnectionNoResponseTimeOut = timeout;
		_reversePollingEnabled = netServiceImpl.getReversePollingEnabled();
		_pushManager = manager;
	}
	
	/**
	 * This is the entry point of the thread. This makes the open connection call
	 * to the server, establishing a push connection via the NetServiceImpl.
	 */
	public void run()
	{
		try
		{
			_runningState = THREAD_STARTING;

			synchronized(this)
			{
				// Removes this listener before adding it again, so a restarted run does not
				// register it twice in the multicaster chain.
				if(_listeners != null)
					_listeners = HttpEventMulticaster.remove(_listeners,this);
				_listeners = HttpEventMulticaster.add(this,_externalListener);
			}

			// Blocks for the life of the push response. The callbacks below run while this call is
			// in progress.
			_netServiceImpl.sendOpenPushConnection(_listeners);

			_runningState = THREAD_ENDED;
		}
		catch(Exception e)
		{
			// A loss is reported once. It is not reported at all when close() asked for the end.
			if(!_closeIsCalled && !_pushManager.wasPushConnectionLost())
			{
				_pushManager.pushConnectionLost(e);
			}
		}
	}

	/**
	 * Determine if the push connection is alive.
	 *
	 * @return true if the push connection is alive, false otherwise
	 *
	 * A PushConnection that is closing is reported as alive even when the
	 * underlying connection is already down.
	 */
	public boolean isEffectivelyAlive()
	{
		// A connection being closed counts as alive, so the monitor and start() leave it alone
		// until onLastPart resets _closing.
		if(_closing)
		{
			return true;
		}
		// A timestamp of zero means nothing has been recorded yet. For example, with a 45000 ms
		// timeout and the last part 50000 ms ago, the connection is dead whatever its thread
		// state.
		if(getLastResponsePartTimeStamp() != UNINITIALIZED_TIMESTAMP)
		{
			long timeSinceLastPartReceived = System.currentTimeMillis() - getLastResponsePartTimeStamp();

			if(timeSinceLastPartReceived > _pushConnectionNoResponseTimeOut)
			{
				return false;
			}
		}

		// Alive needs either a pending start or an accepted response start, and also a running
		// thread.
		return (_starting || _responseStart) && isConnectionAlive();
	}

	/**
	 * Just supply the null/isAlive checks required for the connection
	 * thread.
	 */
	public boolean isConnectionAlive()
	{

		return  (_pushConnectionThread != null && _pushConnectionThread.isAlive());
	}
 
	/**
	 * Open a push connection on its own thread.
	 */
	public void start(boolean sync)
	{
		try
		{
			if(sync)
			{
				synchronized(syncOpenObject)
				{
					start();

					try
					{
						// Waits only while a start is pending and the thread has not reached
						// onLastPart. Otherwise the notify has already happened or no start was
						// made, and waiting would block forever.
						if(_starting && _runningState < THREAD_ENDING_AND_NO_WAIT)
						{
							// Woken by onResponseStart or by onLastPart.
							syncOpenObject.wait();
						}
					}
					catch(InterruptedException exception)
					{
						// Passes the interrupt on so the connection thread does not keep running
						// after the caller gave up waiting.
						if(_pushConnectionThread != null)
							_pushConnectionThread.interrupt();

						exception.printStackTrace();
					}
				}
			}
			else
			{
				start();
			}
			
		}
		catch(NoSuchMethodException e)
		{
			e.printStackTrace();
		}		

	}

	/**
	 * Start the push connection in its own thread.
	 *
	 * If there is currently a push connection that is alive,
	 * this method does nothing. No check is made to see if the
	 * alive connection is the same connection associated with this
	 * call. Restarting the push connection will only work if the
	 * connection and its thread is unequivocally gone.
	 *
	 * For example after a connection has timed out, +and+ the associated
	 * thread is gone, calling start() will restart the connection.
	 */
	private void start() throws NoSuchMethodException
	{
		if(isEffectivelyAlive())
			return;

		startAnyway();
	}

	/**
	 * Starts the push connection thread without checking whether a
	 * push connection is already alive.
	 */
	private void startAnyway() throws NoSuchMethodException
	{
		resetState();
		_runningState = UNINITIALIZED_STATE;
		_starting = true;

		_pushConnectionThread = new ThreadHelper(this,"run", null);

		// Stamps the launch time so the no-response timeout counts from the start, even before any
		// part arrives.
		setLastResponsePartTimeStamp(System.currentTimeMillis());
	}

	/**
	 * Set the close flag so as to indicate that closing is occurring.
	 *
	 * @param 	sync			Flag to determine if closing is synchronous or not.
	 */
	public void close(boolean sync)
	{
		// Only a running connection is marked closing. Once onLastPart has run, nothing will clear
		// the flag again.
		if(_runningState < THREAD_ENDING_AND_NO_WAIT)
		{
			_closing = true;
		}

		if(sync)
		{
			synchronized(syncCloseObject)
			{
				_closeIsCalled = true;
				// The interrupt ends the blocking open call. onLastPart then notifies
				// syncCloseObject.
				_pushConnectionThread.interrupt();
				
				try
				{
					if(_runningState < THREAD_ENDING_AND_NO_WAIT)
					{
						// Woken by onLastPart.
						syncCloseObject.wait();
					}
					
					_pushConnectionThread = null;
				}
				catch(InterruptedException exception)
				{
					exception.printStackTrace();
				}
			}
		}
		else
		{
			_closeIsCalled = true;
			_pushConnectionThread.interrupt();
			_pushConnectionThread = null;
		}
	}

	/**
     * Called in the builtin push connection flow or in applications.
     *
     * @param 	response					contains headers, but no content.
     *
     * @return									If true, subsequent parts will be sent. false otherwise.
     *
     */
    public boolean onResponseStart(HttpResponse response)
    {
        boolean returnVal = false;

		_parserException = false;

		// Allows one monitor restart after a parser error for each response start. onLastPart
		// clears it.
		_retry = true;

		if( response != null)
			returnVal =  response.getResponseCode() == 200 || response.getResponseCode() == -1;

		if(returnVal)
			_responseStart = true;

		setLastResponsePartTimeStamp(System.currentTimeMillis());

		_pushManager.pushConnectionEstablished();

			//Wake up a synchronous start() waiting for the response.
		synchronized(syncOpenObject)
		{
			_starting = false;
			syncOpenObject.notify();
		}

        return returnVal;
    }


    /**
     * Called in the builtin push connection flow or in applications.
     * Keeps the last two parts so they can be checked for a close request.
     *
     * @param 	part						the part received.
     *
     * @return									always true.
     */
    public boolean onNextPart(HttpResponse part)
    {
		synchronized(_lastParts)
		{
			// Shifts the older part into slot 1 before storing the new one at slot 0.
			_lastParts[1] = _lastParts[0];
			_lastParts[0] = part;
		}

		setLastResponsePartTimeStamp(System.currentTimeMillis());
			
        return true;
    }

	public void onLastPart()
	{
		if(!_closeIsCalled)
		{
            //The push connection has ended; check whether the server asked to close it.
            if(checkLastPartsForClosePushConnection())
            {
				// A close requested by the server counts as a close call, so the monitor restart
				// below is skipped.
				_pushManager.pushConnectionClosed();

                _closeIsCalled=true;
            }
            else
            {
				try
				{
					// Pauses briefly before the state resets and the waiting threads wake.
					Thread.sleep(500);
				}
				catch(InterruptedException i)
				{
				}
			}
		}
		else
		{
				//This is the other way that a push connection closes: close() was called.
			_pushManager.pushConnectionClosed();
		}

		_responseStart = false;
		_closing = false;
		_starting = false;

		// From here on, start(true) and close(true) do not wait, because no further notify will
		// come.
		_runningState = THREAD_ENDING_AND_NO_WAIT;

		synchronized(syncOpenObject)
		{
			syncOpenObject.notify();
		}


			//Ok we are ending.
		synchronized(syncCloseObject)
		{
			syncCloseObject.notify();
		}

			//Restart monitoring on a non-normal end; without a parser error
            //reverse polling must be enabled for this.
        if((_reversePollingEnabled && !_closeIsCalled && !_parserException) ||
			((_parserException && _retry)))
		{
			// Restarts monitoring after 500 ms. Clearing _retry means a parser error triggers only
			// one restart per response start.
			_pushManager.stopMonitorThread();
			_pushManager.startMonitorThread(500);
            _retry = false;
		}
	}


        private boolean checkLastPartsForClosePushConnection()
        {
			boolean returnValue = false;

			synchronized(_lastParts)
			{
				try
				{
					for(int i=0; i<_lastParts.length; i++)
					{
						HttpResponse response = _lastParts[i];

						if(response != null && response.getContent() != null && response.getContent().length > 0)
						{
							// Decodes with the platform default charset.
							String string = new String(response.getContent());
							
							try
							{
								// A part that fails to parse is skipped, and the next part is
								// still checked.
								Document d = ParserFactory.getParser().parseXml(string);
								Element e = d.getRootElement();
								
								// Matches the prefixed name without regard to case, and only
								// against leaf elements.
								if(searchForElement(e,"csp:close-push-connection"))
								{
									returnValue = true;
									break;
								}
							}
							catch(ParserException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				finally
				{
						//Remove all references to the parts.This should be done every time.
					for(int i=0; i<_lastParts.length; i++)
					{
						// Runs on every path, including the early break, so no part is checked
						// twice.
						_lastParts[i] = null;
					}
				}

			}

			return returnValue;
        }

	/**
	 * Recursively checks the leaf elements for one whose prefixed name matches.
	 */
	private boolean searchForElement(Element e, String name)
	{
		boolean returnValue = false;
		int n = e.getChildCount();


		// An element with children is never compared itself; only its leaf descendants are.
		if(n > 0)
		{
			for(int i=0; i<n; i++)
			{
				Object o = e.getChildAt(i);

				if(o instanceof Element)
				{
					if(searchForElement((Element)o,name))
					{
						returnValue = true;
						break;					
					}
				}
			}
			
		}
		else
		{	//Check the node name.
			StringBuffer buf = new StringBuffer();
			// A null prefix is appended as the text "null", so an unprefixed leaf does not match a
			// prefixed name.
			buf.append(e.getPrefix());
			buf.append(":");
			buf.append(e.getLocalName());

			returnValue = buf.toString().equalsIgnoreCase(name);
		}


		return returnValue;


	}


	public void onParserException(Exception e)
	{
		if(!_pushManager.wasPushConnectionLost())
		{
			_pushManager.pushConnectionLost(e);
		}

		_parserException = true;
	}

	public boolean normallyClosed()
	{
		if(_reversePollingEnabled)
			return _closeIsCalled;

		// With reverse polling, only an explicit close counts as normal. Otherwise, any end
		// without a parser error also counts.
		return !_parserException || _closeIsCalled;
	}


	/**
	 * Returns the push connection to a default state. 
	 */
	private void resetState()
	{
		_parserException = false;
		_lastResponsePartTimeStamp = 0;
		_responseStart = false;
		_closeIsCalled = false;
		_starting = false;
		_closing = false;
	}

	/**
	 * Synchronized because a long is not written atomically across threads, and the timestamp is
	 * read from the monitor thread.
	 */
	private synchronized void setLastResponsePartTimeStamp(long time)
	{
		_lastResponsePartTimeStamp = time;
	}

	private synchronized long getLastResponsePartTimeStamp()
	{
		return _lastResponsePartTimeStamp;
	}

	public boolean isClosing() {
		return _closing;
	}
	
	public void setCloseFlag() {
		_closeIsCalled = true;
	}
	
	public boolean isStarting() {
		return _starting;
	}	
}
