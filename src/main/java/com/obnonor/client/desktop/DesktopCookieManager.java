/*
 * Keeps HTTP cookies on disk as well as in memory, so that persistent cookies survive a restart.
 * The constructor reads every stored entry back through loadAllCookies, dropping expired ones.
 * After that, each cookie the base manager updates is written as its XML to the DiskCache, and
 * each removed cookie has its file deleted. Entries are keyed "uri@name", with the cache's
 * file-name transform turned on. Any IOException is passed to the session's exception handler as a
 * CookieManagerException rather than thrown.
 */
package com.obnonor.client.desktop;

import com.obnonor.client.ClientSession;
import com.obnonor.client.netservice.impl.Cookie;
import com.obnonor.client.netservice.impl.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A desktop cookie manager.  This implementation of cookie manager
 * caches the cookies locally as well.
 */
public class DesktopCookieManager extends CookieManager
{
   private DiskCache    _diskCache;
   private ClientSession _session;
   
   /**
    * The file-name transform must be on before loadAllCookies runs, because keys() decodes names
    * and loadCookie re-encodes them through the same flag.
    */
   public DesktopCookieManager( DiskCache diskCache, ClientSession session )
   {
      _diskCache = diskCache;
      _session = session;
      
      diskCache.setShouldTransformFileNames( true );
      loadAllCookies();
   }
   
   /**
    * Memory is updated first, so the cookie is gone from the base manager even if the file delete
    * then fails.
    */
   protected void removeCookie( Cookie toRemove )
   {
      super.removeCookie( toRemove );
      // session cookies are not persisted, so there is no file to delete
      if ( !_diskCache.exists( toRemove.getUri() + "@" + toRemove.getName() ) )
         return;
      
      try
      {    
         _diskCache.remove( toRemove.getUri() + "@" + toRemove.getName() );
      }
      catch ( IOException e )
      {
         _session.handleException( PermissionedClient.DESKTOP_CLIENT_EXCEPTION_TYPE,
                                   new CookieManagerException( CookieManagerException.ERROR_DELETING_COOKIE,
                                                               new String[] { toRemove.toXml() },
                                                               e ) );
      }      
   }
   
   /**
    * Base update first, then disk, so a failed write only loses persistence, not the in-memory
    * cookie.
    */
   protected void updateCookie( Cookie c )
   {
      super.updateCookie( c );
      saveCookie( c );
   }
   
   /**
    * Stores the cookie's XML under key "uri@name", replacing any earlier file for the same uri and
    * name.
    */
   private void saveCookie( Cookie c )
   {
      // do nothing if this is a session cookie, no need to
      // store it in persistent store
      if ( c.isSessionCookie() )
         return;

      ByteArrayOutputStream outputStream;
      try
      {

         // convert Cookie object into byte array
         
         outputStream = new ByteArrayOutputStream();
         PrintWriter writer = new PrintWriter( outputStream );
         writer.write( c.toXml() );
         // Closing flushes the writer; without it the byte array could still be empty when read
         // below.
         writer.close();
         // This decoded string is used only for the debug log; the file gets the raw bytes written
         // by the PrintWriter.
         String cookie = new String( outputStream.toByteArray(), "UTF8"  );

         if ( Logs.getCookieLog().isDebug() )
         {
             Logs.getCookieLog().debug( "Write Cookie:\n" + cookie );
         }

         _diskCache.putBytes( c.getUri() + "@" + c.getName(), outputStream.toByteArray() );   
      }
      catch ( IOException e )
      {
         _session.handleException( PermissionedClient.DESKTOP_CLIENT_EXCEPTION_TYPE,
                                   new CookieManagerException( CookieManagerException.ERROR_SAVING_COOKIE,
                                                               new String[] { c.toXml() },
                                                               e ) );
      }
   }
   
   /**
    * A cookie that fails to load is reported and skipped, so the remaining keys are still read.
    */
   private void loadAllCookies()
   {
      String[] fileKeys =  _diskCache.keys();
      for ( int i=0; i < fileKeys.length; i++ )
      {
         try
         {
            loadCookie( fileKeys[ i ] );
         }
         catch ( IOException e )
         {
            _session.handleException( PermissionedClient.DESKTOP_CLIENT_EXCEPTION_TYPE,
                                      new CookieManagerException( CookieManagerException.ERROR_LOADING_COOKIE,
                                                                  new String[] { fileKeys[ i ] },
                                                                  e ) );
         }
      }
   }
   
   private void loadCookie( String fileName )
      throws IOException
   {
      if ( Logs.getCookieLog().isDebug() )
      {
        Logs.getCookieLog().debug( "Read cookie:"+fileName );
      }
      byte[] cookieBytes = _diskCache.getBytes( fileName );
      Cookie c = new Cookie();
      // The key is the file name decoded by keys(), and getBytes encodes it again to find the same
      // file.
      c.fromXml( new String ( cookieBytes, "UTF8" ) );
      
      if ( ! c.hasExpired() )
      {
         // Calls the base method directly, because this class's updateCookie would write back the
         // file that was just read.
         super.updateCookie( c );
      }
      else
      {
         // Expired cookies are deleted from disk at startup instead of being loaded.
         _diskCache.remove( fileName );
      }
   }
}
