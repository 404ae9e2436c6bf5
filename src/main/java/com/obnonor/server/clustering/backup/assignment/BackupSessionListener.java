package com.obnonor.server.clustering.backup.assignment;

import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.InitialSessionConfig;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.SessionConstants;
import com.obnonor.server.session.events.ServerSessionListener;
import com.obnonor.util.ResourceDictionary;

/**
 * Listener that is called when a session has been created, invalidated,
 * or migrated (failed over).  Each event is passed on to the
 * BackupAssignmentManager.
 */
public class BackupSessionListener implements ServerSessionListener, SessionConstants {

   private static final String SESSION_CREATED      = "sessionCreated";
   private static final String SESSION_INVALIDATED  = "sessionInvalidated";
   private static final String SESSION_FAILOVER     = "sessionFailover";

   /**
    * Lazily cached on first use without synchronization, like the other listeners.
    */
   private static BackupAssignmentManager s_assignmentManager = null;


	private static BackupAssignmentManager getBackupAssignmentManager() {

		if( s_assignmentManager == null ) {

		   Class clazz = loadClass( "com.obnonor.server.clustering.backup.assignment.BackupAssignmentManager" );
			s_assignmentManager = (BackupAssignmentManager)ServiceManager.getServiceByInterface( clazz );
		}

		return s_assignmentManager;
	}



	/**
	 * Called when the server session is created.
	 */
	public void onSessionCreation( ServerSession session, InitialSessionConfig config ) {

		String sessionId  = session.getSessionId();

		if( s_log.isDebug() ) {
		   // The class is resolved by name only when debug logging is on, so the normal path does
		   // no lookup.
		   Class clazz = loadClass( "com.obnonor.server.clustering.backup.assignment.BackupSessionListener" );
			s_log.debug( ResourceDictionary.getMessage( SESSION_CREATED, clazz, sessionId ) );
		}

      // Every created session is handed to the assignment manager; nothing here checks whether
      // failover is enabled.
      getBackupAssignmentManager().handleSessionCreation( session, config );
	}



	/**
	 * Called when the session with the given id is invalidated.
	 */
	public void onSessionInvalidation( ServerSession session ) {

		String sessionId = session.getSessionId();

		if( s_log.isDebug() ) {
		   Class clazz = loadClass( "com.obnonor.server.clustering.backup.assignment.BackupSessionListener" );
			s_log.debug( ResourceDictionary.getMessage( SESSION_INVALIDATED, clazz, sessionId ) );
		}

		// Invalidation is always forwarded so the manager can release the session's backup
		// assignment.
		getBackupAssignmentManager().handleSessionInvalidation( session );
	}



	/**
	 * Called when the session with the given id is failed over and has
	 * a new primary node.
	 */
	public void onSessionFailover( ServerSession session ) {

		String sessionId = session.getSessionId();

		if( s_log.isDebug() ) {
		   Class clazz = loadClass( "com.obnonor.server.clustering.backup.assignment.BackupSessionListener" );
			s_log.debug( ResourceDictionary.getMessage( SESSION_FAILOVER, clazz, sessionId ) );
		}

		// After failover the session has a new primary, and the manager is told so it can reassign
		// the backup.
		getBackupAssignmentManager().handleSessionFailover( session );
	}


	/**
	 * Lookup a class object by name.
	 */
	static Class loadClass( String className ){
	  try {
	    return Class.forName( className ); 
	  }
	  catch( ClassNotFoundException cnfe ){
	    // A missing class is rethrown as NoClassDefFoundError, an unchecked Error.
	    throw new NoClassDefFoundError(cnfe.getMessage());
	  } 
	}
}
