/*
 * Keeps sent reliable messages by sequence number, each with a timestamp, so they can be fetched
 * for resending until acknowledged or expired. A BucketCleanupTask shares the same Hashtable and
 * is run by a ThreadHelper to drop messages older than the TTL. onMessageAck and cleanup both lock
 * that Hashtable while they iterate and remove.
 */
package com.obnonor.protocol.util;

import com.obnonor.client.util.InvocationParameters;
import com.obnonor.client.util.ThreadHelper;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class ReliableMessageBucket  {

	/**
	 * Stays null if ThreadHelper creation fails, in which case no cleanup runs and
	 * stopCleanupThread does nothing.
	 */
	private ThreadHelper s_timer = null;

	protected Hashtable _seqnoToMessageMap = new Hashtable();
	private long _messageTimeToLive = -1;
	private long _cacheCleanupTaskPeriod = -1;
	private BucketCleanupTask _timerTask = null;

	public ReliableMessageBucket(long messageTTL, long cacheCleanupTaskPeriod) {
		super();

		_messageTimeToLive = messageTTL;
		_cacheCleanupTaskPeriod = cacheCleanupTaskPeriod;

		// The task gets the bucket's own map instance, so its removals are seen directly by
		// getMessage and onMessageAck.
		_timerTask = new BucketCleanupTask(
		        _messageTimeToLive, _seqnoToMessageMap);

		try {

			InvocationParameters extraParams = new InvocationParameters();
			// The first cleanup is delayed by one TTL, since no message can expire sooner.
			extraParams.setInitDelay(_messageTimeToLive);
			extraParams.setInterval(_cacheCleanupTaskPeriod);

			// s_timer belongs to this bucket, so stopCleanupThread stops this bucket's own thread.
			s_timer = new ThreadHelper(_timerTask, "run", null,
					                         extraParams);

		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		}
	}

	public void addMessage(String message, Integer seqno) {
		long timestamp = System.currentTimeMillis();
		ReliableMessage rmt = new ReliableMessage(timestamp, message);
		// A second add with the same seqno replaces the earlier message and timestamp.
		_seqnoToMessageMap.put(seqno, rmt);
	}

	public String getMessage(Integer seqno) {

		ReliableMessage rm = null;
		rm = (ReliableMessage)_seqnoToMessageMap.get(seqno);

		if (rm == null) {
			return null;
		} else {
			return rm.getMessage();
		}
	}

	public void resetMessageTimestamp(Integer seqno) {

		ReliableMessage rm = (ReliableMessage)_seqnoToMessageMap.get(seqno);

		if (rm != null) {
			// Restarts the TTL countdown for that message; an unknown seqno is ignored.
			rm.setTimestamp(new Date().getTime());
		}
	}

	/**
	 * Removes all messages whose sequence numbers are less than or equal
	 * to the acknowledged one.
	 */
	public void onMessageAck(Integer seqno) {

		int seqnoAsInt = seqno.intValue();
		synchronized (_seqnoToMessageMap) {

			Enumeration keyenum = _seqnoToMessageMap.keys();

			while (keyenum.hasMoreElements()) {

				Integer key = (Integer)keyenum.nextElement();

				// Acks are cumulative: with stored keys 3, 4, 5 and 7, acking 5 leaves only 7.
				if (key.intValue() <= seqnoAsInt) {
					_seqnoToMessageMap.remove(key);
				}
			}
		}
	}

	public void stopCleanupThread() {
		// Clearing the reference makes a second call a no-op.
		if (s_timer != null) {
			s_timer.interrupt();
			s_timer = null;
		}
	}

	public synchronized void clear() {
		_seqnoToMessageMap.clear();
	}


	private static final class ReliableMessage {

		private long _timestamp = -1;
		private String _message = null;

		public ReliableMessage(long timestamp, String message) {
			_timestamp = timestamp;
			_message = message;
		}

		public long getTimestamp() {
			return _timestamp;
		}

		public String getMessage() {
			return _message;
		}

		void setTimestamp(long timestamp) {
			_timestamp = timestamp;
		}
	}

  public static final class BucketCleanupTask implements Runnable {

		private long _messageTTL = -1;
		private Hashtable _seqnoToMessageMap = null;

		public BucketCleanupTask(long messageTTL, Hashtable map) {
			_messageTTL = messageTTL;
			_seqnoToMessageMap = map;
		}

		public void cleanup() {

			Integer key;
			Object rm;
			long currentTime;

			synchronized (_seqnoToMessageMap) {

				Enumeration keyenum =
				        _seqnoToMessageMap.keys();

				currentTime = System.currentTimeMillis();

				while (keyenum.hasMoreElements()) {

					key = (Integer)keyenum.nextElement();
					rm = _seqnoToMessageMap.get(key);
					// A message counts as expired when its age reaches the TTL exactly, not only
					// when it exceeds it. Subclasses store the top-level ReliableMessage type.
					long timestamp = rm instanceof ReliableMessage ? ((ReliableMessage)rm).getTimestamp()
					        : ((com.obnonor.protocol.util.ReliableMessage)rm).getTimestamp();
					// With a TTL of 30000, a message stamped at 1000 is removed by a run at 31000,
					// since 31000 - 1000 = 30000 meets the limit.
					if (currentTime - timestamp >= _messageTTL) {
						_seqnoToMessageMap.remove(key);
					}
				}
			}
		}

		public void run() {
			this.cleanup();
		}
  }
}
