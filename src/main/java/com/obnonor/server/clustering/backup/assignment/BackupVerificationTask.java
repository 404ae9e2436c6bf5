/*
 * Verifies one session's backup on the backup node: each timer run hands the work to the thread
 * pool, and the runnable asks the assignment manager which node holds this session's backup. It
 * then asks that node over RPC whether the backup session exists. If the session is absent, the
 * backup is reassigned; if it is present, the backup's metadata XML is fetched and each stored
 * attribute and document event id is compared with the current local id, with mismatches queued on
 * the synchronization manager's resend lists. Remote failures are logged rather than propagated.
 */
package com.obnonor.server.clustering.backup.assignment;

import com.obnonor.server.clustering.appnode.AppNodeImpl;
import com.obnonor.server.clustering.backup.repository.BackupSessionMetaData;
import com.obnonor.server.clustering.backup.sync.BackupSynchronizationManager;
import com.obnonor.server.clustering.util.NamedEventIdProvider;
import com.obnonor.server.clustering.util.RpcExecutor;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.RequestTimedOutException;
import com.obnonor.server.resourcepool.threads.ThreadPool;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.events.SessionAttributeEventDispatcher;
import com.obnonor.server.util.MethodCallChain;
import com.obnonor.server.util.MethodCallException;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.server.xml.events.DocumentEventDispatcher;
import com.obnonor.util.Log;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.ParserException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Each run of this timer task verifies that the backup for a specific session is still available.
 * When this is verified then we check whether the data in the backup repository corresponds
 * to the latest eventIds as they are currently stored in the primary node. Any session attributes
 * and documents with eventId mismatches are then added to the lists of items to be resent.
 */
public class BackupVerificationTask extends TimerTask {

	private static final String BACKUP_VERIFICATION_REQUEST_TIMEOUT = "backupVerificationRequestTimeout";
	private static final String UNEXPECTED_RETURN_VALUE = "unexpectedReturnValue";

	/**
	 * The service registered under the BackupAssignmentManager interface is cast to this
	 * implementation class, because getLocalSessionBackupNode and reassignBackupForSession are
	 * called on it; any other implementation would make the cast throw ClassCastException.
	 */
	private static BackupAssignmentManagerImpl s_assignmentManagerImpl = null;
	private static BackupSynchronizationManager s_syncManager = null;

	private String _sessionId = null;
	private Log _log = null;
	private PerformanceMeter _perfMeter = null;

	

   private static BackupAssignmentManagerImpl getBackupAssignmentManagerImpl() {

		if( s_assignmentManagerImpl == null ) {

		   Class clazz = loadClass( "com.obnonor.server.clustering.backup.assignment.BackupAssignmentManager" );
			s_assignmentManagerImpl = (BackupAssignmentManagerImpl)ServiceManager.getServiceByInterface( clazz );
		}

		return s_assignmentManagerImpl;
	}



	/**
	 * Synchronized, so runnables on several pool threads share a single lookup of the
	 * synchronization manager.
	 */
	private static synchronized BackupSynchronizationManager getBackupSynchronizationManager() {

		if( s_syncManager == null ) {
		   Class clazz = loadClass( "com.obnonor.server.clustering.backup.sync.BackupSynchronizationManager" );
			s_syncManager = (BackupSynchronizationManager)ServiceManager.getServiceByInterface( clazz );
		}

		return s_syncManager;
	}



	/**
	 * The log and performance meter are kept for every later run of this task.
	 */
	BackupVerificationTask( String sessionId, Log log, PerformanceMeter perfMeter ) {

		_sessionId = sessionId;
		_log = log;
		_perfMeter = perfMeter;
	}



	/* INHERITDOC */
	public void run() {

	   // Only submits the work, so the timer thread never waits on remote calls; if an earlier
	   // submission is still waiting for a reply, two verifications of the same session can run at
	   // once.
	   ThreadPool.submit( new BackupVerificationRunnable() );
	}
	
	/**
	 * Lookup a class object by name.
	 */
	static Class loadClass( String className ){
	  try {
	    return Class.forName( className ); 
	  }
	  catch( ClassNotFoundException cnfe ){
	    throw new NoClassDefFoundError(cnfe.getMessage());
	  } 
	}




	/**
	 * Runnable which is submitted to the ThreadPool for execution
	 */
	private class BackupVerificationRunnable implements Runnable {

		/* INHERITDOC */
		public void run() {

			// Stopped in the finally block, so the timing is recorded on every exit, including the
			// early return.
			Token tok = _perfMeter.start( "BackupVerificationTask.run()" );

			try {
				AppNodeImpl backupNode = (AppNodeImpl) getBackupAssignmentManagerImpl().getLocalSessionBackupNode( _sessionId );

				// No backup node is recorded for this session, so there is nothing to verify.
				if( backupNode == null )
					return;

				boolean isBackupSessionPresent = isBackupSessionPresent( _sessionId, backupNode );

				if( isBackupSessionPresent )
					synchronize( _sessionId, backupNode );
				else
					getBackupAssignmentManagerImpl().reassignBackupForSession( _sessionId );
			} catch( MethodCallException mce ) {
				_log.exception( mce );
			} catch( MessageDispatchException mde ) {
				_log.exception( mde );
			} catch( RequestTimedOutException rte ) {
				// A timeout is logged at info level and nothing is reassigned, unlike the case
				// where the backup node reports the session missing.
				_log.info( ResourceDictionary.getMessage( BACKUP_VERIFICATION_REQUEST_TIMEOUT, BackupVerificationTask.class, _sessionId ) );
         } catch( RuntimeException re ) {
				_log.exception( re );
				// Logged here and then rethrown, so the pool thread still sees the failure.
				throw re;
         } finally {
				_perfMeter.stop( tok );
			}
		}


		/**
		 * The RPC result is an Object that is either the Boolean answer or an exception object
		 * sent back from the backup node. A returned MethodCallException is rethrown as it is, any
		 * other Throwable is wrapped, and any other value, null included, is logged and raised as
		 * a MethodCallException.
		 */
		private boolean isBackupSessionPresent( String sessionId, AppNodeImpl backupNode ) throws MethodCallException,
				RequestTimedOutException, MessageDispatchException {

			Token tok = _perfMeter.start( "BackupVerificationTask.isBackupSessionPresent()" );

			try {
				// Holds one Object[] of arguments per call in the chain; here there is a single
				// call with the session id as its only argument.
				List argSequence = new ArrayList();
				argSequence.add( new Object[] { 
				    sessionId
				    });

				MethodCallChain chain = new MethodCallChain( "BackupRepositoryManager.containsBackupSession", argSequence );

				Application backupApp = backupNode.getApplication();
				// Waits at most REQUEST_TIMEOUT; when it expires, a RequestTimedOutException
				// reaches run().
				Object returnValue = RpcExecutor.execute( chain, backupApp.getServer(), MessagingConstants.REQUEST_TIMEOUT );
				if( returnValue instanceof Boolean )
					return ((Boolean)returnValue).booleanValue();
				else if( returnValue instanceof MethodCallException ) {
					throw (MethodCallException)returnValue;
				} else if( returnValue instanceof Throwable ) {
					throw new MethodCallException( "unexpectedException", chain.getMethodChain(), (Throwable)returnValue );
				} else {
					if( returnValue == null ) {
						_log.error( ResourceDictionary.getMessage( UNEXPECTED_RETURN_VALUE, BackupVerificationTask.class, new String[] { chain.toString(), "null" } ) );
					} else {
						_log.error( ResourceDictionary.getMessage( UNEXPECTED_RETURN_VALUE, BackupVerificationTask.class, new String[] { chain.toString(), returnValue.toString() } ) );
					}
					throw new MethodCallException( "unexpectedException", chain.getMethodChain() );
				}
			} finally {
				_perfMeter.stop( tok );
			}
		}



		/**
		 * Returns quietly when the session no longer exists locally, because there is then no
		 * current state to compare against. A null metadata reply leads to reassignment. The
		 * exceptions are handled here and do not reach run().
		 */
		private void synchronize( String sessionId, AppNodeImpl backupNode ) {

			Token tok = _perfMeter.start( "BackupVerificationTask.synchronize()" );

			try {
			   
            ServerSession session = ServiceManager.getSessionManager().findById( sessionId );
            if( session == null )
               return;
            
				List argSequence = new ArrayList();
				argSequence.add( new Object[] { 
				      sessionId
				   });

				if( backupNode == null ) {
					return;
				}
				MethodCallChain chain = new MethodCallChain( "BackupRepositoryManager.getBackupSessionMetaData", argSequence );

				Application backupApp = backupNode.getApplication();
				// The reply is cast to String. A reply of any other type throws
				// ClassCastException, which is not caught here and reaches run(), where it is
				// logged and rethrown.
				String metaXml = (String)RpcExecutor.execute( chain, backupApp.getServer(), MessagingConstants.REQUEST_TIMEOUT );

				if( metaXml != null ) {
				   
					BackupSessionMetaData metadata = new BackupSessionMetaData( metaXml );

					// now compare eventIds which are stored in backup data
					analyzeAttributeEventIdMap( sessionId, metadata.getAttributeEventIdMap() );
					// Attributes and documents are checked independently, and each mismatch is
					// queued separately.
					analyzeDocumentEventIdMap( sessionId, metadata.getDocumentEventIdMap() );
				} else {
					getBackupAssignmentManagerImpl().reassignBackupForSession( sessionId );
				}
			} catch( MethodCallException mce ) {
				_log.exception( mce );
			} catch( MessageDispatchException mde ) {
				_log.exception( mde );
			} catch( RequestTimedOutException rte ) {
				_log.info( ResourceDictionary.getMessage( BACKUP_VERIFICATION_REQUEST_TIMEOUT, BackupVerificationTask.class, sessionId ) );
			} catch( ParserException pe ) {
				// the backup metadata xml could not be parsed
				_log.exception( pe );
			} finally {
				_perfMeter.stop( tok );
			}
		}


      /**
       * Keys are attribute names and values are the Long event ids stored with the backup. For
       * example, if the backup has "cart" at 5 and the local current id is 7, then "cart" is
       * queued for resend. Any difference triggers a resend, not only a newer local id. Only keys
       * present in the backup map are examined.
       */
      private void analyzeAttributeEventIdMap( String sessionId, Map map )
      {
			if( map == null ) {
				return;
			}

			Iterator iter = map.keySet().iterator();
			String eventName = null;
			long backedId = -1;
			long currentId = -1;
			String attrKey = null;
			while( iter.hasNext() ) {
				attrKey = (String)iter.next();
				// The value must be a Long; anything else throws ClassCastException, and a missing
				// value throws NullPointerException.
				backedId = ((Long)map.get( attrKey )).longValue();
				eventName = SessionAttributeEventDispatcher.createSessionAttributeEventName( sessionId, attrKey );
				currentId = NamedEventIdProvider.getCurrentId( eventName );
				if( currentId != backedId ) {
					getBackupSynchronizationManager().addSessionAttributeToResendList( sessionId, attrKey );
				}
			}
      }
      
      
      /**
       * Works the same way as the attribute check, with document names as keys and event names
       * built by the document event dispatcher.
       */
      private void analyzeDocumentEventIdMap( String sessionId, Map map )
      {
			if( map == null ) {
				return;
			}

			Iterator iter = map.keySet().iterator();
			String eventName = null;
			long backedId = -1;
			long currentId = -1;
			String docName = null;
			while( iter.hasNext() ) {
				docName = (String)iter.next();
				backedId = ((Long)map.get( docName )).longValue();
				eventName = DocumentEventDispatcher.createDocumentEventName( sessionId, docName );
				currentId = NamedEventIdProvider.getCurrentId( eventName );
				if( currentId != backedId ) {
					getBackupSynchronizationManager().addDocumentToResendList( sessionId, docName );
				}
			}          
      }

	}
}
