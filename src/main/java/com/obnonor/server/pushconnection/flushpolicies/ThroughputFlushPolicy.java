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
 * Class ThroughputFlushPolicy is a flush strategy that flushes a Flushable
 * when fewer than &lt;minimum-throughput&gt; bytes were sent to it during a
 * &lt;measurement-period&gt;. If the minimum has been met, the byte count
 * is reset and counting begins again for the next period.
 * </p>
 */
public class ThroughputFlushPolicy extends TimerBasedFlushPolicy {
    /**
     * The xpath to the configured flush size in bytes
     */
    private static final XPath FLUSH_SIZE_XPATH = 
        XPathFactory.createXPath("configuration/flush-size/text()");
    
    /**
     * The xpath to the configured minimum throughput in bytes
     */
    private static final XPath MINIMUM_THROUGHPUT_XPATH = 
        XPathFactory.createXPath("configuration/minimum-throughput/text()");
    
    /**
     * The xpath to the configured flag of closing the stream on flush
     */
    private static final XPath IS_STREAM_CLOSE_XPATH = 
        XPathFactory.createXPath("configuration/is-stream-closed-on-flush/text()");
    
    /**
     * The xpath to the configured measurement period
     */
    private static final XPath MEASUREMENT_PERIOD_XPATH = 
        XPathFactory.createXPath("configuration/measurement-period/text()");
    
    /**
     * The minimum amount of bytes per period below which a Flushable
     * is flushed.
     */
    private long _minimumThroughput;
    
    /**
     * The length of the measurement period in milliseconds
     */
    private long _samplePeriod;
    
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
     * Flag if the stream is to be closed on flush
     */
    private boolean _isFlushByClose = false;
    
    /**
     * Creates an unconfigured policy. The member
     * should then be configured via a call to 
     * {@link #configure(com.obnonor.xml.Element)  configure}
     */
    public ThroughputFlushPolicy() {}
    
    /**
     * Creates the instance of the throughput and flush policy with the 
     * specified configuration
     * @param minimumThroughput the minimum amount of bytes per period; below it the flushable is flushed
     * @param flushSize the size in number of bytes to accumulate before flushing
     * @param samplePeriod the measurement period in milliseconds
     */
    public ThroughputFlushPolicy(int minimumThroughput, int flushSize, long samplePeriod) {
        // Closing on flush stays off, so flushing is size-based.
        _minimumThroughput = minimumThroughput;
        _flushSize  = flushSize;
        _samplePeriod = samplePeriod;
    }
    
    /**
     * Creates the instance of the throughput and flush policy of closing the stream on flush
     * with the specified configuration
     * @param minimumThroughput the minimum amount of bytes per period; below it the flushable is flushed
     * @param samplePeriod the measurement period in milliseconds
     */
    public ThroughputFlushPolicy(int minimumThroughput, long samplePeriod) {
        // The flush size stays at -1 because closing the stream on flush is used instead.
        _minimumThroughput = minimumThroughput;
        _samplePeriod = samplePeriod;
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
        // A flush size is required only when closing on flush is off; otherwise any flush-size
        // value is never parsed.
        if ((flushSizeString == null || flushSizeString.trim().length() == 0) && !_isFlushByClose) {
            throw new ConfigurationException("missingElementValue", new String[] { "ThroughputFlushPolicy", "<flush-size>X</flush-size> or <is-stream-closed-on-flush>true</is-stream-closed-on-flush>" });
        } else if (!_isFlushByClose) {
            // See if the size is valid.  
            Long size = Configuration.parseSize(flushSizeString);
            if (size == null) {
                throw new ConfigurationException("invalidValue", new String[] { flushSizeString, "size (e.g. - 8K | 1024 bytes)" });
            }
            // The cast keeps only the low 32 bits, so a very large size can wrap negative and be
            // rejected below.
            _flushSize = (int) size.longValue();
            if (_flushSize < 0) {
                throw new ConfigurationException("invalidValue", new String[] { flushSizeString, "size (e.g. - 8K | 1024 bytes)" });
            }
        }
        
        // Look for the period.
        String periodString = MEASUREMENT_PERIOD_XPATH.evaluateAsString(policy);
        if (periodString == null || periodString.trim().length() == 0) {
            // The message names <period>, but the element that is actually read is
            // <measurement-period>.
            throw new ConfigurationException("missingElementValue", new String[] { "ThroughputFlushPolicy", "<period>" });
        } else {
            // See if the period is valid.  
            Long period = Configuration.parseInterval(periodString);
            if (period == null) {
                throw new ConfigurationException("invalidValue", new String[] {
                		periodString, "time period (e.g. - 3 sec | 1000 millis)" });
            }
            // The period feeds Timer.schedule with a fixed delay, so 0 passes this check but makes
            // Timer.schedule throw IllegalArgumentException on the first message.
            _samplePeriod = period.longValue();
            if (_samplePeriod < 0) {
                throw new ConfigurationException("invalidValue", new String[] {
                		periodString, "time period (e.g. - 3 sec | 1000 millis)" });
            }
            
            // Look for the minimum throughput amount
            String minimumThroughputString = MINIMUM_THROUGHPUT_XPATH.evaluateAsString(policy);
            if (minimumThroughputString == null || minimumThroughputString.trim().length() == 0) {
                throw new ConfigurationException("missingElementValue", new String[] { "ThroughputFlushPolicy", "<minimum-throughput>" });
            } else {
                // See if the minimum throughput (size) is valid.  
                Long minThroughputSize = Configuration.parseSize(minimumThroughputString);
                if (minThroughputSize == null) {
                    throw new ConfigurationException("invalidValue", new String[] { minimumThroughputString, "message-size-threshold (e.g. - 8K | 1024 bytes)" });
                }
                // A minimum of 0 can never fail the bytes-sent check, so this policy would then
                // never flush.
                _minimumThroughput = minThroughputSize.longValue();
                if (_minimumThroughput < 0) {
                    throw new ConfigurationException(
                            "invalidValue",
                            new String[] { minimumThroughputString, 
                                    "message-size-threshold (e.g. - 8K | 1024 bytes)" });
                }
            
                // Debug the configuration.
                if (_log.isDebug()) {
                    _log.debug(ResourceDictionary.getMessage("configuredPolicy", 
                            (throughputFlushPolicyClass == null ? 
                                    (throughputFlushPolicyClass = classForName("com.obnonor.server.pushconnection.flushpolicies.ThroughputFlushPolicy")) :
                                throughputFlushPolicyClass),
                            new String[] { String.valueOf(_minimumThroughput), 
                            		String.valueOf(_samplePeriod), 
                            		String.valueOf(_isFlushByClose), 
                            		String.valueOf(_flushSize) }));
                }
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
     *             an unrecoverable error has occurred; the transport
     *             needs to be reset or closed.
     */
    public void onMessageSend(Flushable flushable, byte[] content)
            throws IOException {
        // The lock is shared with ThroughputPeriodFlushTask.run, so counting bytes and the timer's
        // check-and-reset never interleave.
        synchronized (flushable) {
            // Only schedule tasks when there isn't an existing task scheduled
            ThroughputPeriodFlushTask task;
            synchronized (_flushableToFlushTask) {
                task = (ThroughputPeriodFlushTask)_flushableToFlushTask.get(flushable);
            }
            // One repeating task measures each flushable; later messages only add to its counter
            // until the task removes itself after a flush.
            if (task == null) {
                task = new ThroughputPeriodFlushTask(flushable, this);
                synchronized (_flushableToFlushTask) {
                    _flushableToFlushTask.put(flushable, 
                        task); 
                }
                // The task first runs one period after the first message, then every period after
                // that. For example, with a 1000 ms period and a 512-byte minimum, a 300-byte
                // second is flushed and a 600-byte second resets the counter.
                TIMER.schedule(task, _samplePeriod, _samplePeriod);
            }
            // Add the bytes
            task.bytesSent(content.length);
        }
    }
    
    /**
     * Flush task for timer
     */
    private static final class ThroughputPeriodFlushTask extends TimerTask {
        private Flushable _flushable = null;
        private ThroughputFlushPolicy _policy = null;
        private long _bytesSent;
        
        /**
         * Constructor for throughput flush task
         * 
         * @param flushable the Flushable that is being flushed
         * @param policy The throughput flush policy 
         */
        public ThroughputPeriodFlushTask(Flushable flushable, ThroughputFlushPolicy policy) {
            _flushable = flushable;
            _policy = policy;
        }
        
        public void bytesSent(long bytes) {
        	_bytesSent += bytes;
        }
 
        /**
         * If the minimum was not received in the sample-period time window, flush the flushable
         */
        public void run() {
            try {
                synchronized (_flushable) {                	
                	// Was the minimum of bytes sent within the period met?
                    if (_bytesSent < _policy._minimumThroughput) {
                		// Get rid of ourselves from the Flushable-Task mapping to allow a fresh task to be
                		// scheduled 
                		synchronized (_policy._flushableToFlushTask) {
                		    _policy._flushableToFlushTask.remove(_flushable);
                		}
                		
                        // Cancel myself
                		cancel();
                		
                        // Flush the datastream
                        if (_flushable.isOpen()) {
                        	// The task is already cancelled and unmapped, so the next message
                        	// starts a fresh measurement even if this flush throws.
                        	_flushable.flush();
                        }
                    } else {
                        // Reset the bytesSent counter
                    	_bytesSent = 0L;
                    }                                                              
                } 
            } catch (Throwable t) {
                // Keep exceptions from ending the shared timer thread
            	_policy._log.exception("ThroughputPeriodFlushTask Failed", t);           	           
            }
        }
    }
    
    private static Class throughputFlushPolicyClass;
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
