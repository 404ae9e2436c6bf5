package com.obnonor.server.pushconnection.flushpolicies;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.pushconnection.Flushable;
import com.obnonor.server.util.ConfigurationException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.TimerTask;

/**
 * <p>
 * Class IdlePeriodFlushPolicy is a flush strategy that flushes a Flushable
 * once the idle-period (in milliseconds) has elapsed without further writes
 * that reset the pending flush.
 * </p>
 * <p>
 * For example, given two writes to the same Flushable that occur within a few
 * milliseconds of each other and a policy that specifies a 3000 millisecond
 * idle-period, the Flushable will not be flushed within 3000ms of the first
 * write but will be flushed within 3000 ms of the second write. Only a single
 * timer task exists per Flushable at any time.
 * </p>
 */
public class IdlePeriodFlushPolicy extends TimerBasedFlushPolicy {
    /**
     * The xpath to the configured flush size in bytes
     */
    private static final XPath FLUSH_SIZE_XPATH = 
        XPathFactory.createXPath("configuration/flush-size/text()");
    
    /**
     * The xpath to the configured flag of closing the stream on flush
     */
    private static final XPath IS_STREAM_CLOSE_XPATH = 
        XPathFactory.createXPath("configuration/is-stream-closed-on-flush/text()");
    
    /**
     * The xpath to the configured period
     */
    private static final XPath PERIOD_XPATH = 
        XPathFactory.createXPath("configuration/period/text()");
    
    /**
     * Storage for all flushables for this flush policy.  Key: Flushable, Value:
     * FlushTask
     */
    private HashMap _flushableToFlushTask = new HashMap();
    
    /**
     * Log used to report the configuration and flush failures.
     */
    private Log _log = LogFactory.getLog("FlushPolicy");
    
    /**
     * The flush size in bytes
     */
    private int _flushSize = -1;
    
    /**
     * The idle-period in milliseconds to wait before flushing
     */
    private long _idlePeriod = -1;
    
    /**
     * Flag if the stream is to be closed on flush
     */
    private boolean _isFlushByClose = false;
    
    /**
     * Creates an unconfigured policy. The member
     * should then be configured via a call to 
     * {@link #configure(com.obnonor.xml.Element)  configure}
     */
    public IdlePeriodFlushPolicy() {}
    
    /**
     * Creates the instance of the idle-period and flush policy with the 
     * specified configuration
     * @param idlePeriod the period in milliseconds to wait then flush (if a flush has not already occurred elsewhere)
     * @param flushSize the size in number of bytes to accumulate before flushing
     */
    public IdlePeriodFlushPolicy(long idlePeriod, int flushSize) {
        // Only the timer path is set here; closing on flush stays off, so callers get size-based
        // flushing with this idle period.
        _idlePeriod = idlePeriod;
        _flushSize  = flushSize;
        _isFlushByClose = false;
    }
    
    /**
     * Creates the instance of the idle-period and flush policy of closing the stream on flush
     * with the specified configuration
     * @param idlePeriod the period in milliseconds to wait then flush (if a flush has not already occurred elsewhere)
     */
    public IdlePeriodFlushPolicy(long idlePeriod) {
        // The flush size keeps its unset value of -1, since closing the stream on flush replaces
        // size-based flushing.
        _idlePeriod = idlePeriod;
        _isFlushByClose = true;
    }
    
    /**
     * Configures the policy from the policy XML element.
     * 
     * @param policy
     *            the XML policy element configuring the policy.
     * @throws ConfigurationException
     *             if the policy cannot be configured as requested.
     * @see com.obnonor.server.pushconnection.flushpolicies.ConfigurableFlushPolicy#configure(com.obnonor.xml.Element) ConfigurableFlushPolicy.configure for more details
     */
    public void configure(Element policy) throws ConfigurationException {
        
        // Whether the stream is closed on flush
        _isFlushByClose = Configuration.parseBoolean(IS_STREAM_CLOSE_XPATH.evaluateAsString(policy));
        
        // Look for the flush size
        String flushSizeString = FLUSH_SIZE_XPATH.evaluateAsString(policy);
        // A flush size is required only when the stream is not closed on flush; with closing
        // enabled any flush-size value is ignored and never parsed.
        if ((flushSizeString == null || flushSizeString.trim().length() == 0) && !_isFlushByClose) {
            throw new ConfigurationException("missingElementValue", new String[] { "IdlePeriodFlushPolicy", "<flush-size>X</flush-size> or <is-stream-closed-on-flush>true</is-stream-closed-on-flush>" });
        } else if (!_isFlushByClose) {
            // See if the size is valid.  
            Long size = Configuration.parseSize(flushSizeString);
            if (size == null) {
                throw new ConfigurationException("invalidValue", new String[] { flushSizeString, "size (e.g. - 8K | 1024 bytes)" });
            }
            // The cast keeps only the low 32 bits, so a parsed size above Integer.MAX_VALUE can
            // wrap negative and is then rejected by the check below.
            _flushSize = (int) size.longValue();
            if (_flushSize < 0) {
                throw new ConfigurationException("invalidValue", new String[] { flushSizeString, "size (e.g. - 8K | 1024 bytes)" });
            }
        }
        
        // Look for the period.
        String periodString = PERIOD_XPATH.evaluateAsString(policy);
        if (periodString == null || periodString.trim().length() == 0) {
            throw new ConfigurationException("missingElementValue", new String[] { "IdlePeriodFlushPolicy", "<period>" });
        } else {
            // See if the period is valid.  
            Long period = Configuration.parseInterval(periodString);
            if (period == null) {
                throw new ConfigurationException("invalidValue", new String[] {
                        periodString, "time period (e.g. - 3 sec | 1000 millis)" });
            }
            // A period of 0 passes the check and schedules the flush task to run as soon as the
            // timer thread is free.
            _idlePeriod = period.longValue();
            if (_idlePeriod < 0) {
                throw new ConfigurationException("invalidValue", new String[] {
                        periodString, "time period (e.g. - 3 sec | 1000 millis)" });
            }

            // Debug the configuration.
            if (_log.isDebug() && getClass().getName().equals("com.obnonor.server.pushconnection.flushpolicies.IdlePeriodFlushPolicy")) {
                // The check on the runtime class name keeps subclasses from logging this message,
                // since they log their own fuller configuration after calling this method.
                _log.debug(ResourceDictionary.getMessage("configuredPolicy", 
                        (idlePeriodFlushPolicyClass == null ? 
                                (idlePeriodFlushPolicyClass = classForName("com.obnonor.server.pushconnection.flushpolicies.IdlePeriodFlushPolicy")) :
                            idlePeriodFlushPolicyClass), 
                        new String[] { String.valueOf(_idlePeriod), String.valueOf(_isFlushByClose), String.valueOf(_flushSize)}));
            }
        }
    }
         
    /**
     * Returns the currently configured flush size
     * 
     * @return the flush size in bytes
     */
    public int getFlushSizeInBytes() {
        return _flushSize;
    }
    
    /**
     * Returns a flag that reflects if the stream is to be closed on a flush.
     *
     * @return true if closing a stream on flush is flagged, false otherwise.
     */
    public boolean isStreamClosedOnFlush() {
        return _isFlushByClose;
    }
    
    /**
     * Listens to the last callback of the
     * {@link com.obnonor.server.pushconnection.Flushable Flushable} which was
     * just written to and takes appropriate action based on the
     * policy.
     * 
     * @param flushable
     *            the Flushable that was just written to
     * @param content
     *            the last message that was sent to the client
     * @throws IOException
     *             an unrecoverable error has occurred;the transport
     *             needs to be reset or closed.
     */
    public void onMessageSend(Flushable flushable, byte[] content)
            throws IOException {
        // Locking on the flushable makes the cancel and reschedule steps a single step with
        // respect to TimedFlushTask.run, which takes the same lock before flushing and clearing
        // the map entry.
        synchronized (flushable) {
            // Cancelling first and then rescheduling restarts the idle timer; when the reset
            // criteria are not met, the existing task stays in the map and rescheduling is
            // skipped.
            cancelTaskIfRequired(flushable, content);
            rescheduleTaskIfRequired(flushable, content);
        }
    }
    
    /**
     * Provides extensibility for subclasses to cancel existing flush tasks
     * if the received content or flushable meets cancellation criteria
     * 
     * @param flushable
     *            the Flushable that was just written to
     * @param content
     *            the last message that was sent to the client
     * @return true if the message meets the criteria to cancel a Flush task,
     *         false otherwise 
     *         (If false, the task survives if not cancelled elsewhere) 
     */
    protected boolean messageMeetsFlushTaskResetCriteria(Flushable flushable, byte[] content) {
        // Every message resets the pending flush here; subclasses narrow this to keep a running
        // task alive.
        return true; 
    }
    
    /**
     * Return the idle-period in milliseconds.
     * 
     * @return The idle-period
     */
    protected long getIdlePeriod() {
        return _idlePeriod;
    }
    
    /**
     * If the message meets the criteria 
     * that allow for it to reset a flush task, cancel the pending task
     * 
     * @param flushable
     *            the Flushable that was just written to
     * @param content
     *            the last message that was sent to the client
     */
    private void cancelTaskIfRequired(Flushable flushable, byte[] content) {
        // If the message meets the criteria, cancel the pending flush task. 
        if (messageMeetsFlushTaskResetCriteria(flushable, content)) {
            // Removing the entry before cancelling lets rescheduleTaskIfRequired find no task and
            // schedule a fresh one with the full idle period.
            TimerTask task;
            synchronized (_flushableToFlushTask) {
                task = (TimerTask) _flushableToFlushTask.remove(flushable);
            }
            if (task != null) {
                // Cancel the task
                task.cancel();
            }                
        }
    }
    
    /**
     * Reschedules the flush task, if required
     * 
     * @param flushable
     *            the Flushable that was just written to
     * @param content
     *            the last message that was sent to the client
     */
    private void rescheduleTaskIfRequired(Flushable flushable, byte[] content) {
        // Only schedule tasks when there isn't an existing task scheduled
        synchronized (_flushableToFlushTask) {
            if (_flushableToFlushTask.containsKey(flushable)) {
                // A surviving task keeps its original deadline, so messages that did not meet the
                // reset criteria do not postpone the flush.
                return;
            }
        }

        scheduleTask(flushable);
    }
    
    /**
     * Schedules a new flush task for the flushable
     * 
     * @param flushable The flushable to be scheduled
     */
    private final void scheduleTask(Flushable flushable) {
        // A TimerTask cannot be scheduled twice, so every reset needs a new task instance.
        TimedFlushTask task = new TimedFlushTask(flushable, this);
        synchronized (_flushableToFlushTask) {
            _flushableToFlushTask.put(flushable, task);
        }
        // Only a one-shot delay is used; the task removes its own map entry after running, so the
        // next message schedules again.
        TIMER.schedule(task, _idlePeriod);
    }
    
    /**
     * Flush task for timer
     */
    private static final class TimedFlushTask extends TimerTask {
        private Flushable _flushable = null;
        private boolean _cancelled = false;
        private IdlePeriodFlushPolicy _policy = null;
        
        /**
         * Constructor for timed flush task
         * 
         * @param flushable the Flushable that is being flushed
         * @param policy The idle-period flush policy 
         */
        public TimedFlushTask(Flushable flushable, IdlePeriodFlushPolicy policy) {
            _flushable = flushable;
            _policy = policy;
        }
        
        /**
         * Cancel this task from ever running
         */
        public boolean cancel() {
            // The flag is needed because TimerTask.cancel cannot stop a run that the timer has
            // already begun; run checks it under the flushable lock.
            _cancelled = true;
            return super.cancel();
        }
        
        /**
         * Flush the flushable when the timer wakes up, if it hasn't been cancelled 
         * already
         */
        public void run() {
            try {
                // Taking the flushable lock orders this run after any onMessageSend in progress,
                // so a task cancelled there is seen as cancelled here.
                synchronized (_flushable) {
                    // The task may have been cancelled after the timer woke up
                    if (!_cancelled) {
                        try {
                            // A closed flushable is not flushed, but its map entry is still
                            // removed in the finally block so no stale task blocks later
                            // scheduling.
                            if (_flushable.isOpen()) {
                                _flushable.flush();
                            }
                        } finally {
                            // Scheduled to never reoccur
                            synchronized (_policy._flushableToFlushTask) {
                                _policy._flushableToFlushTask.remove(_flushable);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Keep exceptions from ending the shared timer thread
                _policy._log.exception(ResourceDictionary.getMessage("unknownFlushFailure", 
                        idlePeriodFlushPolicyClass == null ? 
                                (idlePeriodFlushPolicyClass = classForName("com.obnonor.server.pushconnection.flushpolicies.IdlePeriodFlushPolicy")) :
                            idlePeriodFlushPolicyClass), t);
            }
        }
    }
    
    /**
     * Lazily filled the first time it is used; a race between threads can only assign the same
     * Class twice.
     */
    private static Class idlePeriodFlushPolicyClass;
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            // Turns the checked exception into an Error, so a missing class surfaces as a linkage
            // failure rather than needing a declared exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
