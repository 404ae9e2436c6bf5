/*
 * Assigns a flush policy to each new push connection by asking the session configuration service
 * for the policy that matches the session's client info and the HTTP request. When no policy
 * matches, setFlushPolicy is not called and only a debug message with the remote address is
 * logged. Disconnects are ignored. The service is looked up lazily and cached in a static field
 * shared by all instances.
 */
package com.obnonor.server.pushconnection.flushpolicies;

import com.obnonor.server.pushconnection.FlushPolicy;
import com.obnonor.server.pushconnection.PushConnection;
import com.obnonor.server.pushconnection.PushConnectionListener;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.config.SessionConfigurationService;
import com.obnonor.session.ClientInfo;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;

import javax.servlet.http.HttpServletRequest;

/**
 * Associates flush policies with push connections.
 */
public class FlushPolicyQuartermaster implements PushConnectionListener
{

   public FlushPolicyQuartermaster()
   {

   }

   private static SessionConfigurationService s_sessionConfigService = null;
   private static SessionConfigurationService getSessionConfigurationService()
   {
      // A null lookup result is not cached, so the next call queries the ServiceManager again.
      if (s_sessionConfigService == null)
      {
         s_sessionConfigService = (SessionConfigurationService)ServiceManager.getServiceByInterface(SessionConfigurationService.class);
      }

      return s_sessionConfigService;
   }

   public void onConnect(PushConnection connection, HttpServletRequest request)
   {
      ServerSession session = connection.getServerSession();
      ClientInfo clientInfo = session.getClientInfo();
      FlushPolicy policy = getSessionConfigurationService().getMatchingFlushPolicy(clientInfo, request);
      if (policy != null)
      {
         // The guard skips building the resource message unless debug logging is on.
         if ( _log.isDebug() )
         {
            _log.debug(ResourceDictionary.getMessage("policyChosen", FlushPolicyQuartermaster.class, policy.toString()));
         }

         connection.setFlushPolicy(policy);
      }
      else
      {
         if ( _log.isDebug() )
         {
            _log.debug(ResourceDictionary.getMessage("noPolicyChosen", FlushPolicyQuartermaster.class, request.getRemoteAddr()));
         }
      }
   }

   /**
    * Nothing is held per connection, so there is nothing to release.
    */
   public void onDisconnect(ServerSession session)
   {
   }

   private Log _log = LogFactory.getLog("FlushPolicy");
}
