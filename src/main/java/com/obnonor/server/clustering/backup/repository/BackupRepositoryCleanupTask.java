/*
 * Removes backup session records whose sessions have been idle past their timeout and that no
 * cluster node reports as live. Each timer tick hands the work to the thread pool. The worker
 * reads every record from the backup store and picks those past their interval. It then asks the
 * cluster over RPC which of those session ids are still live, and removes only the ids that no
 * node reports. If the call fails or any reply is missing or unreadable, the live set is null and
 * that pass removes nothing. Both service lookups are cached in static fields after their first
 * use.
 */
package com.obnonor.server.clustering.backup.repository;

import com.obnonor.server.clustering.appnode.AppNodeManager;
import com.obnonor.server.clustering.util.RpcExecutor;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.MessagingException;
import com.obnonor.server.messaging.MultipleResponseHandler;
import com.obnonor.server.resourcepool.threads.ThreadPool;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.util.MethodCallChain;
import com.obnonor.server.util.MethodCallException;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.SetXmlWrapper;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.ParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

public class BackupRepositoryCleanupTask extends TimerTask {
    private static final String REMOVING_BACKUP_RECORDS      = "removingBackupRecords";
    private static final String REMOVAL_CANDIDATES           = "removalCandidates";

    /**
     * Filled lazily from ServiceManager on first use and then shared by every task and runnable.
     */
    private static BackupRepositoryManagerImpl s_repositoryManager = null;
    private static AppNodeManager s_appNodeManager           = null;

    private PerformanceMeter _perfMeter                      = null;
    private Log _log                                         = null;

    private static BackupRepositoryManagerImpl getBackupRepositoryManagerImpl() {
        if(s_repositoryManager == null) {
            s_repositoryManager = (BackupRepositoryManagerImpl)ServiceManager.getServiceByInterface(BackupRepositoryManager.class);
        }
        return s_repositoryManager;
    }

    private static AppNodeManager getAppNodeManager() {
        if(s_appNodeManager == null) {
            s_appNodeManager = (AppNodeManager)ServiceManager.getServiceByInterface(AppNodeManager.class);
        }
        return s_appNodeManager;
    }

    BackupRepositoryCleanupTask(PerformanceMeter perfMeter, Log log) {
        _perfMeter = perfMeter;
        _log = log;
    }

    public void run() {
        // Only queues the work, so the timer thread returns at once and a slow cleanup does not
        // hold up later ticks; those ticks queue further runnables.
        ThreadPool.submit(new BackupCleanupRunnable(_perfMeter, _log));
    }

    private static class BackupCleanupRunnable implements Runnable {
        /**
         * Static, so all runnables share it: queued passes run one at a time, and a later one
         * waits until the current pass finishes.
         */
        private static Object s_taskLock = new Object();

        private PerformanceMeter _perfMeter = null;
        private Log _log = null;

        BackupCleanupRunnable(PerformanceMeter perfMeter, Log log) {
          _perfMeter = perfMeter;
          _log = log;
        }

        public void run() {
            synchronized(s_taskLock) {
                Token tok = _perfMeter.start("BackupCleanupTaskRunnable.run()");
                try{
                    BackupStore store = getBackupRepositoryManagerImpl().getBackupStore();
                    Set backupSessionRecs = store.getAllRecords();
                    // Candidates come only from local records; the cluster is asked about these
                    // ids and no others.
                    Set candidatesForRemoval = getCandidatesForRemoval(backupSessionRecs);
                    if(candidatesForRemoval.size() > 0) {
                        Set liveSessions = getLiveSessionSubset(candidatesForRemoval);
                        if(_log.isDebug()) {
                            _log.debug(ResourceDictionary.getMessage(REMOVAL_CANDIDATES,
                                                                     BackupRepositoryManagerImpl.class,
                                                                     new String[]{candidatesForRemoval.toString(),
                                                                                  String.valueOf(liveSessions)}));
                        }
                        // Null means the cluster answer was incomplete or the call failed, so the
                        // whole removal is skipped.
                        if(liveSessions != null) {
                            // Example: candidates a, b and c, with the nodes reporting b as live,
                            // leaves a and c to be removed.
                            candidatesForRemoval.removeAll(liveSessions);
                            if(candidatesForRemoval.size() > 0) {
                                if(_log.isDebug()) {
                                    _log.debug(ResourceDictionary.getMessage(REMOVING_BACKUP_RECORDS,
                                                                             BackupRepositoryManagerImpl.class,
                                                                             candidatesForRemoval.toString()));
                                }
                                for(Iterator iter = candidatesForRemoval.iterator(); iter.hasNext();) {
                                    String sessionId = (String)iter.next();
                                    getBackupRepositoryManagerImpl().removeBackupSessionRecord(sessionId);
                                }
                            }
                        }
                    }
                } catch(Throwable e) {
                    // Catching Throwable sends any failure to the log instead of out of run; the
                    // finally block still stops the timing token.
                    _log.exception(e);
                } finally {
                    _perfMeter.stop(tok);
                }
            }
        }

        private Set getCandidatesForRemoval(Set backupSessionRecs) {
            Set candidatesForRemoval = new HashSet();
            for(Iterator iter = backupSessionRecs.iterator(); iter.hasNext();) {
                BackupSessionRecord rec = (BackupSessionRecord)iter.next();
                Date lastModified = rec.getLastModified();
                // The interval is stored in seconds, for example 1800 s becomes 1,800,000 ms. The
                // multiplication is done in long, so large intervals do not overflow.
                long maxInactiveInterval = rec.getMaxInactiveInterval() * 1000L;
                long inactiveInterval = System.currentTimeMillis() - lastModified.getTime();

                // A record becomes a candidate only once its idle time is strictly greater than
                // the limit. A limit of zero or less means the session never expires.
                if(maxInactiveInterval > 0 && inactiveInterval > maxInactiveInterval) {
                    candidatesForRemoval.add(rec.getSession().getSessionId());
                }
            }

            return candidatesForRemoval;
        }

        /**
         * Sends the candidate set, serialized by SetXmlWrapper, as the single argument of one
         * SessionManager.getLiveSessionSubset call. The handler merges the replies into one set.
         */
        private Set getLiveSessionSubset(Set candidatesForRemoval) {
            Token tok = _perfMeter.start("getLiveSessionSubset()");
            Set liveSessions = null;

            GetLiveSessionSubsetResponseHandler responseHandler = new GetLiveSessionSubsetResponseHandler(_log);
            List argSequence = new ArrayList();
            // argSequence holds one Object array per call in the chain; here there is one call
            // with one argument.
            argSequence.add(new Object[]{new SetXmlWrapper(candidatesForRemoval).toXml()});
            try{
                MethodCallChain chain = new MethodCallChain("SessionManager.getLiveSessionSubset", argSequence);
                RpcExecutor.execute(chain, responseHandler, MessagingConstants.REQUEST_TIMEOUT);
                // A timeout throws; a reply that cannot be read makes this null, so nothing is
                // removed on a partial union.
                return responseHandler.getLiveSessionSubset();
            }catch(MethodCallException e){
                _log.exception(e);
                return liveSessions;
            }catch(MessagingException e){
                _log.exception(e);
                return liveSessions;
            }finally{
                _perfMeter.stop(tok);
            }
        }
    }

    /**
     * Counts replies against the cluster cardinality, which is read once at construction.
     * _responsesReceived counts every reply, readable or not, and decides when onMessage reports
     * completion. _responsesRead counts only replies whose content parsed into a non-null set, and
     * decides whether the merged set is returned.
     */
    private static class GetLiveSessionSubsetResponseHandler implements MultipleResponseHandler{
        private int _responsesReceived                    = 0;
        private int _responsesRead                        = 0;
        private int _responsesExpected                    = 0;
        private Log _log                                  = null;
        private Set _liveSessionSet                       = new HashSet();

        GetLiveSessionSubsetResponseHandler(Log log) {
           _responsesExpected =  getAppNodeManager().getClusterCardinality();
           _log = log;
        }

        /**
         * Returns true on the reply that brings the received count up to the expected count,
         * signalling that all expected replies are in.
         */
        public boolean onMessage(Message msg) {
            try{
                Object value = msg.getContent();
                if(value instanceof String){
                    SetXmlWrapper wrapper = new SetXmlWrapper((String)value);
                    Set liveSessions = wrapper.getSet();
                    if(liveSessions != null){
                        _liveSessionSet.addAll(liveSessions);
                        _responsesRead++;
                    }
                }
            }catch(ClassNotFoundException e){
                _log.exception(e);
            }catch(IOException e){
                _log.exception(e);
            }catch(ParserException e){
                _log.exception(e);
            }finally{
                // Counted in finally, so a reply that throws while being read still moves the
                // count toward completion.
                _responsesReceived++;
            }

            if(_responsesReceived == _responsesExpected){
                return true;
            }

            return false;
        }

        public Set getLiveSessionSubset() {
            // Example: with three nodes and one reply that is not a String, received reaches 3 but
            // read stays at 2, so this returns null and run removes nothing.
            if(_responsesRead < _responsesExpected) {
                return null;
            }
            return _liveSessionSet;
        }
    }
}
