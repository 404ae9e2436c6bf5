/*
 * Keeps two session-id-keyed maps of synchronization records: local ones for sessions created on
 * this server, and backup ones for sessions this server holds as a backup. init builds both maps
 * and registers a BackupSynchronizationSubscriber on the "BackupSyncMessages" receiver. It then
 * schedules a RequestTask and a ResendTask on the shared timer. RequestTask reads the backup map
 * and sends the pending entries to each session's origin application. The subscriber merges
 * incoming records into the local map. All access to the maps goes through this singleton, whose
 * request and remove methods move document names and attribute keys between a record's to-resend
 * and waiting lists.
 */
package com.obnonor.server.clustering.backup.sync;

import com.obnonor.common.util.Configuration;
import com.obnonor.common.util.SharedTimer;
import com.obnonor.server.messaging.MessagingFactory;
import com.obnonor.server.messaging.Receiver;
import com.obnonor.server.services.ServiceException;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.session.SessionConstants;
import com.obnonor.server.util.Token;
import com.obnonor.server.xml.events.DocumentConstants;
import com.obnonor.util.ResourceDictionary;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Backup session synchronization service.
 * 
 */
public class BackupSynchronizationManagerImpl
    extends ServiceImpl
    implements BackupSynchronizationManager, SessionConstants,
    DocumentConstants,  SynchronizationConstants
{                  
    /**
     * Fetched once from the resource dictionary when the class loads, keyed by this class.
     */
    private static final String DESCRIPTION = ResourceDictionary.getMessage(
        "description", BackupSynchronizationManagerImpl.class);  
    
    private static final String STATUS_DETAILS = "statusDetails";  
                                              
    private static final String BACKUP_SYNCHRONIZATION_MANAGER_XPATH = 
        "/server/clustering/backup-synchronization-manager";
      
    private static final String RESEND_TASK_PERIOD_XPATH = 
        BACKUP_SYNCHRONIZATION_MANAGER_XPATH + "/resend-task-period";      
    
    private static final String REQUEST_TASK_PERIOD_XPATH = 
        BACKUP_SYNCHRONIZATION_MANAGER_XPATH + "/request-task-period";      
        
    /**
     * Fallback handed to Configuration.getInterval when the resend period is not configured.
     */
    private static final long DEFAULT_RESEND_TASK_PERIOD = 60000l;
    /**
     * Fallback handed to Configuration.getInterval when the request period is not configured.
     */
    private static final long DEFAULT_REQUEST_TASK_PERIOD = 60000l;   
    
    /**
     * Both periods are static finals, so they are read once at class load and later edits to
     * obnonor.xml have no effect on the running class.
     */
    private static final long RESEND_TASK_PERIOD = Configuration.getInterval(   
        RESEND_TASK_PERIOD_XPATH, "obnonor.xml", DEFAULT_RESEND_TASK_PERIOD);
        
    private static final long REQUEST_TASK_PERIOD = Configuration.getInterval(
        REQUEST_TASK_PERIOD_XPATH, "obnonor.xml", DEFAULT_REQUEST_TASK_PERIOD);
    
    /**
     * Message key for the error logged when a resend request names a session that has no backup
     * record.
     */
    private static final String NULL_BACKUP_SYNCHRONIZATION_RECORD =
        "nullBackupSyncRecord";
             
    /**
     * Records for sessions created on this server; the subscriber merges resend requests from
     * backups into them.
     */
    private Map _sessionIdToLocalSyncRecord = null;    
    private ResendTask _resendTask = null;
     
    /**
     * Records for sessions backed up here; each RequestTask pass scans a snapshot of this map.
     */
    private Map _sessionIdToBackupSyncRecord = null;    
    private RequestTask _requestTask = null;
      
    private Receiver _receiver = null;
    private BackupSynchronizationSubscriber _syncSubscriber = null;          
                  
    /**
     * Created eagerly when the class loads; the private constructor leaves this as the only
     * instance.
     */
    private static BackupSynchronizationManagerImpl s_instance = 
        new BackupSynchronizationManagerImpl();
    
    public static BackupSynchronizationManagerImpl getInstance() 
    {
        return s_instance;
    }
    //______________________________________________________ Service Lifecycle
    /**
     * Constructor.
     */
    private BackupSynchronizationManagerImpl()
    { 
    }                      
    
    /**
     * The maps are created before the subscriber is registered and the tasks are scheduled,
     * because both read the records through this manager and would otherwise meet null maps.
     */
    protected void init()
        throws ServiceException
    {                   
        _sessionIdToBackupSyncRecord = 
            Collections.synchronizedMap(new HashMap());
            
        _sessionIdToLocalSyncRecord = 
            Collections.synchronizedMap(new HashMap());        
                  
        // RequestTask gets its dispatcher from the same factory name, so requests it sends are the
        // kind this receiver's subscriber handles.
        MessagingFactory factory = 
            MessagingFactory.getFactory("BackupSyncMessages"); 
                                                        
        _receiver = factory.getReceiver();                
         
        _syncSubscriber = new BackupSynchronizationSubscriber(
            getPerformanceMeter(), getLog());
        
        _receiver.addSubscriber(_syncSubscriber);               
        
        scheduleRequestTask();
        
        scheduleResendTask();
    }
    
    /**
     * Cancelling the timer tasks stops further scheduled runs before the maps are cleared, so
     * later passes find no records.
     */
    protected void deinit()
    {          
        _requestTask.cancel();
        _resendTask.cancel();
        
        _sessionIdToBackupSyncRecord.clear();
        _sessionIdToLocalSyncRecord.clear();                                                                              
                  
        if (_syncSubscriber != null)
        { 
            _receiver.removeSubscriber(_syncSubscriber);                                             
        }                                                
    }
    //_______________________________________________ Service Interface Methods

    /**
     * @see Service#getDescription()
     */
    
    public String getDescription()
    {
        return DESCRIPTION;
    }
    
    /**
     * @see Service#getStatusDetails()
     */
    
    public String getStatusDetails()
    { 
        // The token is stopped in finally so the timing sample is closed even if a record's
        // toString throws.
        Token tok = getPerformanceMeter().start("getStatusDetails()");
        
        try
        {          
            StringBuffer localBuffer = new StringBuffer();
            
            // Iterating a view of a Collections.synchronizedMap requires holding the map's own
            // lock; without it a concurrent put or remove can cause a
            // ConcurrentModificationException.
            synchronized (_sessionIdToLocalSyncRecord) 
            {
                Iterator iter = _sessionIdToLocalSyncRecord.values().iterator();
                SessionSynchronizationRecord rec = null;
                        
                while (iter.hasNext())
                {
                    rec = (SessionSynchronizationRecord) (iter.next());                    
                    localBuffer.append(rec.toString()).append("\n");        
                }                             
            }
            
            StringBuffer backupBuffer = new StringBuffer();         
            
            SessionSynchronizationRecord rec = null;
             
            // Same locking rule for the backup map, taken separately so both locks are never held
            // together.
            synchronized (_sessionIdToBackupSyncRecord) 
            {
                Iterator iter = _sessionIdToBackupSyncRecord.values().iterator();                  
                
                while (iter.hasNext())
                {
                    rec = (SessionSynchronizationRecord) (iter.next());                    
                    backupBuffer.append(rec.toString()).append("\n");
                } 
            }
                 
            // The local listing is the first argument and the backup listing the second, one
            // record per line; an empty map contributes an empty string.
            return ResourceDictionary.getMessage(
                STATUS_DETAILS, BackupSynchronizationManagerImpl.class,
                new String[]{localBuffer.toString(), backupBuffer.toString()});  
        }
        finally
        {
            getPerformanceMeter().stop(tok);
        }
    }     
    
    //_________________________________________ BackupSynhronizationManager
    
    /**
     * @see BackupSynchronizationManager#createLocalSynchronizationRecord(String)
     */
    public void createLocalSynchronizationRecord(String sessionId)
    {
        // put replaces any record already stored for this id, so entries pending in the earlier
        // record are discarded.
        SessionSynchronizationRecord rec = new SessionSynchronizationRecord(
            sessionId);
            
        synchronized (_sessionIdToLocalSyncRecord)
        {
            _sessionIdToLocalSyncRecord.put(sessionId, rec);    
        }
    }
    
    /**
     * @see BackupSynchronizationManager#createBackupSynchronizationRecord(String)
     */
    public void createBackupSynchronizationRecord(String sessionId)
    {
        // As with local records, an existing backup record for the same id is replaced by a fresh
        // empty one.
        SessionSynchronizationRecord rec = new SessionSynchronizationRecord(
            sessionId);
         
        synchronized (_sessionIdToBackupSyncRecord)
        {
            _sessionIdToBackupSyncRecord.put(sessionId, rec);
        }
    }   
    
    /**
     * @see BackupSynchronizationManager#getLocalSynchronizationRecord(String)
     */
    public SessionSynchronizationRecord getLocalSynchronizationRecord(
        String sessionId)
    {
        // Returns null when no local record exists; a single get on the synchronized map needs no
        // extra lock.
        return (SessionSynchronizationRecord)(_sessionIdToLocalSyncRecord.get(
            sessionId)); 
    } 
    
    /**
     * @see BackupSynchronizationManager#addDocumentToResendList(String, String)
     */
    public void addDocumentToResendList(String sessionId, String documentName)
    {
        // An unknown session is ignored without logging, unlike the request methods, which log an
        // error.
        SessionSynchronizationRecord rec = getLocalSynchronizationRecord(sessionId);
         
        if (rec != null)
        { 
            // The start/stop pair with no work between them only marks in the meter that this
            // branch ran.
            getPerformanceMeter().stop(getPerformanceMeter().start(
                "addDocumentToResendList()"));
                
            rec.addDocumentToResend(documentName);
        }               
    } 
         
    /**
     * @see BackupSynchronizationManager#addSessionAttributeToResendList(String, String)
     */
    public void addSessionAttributeToResendList(String sessionId, String attrKey)
    { 
        // Unlike the document variant, the marker is recorded before the lookup, so it counts
        // calls for unknown sessions too.
        getPerformanceMeter().stop(getPerformanceMeter().start(
            "addSessionAttributeToResendList()"));
            
        SessionSynchronizationRecord rec = getLocalSynchronizationRecord(sessionId);
         
        if (rec != null)
        { 
            rec.addAttributeToResend(attrKey);            
        }      
    }          
     
    /**
     * @see BackupSynchronizationManager#getBackupSynchronizationRecord(String)
     */
    public SessionSynchronizationRecord getBackupSynchronizationRecord(
        String sessionId)
    {
        return (SessionSynchronizationRecord)(_sessionIdToBackupSyncRecord.get(            
            sessionId)); 
    }
         
    /**
     * @see BackupSynchronizationManager#requestSessionAttributeResend(String, String)
     */
    public void requestSessionAttributeResend(String sessionId, String attributeKey)
    {
        // Backup-side counterpart of the local methods: it queues a key that RequestTask will
        // later ask the origin server to resend.
        SessionSynchronizationRecord rec = getBackupSynchronizationRecord(sessionId);
         
        if (rec != null)
        { 
            // The waiting list holds keys already included in a request and not yet cleared by
            // removeAttributeFromWaitingList. For example, if key "a" is waiting, a second request
            // returns here instead of queueing it again.
            if (rec.getAttributesWaitingResend().contains(attributeKey)) 
            {
                // already has been sent
                getPerformanceMeter().stop(getPerformanceMeter().start(
                    "requestSessionAttributeResend(waiting-resend)"));
                
                return;
            }
            else
            {
                getPerformanceMeter().stop(getPerformanceMeter().start(
                    "requestSessionAttributeResend()"));
                                
                // The key goes straight into the set returned by the record, whereas documents go
                // through addDocumentToResend.
                rec.getAttributesToResend().add(attributeKey);                    
            }            
        }    
        else
        {
            // The session id is passed into the message so the log names the session with no
            // backup record.
            getLog().error(ResourceDictionary.getMessage(
                NULL_BACKUP_SYNCHRONIZATION_RECORD, 
                    BackupSynchronizationManagerImpl.class, sessionId));
        }       
    }           
    
    /**
     * @see BackupSynchronizationManager#requestDocumentResend(String, String)
     */
    public void requestDocumentResend(String sessionId, String documentName) 
    {
        SessionSynchronizationRecord rec = getBackupSynchronizationRecord(
            sessionId);
         
        if (rec != null)
        {             
            // Same rule as for attributes: a document that is already waiting is not queued a
            // second time.
            if (rec.getDocumentsWaitingResend().contains(documentName)) 
            {
                // already has been sent
                getPerformanceMeter().stop(getPerformanceMeter().start(
                    "requestDocumentResend( waiting-resend )"));
                                
                return;
            }
            else 
            {
                getPerformanceMeter().stop(getPerformanceMeter().start(
                    "requestDocumentResend()"));
                    
                rec.addDocumentToResend(documentName);
            } 
        }  
        else
        {
            getLog().error(ResourceDictionary.getMessage(
                NULL_BACKUP_SYNCHRONIZATION_RECORD, 
                    BackupSynchronizationManagerImpl.class, sessionId));
        }         
    }                
    
    /**
     * @see BackupSynchronizationManager#removeBackupSynchronizationRecord(String)     
     */
    public void removeBackupSynchronizationRecord(String sessionId) 
    {
        getPerformanceMeter().stop(getPerformanceMeter().start(
            "removeBackupSynchronizationRecord()"));
            
        // remove on the synchronized map is atomic, so no explicit block is needed here.
        _sessionIdToBackupSyncRecord.remove(sessionId);
    }   
    
    /**
     * @see BackupSynchronizationManager#removeAttributeFromWaitingList(String, String)
     */
    public void removeAttributeFromWaitingList(String sessionId,
        String attrKey)
    { 
        SessionSynchronizationRecord rec = getBackupSynchronizationRecord(
            sessionId);
         
        if (rec != null)
        {             
            getPerformanceMeter().stop(getPerformanceMeter().start(
                "removeAttributeFromWaitingList()"));
                
            // Once the key leaves the waiting list, a later requestSessionAttributeResend for it
            // is queued again.
            rec.removeAttributeFromWaitingList(attrKey);
        } 
    } 
    
    /**
     * @see BackupSynchronizationManager#removeDocumentNameFromWaitingList(String, String)     
     */
    public void removeDocumentNameFromWaitingList(String sessionId, String documentName) 
    {
        SessionSynchronizationRecord rec = getBackupSynchronizationRecord(
            sessionId);
         
        if (rec != null)
        {              
            getPerformanceMeter().stop(getPerformanceMeter().start(
                "removeDocumentFromWaitingList()"));
                
            rec.removeDocumentNameFromWaitingList(documentName);
        } 
    }          
     
    public void removeLocalSynchronizationRecord(String sessionId)
    {
        getPerformanceMeter().stop(getPerformanceMeter().start(
           "removeLocalSynchronizationRecord()"));
            
        _sessionIdToLocalSyncRecord.remove(sessionId); 
    }
    
    /**
     * @see BackupSynchronizationManager#getBackupSynchronizationRecordMap()
     */
    public Map getBackupSynchronizationRecordMap()
    {
        // Returns the live synchronized map, not a copy; callers must lock it while iterating, as
        // RequestTask and getStatusDetails do.
        return _sessionIdToBackupSyncRecord;
    }
    
     /**
     * @see BackupSynchronizationManager#getLocalSynchronizationRecordMap()
     */
    public Map getLocalSynchronizationRecordMap()
    {
        return _sessionIdToLocalSyncRecord;
    }
    
    //______________________________________________________ Private Methods
    private void scheduleRequestTask()
    {
        _requestTask = new RequestTask(getPerformanceMeter(), getLog());
         
        // The first run comes one period after scheduling and then repeats every period;
        // RequestTask only submits work to the thread pool, so the timer thread is released at
        // once.
        SharedTimer.TIMER.schedule(_requestTask, REQUEST_TASK_PERIOD, 
            REQUEST_TASK_PERIOD);
    }
             
    private void scheduleResendTask()
    {
        // Built with the same meter and log as the request task and scheduled the same way with
        // its own period.
        _resendTask = new ResendTask(getPerformanceMeter(), getLog());
         
        SharedTimer.TIMER.schedule(_resendTask, RESEND_TASK_PERIOD, 
            RESEND_TASK_PERIOD);
    }     
}
