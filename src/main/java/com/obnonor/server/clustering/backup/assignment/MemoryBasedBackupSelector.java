/*
 * Picks the backup node with the most free memory in one pass over the collection. Ties keep the
 * node met first in iteration order, and an empty collection yields null.
 */
package com.obnonor.server.clustering.backup.assignment;

import com.obnonor.server.clustering.appnode.AppNode;
import com.obnonor.server.clustering.appnode.AppNodeImpl;

import java.util.Collection;
import java.util.Iterator;

/**
 * Implementation of BackupSelector that chooses that backup node
 * whose free memory is the highest.
 */
public class MemoryBasedBackupSelector implements BackupSelector {
   
	public AppNode selectBackupNode( Collection backupNodes ) {

		AppNodeImpl best = null;
		Iterator iter = backupNodes.iterator();
		AppNodeImpl next = null;

		while( iter.hasNext() ) {

			next = (AppNodeImpl)iter.next();
			if( best == null ) {				
            best = next;
			} else {
				// Strictly greater, so a node with equal free memory never replaces the current
				// choice.
				if( next.getInfo().getFreeMemory() > best.getInfo().getFreeMemory() )
					best = next;
			}
		}

		return best;
	}
}
