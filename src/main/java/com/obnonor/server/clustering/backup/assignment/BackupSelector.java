package com.obnonor.server.clustering.backup.assignment;

import com.obnonor.server.clustering.appnode.AppNode;

import java.util.Collection;

/**
 * Implement this interface to provide a method of selecting the best 
 * backup/failover node to use for a newly created session. 
 */
public interface BackupSelector {
   
	/**
	 * Returns the chosen node from backupNodes; the shown implementations return null when the
	 * collection is empty.
	 */
	public AppNode selectBackupNode( Collection backupNodes );
	
}
