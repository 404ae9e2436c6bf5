package com.obnonor.server.protocol.util;

import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.xml.Element;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The object responsible for caching incoming, reliable
 * messages while they are waiting for the expected
 * message to arrive.
 *
 * Cached messages will be removed from the cache based
 * on the timeout of the session.  The difference of the
 * current time and the time the message was cached will
 * be compared against the timeout value of the component
 * and if exceeded, the message will automatically be 
 * removed.
 *
 */
public class IncomingReliableMessageCache {

    // shared daemon timer for all cleanup tasks
    private static Timer s_timer = new Timer(true);

    private Map    _seqnoToMessageMap = null;
    private long   _messageTimeToLive = -1;

    private PerformanceMeter _perfMeter         = null;
    private CleanupTimerTask _timerTask         = null;
    private int      _largestCachedMessageId    = -1;
    private long     _cacheCleanupPeriod          = 5 * 60 * 1000; // 5mins
 
    /**
     * Creates a new IncomingReliableMessageCache
     *
     * @param messageTTL time a message should live in the cache
     * @param cacheCleanupPeriod time between cleanup tasks
     * @param perfMeter perfMeter used for performance profiling
     * 
     * 
     */ 
    public IncomingReliableMessageCache (
        long messageTTL, 
        long cacheCleanupPeriod,
        PerformanceMeter perfMeter) {
     
        _seqnoToMessageMap    = new HashMap();
        _messageTimeToLive    = messageTTL;
        _cacheCleanupPeriod = cacheCleanupPeriod;
        _perfMeter            = perfMeter;

        scheduleCleanupTask();
    }

    /**
     * get the messageTimeToLive
     *
     * @return the current messageTimeToLive
     */
    public long getMessageTimeToLive () {
        return _messageTimeToLive;
    }

    /**
     * set the time to live of any message
     * 
     * @param newTTL
     */
    public void setMessageTimeToLive (long newTTL) {
        _messageTimeToLive = newTTL;
    }


    /**
     *
     * @param period time between times that the cache cleanup runs
     */ 
    public void setCacheCleanupPeriod (long period) {
        _cacheCleanupPeriod = period;
    } 


    /**
     * create the time a task to remove old messages from the
     * incoming message cache
     */ 
    public void scheduleCleanupTask () {

        if (_timerTask != null) {
            _timerTask.cancel();
        }
        _timerTask = new CleanupTimerTask (this, _perfMeter);
        s_timer.schedule  (_timerTask, _messageTimeToLive, _cacheCleanupPeriod);
    } 
  

    
    /**
     * @param message message to cache
     *
     * Add a message to be cached.
     */
    public void addMessage (Element message, Integer seqno) {
        long timestamp = System.currentTimeMillis();
        ReliableMessage rm = new ReliableMessage (timestamp, message);
       
        synchronized (_seqnoToMessageMap) {
            _seqnoToMessageMap.put (seqno, rm);

            if (seqno.intValue() > _largestCachedMessageId) {
                _largestCachedMessageId = seqno.intValue();
            }
        }
    }


    /**
     * @param seqno sequence number of the message that is looked for.
     */ 
    public Element getMessage (Integer seqno) {
        ReliableMessage rm = null;

        synchronized (_seqnoToMessageMap) {
            rm = (ReliableMessage) _seqnoToMessageMap.get(seqno);
        }

        if (rm == null) {
            return null;
        } else {
            return rm.getMessage();
        }
    }


    /**
     * @param seqno sequence number of the message that is to be removed.
     */ 
    public Element removeMessage (Integer seqno) {
        ReliableMessage rm = null;
       
        synchronized (_seqnoToMessageMap) {
            rm = (ReliableMessage) _seqnoToMessageMap.remove(seqno);
        }

        if (rm == null) {
            return null;
        } else {
            return rm.getMessage();
        }
    }


    /**
     * returns true if the message with the given seqno is in the cache.
     * false otherwise.
     */ 
    public boolean contains (Integer seqno) {
        synchronized (_seqnoToMessageMap) {
            return _seqnoToMessageMap.containsKey (seqno);
        }
    }


    /**
     * @return the size of the message cache
     */
    public int getSize () {
        synchronized (_seqnoToMessageMap) {
            return _seqnoToMessageMap.keySet().size();
        }
    }


    /**
     * @return the number of messages that have been removed because
     * of the timeout
     */
    public int getNumMessagesRemovedBecauseOfTimeout () {
        return _timerTask.getNumMessagesRemoved();
    }


    /**
     * @return largest id that is currently in the cache
     */ 
    public int getLargestCachedMessageId () {
        return _largestCachedMessageId;
    }

    /**
     * @return the sequence numbers currently in the cache, in ascending order
     */
    int[] getCachedMessageIds () {
        synchronized (_seqnoToMessageMap) {
            int[] ids = new int[_seqnoToMessageMap.size()];
            int n = 0;
            Iterator i = _seqnoToMessageMap.keySet().iterator();
            while (i.hasNext()) {
                ids[n++] = ((Integer) i.next()).intValue();
            }
            Arrays.sort (ids);
            return ids;
        }
    }

    public void stopCleanupTask () {
        _timerTask.cancel();
    }

    /**
     * A TimerTask that is responsible for deleting messages
     * from the cache if they reside in the cache past a certain
     * tiemout.
     */
    private final static class CleanupTimerTask extends TimerTask {
        private PerformanceMeter _perfMeter          = null;
        private int              _numMessagesRemoved = 0;

        // the cache that this cleanup task is responsible for
        private final IncomingReliableMessageCache cache;
    
        // -perfMeter object to be used to track performance.
        CleanupTimerTask (
            IncomingReliableMessageCache cache,
            PerformanceMeter perfMeter) {
            this.cache        = cache;
            _perfMeter        = null;
            _numMessagesRemoved = 0;

            _perfMeter = perfMeter;
        }


        public void run () {
            Token token = null;
    
            token = _perfMeter.start ("IncomingReliableMessageCacheCleanupTask.run()");
    
            try {
                synchronized (cache._seqnoToMessageMap) {
                    Set keyset = cache._seqnoToMessageMap.keySet();
                    long currentTime = System.currentTimeMillis();

                    Iterator i = keyset.iterator();
                    while (i.hasNext()) {
                        long delta =  0;
                        ReliableMessage rm = null;
 
                        rm = (ReliableMessage)cache._seqnoToMessageMap.get(i.next());
                        delta = currentTime -  rm.getTimestamp();
                        if (delta >= cache._messageTimeToLive) {
                            i.remove();
                            _numMessagesRemoved++;
                        }

                    }
                }
            } finally {
                _perfMeter.stop (token);
            }

        }

        public int getNumMessagesRemoved () {
            return _numMessagesRemoved;
        }

    }

    private final class ReliableMessage {
        private long    _timestamp  = -1;
        private Element _message    = null;    

        public ReliableMessage (long timestamp, Element message) {
            _timestamp  = timestamp;
            _message    = message;
        }

        public long getTimestamp () {
            return _timestamp;
        }

        public Element getMessage () {
            return _message;
        }
    }
}
