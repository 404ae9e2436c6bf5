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

/**
 * <p>
 * Class IdlePeriodWithSizeThresholdFlushPolicy is a flush strategy like the
 * IdlePeriodFlushPolicy, except that only messages of at least
 * &lt;message-size-threshold&gt; bytes reset a pending idle-period flush.
 * Smaller messages leave the existing flush task running.
 * </p>
 */
public class IdlePeriodWithSizeThresholdFlushPolicy extends IdlePeriodFlushPolicy {
    /**
     * The xpath to the configured message size
     */
    private static final XPath THRESHOLD_XPATH = 
        XPathFactory.createXPath("configuration/message-size-threshold/text()");
    
    /**
     * The byte size a message needs to reset the pending flush task
     */
    private int _messageSizeThreshold = -1;
    
    /**
     * This log is separate from the private one in the superclass, which is not visible here.
     */
    private Log _log = LogFactory.getLog("FlushPolicy");
    
    /**
     * Constructor used for configuration 
     */
    public IdlePeriodWithSizeThresholdFlushPolicy() {
        // The superclass leaves every value unset until configure is called.
        super();        
    }
    
    /**
     * Create a IdlePeriodWithSizeThresholdFlushPolicy
     * @param idlePeriod idle-period in milliseconds
     * @param flushSize flush size in bytes  
     * @param messageSizeThreshold message size threshold in bytes
     */
    public IdlePeriodWithSizeThresholdFlushPolicy(long idlePeriod, int flushSize, int messageSizeThreshold) {
        // The size-based constructor keeps closing on flush off, and the threshold stays separate
        // from the flush size.
        super(idlePeriod, flushSize);  
        _messageSizeThreshold = messageSizeThreshold;   
    }
    
    /**
     * Create a IdlePeriodWithSizeThresholdFlushPolicy using closeOnFlush
     * @param idlePeriod idle-period in milliseconds
     * @param messageSizeThreshold message size threshold in bytes
     */
    public IdlePeriodWithSizeThresholdFlushPolicy(long idlePeriod, int messageSizeThreshold) {
        super(idlePeriod);  
        _messageSizeThreshold = messageSizeThreshold;   
    }
    
    
    /**
     * @see com.obnonor.server.pushconnection.flushpolicies.ConfigurableFlushPolicy#configure(com.obnonor.xml.Element) ConfigurableFlushPolicy.configure for more details 
     */
    public void configure(Element policy) throws ConfigurationException {
        // The idle period and flush settings are validated first, so a missing period fails before
        // the threshold is read.
        super.configure(policy);
       
        // Look for the threshold size
        String thresholdString = THRESHOLD_XPATH.evaluateAsString(policy);
        if (thresholdString == null || thresholdString.trim().length() == 0) {
            throw new ConfigurationException("missingElementValue", new String[] { "IdlePeriodWithSizeThresholdFlushPolicy", "<message-size-threshold>" });
        } else {
            // See if the size is valid.  
            Long size = Configuration.parseSize(thresholdString);
            if (size == null) {
                throw new ConfigurationException("invalidValue", new String[] { thresholdString, "message-size-threshold (e.g. - 8K | 1024 bytes)" });
            }
            
            // A threshold above Integer.MAX_VALUE can wrap negative through the int cast and is
            // then rejected.
            _messageSizeThreshold = (int) size.longValue();
            if (_messageSizeThreshold < 0) {
                throw new ConfigurationException(
                        "invalidValue",
                        new String[] { thresholdString, 
                                "message-size-threshold (e.g. - 8K | 1024 bytes)" });
            }
        
            // Debug the configuration.
            if (_log.isDebug()) {
                _log.debug(ResourceDictionary.getMessage("configuredPolicy", 
                        idlePeriodWithSizeThresholdFlushPolicyClass == null ? 
                               (idlePeriodWithSizeThresholdFlushPolicyClass = classForName("com.obnonor.server.pushconnection.flushpolicies.IdlePeriodWithSizeThresholdFlushPolicy")) : 
                               idlePeriodWithSizeThresholdFlushPolicyClass, 
                            new String[] { String.valueOf(getIdlePeriod()), 
                            		String.valueOf(_messageSizeThreshold), 
                            		String.valueOf(isStreamClosedOnFlush()), 
                            		String.valueOf(getFlushSizeInBytes()) }));
            }  
        }          
    }
    
    /**
     * If messageSize >= messageSizeThreshold, return true (cancels existing timers, if any) 
     * 
     * @param flushable
     *            the Flushable that was just written to
     * @param content
     *            the last message that was sent to the client
     * @return true if the message is at least the threshold size
     */
    protected boolean messageMeetsFlushTaskResetCriteria(Flushable flushable, byte[] content) {
        // With a threshold of 0 every message resets the timer, just as in the superclass. With
        // 1024, a 100-byte message leaves the pending flush alone, while a 2000-byte message
        // restarts the idle period. A null content throws NullPointerException here.
        return content.length >= _messageSizeThreshold;         
    }
    
    private static Class idlePeriodWithSizeThresholdFlushPolicyClass;
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
