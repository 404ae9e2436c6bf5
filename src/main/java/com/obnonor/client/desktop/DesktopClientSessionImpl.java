package com.obnonor.client.desktop;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.DesktopClientSession;
import com.obnonor.client.desktop.netservice.ConnectionListener;
import com.obnonor.client.desktop.netservice.DesktopNetService;
import com.obnonor.client.desktop.netservice.DesktopNetServiceImpl;
import com.obnonor.client.desktop.netservice.ResourceLoader;
import com.obnonor.client.net.TimeoutException;
import com.obnonor.client.net.impl.ByteBuffer;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.NetService;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/**
 * The client session for the desktop application client.
 *
 */
public class DesktopClientSessionImpl extends ClientSessionImpl
                                      implements DesktopClientSession,
                                                 ResourceLoader,
                                                 ConnectionListener
{
   private static final int RESPONSE_INTERVAL = 2000;
   
   private File _applicationDirectory;   
   private boolean _isSessionTimeoutHandled = false;
   private long _sessionTimeoutHandledTime = 0;
   private boolean _wasSessionRenegotiated = false;
   private volatile boolean _isSessionRenegotiating = false;
   
   /** 
    * <code> _failoverInfo</code> is a hashtable that easy to provide certain
    * failover information. The key of this hashtable is a thread. By calling
    * handleSessionFailedover, a new entry with current thread as a key will
    * be added, and this entry will only be visible from current thread.
    * After handleSessionFailedover is finished, this entry will be removed.
    * If _failoverInfo.containsKey(Thread.currentThread()) is false, then we
    * are free from handling failoverInfo; otherwise, we can call method
    * getFailoverInfo on the object that could be retrieved from 
    * _failoverInfo.get(Thread.currentThread()).
    */
   private Hashtable _failoverInfo = new Hashtable();
   
   public void setApplicationDirectory( File directory )
   {
      _applicationDirectory = directory;
   }
   
   public File getApplicationDirectory()
   {
      return _applicationDirectory;
   }
   
   public byte[] loadResource( HttpRequest request )
      throws IOException
   {
	  String requestUri = request.getUri();
	  
      int questionIndex = requestUri.indexOf( "?" ); // strip off any query parameters
      if ( questionIndex >= 0 )
      {
         requestUri = requestUri.substring( 0, questionIndex );
      }      
	  
      // Server URL plus context path; a request URI that begins with it has that prefix stripped,
      // so only the path relative to the application is looked up on the class path.
      String appUrl = new StringBuffer().append( getNetService().getServerUrl().toExternalForm() )
	                                    .append( getApplicationContextPath() )
	                                    .toString();
	  
	  if ( requestUri.startsWith( "classpath://" ) )
	  {
		 requestUri = requestUri.substring( "classpath://".length() );
      }
   	  else if ( requestUri.startsWith( appUrl ) )
      {
		 requestUri = requestUri.substring( appUrl.length() );
	  }
	  
      // strip off leading '/', incase we have one
      if ( requestUri.startsWith( "/" ) )
      {
         requestUri = requestUri.substring( 1 );
      }
	  // The result can be null when no resource matches; what the buffer then does with a null
	  // stream is up to ByteBuffer.
	  InputStream stream = getBeanLoader().getClassLoader().getResourceAsStream( requestUri );
      
      ByteBuffer buffer = ByteBuffer.instance();
      try
      {
         buffer.getContentFrom( stream );
      }
      catch ( TimeoutException e ) 
      {
         e.printStackTrace();
      }
      
      return buffer.getContent();
   }  

   public void onConnect() 
   {
	  JOptionPane.showMessageDialog(null, "Connected to server");   	
   }

   public void onDisconnect() 
   {
	  JOptionPane.showMessageDialog(null, "Disconnected from server");   	
   }
   
   public void setNetService( NetService netService )
   {
	  // The old service is read before it is replaced so this session can be detached from its
	  // connection events; otherwise a replaced service would keep reporting to it.
	  NetService oldNetService = getNetService();
	  super.setNetService( netService );
	  
	  if ( oldNetService != null && oldNetService instanceof DesktopNetService )
	  {
		  ((DesktopNetService) oldNetService).removeConnectionListener( this );		  
	  }
	  
      if ( netService != null && netService instanceof DesktopNetService )
      {
		 ((DesktopNetService) netService).addConnectionListener( this );
      } 
   }
   
   public void handleSessionTimeout()
	{
		// Several requests can time out together; while one renegotiates and for RESPONSE_INTERVAL
		// (2000 ms) after a successful renegotiation, later calls return at once instead of
		// recreating the session again. No lock is held while renegotiating, since it waits for
		// the UI thread.
		synchronized ( this )
		{
		   if ( _isSessionRenegotiating || isSessionTimeoutAlreadyHandled() )
		      return;
		   _isSessionRenegotiating = true;
		}
	   	try
		{
		   ((DesktopNetServiceImpl) getNetService()).postClientInfo();
		   handleSessionFailedover();
		   // These flags are set only after both calls succeed, so a failed attempt leaves the
		   // next timeout free to retry.
		   _isSessionTimeoutHandled = true;
		   _sessionTimeoutHandledTime = System.currentTimeMillis();
		   _wasSessionRenegotiated = true;
		   Logs.getDefaultLog().debug( "session recreated" );
		}
		catch (Exception e) 
		{
		   e.printStackTrace();
		}
		finally
		{
		   _isSessionRenegotiating = false;
		}
	}
   
   public boolean wasSessionRenegotiated()
   {
	   return _wasSessionRenegotiated;
   }

   /**
    * Callers clear the flag after acting on it; only handleSessionTimeout sets it again.
    */
   public void resetWasSessionRenegotiated()
   {
	   _wasSessionRenegotiated = false;
   }   
   
   private boolean isSessionTimeoutAlreadyHandled()
   {
	  return ( _isSessionTimeoutHandled &&
	           System.currentTimeMillis() - _sessionTimeoutHandledTime <= RESPONSE_INTERVAL );
   }

   public void handleSessionFailedover()
   {
   	   // The marker is keyed by the current thread, so getFailoverInfo(Thread.currentThread()) is
   	   // non-null only while this thread is inside the super call; finally removes it even if
   	   // failover throws.
   	   _failoverInfo.put( Thread.currentThread(), new Object() );
   	   try 
   	   {
           super.handleSessionFailedover();                         
       } 
   	   finally
   	   {
           _failoverInfo.remove( Thread.currentThread() );
       }
   }
   
   public Object getFailoverInfo( Object key )
   {
   	   return _failoverInfo.get( key );
   }
   
   public void exit()
   {
      destroy();

      // make sure the clean up is over
      try
      {
         // Gives cleanup started by destroy() a second to finish before the frame is disposed and
         // the VM exits.
         Thread.sleep( 1000 );
      }
      catch ( Exception ex )
      {
         ex.printStackTrace();
      }

      // TODO: re-think how we handle this, improve it. Is there a better solution?
      Frame hostFrame = getClientPanel().getHostFrame();
      if ( hostFrame != null )
      {
         hostFrame.dispose();
      }

      System.exit( 0 );   	
   }   
}
