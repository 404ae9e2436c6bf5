/*
 * Reacts to cluster membership changes: a node joining does nothing, while a node leaving is
 * handed to the backup assignment manager's server-failure handling, but only when failover is
 * enabled in the clustering configuration. The manager is looked up through the service manager on
 * first use and kept in a static field shared by all instances.
 */
package com.obnonor.server.clustering.backup;

import com.obnonor.server.clustering.ClusteringConfiguration;
import com.obnonor.server.clustering.appnode.AppNode;
import com.obnonor.server.clustering.appnode.AppNodeEvent;
import com.obnonor.server.clustering.appnode.AppNodeListener;
import com.obnonor.server.clustering.backup.assignment.BackupAssignmentManager;
import com.obnonor.server.services.ServiceManager;

/**
 * Listener is called when an AppNode is joined or left.
 */
public class BackupNodeListener implements AppNodeListener {

   private static BackupAssignmentManager s_backupAssignmentManager = null;


   /**
    * Lookup (and cache) the BackupAssignmentManager
    */
   private static BackupAssignmentManager getBackupAssignmentManager() {
      
      // The lookup is repeated on each call for as long as the service manager keeps returning
      // null.
      if( s_backupAssignmentManager == null ) {
         
         Class clazz = loadClass( "com.obnonor.server.clustering.backup.assignment.BackupAssignmentManager" );
         s_backupAssignmentManager = (BackupAssignmentManager)ServiceManager.getServiceByInterface( clazz );
      }
      
      return s_backupAssignmentManager;
   }

	public void onNodeJoined( AppNodeEvent evt ) {
	}


	public void onNodeLeft( AppNodeEvent evt ) {
      
      AppNode node = evt.getAppNode();
      
      if( ClusteringConfiguration.isFailoverEnabled() )
      {
         BackupNodeListener.getBackupAssignmentManager().handleServerFailure( node );
      }
   }


	/**
	 * Lookup a class object by name.
	 */
	static Class loadClass( String className ){
	  try {
	    return Class.forName( className ); 
	  }
	  catch( ClassNotFoundException cnfe ){
	    // Turns the checked ClassNotFoundException into an Error, so the lazy getter needs no
	    // throws clause.
	    throw new NoClassDefFoundError(cnfe.getMessage());
	  } 
	}
}
