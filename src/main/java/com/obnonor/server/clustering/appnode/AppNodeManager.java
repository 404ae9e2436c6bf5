/*
 * Service contract for finding cluster nodes (local, remote, oldest, or the node for an
 * application) and for counting them. It also adds and removes listeners for node join and leave
 * events. Node sets are returned as raw Sets.
 */
package com.obnonor.server.clustering.appnode;

import com.obnonor.server.messaging.Application;
import com.obnonor.server.services.Service;

import java.util.Set;

public interface AppNodeManager extends Service {



  AppNode getLocalAppNode();


  AppNode getAppNode(Application app);



  Set getAllAppNodes();



  Set getRemoteAppNodes();

  int getClusterCardinality();



  AppNode getOldestAppNode();




  void addAppNodeListener(AppNodeListener theListener);



  void removeAppNodeListener(AppNodeListener theListener);


  void waitForHeartbeatToStart();

}
