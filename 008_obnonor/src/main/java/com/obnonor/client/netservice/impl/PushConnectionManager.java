package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

/**
 * Manages push connections for network service.  Terminates push when unloaded
 * if necessary, reestablishes if cached server connection dies.
 */
public class PushConnectionManager {
  //=========================================================
  // construction and initializing

  public PushConnectionManager(SynchronizationServiceImpl net,
      NetServiceInfo info) {
    _netServiceImpl = net;
    _info = info;
    _log = LogFactory.getLog( "PushConnection" );
  
    String timeOut = info.getParameter(PUSH_PING_INTERVAL_PARAMETER);
    String latencyTolerance = info.getParameter(PUSH_PING_LATENCY_TOLERANCE_PARAMETER);
    if(timeOut != null && timeOut.length() > 0) {
      try {
        _connectionTimeOut = Long.parseLong(timeOut);
      } 
      catch(NumberFormatException e) {
        _log.info(e.getMessage() + " when detecting " + PUSH_PING_INTERVAL_PARAMETER);
      }
    }
    
    if(latencyTolerance != null && latencyTolerance.length() >  0) {
      try {
        // The tolerance is added to whatever timeout stands at this point: the parsed interval, or
        // the 45000 ms default if the interval was absent or unparsable. For example, an interval
        // of 30000 and a tolerance of 5000 give 35000 ms. An unparsable value is logged and
        // skipped.
        _connectionTimeOut += Long.parseLong(latencyTolerance);
      }
      catch(NumberFormatException e) {
        _log.info(e.getMessage() + " when detecting " + PUSH_PING_LATENCY_TOLERANCE_PARAMETER);
      }
    }    
  }  
  
  //=========================================================
  // public interface to manager
    
  public synchronized void openPushConnection() throws NetServiceException {
    // check if there already is a push connection
    if( _pushConnection != null ) {
      // already have a push connection
      if( _closing ) {
        // there is already a push connection, it is in closing state
        if( ! _restart ) {
          // set restart flag so it will call openPushConnection()
          // again after it really closes
          _restart = true;
        }
      }
      // While a close is in progress, a second open only records the request. pushConnectionClosed
      // performs the reopen once the close completes.
      return;
    }
    try {
      // The field is assigned before the threads start, so a repeated call returns early instead
      // of creating a second connection.
      _pushConnection = new PushConnection(_netServiceImpl,this);

      Thread thread = new Thread(_pushConnection, "Push Connection Thread");
      _pushConnection.setPushConnectionThread(thread);
      LogFactory.addLogProvider(thread, _info.getLogProvider());
      thread.start();

      // create push connection monitor
      pushConnectionMonitor = new PushConnectionMonitor(_connectionTimeOut,_pushConnection,thread);
      
      Thread monitorThread = new Thread(pushConnectionMonitor,
          "Push Connection Monitor Thread: (" + _connectionTimeOut + " ms)");
      LogFactory.addLogProvider( monitorThread, _info.getLogProvider() );
      monitorThread.start();
    } catch (Exception ex) {
      if( ex instanceof NetServiceException ) {
        throw (NetServiceException) ex;
      }
      throw new NetServiceException("netServicePushConnectionFailure", ex);
    }
  }
  
  //=========================================================
  // handle commands
      
  /**
   * Returns the monitor of the current push connection.
   */
  public PushConnectionMonitor getPushConnectionMonitor() {
  	return pushConnectionMonitor;
  }
  
  /**
   * Wakes up the push connection monitor so it checks the connection.
   */
  public void notifyPushConnectionException() {
    if( pushConnectionMonitor != null ) {
    	// notify requires holding the monitor's lock. This matches the wait in
    	// PushConnectionMonitor.run.
    	synchronized(pushConnectionMonitor) {
    		pushConnectionMonitor.notify();
    	}
    }
  }
  
  /**
   * Closes the push connection.
   */
  public synchronized void closePushConnection() {
    _log.debug("Close called");
    if (_closing) {
      // already closing just wait.
      _log.debug("Push connection already closing.");
      // A close that arrives during a close cancels any reopen requested by openPushConnection in
      // the meantime.
      if( _restart ) {
        _restart = false;
      }
      return;
    }
    try {    
      if( _pushConnection == null ) {
        // no push connection, ignore close
        return;
      }
      _log.debug("Sending close push connection request to server.");
      _netServiceImpl.sendClosePushConnection();
      
      // Set only after the request was sent without an exception. If sending throws, the manager
      // stays in the open state and the connection is kept.
      _closing = true;
    } catch (Exception ex) {
      // suppress any exceptions.
    }
    return;
  }
  
  
  public synchronized void pushConnectionClosed(PushConnection pushConnection, 
                                                boolean protocolInit) {
  	if (_pushConnection != null) {
  		_log.debug("pushConnection isAlive: " + _pushConnection.isConnectionAlive());	
  	}
  		
    // Callbacks from a connection that has already been replaced must not change the state of the
    // current one.
    if( pushConnection != _pushConnection ) {
      // ignore, push connection already replaced
      return;
    }
    if( _closing ) {
      // we were in the process of closing! This is
      // expected as a two step close.
      synchronized(this) {
        if( ! protocolInit ) {
          // build warning for state issue: Push connection closed, in closing state,
          // but no protocol request received.
          _log.debug("Warning: state issue: Push connection closed, in closing state, "+
                    "but no protocol request received.");
        }
        // This is the second step of the two-step close: the closed callback clears the state set
        // by closePushConnection.
        _closing = false;
        // clear push connection, now complete close is done.
        _pushConnection = null;
        if( _restart ) {
          // open was called while closing, re-open now that the close is done
          _restart = false;
          try {
            openPushConnection();
          } catch( Exception ex ) {
            _log.log((short)4, "Unable to re-open push connection.", ex);
          }
        }
      }
    } else if( ! protocolInit ) {
      // push connection terminated, we were not closing and
      // no protocol close has been requested, re-run the push connection.
      _log.debug("Push connection terminated, no close called or protocol close received, re-running.");
      try {
        // An unexpected end, with no close in progress and no protocol close, leads to retrying on
        // the server side and then reopening.
        reEstablishPushConnection();
      } catch( Exception ex ) {
        // suppress exception
      }
    } else {
      // clear push connection, it has been closed using protocol
      _pushConnection = null;
      if( _restart ) {
        // permit reopen in non-closing state
        _restart = false;
        try {
          // attempt a re-open
          _log.debug("Re-open push connection, open called while connection was closing.");
          // _pushConnection was cleared just above, so openPushConnection creates a new connection
          // instead of returning early.
          openPushConnection();
        } catch( NetServiceException ex ) {
          _log.log((short)4, "Unable to re-open push connection.", ex);
        } catch( Exception ex ) {
          _log.log((short)4, "Unexpected error during re-open of push connection.", ex);
        }
      }
    }
  }

  /**
   * Sends close push requests to the server until one succeeds,
   * then opens a new push connection.
   */
  private synchronized void reEstablishPushConnection() throws NetServiceException {
      if (_pushConnection == null) {
          _log.debug("Re-establish: no connection to re-establish.");
          return;
      }

      PushConnection lost = _pushConnection;
      int loop = 1;
      // This loop retries every 15 seconds and releases the manager lock while waiting, so the
      // other synchronized methods can run; a close or a replaced connection ends the loop.
      while (_pushConnection != null) {
         _log.debug("Re-establish send close push request to server attempt# "+(loop++));
          if (sendClosePushConnection()) {
              _log.debug("Close attempt succeeded, re-establishing new push connection.");
              // Must be cleared before openPushConnection, which returns without doing anything
              // while a connection is set.
              _pushConnection = null;
              break;
          }
          // wait a little then try again
          try {
              // If the wait is interrupted, the retry happens at once rather than after 15 seconds.
              wait(15000);
          } catch (InterruptedException ex) {
              _log.log((short)1, "Interrupt sleeping during reestablish - ignoring", ex);
              // continue
          }
          if (_pushConnection != lost) {
              _log.debug("Connection replaced in re-establish, ignoring.");
              return;
          }
          if (_closing) {
              _log.debug("Connection closed in re-establish, ignoring.");
              _pushConnection = null;
              _closing = false;
              if (!_restart) {
                  return;
              }
              _restart = false;
          }
      }

      openPushConnection();  // this will start a new push connection.
  }
  
  /**
   * True if this manager thinks a push connection is currently
   * alive, and open.
   */
  public synchronized boolean isPushConnectionAlive() {
    return _pushConnection != null;
  }

  public synchronized void handleFailover() {
      _log.debug("handleFailover - re-establish the push connection ");
      if( _pushConnection == null ) {
        // no push connection, ignore
        return;
      }
      // Failover only wakes the monitor, which decides whether the connection has timed out.
      notifyPushConnectionException();
  }

  public void unload() {
      _log.debug("Unload - cleaning up.");

      // ensure that if there is a push connection active
      // send a close if there is no current close in
      // progress.
      if( _pushConnection != null ) {
          _log.debug("sending close push connection and abandoning push connection");
          // The connection is marked abandoned before the close request goes out, so it is flagged
          // before any close callback can follow.
          _pushConnection.setAbandoned();
          closePushConnection();
      }
  }

  /**
   * Handles a push close protocol command by closing the
   * push connection.
   */
  public void executeClosePushConnectionCommand() {
      _log.debug("Push close protocol command received");
      if( _pushConnection == null ) {
        // no connection to alter
        return;
      }
      _pushConnection.protocolClose();
  }

  private boolean sendClosePushConnection() {
      // close the server connection

      try {
          HttpResponse response = _netServiceImpl.sendClosePushConnection();
          if( response != null ) {
              // Both -1 and 200 count as a successful close. Any other code, a null response or
              // any exception returns false, and the caller retries.
              if( (response.getResponseCode() == -1) || (response.getResponseCode() == 200) ) {
                  _log.debug("Push connection close request successfully sent.");
                  return true;
              } else {
                  // bad response code
                  if (_log.isDebug()) {
                      _log.debug("Send close push connection failed. code = "+response.getResponseCode());
                  }
              }
          } else {
              _log.debug("Send close push connection - no response received.");
          }
      } catch(NetServiceException ex) {
          if( _log.isDebug() ) {
          }
      } catch( Exception ex ) {
          if( _log.isDebug() ) {
          }
      }
      return false;
  }
  
  //=========================================================
  // instance variables
  
   private static final String PUSH_PING_INTERVAL_PARAMETER = "persistent-connection-ping-interval";
   private static final String PUSH_PING_LATENCY_TOLERANCE_PARAMETER = "persistent-connection-ping-latency-tolerance";
  
   private SynchronizationServiceImpl _netServiceImpl = null;

   private PushConnection _pushConnection = null;
   
   private long _connectionTimeOut = 45*1000l;
   
   private Log _log = null;
   
   private boolean _closing = false;
   private boolean _restart = false;
   
   private NetServiceInfo _info;
   
   private PushConnectionMonitor pushConnectionMonitor = null;
  
  //=========================================================
  // inner class implements and Monitor thread.
  
  /**
   * Monitor thread that watches the push connection.
   * If the push times out or the monitor is interrupted, the connection is abandoned.
   */
  static class PushConnectionMonitor implements Runnable {
    
    PushConnection _pushConnection;
    
    long _timeoutPeriod;
    
    long _sleepTime;
    
    Thread _pushThread;
    
    private Log _log = LogFactory.getLog( "PushConnection" );
    
    public PushConnectionMonitor(long timeoutPeriod,PushConnection pushConnection,Thread pushThread) {
      _pushConnection = pushConnection;
      _timeoutPeriod = timeoutPeriod;
      // Polls five times per timeout period so a stall is noticed well before a full extra period
      // passes, with a floor of one second. For example, 45000 ms gives a 9000 ms poll, and 3000
      // ms would give 600 ms, which is raised to 1000.
      _sleepTime = timeoutPeriod/5;  // check poll regularly.
      _pushThread = pushThread;
      if( _sleepTime < 1000 ) {
        // minimum poll time of 1 second.
        _sleepTime = 1000;
      }
    }
    
    public PushConnection getPushConnection() {
    	return _pushConnection;
    }

    public void run() {
      try {
          while( true ) {
        	boolean interrupted = false;
        	synchronized(this) {
        	  try {
                // Waiting inside a block synchronized on this monitor lets
                // notifyPushConnectionException wake it early. An early wake-up is handled like an
                // ordinary poll and still goes through the timeout test below.
                wait(_sleepTime);
                if( _pushConnection.isConnectionAlive() == false ) {
                  _log.debug("Monitor: Push connection is dead, monitor closing.");
                  break;
                }	  
              } catch( InterruptedException intEx ) {
            	_log.debug("Monitor: InterruptedException .");
                // an interrupt is handled like a timeout
                interrupted = true;
              }
          }
          // Timed out when at least _timeoutPeriod ms have passed since the last response part
          // arrived. With a 45000 ms period and the last part 50000 ms ago, the connection is
          // abandoned. An interrupt skips this test and abandons the connection straight away.
          if( !interrupted && _timeoutPeriod > (System.currentTimeMillis() - 
              _pushConnection.getLastResponsePartTimeStamp()) ) {
            // still within the timeout period
            continue;
          }
          _log.debug("Monitor: Timeout detected.");
          // abandon the push connection
          // timeout period reached, push connection is abandoned.
          if( _pushConnection.isConnectionAlive() ) {
            // haven't reset the timeout on the connection.
            // killing it.
            _log.debug("Monitor: Abandoning push connection.");
            try {
              _pushConnection.recordConnectionLost();
              // at least knock down the thread.
              _pushThread.setName(_pushThread + " (abandoned)");
              // Interrupting the push thread and aborting the connection both end a thread that
              // may be blocked in a read. Failures here are ignored so the monitor still exits.
              _pushThread.interrupt();
              _pushConnection.abort();
            } catch( Exception ex ) {
              // ignore errors while abandoning the connection.
            }
            Thread.currentThread().setName(Thread.currentThread().getName() 
                                           + " (abandoned)");
          }
          // The monitor exits after a timeout whether or not the connection was still alive. A
          // later connection gets a new monitor from openPushConnection.
          break;
        }
      } finally {
        // Undoes the log provider that openPushConnection registered for this thread.
        LogFactory.removeLogProvider(Thread.currentThread());
      }
    }
  }
}
