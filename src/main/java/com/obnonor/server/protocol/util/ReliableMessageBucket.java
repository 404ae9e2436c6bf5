package com.obnonor.server.protocol.util;

import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.session.SessionConfig;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * A holder for reliable messages.
 */
public class ReliableMessageBucket {
    
    /**
     * One daemon timer thread is shared by every bucket, so it never keeps the JVM alive, and a
     * slow cleanup in one bucket delays the cleanups of all the others.
     */
    private static Timer s_timer  = new Timer(true);

    /**
     * A map of sequence numbers to ReliableMessage instances, ordered by sequence number.
     */
    private TreeMap _seqnoToMessageMap = new TreeMap();

    /**
     * The amount of time each message is to remain in the map.
     */
    private long _messageTimeToLive = -1;
    
    /**
     * For performance metrics.
     */
    private PerformanceMeter _perfMeter = null;
    
    /**
     * The timer that removes the mesages that have timed out.
     */
    private BucketCleanupTimerTask _timerTask = null;
    
    /**
     * The number of messages that have been successfully retreived from the bucket.
     */
    private int _numMessagesRetreived = 0;
    
    /**
     * The number of lookups for a message that was not in the bucket.
     */
    private int _numMessagesFailedRetreival = 0;
    
    /**
     * The period of time between reliable message cache cleans - the idea is that if the messages have timed out,
     * then we should remove them as soon as practical, so that we don't leak memory.  Note that though we clean
     * up the timed out messages, we do not remove them on demand, so attempts to retreive messages that have timed
     * out may or may not work, depending on the timing relationship between setting the timestamp, running the
     * cleanup timer, and attempting to fetch the message.  By default, run the cleanup task once every 5 minutes.
     */
    private long _cacheCleanupPeriod = 5*60*1000;

    /**
     * Initialize with the session tuning parameters.
     * @param messageTTL The timeout beyond which messages are considered fully acked, and unable to be re-transmitted.
     * @param cacheCleanupPeriod The period of time between cache cleans.
     * @param perfMeter For interacting with the performance meters.
     */
    public ReliableMessageBucket(long messageTTL, long cacheCleanupPeriod, PerformanceMeter perfMeter) {
        // The cleanup task copies the TTL and period when it is scheduled, so these fields must be
        // set before scheduleCleanupTask() runs.
        _messageTimeToLive = messageTTL;
        _cacheCleanupPeriod = cacheCleanupPeriod;
        _perfMeter = perfMeter;
        scheduleCleanupTask();
    }
    
    /**
     * After construction, update from the session object.
     * @param session The session object to update from.
     */
    public void update(ServerSession session) {

        SessionConfig config = session.getSessionConfig();

        long newTTL = config.getMessageTimeToLive();
        long cacheCleanupPeriod = config.getCacheCleanupTaskPeriod();
        
        setMessageTimeToLive(newTTL);
        setCacheCleanupPeriod(cacheCleanupPeriod);
        
        // This reschedule is what makes the new TTL and period take effect. Without it, the old
        // task keeps running with the old values.
        scheduleCleanupTask();
    }

    /**
     * How long a message is remembered for, after it is transmitted, before it is discarded.
     * @return The time to live of every mesage in this storage bucket.
     */
    public long getMessageTimeToLive() {
        return _messageTimeToLive;
    }


    /**
     * Set the time to live of the messages in this bucket.  Calling this will not cancel the currently running cleanup task.
     * As such, the bucket will continue to be cleared by the cleanup timer task that was scheduled before this call (possibly several times before
     * this change takes effect).  It is recommended that the scheduleCleanupTask() method be called after all changes to the bucket are made to
     * ensure timely bucket cleanups.
     * @param newTTL The time to live of every mesage in this storage bucket.
     *
     * @see #scheduleCleanupTask()
     */
    public void setMessageTimeToLive(long newTTL) {
        _messageTimeToLive = newTTL;
    }
    
    /**
     * Set the period of time between message cache cleans.  Calling this will not cancel the currently running cleanup task.
     * As such, the bucket will continue to be cleared by the cleanup timer task that was scheduled before this call (possibly several times before
     * this change takes effect).  It is recommended that the scheduleCleanupTask() method be called after all changes to the bucket are made to
     * ensure timely bucket cleanups.
     * @param period The period of time between cache cleans.
     *
     * @see #scheduleCleanupTask()
     */
    public void setCacheCleanupPeriod(long period) {
        _cacheCleanupPeriod = period;
    }
    
    /**
     * Schedule the cleanup timer task, cancelling any previously scheduled one.
     */
    public void scheduleCleanupTask() {

        // TimerTask.cancel() only stops future runs. A run already in progress finishes against
        // the shared map, which is safe because both sides lock the map.
        if (_timerTask != null)
            _timerTask.cancel();
        
        // The new task shares this bucket's map rather than a copy, so its removals are visible
        // here. Its removed-message count starts again at zero.
        _timerTask = new BucketCleanupTimerTask(_messageTimeToLive,_seqnoToMessageMap,_perfMeter);
        // The first run is delayed by one TTL, since nothing can have expired earlier. A zero TTL
        // with a positive period is accepted, but a negative delay or a period that is not
        // positive makes Timer.schedule throw.
        s_timer.schedule(_timerTask,_messageTimeToLive,_cacheCleanupPeriod);
    }
    
    /**
     * Add a message to the bucket.  The bucket will take responsibility for removing it from the bucket
     * after its time to live has passed.
     * @param message
     * @param seqno
     */
    public void addMessage(String message, Integer seqno) {
        
        // A later resetMessageTimestamp() can move this time forward, which keeps the message
        // alive for another full TTL.
        long timestamp = System.currentTimeMillis();
        
        ReliableMessage rm = new ReliableMessage(timestamp,message);
    
        synchronized (_seqnoToMessageMap) {
            // Reusing a sequence number replaces the old message and its timestamp, so the entry's
            // map position does not change.
            _seqnoToMessageMap.put(seqno,rm);
        }
    }
    
    /**
     * Retrieve a message from the cache, if it exists there.  Note that this does NOT update the timestamp.
     * @param seqno The sequence number to lookup
     * @return A message, or null if it is not in the bucket.
     */
    public String getMessage(Integer seqno) {
        
        ReliableMessage rm = null;
        
        synchronized (_seqnoToMessageMap) {
            rm = (ReliableMessage) _seqnoToMessageMap.get(seqno);
        }
        
        // Both counters are updated outside any lock and are plain ints, so increments from
        // concurrent callers can be lost.
        if (rm == null) {
            _numMessagesFailedRetreival++;
            return null;
        } else {
            _numMessagesRetreived++;
            return rm.getMessage();
        }
    }
    
    /**
     * Set the timestamp of the message with the given sequence number to the current time, if the
     * message is in the bucket.
     */
    public void resetMessageTimestamp(Integer seqno) {
        
        ReliableMessage rm = null;
        
        synchronized (_seqnoToMessageMap) {
            rm = (ReliableMessage) _seqnoToMessageMap.get(seqno);
        }
        
        // if we were able to find the data, reset its timestmap
        if (rm != null)
            rm.setTimestamp(new Date().getTime());

    }
    
    /**
     * Called when we've received some sort of an ack from the client - which basically
     * we now interpret as the go-ahead to remove messages.
     *
     * @param seqno the seqno that was acked.  Everything before this number is also implicitly acked.
     */
    public void onMessageAck(Integer seqno) {
        
        // _perfMeter is dereferenced here and in the cleanup task, so the bucket needs a non-null
        // meter.
        Token token = _perfMeter.start("ReliableMessageBucket.onMessageAck()");
        
        try {
            int seqnoAsInt = seqno.intValue();

            // now go through our map, and remove everything from the start up to this message.  The tree map
            // gives us a SortedSet, which means that iteration over the key set will happen in order.
            synchronized (_seqnoToMessageMap) {

                Set keySet = _seqnoToMessageMap.keySet();

                Iterator i = keySet.iterator();
                while (i.hasNext()) {
                    Integer key = (Integer) i.next();
                    // Keys come out in ascending order, so the loop stops at the first key above
                    // the acked number. For example, acking 5 with keys {3,5,8} removes 3 and 5
                    // and keeps 8.
                    if (key.intValue() <= seqnoAsInt)
                        i.remove();
                    else
                        break;
                }
            }
        } finally {
            _perfMeter.stop(token);
        }
    }
    
    /**
     * How many messages are actually in the bucket currently
     * @return how many messages are currently in the bucket.
     */
    public int getNumMessagesInBucket() {
        synchronized (_seqnoToMessageMap) {
            Set s = _seqnoToMessageMap.keySet();
            return s.size();
        }
    }
    
    /**
     * The number of messages that have been successfully retreived from the bucket.
     * @return The number of messages retreived from the bucket
     */
    public int getNumMessagesRetreivedFromBucket() {
        return _numMessagesRetreived;
    }

    /**
     * The number of lookups for a message that was not in the bucket.
     * @return The number of messages that failed to be retreived from the bucket.
     */
    public int getNumMessagesThatFailedRetreival() {
        return _numMessagesFailedRetreival;
    }
    
    /**
     * The number of messages that have timed out, and were then removed from the bucket by the current
     * cleanup task.
     * @return the number of messages that have timed out, and were then removed from the bucket.
     */
    public int getNumMessagesRemovedBecauseOfTimeout() {
        // This count covers only the task scheduled most recently, because each reschedule creates
        // a fresh counter.
        return _timerTask.getNumMessagesRemoved();
    }
    
    /**
     * Stop the timers that are cleaning up the bucket.  This should be called when the bucket is no longer
     * used, otherwise the timer keeps a reference to the bucket's messages.
     */
    public void stopBucketCleanup() {
        // Only the current task is cancelled. Calling scheduleCleanupTask() afterwards starts
        // cleanup again.
        _timerTask.cancel();
    }
    
    /**
     * A timetask that runs periodically to clean up the bucket
     */
    private static final class BucketCleanupTimerTask extends TimerTask {

        private long _messageTTL = -1;
        private TreeMap _seqnoToMessageMap = null;
        private PerformanceMeter _perfMeter = null;
        private int _numMessagesRemoved = 0;
        
        public BucketCleanupTimerTask(long messageTTL, TreeMap map, PerformanceMeter perfMeter) {
            _messageTTL = messageTTL;
            _seqnoToMessageMap = map;
            _perfMeter = perfMeter;
        }
        
        /**
         * Do the actual cleanup of the bucket.
         */
        public void run() {

            // The whole scan holds the map lock, so adds and lookups wait until it finishes.
            Token token = _perfMeter.start("ReliableMessageBucketCleanupTimerTask.run()");

            try {

                synchronized (_seqnoToMessageMap) {
                    
                    Set keyset = _seqnoToMessageMap.keySet();
                    long currentTime = System.currentTimeMillis();
    
                    // iterate in sequence # order
                    Iterator i = keyset.iterator();
                    while (i.hasNext()) {
                        ReliableMessage rm = (ReliableMessage) _seqnoToMessageMap.get((i.next()));
                        // The scan stops at the first unexpired message in sequence order, even if
                        // later entries have expired. For example, with TTL 1000 and ages {1500,
                        // 200, 3000} by seqno, only the first entry is removed.
                        if ((currentTime - rm.getTimestamp()) < _messageTTL)
                            break;
                        
                        _numMessagesRemoved++;
                        // Removing through the iterator is required while iterating a TreeMap key
                        // set; calling map.remove here would throw
                        // ConcurrentModificationException.
                        i.remove();
                    }
                }
                
            } finally {
                _perfMeter.stop(token);
            }
        }
        
        /**
         * The number of messages that have been removed from the bucket because of timeout.
         * @return the number of messages that have been removed from the bucket because of timeout
         */
        public int getNumMessagesRemoved() {
            return _numMessagesRemoved;
        }
    }
    
    /**
     * Simple value object, to represent information about a message
     */
    private static final class ReliableMessage {

        /**
         * Create a new message object.
         * @param timestamp The time this message was inserted, or its timestamp was updated.
         * @param message The actual message that was sent
         */
        public ReliableMessage(long timestamp, String message) {
            _timestamp = timestamp;
            _message = message;
        }

        /**
         * Get the timestamp of the message.
         * @return The last timestamp for this message.
         */
        public long getTimestamp() {
            return _timestamp;
        }

        /**
         * The actual send message
         * @return The message portion of the message
         */
        public String getMessage() {
            return _message;
        }

        /**
         * Set the timestamp.
         */
        void setTimestamp(long timestamp) {
            // This is written without synchronization, so a timer thread reading it may see a
            // stale value.
            _timestamp = timestamp;
        }

        private long _timestamp = -1;
        private String _message = null;
    }
}
