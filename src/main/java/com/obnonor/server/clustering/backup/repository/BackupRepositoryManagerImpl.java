package com.obnonor.server.clustering.backup.repository;

import com.obnonor.common.util.Configuration;
import com.obnonor.common.util.SharedTimer;
import com.obnonor.server.clustering.appnode.AppNodeManager;
import com.obnonor.server.clustering.backup.sync.BackupSynchronizationManager;
import com.obnonor.server.clustering.util.RpcExecutor;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.MessagingFactory;
import com.obnonor.server.messaging.MultipleResponseHandler;
import com.obnonor.server.messaging.Receiver;
import com.obnonor.server.messaging.RequestTimedOutException;
import com.obnonor.server.messaging.Responder;
import com.obnonor.server.messaging.Subscriber;
import com.obnonor.server.services.ServiceException;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.SessionConstants;
import com.obnonor.server.util.MethodCallChain;
import com.obnonor.server.util.MethodCallException;
import com.obnonor.server.util.Token;
import com.obnonor.server.xml.events.DocumentConstants;
import com.obnonor.util.Log;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.ParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of <code>BackupRepositoryManager</code>. Provides basic support
 * for local logic as well as clustered requests.
 */
public class BackupRepositoryManagerImpl extends ServiceImpl
        implements BackupRepositoryManager, SessionConstants, DocumentConstants {

    private static final String DESCRIPTION = ResourceDictionary.getMessage(
            "description", BackupRepositoryManagerImpl.class);

    private static final String STATUS_DETAILS = "statusDetails";

    private static final String FIND_BACKUP_SESSION_TIMEOUT = "findBackupSessionTimeout";

    private static final String CONFIGURATION_VALUES = "configValues";

    private static final String BACKUP_REPOSITORY_MANAGER_XPATH =
            "/server/clustering/backup-repository-manager";

    private static final String BACKUP_CLEANUP_PERIOD_XPATH =
            "/server/clustering/backup-repository-manager/backup-cleanup-period";

    private static final String BACKUP_STORE_CLASS_XPATH =
            "/server/clustering/backup-repository-manager/backup-store/@class";

    private static final String DEFAULT_BACKUP_STORE_CLASS =
            "com.obnonor.server.clustering.backup.repository.InMemoryBackupStore";

    /**
     * Five minutes expressed in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long DEFAULT_BACKUP_CLEANUP_TASK_PERIOD = 5 * 60 * 1000; //ms

    /**
     * Read once when the class loads, so a configuration change takes effect only after a restart.
     * The value serves as both the initial delay and the repeat period of the cleanup task.
     */
    private static final long BACKUP_CLEANUP_TASK_PERIOD = Configuration.getInterval(
            BACKUP_CLEANUP_PERIOD_XPATH, "obnonor.xml", DEFAULT_BACKUP_CLEANUP_TASK_PERIOD);

    //Init statics
    private static BackupRepositoryManagerImpl s_instance = null;

    /** Instance of BackupSynchronizationManager **/
    private static BackupSynchronizationManager s_syncManager = null;

    /** Instance of AppNodeManager **/
    private static AppNodeManager s_appNodeManager = null;

    /** Repository of backup sessions **/
    private BackupStore _backupStore = null;

    /** Backup Cleanup Task **/
    private BackupRepositoryCleanupTask _backupCleanupTask = null;

    /** Event receiver for all backup sessions */
    private Receiver _sessionEventsReceiver = null;

    /** Event receiver for all backup session attributes */
    private Receiver _sessionAttributeEventsReceiver = null;

    /** Event receiver for all backup documents */
    private Receiver _documentEventsReceiver = null;

    /** Responder for backup session requests */
    private Responder _backupSessionResponder = null;


    //Lazy load
    private static BackupSynchronizationManager getBackupSynchronizationManager() {
        // The check and the assignment are not synchronized, so two threads may both look up the
        // service. Both get the service registered for the interface, so the second write only
        // replaces the cached reference.
        if (s_syncManager == null) {
            //Get this service from the ServiceManager and cache it.
            s_syncManager = (BackupSynchronizationManager) ServiceManager.getServiceByInterface(
                    BackupSynchronizationManager.class);

        }
        return s_syncManager;
    }

    //Lazy load
    private static AppNodeManager getAppNodeManager() {
        if (s_appNodeManager == null) {
            //Get this service from the ServiceManager and cache it.
            s_appNodeManager = (AppNodeManager) ServiceManager.getServiceByInterface(
                    AppNodeManager.class);
        }
        return s_appNodeManager;
    }



    /**
     * Private so that instances come only from getInstance().
     */
    private BackupRepositoryManagerImpl() {
        super();
    }

    /**
     * Get singleton instance.
     */
    public static BackupRepositoryManagerImpl getInstance() {
        // This is not synchronized. If two threads make the first call at the same time, each can
        // build its own instance, and only the last one stays in s_instance.
        if (s_instance == null) {
            s_instance = new BackupRepositoryManagerImpl();
        }
        return s_instance;
    }

    /**
     * Override from ServiceImpl
     */
    protected void init() throws ServiceException {

        // The store must exist before subscribers and the cleanup task are set up, because they
        // read and change it. If the configured class cannot be loaded, ServiceException aborts
        // init before any receiver is wired.
        _backupStore = getBackupStoreFromConfig();

        //Get the messaging factories / receivers and subscribe handlers
        MessagingFactory sessionEventsFactory =
                MessagingFactory.getFactory("SessionEvents");
        // This receiver is fetched here but gets subscribers only per session, in
        // createSubscribersForSession.
        MessagingFactory sessionAttributeEventsFactory =
                MessagingFactory.getFactory("SessionAttributeEvents");
        MessagingFactory documentEventsFactory =
                MessagingFactory.getFactory("DocumentEvents");

        _sessionEventsReceiver = sessionEventsFactory.getReceiver();
        _sessionAttributeEventsReceiver = sessionAttributeEventsFactory.getReceiver();
        _documentEventsReceiver = documentEventsFactory.getReceiver();

        //Register receiver for incoming session events
        _sessionEventsReceiver.addSubscriber(new SessionEventSubscriber());

        //Create Responder for answering backup session requests
        _backupSessionResponder =
                sessionEventsFactory.getResponder(
                        new BackupSessionRequestHandler(
                                getPerformanceMeter(), getLog()));

        //Start the task that clears unused backup sessions using BACKUP_CLEANUP_TASK_PERIOD
        scheduleBackupCleanupTask();

        // The guard avoids building the message array when debug logging is off.
        if (getLog().isDebug()) {
            getLog().debug(
                    ResourceDictionary.getMessage(
                            CONFIGURATION_VALUES,
                            BackupRepositoryManagerImpl.class,
                            new String[] {_backupStore.getClass().getName(),
                                          Long.toString(BACKUP_CLEANUP_TASK_PERIOD)}));
        }
    }

    /**
     * Override from ServiceImpl
     */
    protected void deinit() {
        //Clear sessions
        _backupStore.clear();
        // deinit assumes init completed. If it did not, _backupStore or _backupCleanupTask is null
        // and these calls throw.
        _backupCleanupTask.cancel();
        _sessionEventsReceiver = null;
        _sessionAttributeEventsReceiver = null;
        _documentEventsReceiver = null;
        _backupSessionResponder = null;
    }

    /**
     * Override from ServiceImpl
     */
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Override from ServiceImpl
     */
    public String getStatusDetails() {
        StringBuffer buff = new StringBuffer();
        Set sessions = getBackupSessions();
        // The lock is on the fresh set returned by getBackupSessions, which no other thread can
        // see, so it does not block writers to the store.
        synchronized (sessions) {
            if (sessions.size() > 0) {
                buff.append("\n");
            }
            Iterator i = sessions.iterator();
            while (i.hasNext()) {
                ServerSession session = (ServerSession) i.next();
                buff.append(session.getSessionId()).
                        append(": #attr=").append(session.getAttributeNames().size()).append("\n");
            }
        }
        return ResourceDictionary.getMessage(STATUS_DETAILS,
                BackupRepositoryManagerImpl.class,
                buff.toString());
    }

    /**
     * Override from BackupRepositoryManager. Will return a new HashSet containing the
     * ServerSession objects stored in the repository.
     */
    public Set getBackupSessions() {
        // The Set returned to callers is a new copy. Adding to it or removing from it leaves the
        // store unchanged.
        Token tok = getPerformanceMeter().start("getBackupSessions()");
        try {
            Set backupSessions = new HashSet();
            Set records = _backupStore.getAllRecords();

            // A store may return null for no records. The caller still gets an empty set.
            if (records != null) {
                //Traverse records collection
                synchronized (records) {
                    Iterator iter = records.iterator();
                    while (iter.hasNext()) {
                        BackupSessionRecord rec = (BackupSessionRecord) iter.next();
                        backupSessions.add(rec.getSession());
                    }
                }
            }
            return backupSessions;
        } finally {
            getPerformanceMeter().stop(tok);
        }
    }

    /**
     * Override from BackupRepositoryManager.
     */
    public int getBackupSessionCount() {
        return _backupStore.size();
    }

    /**
     * Override from BackupRepositoryManager.
     */
    public boolean containsBackupSession(String sessionId) {
        return getBackupStore().containsRecord(sessionId);
    }

    /**
     * Override from BackupRepositoryManager.
     */
    public ServerSession findBackupSession(String sessionId) {
        Token tok = getPerformanceMeter().start("findBackupSession()");
        ServerSession session = null;

        // The lookup order is local store, then single-node check, then a cluster RPC. Reordering
        // these would send network requests for sessions that are held locally.
        try {
            //Ensure the appNodeID and cluster cardinality is ready
            getAppNodeManager().waitForHeartbeatToStart();

            //Check local cache first
            BackupSessionRecord rec = getBackupSessionRecord(sessionId);
            if (rec != null) {
                return rec.getSession();
            }

            //Test if we're the only node. If so, return null.
            int serverCount = getAppNodeManager().getClusterCardinality();
            // With a cardinality of 1 no other node could hold the record, so the RPC is skipped.
            if (serverCount == 1) {
                return null;
            }

            //Setup response handler and expected responses
            MultipleResponseHandler responseHandler =
                    new FindBackupSessionResponseHandler(serverCount, getLog());

            //Build method call
            List argSequence = new ArrayList();
            // The RPC argument sequence is a list with one argument array per call in the chain.
            // Here there is one call with one argument, the session id.
            argSequence.add(new Object[] {sessionId});
            MethodCallChain chain =
                    new MethodCallChain(
                            "BackupRepositoryManager.getBackupSessionRecordXml",
                            argSequence);

            //Send the message, then wait for responses
            String sessionRecordXml = (String)
                    RpcExecutor.execute(chain, responseHandler, MessagingConstants.REQUEST_TIMEOUT);

            // A null result means no node answered with a record, or every response was a
            // non-String.
            if (sessionRecordXml != null) {
                //Create record from XML
                BackupSessionRecord sessionRec = new BackupSessionRecord(sessionRecordXml);

                //Return session from record
                session = sessionRec.getSession();
            }
        } catch (MethodCallException e) {
            // Every failure is logged and swallowed, so callers see null, the same as when no
            // backup exists. A timeout is logged only at info level.
            getLog().exception(e);
        } catch (MessageDispatchException e) {
            getLog().exception(e);
        } catch (RequestTimedOutException e) {
            getLog().info(ResourceDictionary.getMessage(FIND_BACKUP_SESSION_TIMEOUT,
                    BackupRepositoryManagerImpl.class,
                    sessionId));
        } catch (ParserException e) {
            getLog().exception(e);
        } finally {
            getPerformanceMeter().stop(tok);
        }

        return session;
    }

    /**
     * Override from BackupRepositoryManager.
     * Builds a Set of ServerSession objects for all local display sessions.
     */
    public Set findBackupsForLocalSessions() {
        Token tok = getPerformanceMeter().start("findBackupsForLocalSessions()");
        try {
            Set backupSessions = new HashSet();
            Set localSessions = ServiceManager.getSessionManager().getAllSessions();

            //Traverse collection of local sessions
            Iterator iter = localSessions.iterator();
            while (iter.hasNext()) {
                ServerSession session = (ServerSession) iter.next();
                String sessionId = session.getSessionId();
                // This can start one cluster RPC per local session, each of which can wait up to
                // the request timeout, so the total time grows with the session count.
                ServerSession backup = findBackupSession(sessionId);
                if (backup != null) {
                    //Add found backup to return list
                    backupSessions.add(backup);
                }
            }
            return backupSessions;
        } finally {
            getPerformanceMeter().stop(tok);
        }
    }

    /**
     * Override from BackupRepositoryManager.
     */
    public void removeBackupSessionRecord(String sessionId) {
        //Lock the backup store to ensure records are not accessed simultaneously
        synchronized (_backupStore) {
            // The store removal, sync-record removal and subscriber removal all happen under the
            // store lock, so a lookup that locks the store never sees them half done.
            Token tok = getPerformanceMeter().start("removeBackupSessionRecord()");
            try {
                // The record may be null if the id is unknown. The sync record is removed anyway,
                // and removeSubscribersForSession ignores null.
                BackupSessionRecord rec = _backupStore.removeRecord(sessionId);
                //Remove sync record
                getBackupSynchronizationManager().removeBackupSynchronizationRecord(sessionId);
                //Remove subscribers for this session
                removeSubscribersForSession(rec);
            } finally {
                getPerformanceMeter().stop(tok);
            }
        }
    }

    /**
     * Override from BackupRepositoryManager.
     */
    public BackupSessionRecord getBackupSessionRecord(String sessionId) {
        return _backupStore.getRecord(sessionId);
    }

    /**
     * Override from BackupRepositoryManager.
     */
    public void addBackupSessionRecord(BackupSessionRecord sessionRec) {
        Token tok = getPerformanceMeter().start("addBackupSessionRecord()");
        try {
            // The sync record is created before the record is stored, and subscribers are added
            // last. This method takes no lock, unlike removeBackupSessionRecord, so a concurrent
            // remove of the same id can interleave.
            String sessionId = sessionRec.getSession().getSessionId();
            //Create a sync record for managing the session lifecycle
            getBackupSynchronizationManager().createBackupSynchronizationRecord(sessionId);
            //Store backup
            getBackupStore().storeRecord(sessionRec);
            //Add subscribers
            createSubscribersForSession(sessionRec);
        } finally {
            getPerformanceMeter().stop(tok);
        }
    }

    /**
     * Override from BackupRepositoryManager.
     */
    public BackupStore getBackupStore() {
        return _backupStore;
    }

    /**
     * Returns the given backup session record as XML.
     * <p>
     * This method is used in the clustered environment for sharing
     * a non-local backup record.
     */
    public String getBackupSessionRecordXml(String sessionId) {
        // Invoked by name through the RPC chain in findBackupSession. Renaming it breaks cluster
        // lookups. It returns null when this node has no record for the id.
        BackupSessionRecord rec = _backupStore.getRecord(sessionId);
        if (rec != null) {
            return rec.toXml();
        }
        return null;
    }

    /**
     * Override from BackupRepositoryManager.
     * <p>
     * Returned meta data contains the last event IDs of the attributes
     * and documents of the named backup session.
     */
    public String getBackupSessionMetaData(String sessionId) {
        Token tok = getPerformanceMeter().start("getBackupSessionMetaData()");
        try {
            String metadata = null;
            BackupSessionRecord sessionRec = getBackupSessionRecord(sessionId);
            if (sessionRec != null) {
                ServerSession backupSession = sessionRec.getSession();
                Iterator iter = backupSession.getAttributeNames().iterator();

                Map attributeEventIdMap = new HashMap();
                Map documentEventIdMap = new HashMap();
                //Process each attribute of the session record
                String attrKey = null;
                // For each attribute, the value put in the map is whatever event id the record
                // holds for it.
                long backedEventId = -1;
                while (iter.hasNext()) {
                    attrKey = (String) iter.next();
                    backedEventId = sessionRec.getAttributeEventId(attrKey);
                    attributeEventIdMap.put(attrKey, new Long(backedEventId));
                }
                //Process each shared document of the session record
                BackupDocumentRecord documentRec = null;
                String documentName = null;
                iter = sessionRec.getSharedDocumentRecords().iterator();
                while (iter.hasNext()) {
                    documentRec = (BackupDocumentRecord) iter.next();
                    documentName = documentRec.getDocumentName();
                    backedEventId = documentRec.getEventId();
                    // Shared and server documents go into one map keyed by name. If both kinds
                    // contain the same name, the server document's event id overwrites the shared
                    // one.
                    documentEventIdMap.put(documentName, new Long(backedEventId));
                }
                //Process each server document of the session record
                iter = sessionRec.getServerDocumentRecords().iterator();
                while (iter.hasNext()) {
                    documentRec = (BackupDocumentRecord) iter.next();
                    documentName = documentRec.getDocumentName();
                    backedEventId = documentRec.getEventId();
                    documentEventIdMap.put(documentName, new Long(backedEventId));
                }
                //Construct the meta data object
                BackupSessionMetaData meta =
                        new BackupSessionMetaData(attributeEventIdMap, documentEventIdMap);

                //Serialize to XML
                metadata = meta.toXml();
            }
            return metadata;
        } finally {
            getPerformanceMeter().stop(tok);
        }
    }



    //Obtains backup store from configuration
    private BackupStore getBackupStoreFromConfig() throws ServiceException {
        String backupStoreClassName =
                Configuration.getStringFromConfig(BACKUP_STORE_CLASS_XPATH,
                                                  "obnonor.xml",
                                                  DEFAULT_BACKUP_STORE_CLASS);
        BackupStore store = null;
        try {
            Class factoryClass = Class.forName(backupStoreClassName);
            // The configured class needs a public no-argument constructor and must implement
            // BackupStore. A wrong type surfaces as a ClassCastException, not a ServiceException.
            store = (BackupStore) factoryClass.newInstance();
        } catch (ClassNotFoundException e) {
            throw new ServiceException("initializationFailure", "BackupRepositoryManager", e);
        } catch (IllegalAccessException e) {
            throw new ServiceException("initializationFailure", "BackupRepositoryManager", e);
        } catch (InstantiationException e) {
            throw new ServiceException("initializationFailure", "BackupRepositoryManager", e);
        }

        return store;
    }

    private void scheduleBackupCleanupTask() {
        _backupCleanupTask = new BackupRepositoryCleanupTask(getPerformanceMeter(), getLog());
        // Example: with the default period, the first run is at 300000 ms after init and then
        // every 300000 ms.
        SharedTimer.TIMER.schedule(_backupCleanupTask,
                                   BACKUP_CLEANUP_TASK_PERIOD, BACKUP_CLEANUP_TASK_PERIOD);
    }

    private void createSubscribersForSession(BackupSessionRecord rec) {
        Token tok = getPerformanceMeter().start("createSubscriberForSession()");
        try {
            String sessionId = rec.getSession().getSessionId();

            //Create new document event subscriber for any new doc events
            Subscriber documentEventSubscriber = new DocumentEventSubscriber(sessionId);

            //Create new session attribute subscriber for any new attribute events
            Subscriber sessionAttributeEventSubscriber =
                    new SessionAttributeEventSubscriber(sessionId);

            //Save subscribers in record
            rec.setSessionAttributeEventSubscriber(sessionAttributeEventSubscriber);
            rec.setDocumentEventSubscriber(documentEventSubscriber);

            //Register subscribers on their respective receivers
            _sessionAttributeEventsReceiver.addSubscriber(sessionAttributeEventSubscriber);
            // The subscribers are saved in the record before they are registered, so
            // removeSubscribersForSession can always find what was registered.
            _documentEventsReceiver.addSubscriber(documentEventSubscriber);
        } finally {
            getPerformanceMeter().stop(tok);
        }
    }

    private void removeSubscribersForSession(BackupSessionRecord rec) {
        Token tok = getPerformanceMeter().start("removeSubscribersForSession()");
        try {
            if (rec != null) {
                Subscriber sessionAttributeEventSubscriber =
                        rec.getSessionAttributeEventSubscriber();
                Subscriber documentEventSubscriber = rec.getDocumentEventSubscriber();
                //Remove the session attribute event subscriber for this session
                if (sessionAttributeEventSubscriber != null) {
                    // Each subscriber is checked separately, so a record with only one subscriber
                    // set still has that one removed.
                    _sessionAttributeEventsReceiver.removeSubscriber(sessionAttributeEventSubscriber);
                }
                //Remove the session document event subscriber for this session
                if (documentEventSubscriber != null) {
                    _documentEventsReceiver.removeSubscriber(documentEventSubscriber);
                }
            }
        } finally {
            getPerformanceMeter().stop(tok);
        }
    }


    //Handling for responses from clustered backupRepositoryManagers on findBackupSession requests
    private static class FindBackupSessionResponseHandler implements MultipleResponseHandler {
        /**
         * The counters are not synchronized. This assumes the messaging layer calls onMessage from
         * one thread at a time.
         */
        private int _responsesReceived = 0;
        private int _responsesExpected = 0;
        private Log _log = null;

        //ctor
        FindBackupSessionResponseHandler(int expectedResponses, Log log) {
            _responsesExpected = expectedResponses;
            _log = log;
        }

        /**
         * Override from MultipleResponseHandler
         */
        public boolean onMessage(Message msg) {
            boolean returnValue = false;
            try {
                Object value = msg.getContent();
                // Any String content counts as a found record. A null content or a deserialization
                // failure still counts toward the expected total.
                if (value instanceof String) {
                    //We received a non-null String from a backup repository manager
                    //indicating it contains a session record for the requested session.
                    //Set returnValue to true to notify the receiver to unsubscribe.
                    returnValue = true;
                }
            } catch (ClassNotFoundException e) {
                _log.exception(e);
            } catch (IOException e) {
                _log.exception(e);
            }
            //Increment responseCount by 1
            _responsesReceived++;

            //Unsubscribe if we've received expected responses
            //OR if returnValue signals the receiver to unsubscribe (ie. the
            //responding repository contains session record)
            if (returnValue || _responsesReceived == _responsesExpected) {
                return true;
            }

            return false;
        }
    } //end static class FindBackupSessionResponseHandler


}
