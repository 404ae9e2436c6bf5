package com.obnonor.server.pushconnection;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.protocol.util.ClientCommunicator;
import com.obnonor.server.protocol.util.ProtocolContent;
import com.obnonor.server.resourcepool.threads.ThreadPool;
import com.obnonor.server.servlet.wrapper.MultipartServletOutputStreamWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.servlet.wrapper.WrapperException;
import com.obnonor.server.session.InvalidSessionException;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.EncodingConstants;
import com.obnonor.server.util.ObnonorServerLifecycleListener;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContext;

/**
 * A server push connection
 */
public class PushConnectionImpl implements PushConnection , Flushable , EncodingConstants
{
  private static final HashMap s_flushSizeToByteArray = new HashMap();
  private static final Log _flushLog = LogFactory.getLog( "FlushPolicy" );
  private static final Timer TIMER = new Timer( true );
  private static final long PING_INTERVAL = Configuration.getInterval( "/server/push-connection-manager/ping-interval", 15000 );
  private static byte[] SHORT_WHOLE_FLUSH_IN_BYTES = null;
  private static byte[] FLUSH_HEADER_IN_BYTES = null;
  private static byte[] FLUSH_FOOTER_IN_BYTES = null;
  private static byte[] WHOLE_FLUSH_IN_BYTES = null;

  static
  {
    try
    {
      // name the timer thread
      TIMER.schedule( new TimerTask(){ public void run(){ Thread.currentThread().setName( "PushConnectionPingTimer" ); } } , 0 );

      SHORT_WHOLE_FLUSH_IN_BYTES                 = ( "<protocol><csp:command-list xmlns:csp=\"http://obnonor.com/protocol\"><csp:flush/></csp:command-list></protocol>" ).getBytes( "UTF-8" );
      FLUSH_HEADER_IN_BYTES                      = ( "<protocol><csp:command-list xmlns:csp=\"http://obnonor.com/protocol\"><csp:flush>" ).getBytes( "UTF-8" );
      FLUSH_FOOTER_IN_BYTES                      = ( "</csp:flush></csp:command-list></protocol>" ).getBytes( "UTF-8" );
      
      // The header and footer together with no padding make the shortest message that still has a
      // flush body.
      WHOLE_FLUSH_IN_BYTES = combineByteArrays( new byte[][]{ FLUSH_HEADER_IN_BYTES , FLUSH_FOOTER_IN_BYTES } );
    }
    catch( Throwable throwable )
    {
      // If encoding fails, the byte arrays stay null and getFlushMessage would throw
      // NullPointerException on first use.
      LogFactory.getLog( "PushConnectionManager" ).exception( throwable );
    }
  }

  /**
   * Joins the arrays in order into one new array whose length is the sum of theirs. An empty outer
   * array gives a zero-length result.
   */
  private static byte[] combineByteArrays( byte[][] arrays )
  {
    int length = 0;
    for( int i = 0 ; i < arrays.length ; i++ )
    {
      length += arrays[i].length;
    }

    byte[] bytes = new byte[ length ];
    int startPosInDestinationArray = 0;

    for( int i = 0 ; i < arrays.length ; i++ )
    {
      System.arraycopy( arrays[i] , 0 , bytes , startPosInDestinationArray , arrays[i].length ); 
      startPosInDestinationArray += arrays[i].length;
    }

    return bytes;
  }
  
  private static byte[] getWhitespaceBytes( int numBytes )
  {
    byte[] bytes = new byte[ numBytes ];
    
    for( int i = 0 ; i < bytes.length ; i++ )
    {
      bytes[i] = 32;
    }
    
    return bytes;
  }
  
  private static byte[] getFlushMessage( int numBytes )
  {
    // Requests no larger than the self-closed flush message get that message as is, so the bytes
    // sent can be longer than asked for but never shorter.
    if( SHORT_WHOLE_FLUSH_IN_BYTES.length >= numBytes )
    {
      return SHORT_WHOLE_FLUSH_IN_BYTES;
    }
    else if( WHOLE_FLUSH_IN_BYTES.length >= numBytes )
    {
      return WHOLE_FLUSH_IN_BYTES;
    }
    
    Integer size = new Integer( numBytes );
    // Locks on the shared map, so callers build each padded message only once and the HashMap is
    // never read or written by two threads at the same time.
    synchronized( s_flushSizeToByteArray )
    {
      byte[] bytes = (byte[])s_flushSizeToByteArray.get( size );
      if( bytes == null )
      {
        // Pads with spaces so the message is exactly numBytes long. With a 90-byte header, a
        // 40-byte footer and a request for 1000, 870 spaces go between them.
        bytes = combineByteArrays( new byte[][]{ FLUSH_HEADER_IN_BYTES , getWhitespaceBytes( numBytes - FLUSH_HEADER_IN_BYTES.length - FLUSH_FOOTER_IN_BYTES.length ) , FLUSH_FOOTER_IN_BYTES } );
        s_flushSizeToByteArray.put( size , bytes );
      }
      return bytes;
    }
  }

  /**
   * the ClientCommunicator that queues the pushed content
   */
  private ClientCommunicator _clientComm = null;

  /**
   * Connection statistic recorder
   */
  private ConnectionStatistics _stats = null;

  /**
   * The FlushPolicy currently in effect for this conneciton, null if none.
   */
  private FlushPolicy _policy = null;

  /**
   * The log
   */
  private Log _log = null;

  /**
   * The OutputStream to which we write all our data
   */
  private MultipartServletOutputStreamWrapper _outputStreamWrapper = null;

  /**
   * Performance meter in use - may be a no-op
   */
  private PerformanceMeter _perfMeter = null;
  
  /**
   * The PushConnectionManager managing this PushConnection
   */
  private PushConnectionManagerImpl _pushConnectionManager = null;
  
  /**
   * The ServerSession under whose authority this PushConnectionImpl is associated
   */
  private ServerSession _session = null;
  
  /**
   * The current ping task, or null if none
   */
  private TimerTask _pingInitiator = null;
  
  /**
   * A flag indicating whether this stream has been closed.
   */
  private boolean _done = false;
  
  /**
   * A flag indicating at stream close time whether a close protocol command should be sent.
   */
  private boolean _closeWithoutCloseProtocolCommandToClient = false;

  /**
   * The number of bytes existing in the policy at the time of setting.
   */
  private int _policyFlushSize = -1;
  
  /**
   * A flag indicating whether this connection updates from the client are frozen.
   */
  private boolean _isFrozen = false;

  /**
   * Constructs the push connection
   * @param session                The session this connection belongs to
   * @param communicator           The communicator that queues the pushed content
   * @param pcmgr                  The managing PushConnectionManager
   * @param response               The response whose stream the data will be written to
   * @param log                    The log
   * @param perfMeter              The performance meter to track
   */
  public PushConnectionImpl( ServerSession session , ClientCommunicator communicator , PushConnectionManagerImpl pcmgr , ObnonorServletResponseWrapper response , Log log , PerformanceMeter perfMeter )
  {
    _session = session;
    _clientComm = communicator;
    _pushConnectionManager = pcmgr;
    _log = log;
    _perfMeter = perfMeter;
    _stats = new ConnectionStatistics( session.getSessionId() );
    
    _outputStreamWrapper = (MultipartServletOutputStreamWrapper)response.getOutputStream();
  }
  
  /**
   * Gets the ServerSession associated with this PushConnection.
   * @return the ServerSession
   */
  public ServerSession getServerSession()
  {
    return _session;
  }
  
  /**
   * Stops queued content from being sent to the client until unfreezeClientUpdates() is called.
   */
  public void freezeClientUpdates()
  {
    synchronized( _clientComm.getNotificationObject() )
    {
      _isFrozen = true;
    }
  }

  /**
   * Resumes sending queued content to the client.
   */
  public void unfreezeClientUpdates()
  {
    synchronized( _clientComm.getNotificationObject() )
    {
      _isFrozen = false;
      _clientComm.getNotificationObject().notify(); // wake the watching thread
    }
  }

  /**
   * Determines whether updates to the client are frozen because of a previous call to
   * freezeClientUpdates()
   * @return true if client updates are frozen, false if not
   */
  public boolean areClientUpdatesFrozen()
  {
    synchronized( _clientComm.getNotificationObject() )
    {
      return _isFrozen;
    }
  }

  /**
   * Ends the push connection, notifying the client that it is no longer receiving updates.
   */
  public synchronized void close()
  {
    _pushConnectionManager.endPushConnection( _session );
  }

  /**
   * @return true if the server has written all messages to the client
   */
  public boolean isOpen()
  {
    return !_done;
  }

  /**
   * Sets the FlushPolicy for the next message to be written.
   * If after null has been set, such that no policy is in place, and a flush request
   * is made, an exception will be thrown.
   * 
   * @param policy the policy to enact or null for none.
   */
  public synchronized void setFlushPolicy( FlushPolicy policy  )
  {
    if ( policy == null )
    {
      _policyFlushSize = -1;
      _policy = null;
    }
    else
    {
      // if it ends up closed then there is no reason in computing a flush size
      if ( !policy.isStreamClosedOnFlush() )
      {
        _policyFlushSize = policy.getFlushSizeInBytes();
      }
      _policy = policy;
    }
  }

  /**
   * Gets the currently enacted policy.
   */
  public FlushPolicy getFlushPolicy()
  {
    return _policy;
  }

  /**
   * Gets the connection statistics for this client
   */
  public ConnectionStatistics getConnectionStatistics()
  {
    return _stats;
  }

  /**
   * Performs a flush or close on the stream in accordance with the current policy.
   * @throws IOException if writing the flush message fails
   * @throws UnsupportedOperationException if no policy is enacted or the flush size is not positive
   */
  public void flush() throws IOException
  {
    if ( _policy == null )
    {
      throw new UnsupportedOperationException( ResourceDictionary.getMessage( "flushWithoutPolicy" , PushConnectionImpl.class ) );
    }
    
    // the policy's flush size can be bypassed iff it is a stream close of some sort...
    if ( _policyFlushSize <= 0 && ! _policy.isStreamClosedOnFlush() )
    {
      // indicate that a flush size must be positive (see the setter)
      throw new UnsupportedOperationException( ResourceDictionary.getMessage( "positiveFlushSizeRequired" , PushConnectionImpl.class ) );
    }
    
    if ( _policy.isStreamClosedOnFlush() )
    {
      if ( _flushLog.isDebug() )
      {
        _flushLog.debug( ResourceDictionary.getMessage( "flushByClose" , PushConnectionImpl.class ) );
      }
      _perfMeter.stop( _perfMeter.start( "flush() - stream close" ) ); 

      // flush by closing the stream, without sending a close command to the client
      _closeWithoutCloseProtocolCommandToClient = true;
      _pushConnectionManager.endPushConnection( _session );
    }
    else
    {
      byte[] bytes = getFlushMessage( _policyFlushSize );
      if( _flushLog.isDebug() )
      {
        _flushLog.debug( ResourceDictionary.getMessage( "flushBytes" , PushConnectionImpl.class , new String[]{ String.valueOf( bytes.length ) } ) );
      }
      _perfMeter.stop( _perfMeter.start( "flush() - whitespace bytes" ) ); 

      // write the padded flush message while holding the notification object
      synchronized( _clientComm.getNotificationObject() )
      {
        writeNewMessage( bytes , true );
      }
    }
  }

  /**
   * Closes the push connection without sending a close protocol command to the client.
   */
  public synchronized void closeStreamOnlyGracefully() throws IOException
  {
    _closeWithoutCloseProtocolCommandToClient = true;
    this.close();
  }
  
  /**
   * Watches the ClientCommunicator and sends new messages to the push client as they become pending
   * from the server.
   * @see _clientComm
   */
  public void watchClientCommunicatorAndSendNewMessages()
  {
    ProtocolContent content = null;
    boolean threw = false;
    try
    {
      _pingInitiator = new PingInitiator( this._clientComm );
      // start the ping timer
      TIMER.schedule( _pingInitiator , PING_INTERVAL );
      
      while( !_done )
      {
        Token timerToken = _perfMeter.start( "intervalBetweenMessages" );
        try
        {
          while( true )
          {
            synchronized( _clientComm.getNotificationObject() )
            {
              try
              {
                // Waits only when not done and there is nothing to send or sending is frozen. After
                // any wake-up, spurious or interrupted ones included, the conditions are checked
                // again outside the lock.
                if( !_done && ( !_clientComm.isThereNewContent() || areClientUpdatesFrozen() ) )
                {
                  _clientComm.getNotificationObject().wait();
                }
              }
              catch( InterruptedException exc )
              {
                // ignored, the conditions are checked again below
              }
            }
      
            // we have to do this funny form where we break out so that we release the lock
            // cleanly but then don't process out here
            if( _done || ( _clientComm.isPingPending() ) || ( !areClientUpdatesFrozen() && _clientComm.isThereNewContent() ) )
            {
              // endConnection() sets _done and notifies this monitor, so a wake-up here may mean
              // shutdown rather than new data.
              if ( _done )
              {
                break;
              }
              else // process them outside of the while(true)
              {
                // write each one to the stream
                content = _clientComm.constructProtocolForServer();
                writeNewMessage( content.getContent() );
                content.notifyObjects();
                // Cleared after a successful notify, so the finally block calls
                // notifyObjectsOnError() only for content whose write did not finish.
                content = null;
                break;
              }
            }
          }
        }
        finally
        {
          _perfMeter.stop( timerToken );
        }
      }
    }
    catch( InvalidSessionException exc )
    {
      // Recording the failure stops the final close command from being written to a stream that
      // has already failed, and stops the exception being logged twice.
      threw = true;
      // the session is no longer valid, so we just end the push connection
      if( _log.isDebug() )
      {
        _log.exception( exc );
      }
    }
    catch( IOException exc )
    {
      threw = true;
      // writing to the stream failed, so we just end the push connection
      if( _log.isDebug() )
      {
        _log.exception( exc );
      }
    }
    finally
    {
      // be sure our done flag is set if not already...
      _done = true;
      try
      {
        // depending on the trouble we are in the content may still need to be notified of the closing
        if( content != null )
        {
          content.notifyObjectsOnError();
        }
        
        // notify client that we are gone in case it would still be listening
        if( !threw && !_closeWithoutCloseProtocolCommandToClient )
        {
          _clientComm.closePushConnection();
          ProtocolContent response = _clientComm.constructProtocolForServer();
          try
          {
            writeNewMessage( response.getContent() );
            response.notifyObjects();
            response = null;
          }
          finally
          {
            if( response != null )
            {
              response.notifyObjectsOnError();
            }
          }
        }
        
        // Reached even when no close command was written, so the underlying stream is always
        // closed.
        _outputStreamWrapper.reallyClose();
      }
      catch( IOException e )
      {
        // if trouble already shook us out of the loop it has been logged, so only log otherwise
        if ( !threw )
        {
          _log.exception( e );
        }
      }
    }
  }

  /**
   * Ends the connection, without cleanup on the Session or other objects.
   * Called by the PushConnectionManager.
   */
  public void endConnection()
  {
    // declare done preemptively ASAP
    _done = true;
    
    // wake the watching thread so it sees the done flag
    synchronized( _clientComm.getNotificationObject() )
    {
      _clientComm.getNotificationObject().notify();
    }
    
    if( _pingInitiator != null )
    {
      // Cancelling stops a scheduled ping from being queued after the connection ends.
      _pingInitiator.cancel();
    }
  }

  /**
   * Writes a new message to the client
   * @param content the XML of the message, written utf-8 encoded
   */
  private void writeNewMessage( String content ) throws IOException
  {
    byte[] b = content.getBytes( "UTF-8" );
    writeNewMessage( b , false );
  }

  /**
   * Writes a new message to the client
   * @param b       the XML of the message, utf-8 encoded
   * @param isFlush whether this is a flush message
   */
  synchronized private void writeNewMessage( byte[] b , boolean isFlush ) throws IOException
  {
    try
    {
      if( _pingInitiator != null )
      {
        // Any write counts as activity, so the pending ping is cancelled and a fresh one is
        // scheduled after the write. The client gets a ping only after PING_INTERVAL with no
        // messages.
        _pingInitiator.cancel();
      }
      _outputStreamWrapper.write( b );
      _outputStreamWrapper.flush();
      // The boundary goes after the flushed body and separates this message from the next part of
      // the multipart stream.
      _outputStreamWrapper.writeBoundary();
      _stats.onDataFlow( b.length , isFlush );

      _pingInitiator = new PingInitiator( this._clientComm );
      TIMER.schedule( _pingInitiator , PING_INTERVAL );

      // don't tell the policy about the flush message
      if ( !isFlush )
      {
        if ( _policy != null )
        {
          _policy.onMessageSend( this , b );
        }
      }
    }
    catch( WrapperException exc )
    {
      // The wrapper exception becomes an IOException so callers deal with a single failure type.
      // Only the message is kept.
      throw new IOException( exc.getMessage() );
    }
  }

  /**
   * Requests a ping
   */
  private static final class PingRequestor implements Runnable
  {
    /**
     * The Communicator to ping
     */
    private ClientCommunicator _communicator = null;

    /**
     * Creates the pinger
     * @param communicator the communicator to ping
     */
    public PingRequestor( ClientCommunicator communicator )
    {
      _communicator = communicator;
    }

    /**
     * Execution method
     */
    public void run()
    {
      _communicator.pingWithNoReply();
    }
  }

  /**
   * Sends ping request to client
   */
  private static final class PingInitiator extends TimerTask
  {
    /**
     * The Communicator to ping
     */
    private ClientCommunicator _communicator = null;

    /**
     * Creates the pinger
     * @param communicator the communicator to ping
     */
    public PingInitiator( ClientCommunicator communicator )
    {
      _communicator = communicator;
    }

    /**
     * Execution method
     */
    public void run()
    {
      // request the ping inside of the thread pool rather than on the timer thread
      ThreadPool.submit( new PingRequestor( _communicator ) );
    }
  }
  
  /**
   * Performs cleanup at shutdown time.
   */
  public static final class ShutdownListener implements ObnonorServerLifecycleListener
  {
    /**
     * Nothing to do yet.
     */
    public void onInitialize( ServletContext context )
    {
    }

    /**
     * Cancels the timer which is now useless.
     */
    public void onDestroy( ServletContext context )
    {
      // A cancelled Timer rejects further scheduling, so connections that write after shutdown
      // will get IllegalStateException.
      TIMER.cancel();
    }
  }

}
