/*
 * Picks the backup node with the lowest total session count in one linear pass. On a tie the node
 * met first in iteration order stays chosen, and an empty collection returns null.
 */
package com.obnonor.server.clustering.backup.assignment;

import com.obnonor.server.clustering.appnode.AppNode;
import com.obnonor.server.clustering.appnode.AppNodeImpl;

import java.util.Collection;
import java.util.Iterator;

/**
 * This implementation of BackupSelector chooses the  backup node which 
 * has the lowest session count.
 */
public class SessionBasedBackupSelector implements BackupSelector {

	/* INHERITDOC */
	public AppNode selectBackupNode( Collection backupNodes ) {
		AppNodeImpl best = null;
		Iterator iter = backupNodes.iterator();
		AppNodeImpl next = null;
		while( iter.hasNext() ) {
			next = (AppNodeImpl)iter.next();
			if( best == null ) {
				best = next;
			} else {
				// Strictly smaller, so, for example, with counts 3, 2, 2 the first node with 2 is
				// returned.
				if( next.getInfo().getTotalSessionCount() < best.getInfo().getTotalSessionCount() ) {
					best = next;
				}
			}
		}
		return best;
	}

}
