/*
 * Runs on the shared timer and hands each tick to the thread pool as a RequestTaskRunnable. The
 * runnable looks for backup records that have documents or attributes to resend. It moves those
 * entries to the record's waiting lists and sends the origin application a record built from the
 * waiting lists. A static lock keeps at most one pass running at a time. If a dispatch fails, the
 * entries go back to the to-resend lists so a later pass tries again.
 */
package com.obnonor.server.clustering.backup.sync;

import com.obnonor.server.clustering.backup.repository.BackupRepositoryManager;
import com.obnonor.server.clustering.backup.repository.BackupRepositoryManagerImpl;
import com.obnonor.server.clustering.backup.repository.BackupSessionRecord;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.Dispatcher;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.messaging.MessagingFactory;
import com.obnonor.server.resourcepool.threads.ThreadPool;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

/**
 * Periodically asks the origin servers to resend session data that is
 * missing on this backup.
 * 
 */
public class RequestTask extends TimerTask
    implements SynchronizationConstants
{            
    private PerformanceMeter _perfMeter = null;
    private Log _log = null;    
        
    /**
     * Taken once from the "BackupSyncMessages" factory and shared by every runnable this task
     * creates.
     */
    private Dispatcher _dispatcher = null;
        
    /**
     * One scan of the backup records; a new instance is made on each timer tick.
     */
    private static class RequestTaskRunnable implements Runnable
    {       
        /**
         * Looked up through ServiceManager on first use and cached for all later runnables.
         */
        private static BackupSynchronizationManagerImpl s_syncManager = null;
        
        private static synchronized BackupSynchronizationManagerImpl 
            getBackupSynchronizationManagerImpl()
        {
            if (s_syncManager == null)
            {
                s_syncManager = (BackupSynchronizationManagerImpl)
                    ServiceManager.getServiceByInterface(BackupSynchronizationManager.class);
            }
            
            return s_syncManager;
        } 
        
        /**
         * Resolves a session's origin application; looked up once and cached like the manager.
         */
        private static BackupRepositoryManagerImpl s_repositoryManager = null;
        
        private static synchronized BackupRepositoryManagerImpl 
            getBackupRepositoryManagerImpl()
        {
            if (s_repositoryManager == null)
            {
                s_repositoryManager = (BackupRepositoryManagerImpl)
                    ServiceManager.getServiceByInterface(BackupRepositoryManager.class);
            }
            
            return s_repositoryManager;
        }       
        
        /**
         * Static, so passes run one after another even when a slow pass overlaps the next tick's
         * submission; the later pass waits here.
         */
        private static Object s_taskLock = new Object();
            
        private Dispatcher _dispatcher = null;
        private PerformanceMeter _perfMeter = null;
        private Log _log = null;
                 
        /**
         * Constructor.
         */
        RequestTaskRunnable(Dispatcher dispatcher, PerformanceMeter perfMeter, 
            Log log)
        {
            _dispatcher = dispatcher;
            _perfMeter = perfMeter;
            _log = log;
        }
        
        public void run()
        {
            synchronized (s_taskLock)
            {             
                Token tok = _perfMeter.start("RequestTaskRunnable.run()");
                
                try
                {                                                                         
                    BackupSessionRecord backupSessionRec = null;
                    SessionSynchronizationRecord syncRecord = null;
                    
                    Iterator iter = null;  
                    
                    Map backupSyncRecords = getBackupSynchronizationManagerImpl().
                        getBackupSynchronizationRecordMap();                                               
                                                                                                                            
                    // The values are copied under the map lock and the lock is released before
                    // dispatching, so other threads can add or remove records meanwhile; a record
                    // removed after the copy is still processed in this pass.
                    synchronized (backupSyncRecords)         
                    {
                        iter = (new HashSet(backupSyncRecords.values())).iterator();
                    }
                    
                    while (iter.hasNext())
                    {      
                        syncRecord = (SessionSynchronizationRecord)(iter.next());
                        
                        String sessionId = syncRecord.getSessionId();
                        
                        // The repository record for the same session id gives the application that
                        // created the session.
                        backupSessionRec =
                            getBackupRepositoryManagerImpl().
                                getBackupSessionRecord(sessionId);
                                                    
                        // Records with nothing pending are skipped; for example, to-resend
                        // documents {d1} with no attributes still qualify.
                        if (syncRecord.getDocumentsToResend().size() > 0 ||
                            syncRecord.getAttributesToResend().size() > 0)
                        {
                            // Move attributes and documents to the respective 
                            // lists, "waiting" resend.
                            syncRecord.moveDataToWaitingLists();
                             
                            // notify the primary servers with the request to 
                            // resend session objects
                            Application originApp = 
                                backupSessionRec.getOriginApplication();
                         
                            requestResend(originApp, syncRecord);
                        }
                    }
                }
                catch (Throwable e)
                {
                    // Any throwable ends this pass early and is logged; records not yet reached
                    // wait for the next tick.
                    _log.exception(e);
                }
                finally
                {
                    _perfMeter.stop(tok);
                }
            }
        }
          
        private void requestResend(Application originApp, 
            SessionSynchronizationRecord syncRecord)
        {
            Token tok = _perfMeter.start("RequestTaskRunnable.requestResend()");
            
            try
            {
                // With no record there is nothing to send.
                if (syncRecord == null)
                {
                    return;
                }                                    
                     
                // Only the waiting lists, just filled by moveDataToWaitingLists, are sent under
                // the same session id; the origin's subscriber merges them into its local
                // to-resend lists.
                SessionSynchronizationRecord recordCopy = 
                    new SessionSynchronizationRecord(syncRecord.getSessionId(),
                        syncRecord.getDocumentsWaitingResend(), 
                        syncRecord.getAttributesWaitingResend());   
               
                Message msg = new Message(originApp,
                    SynchronizationConstants.SYNC_TOPIC, recordCopy);
              
                _dispatcher.dispatch(msg);
            }
            catch (MessageDispatchException e)
            {
                // The exception is logged first; the moved entries are then returned below.
                _log.exception(e);
                
                // The sync message could not be delivered.
                // Move back the objects that have been copied to the 
                // "waiting" documents and the "waiting" attributes lists to the 
                // "to resend" documents and "to resend" attributes lists.               
                syncRecord.moveDataToResendLists();  
            }
            finally
            {
                _perfMeter.stop(tok);
            }            
        }        
    }                
         
        
    /**
     * Constructor.
     */
    RequestTask(PerformanceMeter perfMeter, Log log)
    {
        // The constructor runs once, when the manager schedules the task, so one dispatcher serves
        // every run.
        super();
        
        _perfMeter = perfMeter;
        _log = log;
        
        MessagingFactory factory = 
            MessagingFactory.getFactory("BackupSyncMessages"); 
        
        _dispatcher = factory.getDispatcher();     
    }
        
    /**
     * Runs on the timer thread and only submits work, so a long pass cannot delay other tasks on
     * the shared timer.
     */
    public void run()
    {
        RequestTaskRunnable r = new RequestTaskRunnable(_dispatcher, _perfMeter, 
            _log);
                       
        ThreadPool.submit(r);                        
    }
}
