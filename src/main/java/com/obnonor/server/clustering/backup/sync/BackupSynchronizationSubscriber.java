/*
 * Handles messages on the synchronization topic. Each payload is a session record sent by a backup
 * server, and its to-resend documents and attributes are added to the matching local record on
 * this server. Requests are dropped if the session is not known to the session manager or has no
 * local record. The manager is looked up lazily through ServiceManager and cached in a static
 * field shared by all instances.
 */
package com.obnonor.server.clustering.backup.sync;

import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.Subscriber;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.SessionManager;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.ResourceDictionary;

import java.io.IOException;

/**
 * Receives resend requests from backup servers and adds them to the local
 * synchronization records.
 * 
 */
public class BackupSynchronizationSubscriber
    implements Subscriber, SynchronizationConstants
{
    private static final String UPDATE_LOCAL_SYNC_RECORDS = 
        "updateLocalSyncRecords";
    
    /**
     * Cached for every instance after the first lookup; the synchronized getter makes concurrent
     * first calls see one stored value.
     */
    private static BackupSynchronizationManager s_syncManager = null;
    
    private static synchronized BackupSynchronizationManager 
        getBackupSynchronizationManager()
    {
        if (s_syncManager == null)
        {
            s_syncManager = (BackupSynchronizationManager)
                ServiceManager.getServiceByInterface(BackupSynchronizationManager.class);
        }
        
        return s_syncManager;
    } 
            
    private PerformanceMeter _perfMeter = null;
    private Log _log = null; 
                 
    /**
     * Constructor.
     */
    BackupSynchronizationSubscriber(PerformanceMeter perfMeter, Log log)
    {
        super();
        
        _perfMeter = perfMeter;
        _log = log;
    }
            
    //_____________________________________________ Subscriber Interface Methods
    
    public Topic[] getTopics()
    {
        // Only the synchronization topic, which RequestTask uses when it dispatches requests.
        return new Topic[] { SynchronizationConstants.SYNC_TOPIC };
    } 
         
    /**
     * Merges the resend lists of a received synchronization record into the
     * local record of the same session.
     */
    public void onMessage(Message msg)
    {
        // Decoding the payload can throw IOException or ClassNotFoundException; both are logged
        // and the message is dropped without retry.
        try
        {
            SessionSynchronizationRecord backupSyncRec = 
                (SessionSynchronizationRecord)(msg.getContent());
            
            updateLocalSynchronizationRecord(backupSyncRec);
        }
        catch (IOException e)
        {
            _log.exception(e);
        }
        catch (ClassNotFoundException e)
        {
            _log.exception(e);
        }
    }       
    
    //_____________________________________________________________ Public API
    
    public void updateLocalSynchronizationRecord(
        SessionSynchronizationRecord backupSyncRec)
    {
        Token tok = _perfMeter.start(
            "updateLocalSynchronizationRecord()");
            
        try
        {
            // A message with null content does nothing apart from the timing sample.
            if (backupSyncRec != null)
            {
                if (_log.isDebug())
                {
                    // The debug text comes from the manager class's dictionary entries, not from
                    // this class.
                    _log.debug(ResourceDictionary.getMessage(
                    UPDATE_LOCAL_SYNC_RECORDS,
                    BackupSynchronizationManagerImpl.class,
                        backupSyncRec.toString()));
                }
                
                SessionSynchronizationRecord localRecord = null;
                String sessionId = null;
               
                SessionManager sessionManager = ServiceManager.
                    getSessionManager();
            
                sessionId = backupSyncRec.getSessionId();
                
                // check whether the session has been locally created and not
                // destroyed                                     
                if (sessionManager.findById(sessionId) != null)    
                {
                    localRecord = 
                        getBackupSynchronizationManager().
                            getLocalSynchronizationRecord(sessionId);
                    
                    // A session can exist without a local record, in which case the request is
                    // also dropped.
                    if (localRecord != null)
                    {
                        // The incoming lists are added to the local to-resend lists rather than
                        // replacing them, so entries already pending locally are kept.
                        localRecord.getDocumentsToResend().addAll(
                            backupSyncRec.getDocumentsToResend());                            
                    
                        localRecord.getAttributesToResend().addAll(
                            backupSyncRec.getAttributesToResend());
                    }                            
                }
            }
        }
        finally
        {
            _perfMeter.stop(tok);
        }      
    } 
}
