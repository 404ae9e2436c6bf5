/*
 * Carries a message id and string arguments up to ServiceException for failures in the application
 * node service. Constructors given a single string wrap it in a one-element array, and those
 * without a locale either pass Locale.getDefault() or use the superclass form that takes none. The
 * two constants are message ids that AppNodeManagerImpl.init raises with the allowed minimum as
 * the only argument.
 */
package com.obnonor.server.clustering.appnode;

import com.obnonor.server.services.ServiceException;

import java.util.Locale;

public class AppNodeServiceException extends ServiceException
{

   public static final String INVALID_HEARTBEAT_PERIOD = "invalidHeartbeatPeriod";
   public static final String INVALID_MAX_MISSED_HEARTBEATS = "invalidMaxMissedHeartbeats";

   public AppNodeServiceException(final String msgId, final String serviceName )
   {
      super( msgId, new String[] { serviceName } );
   }

   public AppNodeServiceException(final String msgId, final String serviceName, final Throwable cause )
   {
      super( msgId, new String[] { serviceName }, cause, Locale.getDefault() );
   }

   public AppNodeServiceException(final String msgId, final String[] args, final Locale locale )
   {
      super( msgId, args, null, locale );
   }

   public AppNodeServiceException(final String msgId )
   {
      super( msgId,  new String[] {}, (Throwable)null );
   }

   public AppNodeServiceException(final String msgId, final Throwable cause )
   {
      super( msgId,  new String[] {}, cause );
   }

   public AppNodeServiceException(final String msgId, final String[] args )
   {
      super( msgId, args, (Throwable)null );
   }

   public AppNodeServiceException(final String msgId, final String[] args, final Throwable cause )
   {
      super( msgId, args, cause, Locale.getDefault() );
   }

   public AppNodeServiceException(final String msgId, final String[] args, final Throwable cause, final Locale locale )
   {
      super( msgId, args, cause, locale );
   }
}
