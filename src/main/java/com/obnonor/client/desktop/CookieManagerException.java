/*
 * Error raised by the desktop cookie store, carrying one of the three message ids below plus
 * string arguments for that message, both passed on to ObnonorException.
 */
package com.obnonor.client.desktop;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

public class CookieManagerException extends ObnonorException
{
   public static final String ERROR_SAVING_COOKIE 		= "cookieManagerExceptionErrorSavingCookie";
   public static final String ERROR_LOADING_COOKIE 		= "cookieManagerExceptionErrorLoadingCookie";
   public static final String ERROR_DELETING_COOKIE 	= "cookieManagerExceptionErrorDeletingCookie";
   
   public CookieManagerException( String msgId, String[] args )
   {
      // The cast selects the super constructor taking a Throwable, so this exception has no cause.
      super( msgId, args, ( Throwable )null );
   }
   
   public CookieManagerException( String msgId, String[] args, Throwable cause )
   {
      super( msgId, args, cause, Locale.getDefault() );
   }   
}
