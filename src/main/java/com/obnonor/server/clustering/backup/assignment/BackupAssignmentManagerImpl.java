package com.obnonor.server.clustering.backup.assignment;

import com.obnonor.common.util.Configuration;
import com.obnonor.common.util.SharedTimer;
import com.obnonor.server.clustering.appnode.AppNode;
import com.obnonor.server.clustering.appnode.AppNodeImpl;
import com.obnonor.server.clustering.appnode.AppNodeManager;
import com.obnonor.server.clustering.appnode.AppNodeManagerImpl;
import com.obnonor.server.clustering.backup.BackupConstants;
import com.obnonor.server.clustering.backup.repository.BackupRepositoryManager;
import com.obnonor.server.clustering.backup.sync.BackupSynchronizationManager;
import com.obnonor.server.clustering.util.NamedEventIdProvider;
import com.obnonor.server.clustering.util.RpcExecutor;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.MessagingFactory;
import com.obnonor.server.messaging.MultipleResponseHandler;
import com.obnonor.server.messaging.RequestTimedOutException;
import com.obnonor.server.messaging.Requester;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.resourcepool.threads.ThreadPool;
import com.obnonor.server.services.ServiceException;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.InitialSessionConfig;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.ServerSessionImpl;
import com.obnonor.server.session.SessionManagerImpl;
import com.obnonor.server.session.events.SessionAttributeEventDispatcher;
import com.obnonor.server.session.events.SessionEventDispatcher;
import com.obnonor.server.util.ConfigurationException;
import com.obnonor.server.util.MethodCallChain;
import com.obnonor.server.util.MethodCallException;
import com.obnonor.server.util.Token;
import com.obnonor.server.xml.ServerDocumentRegistry;
import com.obnonor.server.xml.events.DocumentEventDispatcher;
import com.obnonor.server.xml.events.DomEventDispatcher;
import com.obnonor.util.Log;
import com.obnonor.util.ResourceDictionary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

public class BackupAssignmentManagerImpl extends ServiceImpl implements
	BackupAssignmentManager, BackupConstants
{  
    private static final String DESCRIPTION = 
        ResourceDictionary.getMessage(
            "description", 
            BackupAssignmentManagerImpl.class);
    
    private static final String STATUS_DETAILS = "statusDetails";
    private static final String CONFIGURATION_VALUES = "configValues";
    private static final String SESSION_ALREADY_BACKED_UP = "sessionAlreadyBackedUp";
	private static final String BACKUP_REASSIGNMENT = "backupReassignment";
	private static final String FOUND_BACKUP_NODE = "foundBackupNode";
	
	private static final String BACKUP_ASSIGNMENT_MANAGER_XPATH = 
		 "/server/clustering/backup-assignment-manager";
	
	private static final String BACKUP_TASK_PERIOD_XPATH = 
		BACKUP_ASSIGNMENT_MANAGER_XPATH + "/backup-session-task-period";
	
	private static final String BACKUP_VERIFICATION_TASK_PERIOD_XPATH = 
		BACKUP_ASSIGNMENT_MANAGER_XPATH + "/backup-verification-task-period";
	
	private static final String BACKUP_SELECTOR_XPATH = 
		BACKUP_ASSIGNMENT_MANAGER_XPATH + "/backup-selector/@class";
 
	private static final String DEFAULT_BACKUP_SELECTOR_CLASS = 
		"com.obnonor.server.clustering.backup.assignment.SessionBasedBackupSelector";

	/** The period with which the unassigned sessions will be backed up.*/
	private static final long BACKUP_TASK_PERIOD = 
		Configuration.getInterval(
			BACKUP_TASK_PERIOD_XPATH,  
			"obnonor.xml",
			5000L //5 sec. 
		);
	
	private static final long BACKUP_VERIFICATION_TASK_PERIOD = 
		Configuration.getInterval(
		    BACKUP_VERIFICATION_TASK_PERIOD_XPATH,  
			"obnonor.xml",
			300000L //5 min. 
		);	
	
	private static AppNodeManager s_appNodeManager = null;
    private static BackupSynchronizationManager s_syncManager = null;
    private static BackupRepositoryManager s_repositoryManager = null;
	private static BackupAssignmentManagerImpl s_instance = null;

	/** Maps session-id to server that backs it up. */
	private Map _sessionIdToBackupNodeMap = null;
	
	/** Set of session IDs that couldn't be backed up.  */
	private Set _unassignedSessions = null;
	
	/** Session selector. Specified in the configuration file. */
	private BackupSelector _backupSelector = null;
	
	/** Periodically attempt to backup unassigned sessions. */
	private BackupSessionTask _backupSessionTask = null;
	
	/** Periodically perform back up verification for currently 
	 *  backed up sessions. */
	private Map _sessionIdToBackupVerificationTask = null;
	
	/** For mutually exclusive access to a session during backup. */
	private Map _sessionIdToBackupLock = null;
	
	/** Sends a session to the backup node. */
    private Requester _requester = null;
    
    /**
     * The lookup is lazy and cached under the class lock, so it is done only once the service
     * manager is first asked.
     */
    private static synchronized AppNodeManager getAppNodeManager(){
        if(s_appNodeManager == null){
            s_appNodeManager = 
                (AppNodeManagerImpl)ServiceManager.getServiceByInterface(AppNodeManager.class);
        }
        return s_appNodeManager;
    }

    private static synchronized BackupSynchronizationManager getBackupSynchronizationManager(){
        if(s_syncManager == null){
            s_syncManager = 
                (BackupSynchronizationManager)ServiceManager.getServiceByInterface(BackupSynchronizationManager.class);
        }
        return s_syncManager;
    }
    
    private static synchronized BackupRepositoryManager getBackupRepositoryManager(){
        if(s_repositoryManager == null){
            s_repositoryManager = 
                (BackupRepositoryManager)ServiceManager.getServiceByInterface(BackupRepositoryManager.class);
        }
        return s_repositoryManager;
    }

	/**
	 * Constructor.
	 */
	private BackupAssignmentManagerImpl()
	{
	}

	/**
	 * Creates or retrieves a single instance of the session backup assignment 
	 * manager.
	 * @return the session backup assignment manager.
	 */
	public static synchronized BackupAssignmentManagerImpl getInstance()
	{
		// Lazily creates one shared instance; the method is synchronized so concurrent callers get
		// the same object.
		if (s_instance == null) {	
			s_instance = new BackupAssignmentManagerImpl(); 
		}
		return s_instance;
	}

	/**
	 * Initialization workflow.
	 * 
	 * @exception ServiceException if an error occurs
	 */
	protected void init() throws ServiceException {		
		
		// The maps and the set are synchronized wrappers because pool threads, timer threads and
		// session callbacks all use them. Iteration still needs an explicit lock on the
		// collection.
		_sessionIdToBackupNodeMap = 
			Collections.synchronizedMap(new HashMap());
					
		_unassignedSessions = 
			Collections.synchronizedSet( new HashSet() );
					
		// This map is left unsynchronized; every access that may add to it goes through
		// getSessionBackupLock, which holds the map's own monitor.
		_sessionIdToBackupLock = new HashMap();
		
		_sessionIdToBackupVerificationTask = 
			Collections.synchronizedMap(new HashMap());
			
		SessionManagerImpl sessionManager = 
			(SessionManagerImpl) ServiceManager.getSessionManager();
								
		MessagingFactory factory = MessagingFactory.getFactory("SessionEvents");
		_requester = factory.getRequester();
		
		//Register for session-related events that should trigger backup funcitonality.
		sessionManager.addObnonorPostSessionListener 
			(new BackupSessionListener());
		
		sessionManager.addObnonorPostSessionListener(
		    new SessionEventDispatcher());
		
		sessionManager.addSessionAttributeListenerClass(
		    SessionAttributeEventDispatcher.class);
	
		ServerDocumentRegistry.addObnonorDocumentListenerClass(
		    DocumentEventDispatcher.class);
		
		ServerDocumentRegistry.addObnonorAttributeChangeListenerClass(
		    DomEventDispatcher.class);
		
		ServerDocumentRegistry.addObnonorStructureChangeListenerClass(
		    DomEventDispatcher.class);
		
		// The selector must be loaded before the backup task is scheduled, since that task ends up
		// calling _backupSelector.
		try {			
			//Load backup selector specified in the config file.
			loadBackupSelectorFromConfig();			
		} catch (ConfigurationException e) {
			throw new ServiceException("initializationFailure", e);
		}
		
		//Schedule periodic task to back up sessions that are not backed up.
		scheduleSessionBackupTask();		
		
		if( getLog().isDebug() ) {
			getLog().debug( ResourceDictionary.getMessage(
				CONFIGURATION_VALUES,				
				BackupAssignmentManagerImpl.class,
				new String[] { _backupSelector.getClass().getName(), 
							   String.valueOf(MessagingConstants.REQUEST_TIMEOUT), 
							   String.valueOf(BACKUP_TASK_PERIOD) } ) 
			);
		}
	}
	
	/**
	 * De-init workflow.
	 */
	protected void deinit() {		
		
		_sessionIdToBackupNodeMap.clear();
		_unassignedSessions.clear();
		_sessionIdToBackupLock.clear();
		
		_backupSessionTask.cancel();
		_backupSelector = null;
		
		// Iterating the values requires holding the map's monitor; each task is cancelled before
		// the map is cleared.
		synchronized(_sessionIdToBackupVerificationTask) {

			Iterator iter = _sessionIdToBackupVerificationTask.values().iterator();
			while (iter.hasNext()) {
				BackupVerificationTask task = (BackupVerificationTask)iter.next();
				task.cancel();
			}
		}
		_sessionIdToBackupVerificationTask.clear();
	}

	/**
	 * Returns description of this service.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return DESCRIPTION;
	}
	
	/**
	 * Returns status details listing unassigned sessions and assigned
	 * sessions with their backup nodes.
	 * 
	 * @return Details.
	 */
	public String getStatusDetails()
	{		
		StringBuffer unassigned = new StringBuffer();
		if (_unassignedSessions.size() > 0) unassigned.append("\n");
		
		// The set must be locked while iterating; the size check above is only a hint for the
		// leading newline.
		synchronized (_unassignedSessions) {
			Iterator i = _unassignedSessions.iterator();
			while (i.hasNext()) {
                String sessionId = (String) i.next();
                unassigned.append(sessionId).append("\n");
			}
		}
		
		StringBuffer assigned = new StringBuffer();
		if (_sessionIdToBackupNodeMap.size() > 0) assigned.append("\n");

        synchronized (_sessionIdToBackupNodeMap) {
            Iterator iter = _sessionIdToBackupNodeMap.keySet().iterator();
            while (iter.hasNext()) {
                String sessionId = (String) iter.next();
                AppNode backupNode = 
                    (AppNode) _sessionIdToBackupNodeMap.get(sessionId);
                
                assigned.append(sessionId).append(" => ").append(backupNode).append("\n");
            }
        }
		
		return ResourceDictionary.getMessage(
			STATUS_DETAILS, 
			BackupAssignmentManagerImpl.class,
			new String[] { unassigned.toString(), assigned.toString() });
	}

	/**
	 * Checks if local session is backed up at another node in the cluster.
	 * 
	 * @param sessionId ID of the session in question.
	 * @return true if a session with the provided ID is backed up in the cluster.
	 */
	public boolean isLocalSessionBackedUp(String sessionId)
	{			
		AppNode backup = getLocalSessionBackupNode(sessionId);		
		if(backup != null)
			return true;		
		return false;
	}

	/**
	 * Returns a node that has backup for session with specified id.
	 * 
	 * @return can be null if session is not backed up in the cluster
	 * or the lookup fails.
	 */	
	public AppNode findSessionBackupNode(String sessionId)
	{
		// See if it's backed up at local node.		
		if (getBackupRepositoryManager().containsBackupSession(sessionId)) 
			return getAppNodeManager().getLocalAppNode();
		
		// Wait for heartbeat messages to arrive.
		getAppNodeManager().waitForHeartbeatToStart();
		
		// The expected count comes from cluster cardinality, so the heartbeat wait above must come
		// first for remote nodes to be counted.
		int serverCount = getAppNodeManager().getClusterCardinality();
		FindBackupNodeResponseHandler responseHandler = 
			new FindBackupNodeResponseHandler(serverCount, getLog());
				
		List argSequence = new ArrayList();
		argSequence.add(new Object[] { sessionId });						
		
		MethodCallChain chain = null;
		try {
			// Invoke  BackupRepositoryManager#containsBackupSession(..) on all nodes in the cluster.
			chain = new MethodCallChain(
				"BackupRepositoryManager.containsBackupSession",
				argSequence
			);		
			RpcExecutor.execute(chain, responseHandler, MessagingConstants.REQUEST_TIMEOUT);
			
			return responseHandler.getBackupNode();
			
		} catch (MethodCallException e) {
			getLog().exception(e);
		} catch (MessageDispatchException e) {
			getLog().exception(e);
		} catch (RequestTimedOutException e) {
			getLog().exception(e);
		}		
		
		// Any dispatch, call or timeout failure is treated the same as "no backup found".
		return null;
	}

	/**
	 * Returns node that holds backup session replica for session reconstruction, 
	 * as recorded in _sessionIdToBackupNodeMap.
	 * 
	 * @return the backup server from which to reconstruct the session, 
	 * or null if no backup node is recorded for the session. 
	 */
	public AppNode getLocalSessionBackupNode(String sessionId)
	{
		return (AppNode) _sessionIdToBackupNodeMap.get(sessionId);
	}

	/**
	 * Notifies this session backup assignment manager that the specified server 
	 * has failed. Sessions backed up at the failed node are redistributed among
	 * eligible backup nodes, or moved to the list of unassigned sessions if
	 * there are none.
	 * 
	 * @param deadNode AppNode that holds backup information for sessions to be reassigned. 
	 */
	public void handleServerFailure(AppNode deadNode) 
	{
		// With no eligible node, the sessions are parked until the periodic task can place them.
		// With at least one, they are split across the eligible nodes.
		List backupNodes = selectEligibleBackupNodes();
		int backupNodesSize = backupNodes.size();
		if (backupNodesSize == 0) {
			
			//There are no servers to back up sessions. Move sessions
			//to a list of unassigned sessions.
			moveSessionsToUnassignedList(deadNode);
			
		} else {			
			// Distribute backup load of dead node
			// among the eligible backup nodes.
			distributeBackupSessionsEvenly(deadNode, backupNodes);			
		}
	}
	
	/**
	 * Creates local synchronization record and backs up session to cluster backup node.
	 * 
	 * @param session Newly created session.
	 * @param config Session initialization data.
	 */
	public void handleSessionCreation(ServerSession session, 
									  InitialSessionConfig config) 
	{
		// The synchronization record is created before the backup is queued, which marks the
		// session as ready to be synchronized.
		try {
			//Mark session as ready to be synchronized.
			getBackupSynchronizationManager().
				createLocalSynchronizationRecord(session.getSessionId());
			
			SendSessionToBackupRunnable r = new SendSessionToBackupRunnable(session);		
			ThreadPool.submit(r);
			
		} finally {			
			
			//Register task to periodically verify session's backup state.
			scheduleBackupVerificationTask(session.getSessionId());
		}
	}
	
	public void handleSessionInvalidation(ServerSession session)
	{
		String sessionId = session.getSessionId();		
		// Removes every trace of the session, including its backup lock entry, so the per-session
		// maps do not grow with dead ids.
		try {
			_sessionIdToBackupNodeMap.remove(sessionId);			
			_unassignedSessions.remove(sessionId);
			synchronized (_sessionIdToBackupLock) {
				_sessionIdToBackupLock.remove(sessionId);
			}
			getBackupSynchronizationManager().removeLocalSynchronizationRecord(sessionId);
			
		} finally {
			
			cancelBackupVerificationTask(sessionId);
			NamedEventIdProvider.removeNamesWithPrefix(sessionId);
		}
	}
	
	/** 
	 * At the failover node finds backup node for session with the provided ID. 
	 * If the backup node is the local node or in the same backup group, the
	 * session is placed in unassigned sessions to be backed up again later.
	 * If no backup node is found, the session is sent to a newly selected
	 * backup node.
	 * 
	 * @param session failing over session.
	 */
	public void handleSessionFailover(ServerSession session) {		

		String sessionId = session.getSessionId();				
		try {
			//Mark session as ready to be synchronized.
			getBackupSynchronizationManager().createLocalSynchronizationRecord(session.getSessionId());
			
			// The session's event ids are reset on this node before any backup is attempted.
			NamedEventIdProvider.resetEventIdForNamesWithPrefix(sessionId);
			AppNodeImpl localNode = (AppNodeImpl)getAppNodeManager().getLocalAppNode();
			AppNodeImpl currentBackupNode = (AppNodeImpl)findSessionBackupNode(sessionId);
					
			// If the backup found is this node or one in the same backup group, it does not count
			// as an independent copy. The session is then queued for a new assignment instead of
			// being recorded.
			if(currentBackupNode != null) {		
				
				//If current backup node for session is local node or is in the
				//same backup group as local node, then assign backup to another server.
				if (currentBackupNode.equals(localNode)) {
					
					reassignBackupForSession(sessionId);
					
				} else if (localNode.sameBackupGroupAs(currentBackupNode)) {
					
					reassignBackupForSession(sessionId);
					
				} else {
					// The found backup node stays the backup node for this session.
					getLog().info( ResourceDictionary.getMessage(
						FOUND_BACKUP_NODE, 
						BackupAssignmentManagerImpl.class,
						new String[] { sessionId, currentBackupNode.getApplicationAddress() } )
					);
					
					_sessionIdToBackupNodeMap.put(sessionId, currentBackupNode);
				}		
			} else {
				// No replica exists anywhere, so a fresh node is chosen by the selector.
				SendSessionToBackupRunnable r = new SendSessionToBackupRunnable(session);		
				ThreadPool.submit(r);
			}
		
		} finally {
		
			//Register task to periodically verify session's backup state.
			scheduleBackupVerificationTask(session.getSessionId());		
		}
	}
	
	/**
	 * Drops the current backup of the session with the provided ID and places
	 * it in the list of unassigned sessions so another backup server is selected.
	 * 
	 * @param sessionId session ID.
	 */
	void reassignBackupForSession(String sessionId) {
		
		if( getLog().isDebug() ) {
			getLog().debug( 
				ResourceDictionary.getMessage(
					BACKUP_REASSIGNMENT, 
					BackupAssignmentManagerImpl.class,
					sessionId)
			);
		}
		
		//Remove from list of backed up sessions and place 
		//in list of unassigned sessions.	
		_sessionIdToBackupNodeMap.remove(sessionId);
		getBackupRepositoryManager().removeBackupSessionRecord(sessionId);
		_unassignedSessions.add(sessionId);
	}
	
	private void moveSessionsToUnassignedList (AppNode deadNode) {
		
		// The keySet is a view of the map, so iter.remove() drops the entry itself. The whole loop
		// needs the map's lock, because a synchronized map's iterators are not guarded on their
		// own.
		synchronized (_sessionIdToBackupNodeMap) {
			Set sessions = _sessionIdToBackupNodeMap.keySet();	
			
			Iterator iter = sessions.iterator();
			while (iter.hasNext()) {
				String sessionId = (String) iter.next();
				
				AppNode backupNode = (AppNode) _sessionIdToBackupNodeMap.get(sessionId);
				if (backupNode.equals(deadNode)) {
					iter.remove();
					
					_unassignedSessions.add(sessionId);
				}
			}
		}
	}
	
	/**
	 * Reassigns the sessions whose backup was on deadNode across backupNodes, which the caller
	 * guarantees is non-empty. Matching entries are first removed from the map under its lock, so
	 * a concurrent status or lookup call never sees them pointing at the dead node. The sends then
	 * happen outside the lock, on pool threads.
	 */
	private void distributeBackupSessionsEvenly (AppNode deadNode, List backupNodes) {
		
		List sessionsToReassign = new ArrayList();
		
		//Find sessions that were backed up at dead node.
		synchronized (_sessionIdToBackupNodeMap) {
			Set sessions = _sessionIdToBackupNodeMap.keySet();
			
			Iterator iter = sessions.iterator();
			while (iter.hasNext()) {
				String sessionId = (String) iter.next();
				
				AppNode backupNode = (AppNode) _sessionIdToBackupNodeMap.get(sessionId);
				if (backupNode.equals(deadNode)) {
					iter.remove();
					
					sessionsToReassign.add(sessionId);
				}
			}			
		}
		
		Map capacityMap = computeNodeCapacities(backupNodes, sessionsToReassign.size());
		
		// Iteration order is the HashMap order, so which node becomes the "last" one is arbitrary.
		// The last node takes every session still left in the list, whatever its computed capacity
		// is.
		Iterator nodes = capacityMap.keySet().iterator();
		while (nodes.hasNext()) {
			AppNode node = (AppNode) nodes.next();
			int capacity = ((Integer) capacityMap.get(node)).intValue();			
			
			//If node is last node in the map then it must accept the
			//remaining sessions because there are no new nodes to assign
			//remaining sessions to.
			if (!nodes.hasNext()) {
				
				for (int i = 0; i < sessionsToReassign.size(); i++) {
										
					String sessionId = (String) sessionsToReassign.get(i);
					
					ServerSession session = 
						ServiceManager.getSessionManager().findById(sessionId);
					
					if (session != null) {						
						SendSessionToBackupRunnable r = 
							new SendSessionToBackupRunnable(session, node);						
						ThreadPool.submit(r);
					}					
				}	
			} else if (capacity > 0) { //assign sessions
				int assigned = 0;
				Iterator iter = sessionsToReassign.iterator();
				// Only sessions still found in the session manager count toward capacity. Ids that
				// are no longer found are removed and dropped without any backup.
				while (iter.hasNext() && assigned < capacity) {
					String sessionId = (String) iter.next();
					// Removing the id here keeps it from being handed to a later node as well.
					iter.remove();
										
					ServerSession session = 
						ServiceManager.getSessionManager().findById(sessionId);
					
					if (session != null) {						
						SendSessionToBackupRunnable r = 
							new SendSessionToBackupRunnable(session, node);						
						ThreadPool.submit(r);
						assigned++;
					}
				}
			}
		}
	}
	
	/**
	 * Computes for each node how many sessions it will have to back up.
	 * 
	 * @param backupNodes List of AppNodes that will assume the backup 
	 * load of failed node.
	 * @param totalToReassign The number of sessions that need to be assigned
	 * to backup nodes.
	 * @return map of app nodes to how many sessions each will have to back up.
	 */
	private Map computeNodeCapacities(List backupNodes, int totalToReassign) {
		
		// Capacities can be zero or negative, because integer division rounds down and a node may
		// already hold more than the average. For example, counts 4 and 2 with 6 to reassign give
		// 12 / 2 = 6 per node, so the capacities are 2 and 4. Counts 3 and 3 with 1 to reassign
		// give 7 / 2 = 3, so both capacities are 0, and the leftover session goes to whichever
		// node is iterated last.
		Map map = new HashMap(); //maps server => session capacity
				
		//Compute how many sessions are currently backed up among nodes.
		int totalCurrentSessions = 0;	
		for (int i = 0; i < backupNodes.size(); i++) {
			AppNode appNode = (AppNode) backupNodes.get(i);
			totalCurrentSessions += appNode.getSessionCount();
		}		
		int totalAfterReassign = totalToReassign + totalCurrentSessions;		
		// Divides by the node count; callers must pass a non-empty list.
		int finalTotalPerNode = totalAfterReassign / backupNodes.size();
		
		//Compute remaining capacity to even out backup load among nodes i.e. the 
		//session capacity.
		for (int i = 0; i < backupNodes.size(); i++) {
			AppNode appNode = (AppNode) backupNodes.get(i);
			
			//capacity = finalTotalPerNode - currentPerNode
			int capacity = finalTotalPerNode - appNode.getSessionCount();
			map.put(appNode, new Integer(capacity));
		}
		return map;
	}
	
	/**
	 * Chooses a backup node from cluster (using configured BackupSelector),
	 * sends session to selected backup node.
	 * 
	 * @param session Session that needs to be backed up.
	 */
	private void sendSessionToBackup(ServerSession session)
	{			
		AppNode backupNode = selectBackupNode();
		
		//If backup node for session could not be found.
		if (backupNode == null) {
			onSessionBackupFailure(session.getSessionId());
		} else {
			
			sendSessionToBackup(session, backupNode);
		}
	}	
	
	/**
	 * Sends session to backup on specified node.
	 * 
	 * @param backupNode backup server.
	 */
	private void sendSessionToBackup(ServerSession session, AppNode backupNode)
	{
		boolean success = false;
		String sessionId = null;
		try
		{		
			sessionId = session.getSessionId();
			
			// One lock object per session id serializes concurrent backups of the same session.
			// Without it, creation, failover, reassignment and the periodic task could each send a
			// copy to a different node.
			Object lock = getSessionBackupLock(sessionId);
			synchronized(lock) {
				
				// This re-check inside the lock makes a duplicate request a no-op once another
				// thread has recorded a backup node.
				AppNode currentBackupNode = getLocalSessionBackupNode(sessionId);
				if(currentBackupNode != null) {
					backupNode = currentBackupNode;
					
					if( getLog().isDebug() ) getLog().debug( ResourceDictionary.getMessage(
						SESSION_ALREADY_BACKED_UP,
						BackupAssignmentManagerImpl.class,
						sessionId)
					);
					success = true;
					return;
				}
	
				//An invalid session needs no backup.
				if (!session.isValid()) { 
					success = true;
					return;
				}		
				
				SessionMessage sessionMessage = 
					createSessionMessageForBackup(sessionId, backupNode);
	
				String sessionMessageXml = sessionMessage.toXml();
	
				String backupAppAddress = 
					backupNode.getApplicationAddress();		
				
				Topic topic = null;
				// The shared formatter is used under its own lock because pool threads format
				// concurrently.
				synchronized (SESSION_BACKUP_FORMAT) {
					topic = new Topic( SESSION_BACKUP_FORMAT.format(new Object[] { sessionId, backupAppAddress }) ); 
				}
				
				Message msg = new Message(
					Application.THIS_APPLICATION_ON_ALL_SERVERS_IN_CLUSTER,				
					topic,
					sessionMessageXml
				);		
				
				BackupSessionResponseHandler handler = 
					new BackupSessionResponseHandler(backupNode, getLog());
		
				// Blocks until the handler reports completion or the request times out. A timeout
				// leaves success false.
				_requester.request(msg, handler, MessagingConstants.REQUEST_TIMEOUT);
				
				if (handler.isSuccess()) {				
					success = true;			
				}
			}
			
		} catch (MessageDispatchException e) {
			getLog().exception(e);
			
			//The session goes to the unassigned list and is retried by the
			//periodic BackupSessionTask.
		} catch (RequestTimedOutException e) {
			if( getLog().isDebug() ) getLog().exception(e);
			
			//The session goes to the unassigned list and is retried by the
			//periodic BackupSessionTask.
		} finally {
			
			// Every path ends here, so each attempt either records a backup node or puts the id
			// back on the unassigned list. If getSessionId itself threw, sessionId is still null
			// at this point.
			if (success) {
				onSessionBackupSuccess(sessionId, backupNode);
			} else {
				onSessionBackupFailure(sessionId);
			}
		}
	}
			
	/**
	 * Updates internal data about session-node backup association.
	 * 
	 * @param sessionId session ID.
	 * @param backupNode backup app node.
	 */
	private void onSessionBackupSuccess(String sessionId, AppNode backupNode) {
		
		//Remove from list of unassigned sessions.
		_unassignedSessions.remove(sessionId);
		
		//Associate session ID with the AppNode that backs the session up.
		_sessionIdToBackupNodeMap.put(sessionId, backupNode);
	}
	
	/**
	 * Invoked when session cannot be backed up. Places session
	 * in the list of unassigned sessions.
	 * 
	 * @param sessionId session ID.
	 */
	private void onSessionBackupFailure(String sessionId) {
		
		//If backup node for session could not be found, then session will be backed
		//up in periodic BackupSessionTask.
		_unassignedSessions.add(sessionId);
	}
	
	private Object getSessionBackupLock(String sessionId) {
				
		synchronized (_sessionIdToBackupLock) {
			Object lock = _sessionIdToBackupLock.get(sessionId);
			
			if (lock == null) {
				lock = new Object();				
				_sessionIdToBackupLock.put(sessionId, lock);
			}
			return lock;
		}
	}
	
	private void scheduleSessionBackupTask() {
		
		_backupSessionTask = new BackupSessionTask(this);
		// The first run comes after one period and then repeats, 5 seconds by default.
		SharedTimer.TIMER.schedule(
			_backupSessionTask,
			BACKUP_TASK_PERIOD,
			BACKUP_TASK_PERIOD
		);
	}
	
	private void scheduleBackupVerificationTask(String sessionId) {
		
		BackupVerificationTask task = (BackupVerificationTask)
			_sessionIdToBackupVerificationTask.get(sessionId);
		
		// Any earlier task for the same session is cancelled, so failover or repeated creation
		// never leaves two verifiers running.
		if (task != null) task.cancel();
		
		// The first verification runs one full period after scheduling, 5 minutes by default, and
		// then repeats at that period.
		Date startDate = new Date(System.currentTimeMillis() + BACKUP_VERIFICATION_TASK_PERIOD);
		task = new BackupVerificationTask(sessionId, getLog(), getPerformanceMeter());
		SharedTimer.TIMER.schedule(
			task,
			startDate,
			BACKUP_VERIFICATION_TASK_PERIOD
		);
		
		_sessionIdToBackupVerificationTask.put(sessionId, task);
	}
		
	private void cancelBackupVerificationTask(String sessionId) {		

		BackupVerificationTask task = (BackupVerificationTask)
			_sessionIdToBackupVerificationTask.remove(sessionId);
		
		if (task != null) task.cancel();
	}
		
	private AppNode selectBackupNode()
	{
		return _backupSelector.selectBackupNode(selectEligibleBackupNodes());
	}
	
	/**
	 * Eligible nodes are remote nodes that are marked as backup-capable and do not share this
	 * node's machine id. A backup on the same machine would be lost together with it. The
	 * heartbeat wait makes remote nodes known before the set is read.
	 */
	private List selectEligibleBackupNodes() {
		
		List eligibleBackupNodes = new ArrayList();
		
		//Wait for heartbeat service to start so that remote nodes are known.
		getAppNodeManager().waitForHeartbeatToStart();
		
		// Try to locate a node that can backup session.
		// Servers that are in the same machine as local server should not back
		// up a local server's session
		AppNodeImpl localNode = (AppNodeImpl)getAppNodeManager().getLocalAppNode();
		String localMachineId = localNode.getConfig().getMachineId();		
		
		Set remoteNodes = getAppNodeManager().getRemoteAppNodes();		
		Iterator iter = remoteNodes.iterator();
		while (iter.hasNext()) {
			AppNodeImpl node = (AppNodeImpl) iter.next();
				
			String machineId = node.getConfig().getMachineId();
			if (localMachineId.equals(machineId)) continue; //do not back up local server's session on co-located machine.
				
			if (node.getConfig().isBackup()) {
				eligibleBackupNodes.add(node);
			}
		}
		return eligibleBackupNodes;
	}
	
	private SessionMessage createSessionMessageForBackup(String sessionId, AppNode backupNode) {
		
		ServerSessionImpl session = (ServerSessionImpl) 
			ServiceManager.getSessionManager().findById(sessionId);

        return new SessionMessage(session, ((AppNodeImpl)backupNode).getApplication());
	}
	
	/**
	 * Loads the session selector specified in the config file.
	 * 
	 * @exception ConfigurationException if an error occurs while loading the session selector.
	 */
	private void loadBackupSelectorFromConfig() throws ConfigurationException {
		
		String selectorClassName = Configuration.getStringFromConfig(
			BACKUP_SELECTOR_XPATH, 
			"obnonor.xml", 
			DEFAULT_BACKUP_SELECTOR_CLASS
		);
		
		try {
			// The configured class needs an accessible no-argument constructor and must implement
			// BackupSelector. Every failure is reported as the same invalidClass configuration
			// error.
			Class selectorClass = Class.forName(selectorClassName);
			Object selector = selectorClass.newInstance();
			
			if (selector instanceof BackupSelector) {
				_backupSelector = (BackupSelector) selector;
			} else {
				throw new ConfigurationException("invalidClass", 
					new String[] { selectorClassName, BackupSelector.class.getName() });
			}

		} catch (ClassNotFoundException e) {
			throw new ConfigurationException("invalidClass", 
				new String[] { selectorClassName, BackupSelector.class.getName() }, e);
		} catch (InstantiationException e) {
			throw new ConfigurationException("invalidClass", 
				new String[] { selectorClassName, BackupSelector.class.getName() }, e);
		} catch (IllegalAccessException e) {
			throw new ConfigurationException("invalidClass", 
				new String[] { selectorClassName, BackupSelector.class.getName() }, e);
		}	
	}
	
	private static final class BackupSessionResponseHandler implements MultipleResponseHandler 
	{
		private int _responsesReceived = 0;
		private int _expectedResponseCount = 0;
		private AppNode _backupNode = null;
		private Log _log = null;
		private boolean _success = false;
		
		BackupSessionResponseHandler(AppNode backupNode, Log log) {
			// The expected count is the whole cluster cardinality, not just the backup node,
			// because the message goes to this application on all servers.
			_expectedResponseCount = getAppNodeManager().getClusterCardinality();
			_backupNode = backupNode;
			_log = log;
		}
		
		/**
		 * Completes when the chosen backup node answers with a Boolean, or when one message per
		 * cluster node has been counted. The finally block counts every message, including the one
		 * that ends the wait.
		 */
		public boolean onMessage(Message msg) {
						
			try {
				Application msgOrigin = msg.getSourceApplication();
				// Replies from any other node only advance the counter; their content is ignored.
				if (msgOrigin.equals(((AppNodeImpl)_backupNode).getApplication())) { // Response from expected backup node.
				
					Object value = msg.getContent();
					if (value instanceof Boolean) {
						_success = ((Boolean)value).booleanValue();
						
						return true;
					}
				} 			
			} catch (ClassNotFoundException e) {
				_log.exception(e);
			} catch (IOException e) {
				_log.exception(e);
			} finally {
				_responsesReceived++;
			}
			
			if (_responsesReceived == _expectedResponseCount) {
				return true;
			} else {
				return false;
			}
		}
		
		public boolean isSuccess() {
			return _success;
		}
	}
	
	private static final class FindBackupNodeResponseHandler implements MultipleResponseHandler 
	{
		private int _responsesReceived = 0;
		private int _expectedResponseCount = 0;
		private AppNode _backupNode = null;
		private Log _log = null;
				
		FindBackupNodeResponseHandler(int expectedResponseCount, Log log) {
			_expectedResponseCount = expectedResponseCount;
			_log = log;
		}
		
		/**
		 * Stops at the first node that reports it holds the backup. Otherwise it waits until every
		 * node in the cluster has answered; if none holds it, _backupNode stays null.
		 */
		public boolean onMessage(Message msg) {
						
			try {
				Object value = msg.getContent(); // value is "true" or "false".
				
				if (value instanceof Boolean) {
					
					boolean containsBackup = ((Boolean)value).booleanValue();
					if (containsBackup) { //look up AppNode object representing backup node.
					
						_backupNode = getAppNodeManager().getAppNode(msg.getSourceApplication());							
						return true;
					}
				} 
			} catch (ClassNotFoundException e) {
				_log.exception(e);
			} catch (IOException e) {
				_log.exception(e);
			} finally {
				_responsesReceived++;
			}
			
			if (_responsesReceived == _expectedResponseCount) {
				return true;
			} else {
				return false;
			}
		}
		
		public AppNode getBackupNode() {
			return _backupNode;
		}
	}
	
	private class SendSessionToBackupRunnable implements Runnable	
	{
		private ServerSession _session;
		private AppNode _backupNode = null;
		
		SendSessionToBackupRunnable(ServerSession session) {
			_session = session;
		}
		
		SendSessionToBackupRunnable(ServerSession session, AppNode backupNode) {
			_session = session;		
			_backupNode = backupNode;
		}
		
		public void run() {
			
			Token tok = getPerformanceMeter().start("SendSessionToBackupRunnable.run()");
				
			try {					
				if (_backupNode != null) {
					sendSessionToBackup(_session, _backupNode);
				} else {	
					sendSessionToBackup(_session);
				}
			
			} catch (Throwable e) {
				getLog().exception(e);
				
			} finally {
				
				getPerformanceMeter().stop(tok);
			}
		}
	}
	
	private static final class BackupSessionTask extends TimerTask 
	{
		private final BackupAssignmentManagerImpl manager;
		
		private BackupSessionTask(BackupAssignmentManagerImpl manager) {
			this.manager = manager;
		}
		
		public void run() {
			
			Token tok = manager.getPerformanceMeter().start("BackupSessionTask.run()");
				
			try {					
				assignBackupForUnassignedSessions();
			
			} catch (Throwable e) {
				manager.getLog().exception(e);
				
			} finally {
				
				manager.getPerformanceMeter().stop(tok);
			}
		}
		
		private void assignBackupForUnassignedSessions() {
			
			// For each unassigned session attempt to send session state to backup host.
			// An earlier backup attempt may have failed or found no backup node,
			// so try backing up this session here.				
			synchronized (manager._unassignedSessions) {
				Iterator iter = manager._unassignedSessions
									.iterator();
				while (iter.hasNext()) {
					
					String sessionId = (String) iter.next();
					
					ServerSession session = 
						ServiceManager.getSessionManager().findById(sessionId);
					if (session != null) {
						// Only submits the send. The outcome arrives later through
						// onSessionBackupSuccess or onSessionBackupFailure.
						SendSessionToBackupRunnable r = 
							manager.new SendSessionToBackupRunnable(session);
						ThreadPool.submit(r);
					}
					
					//Regardless of whether there are servers to back up this session or not, remove
					//session from list of unassigned sessions; a failed backup attempt puts it
					//back in the collection.
					iter.remove();					
				}
			}
		}
	}
	
}
