/*
 * Service contract that finds and reports which node backs up a session, and reacts to session
 * creation, invalidation, failover and node failure. ClusteringConfiguration.isFailoverEnabled
 * reports false unless a service for this interface is registered.
 */
package com.obnonor.server.clustering.backup.assignment;

import com.obnonor.server.clustering.appnode.AppNode;
import com.obnonor.server.services.Service;
import com.obnonor.server.session.InitialSessionConfig;
import com.obnonor.server.session.ServerSession;

public interface BackupAssignmentManager extends Service {



  boolean isLocalSessionBackedUp(String sessionId);



  AppNode findSessionBackupNode(String sessionId);


  AppNode getLocalSessionBackupNode(String sessionId);



  void handleServerFailure(AppNode appNode);


  void handleSessionCreation(ServerSession session, InitialSessionConfig config);


  void handleSessionInvalidation(ServerSession session);



  void handleSessionFailover(ServerSession session);
}
