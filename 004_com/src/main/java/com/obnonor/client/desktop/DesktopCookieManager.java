package com.obnonor.client.desktop;

import com.obnonor.client.ClientSession;
import com.obnonor.client.netservice.impl.Cookie;
import com.obnonor.client.netservice.impl.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>Cookie manager that persists non-session cookies in a disk cache.
 */
public class DesktopCookieManager extends CookieManager
{
  private DiskCache _diskCache;
  private ClientSession _session;
 
  public DesktopCookieManager(DiskCache diskCache, ClientSession session)
  {
    _diskCache = diskCache;
    _session = session;
    
    // The cookie key contains the request uri, whose characters like / and :
    // are not allowed in file names, so the keys are transformed into
    // valid file names.
    _diskCache.setShouldTransformFileNames(true);
    
    loadAllCookies();
  }
  
  protected void removeCookie(Cookie cookie)
  {
    super.removeCookie(cookie);
    if(!_diskCache.exists(cookie.getUri() + "@" + cookie.getName()))
    {
      // session cookies are not persisted, so there is no file to delete
      return;
    }
    try
    {
      // The disk key is uri@name, the same form that saveCookie writes, so the same file is
      // deleted.
      _diskCache.remove(cookie.getUri() + "@" + cookie.getName());
    }
    catch(IOException e)
    {
      CookieManagerException cmEx = new CookieManagerException("cookieManagerExceptionErrorDeletingCookie", 
                                                               new String[]{cookie.toXml()}, e);
      
      // Disk failures are passed to the session handler and are not thrown; the cookie is already
      // removed from memory.
      _session.handleException(319, cmEx);
    }
  }
  
  protected void updateCookie(Cookie cookie)
  {
    super.updateCookie(cookie);
    // The in-memory update happens first, so a failed disk write still leaves the cookie usable
    // for this session.
    saveCookie(cookie);
  }
  
  private void saveCookie(Cookie cookie)
  {
    if(cookie.isSessionCookie())
    {
      // session cookies are not persisted
      return;
    }

    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PrintWriter pw = new PrintWriter(out);
      pw.write(cookie.toXml());
      pw.close();

      if(Logs.getCookieLog().shouldLog((short) 1))
      {
        // log only the key, not the cookie's value
        Logs.getCookieLog().log((short) 1, "Write Cookie:\n" + cookie.getUri() + "@" + cookie.getName());
      }

      _diskCache.putBytes(cookie.getUri() + "@" + cookie.getName(), out.toByteArray());
    }
    catch(IOException e)
    {
      CookieManagerException cmEx = new CookieManagerException("cookieManagerExceptionErrorSavingCookie", 
                                                               new String[] {cookie.toXml()}, e);
      _session.handleException(319, cmEx);
    }
  }
  
  private void loadAllCookies()
  {
    String[] filenames = _diskCache.keys();
    for(int i = 0; i < filenames.length; i++)
    {
      try
      {
        loadCookie(filenames[i]);
      }
      catch(IOException e)
      {
        CookieManagerException cmEx = new CookieManagerException("cookieManagerExceptionErrorLoadingCookie", 
                                                                  new String[] {filenames[i]}, e);
        _session.handleException(319, cmEx);
      }
    }
  }
  
  private void loadCookie(String name) throws IOException
  {
    if(Logs.getCookieLog().shouldLog((short) 1))
    {
      Logs.getCookieLog().log((short) 1, "Read cookie:"+ name);
    }

    byte[] bytes = _diskCache.getBytes(name);
    
    Cookie cookie = new Cookie();
    // Bytes are decoded as UTF-8, while saveCookie writes through a PrintWriter that uses the
    // platform charset, so the two agree only when the platform charset is UTF-8.
    cookie.fromXml(new String(bytes, "UTF8"));
    
    if(!cookie.hasExpired())
    {
      // Calls the superclass directly, so loading a cookie does not write it back to disk.
      super.updateCookie(cookie); // only load non-expired cookies
    }
    else
    {
      // Expired cookies are deleted from the cache while they are being loaded.
      _diskCache.remove(name);
    }
  }
}
