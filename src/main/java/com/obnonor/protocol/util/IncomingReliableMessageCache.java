/*
 * Stores incoming messages by sequence number together with their arrival time, and drops them
 * once they outlive a time-to-live. The constructor schedules CleanupTask through ThreadHelper,
 * with the TTL as the initial delay and the cleanup period as the interval. The task scans the
 * map, removes expired entries and counts them. The synchronized blocks lock the Hashtable itself,
 * the same monitor its own methods use. stopCleanupTask interrupts the timer.
 */
package com.obnonor.protocol.util;

import com.obnonor.client.util.InvocationParameters;
import com.obnonor.client.util.ThreadHelper;
import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps track of incoming reliable messages, and
 * allows any message to be retreived by seqno
 */
public class IncomingReliableMessageCache {
    /**
     * Per instance, so stopCleanupTask on an instance stops that cache's own timer.
     */
    private ThreadHelper s_timer = null;
    private Hashtable _seqnoToMessageMap = null;
    /**
     * In milliseconds, compared against differences of System.currentTimeMillis values.
     */
    private long _messageTimeToLive = -1;
    private long _cacheCleanupTaskPeriod = -1;
    private CleanupTask _timerTask = null;

    public IncomingReliableMessageCache(long messageTTL, long cacheCleanupTaskPeriod) {
  _seqnoToMessageMap = new Hashtable();
  _messageTimeToLive = messageTTL;
  _cacheCleanupTaskPeriod = cacheCleanupTaskPeriod;

  // Start a timer task to cleanup cache after interval
  _timerTask = new CleanupTask();

  try {
        InvocationParameters extraParams = new InvocationParameters();
        extraParams.setInitDelay(_messageTimeToLive);
        extraParams.setInterval(_cacheCleanupTaskPeriod);

        // The task's method is named by the string run. If it cannot be found, the exception is
        // printed, s_timer stays null and no cleanup runs, and stopCleanupTask then does nothing.
        s_timer = new ThreadHelper(_timerTask, "run", null, extraParams);
  }
  catch (NoSuchMethodException ex) {
        ex.printStackTrace();
  }

    }

    public void addMessage(Element message, Integer seqno) {

  long timestamp = System.currentTimeMillis();
  ReliableMessage rm = new ReliableMessage(timestamp, message);
  synchronized(_seqnoToMessageMap) {
      // A repeated seqno replaces the earlier message and restarts its age from now.
      _seqnoToMessageMap.put(seqno, rm);
  }
    }

    public Element getMessage(Integer seqno) {
  ReliableMessage rm = null;
  synchronized(_seqnoToMessageMap) {
      rm = (ReliableMessage)_seqnoToMessageMap.get(seqno);
  }
  if (rm == null) return null;
  else return rm.getMessage();
    }

    public Element removeMessage(Integer seqno) {
        ReliableMessage rm = null;
        synchronized(_seqnoToMessageMap) {
            rm = (ReliableMessage)_seqnoToMessageMap.remove(seqno);
        }
  if (rm == null) return null;
  else return rm.getMessage();
    }

    public boolean contains(Integer seqno) {
        return _seqnoToMessageMap.containsKey(seqno);
    }

    public int getSize() {
  synchronized(_seqnoToMessageMap) {
            return _seqnoToMessageMap.keySet().size();
        }
    }

    public int getNumMessagesRemovedBecauseOfTimeout() {
  return _timerTask.getNumMessagesRemoved();
    }

    public void clear()
  {
    synchronized(_seqnoToMessageMap) {
      Enumeration e = _seqnoToMessageMap.keys();
      while (e.hasMoreElements()) {
        Object key = e.nextElement();
        _seqnoToMessageMap.remove(key);
      }
    }
  }

    public void stopCleanupTask() {
        if(s_timer != null) {
        s_timer.interrupt();
  s_timer = null;
    }
  }

    public final class CleanupTask implements Runnable {
  private int _numMessagesRemoved = 0;

        CleanupTask() { }

        public void run() {

            // Holding the map lock for the whole scan keeps adds and removals out until the
            // expired entries are gone.
            synchronized (_seqnoToMessageMap) {
                Enumeration e = _seqnoToMessageMap.keys();
                long currentTime = System.currentTimeMillis();

                while (e.hasMoreElements()) {

                    Integer msgId = (Integer)e.nextElement();
                    ReliableMessage rm = (ReliableMessage)_seqnoToMessageMap.get(msgId);
                    // Example: with a TTL of 5000 ms, a message stored at 1000 is removed by a run
                    // at 6000 or later, since 6000 - 1000 = 5000 meets the limit.
                    if ((currentTime - rm.getTimestamp()) >= _messageTimeToLive) {
                        _seqnoToMessageMap.remove(msgId);
                        // A running total for the task's lifetime; clear does not reset it.
                        _numMessagesRemoved++;
                    }
                }
            }
        }

  public int getNumMessagesRemoved() {
      return _numMessagesRemoved;
  }

    }

    private final class ReliableMessage  {
  private long _timestamp = -1;
        private com.obnonor.xml.Element _message = null;

  public ReliableMessage(long timestamp, Element message) {
      _timestamp = timestamp;
      _message = message;
  }

  public long getTimestamp() {
      return _timestamp;
  }

  public Element getMessage() {
      return _message;
  }
    }

}
