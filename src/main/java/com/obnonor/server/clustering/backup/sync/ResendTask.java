/*
 * Periodically re-sends, for each session with a local synchronization record, the documents and
 * attributes that record still marks as pending. A timer tick only submits a runnable to the
 * thread pool. The runnable caches the backup synchronization manager, snapshots the record map's
 * session ids and finds each session. It then dispatches that session's pending documents,
 * followed by its attributes. A static lock keeps passes from overlapping, and each item leaves
 * its record only after its dispatch call returns.
 */
package com.obnonor.server.clustering.backup.sync;

import com.obnonor.server.clustering.util.NamedEventIdProvider;
import com.obnonor.server.resourcepool.threads.ThreadPool;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.InvalidSessionException;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.events.SessionAttributeEvent;
import com.obnonor.server.session.events.SessionAttributeEventDispatcher;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.server.xml.ServerDocumentRegistry;
import com.obnonor.server.xml.events.DocumentConstants;
import com.obnonor.server.xml.events.DocumentEventDispatcher;
import com.obnonor.util.Log;
import com.obnonor.xml.Document;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

public class ResendTask extends TimerTask implements DocumentConstants
{
  
  private PerformanceMeter _perfMeter = null;
  private Log _log = null;
  
  // Lazily loaded BackupSynchronizationManager interface class.
  static Class backupSynchronizationManagerClass;
  
  ResendTask(PerformanceMeter perfMeter,Log log)
  {
    _perfMeter = perfMeter;
    _log = log;
  }
  
  /**
   * Returns at once on the timer thread; the resend pass runs on a pool thread.
   */
  public void run()
  {  
    ThreadPool.submit(new ResendTaskRunnable(_perfMeter,_log));
  }
  
  
  /*-----------------------------------------------------------------------
   * INTERNAL CLASS
   *---------------------------------------------------------------------*/
  private static class ResendTaskRunnable implements Runnable
  {
    /**
     * Shared by every runnable so two passes never overlap, even if one outlasts the timer period.
     */
    private static Object s_taskLock = new Object();
    
    // The synchronization manager used to obtain synchronization records.
    private static BackupSynchronizationManagerImpl s_syncManager = null;
    /**
     * Synchronized so concurrent first callers look the service up once; the interface class is
     * loaded on first use and kept in the outer class's static field.
     */
    private static synchronized BackupSynchronizationManagerImpl getBackupSynchronizationManagerImpl()
    {
      if (s_syncManager == null)
        s_syncManager = (BackupSynchronizationManagerImpl)ServiceManager.getServiceByInterface(
          ResendTask.backupSynchronizationManagerClass == null ? 
          (ResendTask.backupSynchronizationManagerClass = ResendTask.loadClass("com.obnonor.server.clustering.backup.sync.BackupSynchronizationManager")) : ResendTask.backupSynchronizationManagerClass);
      return s_syncManager;
    }
    
    private Log _log = null;
    private PerformanceMeter _perfMeter = null;
    ResendTaskRunnable(PerformanceMeter perfMeter,Log log)
    {
      _perfMeter = perfMeter;
      _log = log;
    }
    
    /*-----------------------------------------------------------------------
     * Runnable.run()
     *---------------------------------------------------------------------*/
    public void run()
    {
      synchronized(s_taskLock)
      {
        Token token = _perfMeter.start("ResendTask.run()");
        try {
          Map localSyncRecordMap = getBackupSynchronizationManagerImpl().getLocalSynchronizationRecordMap();
          SessionSynchronizationRecord record = null;
          String sessionId = null;
          Set copy = null;
          
          synchronized(localSyncRecordMap)
          {
            // Copy the ids under the map's own lock, then iterate the copy unlocked, so other
            // threads can change the map during the resend work without breaking this loop.
            copy = new HashSet(localSyncRecordMap.keySet());
          }
          Iterator iter = copy.iterator();
          while(iter.hasNext())
          {
            sessionId = (String)iter.next();
            record = (SessionSynchronizationRecord)localSyncRecordMap.get(sessionId);
                  
            try {
              ServerSession session = ServiceManager.getSessionManager().findById(sessionId);
              // A session that is not found is skipped for this pass.
              if(session!=null)
              {
                resendDocuments(session,record);
                resendSessionAttributes(session,record);            
              }
            } catch(InvalidSessionException e) {
              // Invalid sessions are logged only in debug mode; any other failure is logged and
              // the loop goes on to the next session.
              if(_log.isDebug())
              {
                _log.exception(e);
              }
            } catch(Throwable e) {
              _log.exception(e);
            }
          }
        } catch(Throwable e) {
          // Catches failures outside the per-session loop, such as obtaining the manager or its
          // map, and logs them.
          _log.exception(e);
        } finally {
          _perfMeter.stop(token);
        }
      }
    } // run()
    
    private void resendDocuments(ServerSession session, 
                                 SessionSynchronizationRecord record)
    {
      Token token = _perfMeter.start("ResendTask.resendDocuments()");
      try {
        
        Document document = null;
        ServerDocumentRegistry registry =
          (ServerDocumentRegistry)session.getDocumentRegistry();
        String obnonorName = null;
        
        Set documentsToResend = record.getDocumentsToResend();
        Set copy = null;
        // Snapshot under the set's lock so removals made during iteration can't break the loop.
        synchronized(documentsToResend)
        {
          copy = new HashSet(documentsToResend);
        }
        
        Iterator iter = copy.iterator();
        while(iter.hasNext())
        {
          obnonorName = (String)iter.next();
          Token stopToken = _perfMeter.start("resendDocument()");
          _perfMeter.stop(stopToken);
          document = registry.findDocument(obnonorName);
          DocumentEventDispatcher.resendDocument(obnonorName,document,session);
          // Removed only after dispatch returns; if it throws, the name stays pending, the
          // session's remaining work is abandoned, and a later pass retries it.
          record.removeDocumentNameFromResendList(obnonorName);
        }
      } finally {
        _perfMeter.stop(token);
      }
    } // resendDocuments()
    
    
    /**
     * Re-sends each pending attribute with its current session value, stamping the event with the
     * next id for the attribute's event name.
     */
    private void resendSessionAttributes(ServerSession session,
                                         SessionSynchronizationRecord record)
    {
      SessionAttributeEvent attrEvent = null;
      Set copy = null;
      
      String sessionId = record.getSessionId();
      
      Set attributesToResend = record.getAttributesToResend();
      synchronized(attributesToResend)
      {
        copy = new HashSet(attributesToResend);
      }
      
      Iterator iter = copy.iterator();
      while(iter.hasNext())
      {
        String key = (String)iter.next();
        Object value = session.getAttribute(key);
        Token token = _perfMeter.start("resendAttribute()");
        try {
          attrEvent = new SessionAttributeEvent(sessionId,key,value);
          String eventName = SessionAttributeEventDispatcher.createSessionAttributeEventName(sessionId,key);
          // Ids count per name: if the last id for this name was 4, this returns 5; with random
          // ids configured it returns a random non-negative long instead.
          long eventId = NamedEventIdProvider.getNextId(eventName);
          if(value==null)
          {
            // For a removed attribute the counter entry is dropped after its id is taken, so in
            // counting mode the next event for this name starts again at 0.
            NamedEventIdProvider.remove(eventName);
          }
          SessionAttributeEventDispatcher.resendEvent(sessionId,attrEvent,eventId);
          record.removeAttributeFromResendList(key);
        } finally {
          _perfMeter.stop(token);
        }
      }  
    } // resendSessionAttributes()
  } // class ResendTaskRunnable
  
  /**
   * Turns a missing class into an unchecked NoClassDefFoundError carrying the lookup message, so
   * callers need no checked exception handling.
   */
  static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
