package com.obnonor.session;

import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.text.MessageFormat;

/**
 * Configuration settings for Session
 **/
public class SessionConfig implements XmlSerializable
{
    public static final String SESSION_CONFIG_TAG = "session-config";
    /**
     * Header name under which the session id is sent.
     */
    public static final String SESSION_ID_HEADER_NAME = "X-NXSESSIONID";

    private static final String PUSH_CONNECTION_AT_STARTUP_TAG = "push-connection-at-startup";

    private static final String POLLING_AT_STARTUP_TAG         = "polling-at-startup";

    private static final String RELIABLE_MESSAGING_ENABLED_TAG = "reliable-messaging-enabled";

    private static final String POLLING_INTERVAL_TAG           = "polling-interval";

    private static final String SERVER_DOM_ENABLED_TAG         = "server-ui-document-enabled";
    
    private static final String MESSAGE_TTL_TAG                = "message-time-to-live";
    
    private static final String CACHE_CLEANUP_PERIOD_TAG       = "message-cache-cleanup-task-period";
    
    private static final MessageFormat ELEMENT_FORMAT = new MessageFormat("{2}<{0}>{1}</{0}>\n");
    private static final MessageFormat WRAPPER_ELEMENT_FORMAT = new MessageFormat("{2}<{0}>\n{1}{2}</{0}>\n");
    private static final String INDENT = "    ";
    
    protected boolean _isPushConnectionEnabledAtStartup = false;
    protected boolean _isReliableMessagingEnabled       = false;
    protected boolean _isServerUiDomEnabled             = false; 
    protected boolean _isPollingEnabledAtStartup        = false;
    /**
     * -1 marks the three long settings as unset when they are not given or not parsed.
     */
    protected long    _pollingInterval                  = -1;
    protected long    _messageTTL                       = -1;
    protected long    _cacheCleanupPeriod               = -1;
   


    /**
     * Default constructor
     **/
    public SessionConfig () {
    }

    /**
     * Constructor
     * 
     * @param e <code>Element</code> from which to initialize
     **/
    public SessionConfig (Element e) {
        fromXml(e);
    }

    /**
     * Constructor
     **/
    public SessionConfig ( boolean pushConnEnabledAtStartup,
                           boolean relMsgEnabled,
                           long    pollInterval,
                           boolean serverDomEnabled,
                           long    ttl,
                           long    cleanUpTaskPeriod,
                           boolean pollingEnabledAtStartup)
    {
        _isPushConnectionEnabledAtStartup = pushConnEnabledAtStartup;
        _isReliableMessagingEnabled       = relMsgEnabled;
        _isServerUiDomEnabled             = serverDomEnabled;
        _pollingInterval                  = pollInterval;
        _messageTTL                       = ttl;
        _cacheCleanupPeriod               = cleanUpTaskPeriod; 
        _isPollingEnabledAtStartup        = pollingEnabledAtStartup;
    }


    /**
     * {@inheritDoc}
     **/
    public String toXml () {

        // We need to synchronize on our message format object for thread
        // safety.
        synchronized(ELEMENT_FORMAT) {

            // Booleans and longs go through String.valueOf so that MessageFormat does not apply
            // locale number formatting, such as grouping separators, to the longs.
            StringBuffer xml = new StringBuffer(ELEMENT_FORMAT.format(new Object[] {PUSH_CONNECTION_AT_STARTUP_TAG, String.valueOf(_isPushConnectionEnabledAtStartup), INDENT}));
            xml.append(ELEMENT_FORMAT.format(new Object[] {POLLING_AT_STARTUP_TAG, String.valueOf(_isPollingEnabledAtStartup), INDENT}));
            xml.append(ELEMENT_FORMAT.format(new Object[] {RELIABLE_MESSAGING_ENABLED_TAG, String.valueOf(_isReliableMessagingEnabled), INDENT}));
            xml.append(ELEMENT_FORMAT.format(new Object[] {POLLING_INTERVAL_TAG, String.valueOf(_pollingInterval), INDENT}));
            xml.append(ELEMENT_FORMAT.format(new Object[] {SERVER_DOM_ENABLED_TAG, String.valueOf(_isServerUiDomEnabled), INDENT}));
            xml.append(ELEMENT_FORMAT.format(new Object[] {MESSAGE_TTL_TAG, String.valueOf(_messageTTL), INDENT}));
            xml.append(ELEMENT_FORMAT.format(new Object[] {CACHE_CLEANUP_PERIOD_TAG, String.valueOf(_cacheCleanupPeriod), INDENT}));

            return WRAPPER_ELEMENT_FORMAT.format(new Object[] {SESSION_CONFIG_TAG,xml.toString(),""});
        }
    }

    /**
     * {@inheritDoc}
     */
    public void fromXml(String xml) throws ParserException {
        // A parse failure propagates as ParserException, and fields not present in the document
        // keep their current values.
        fromXml(ParserFactory.getParser().parseXml(xml).getRootElement());
    }

    /**
     * Method to determine whether push connection is enabled at startup.
     * 
     * @return boolean true if enabled; false otherwise
     **/
    public boolean isPushConnectionEnabledAtStartup () {    
        return _isPushConnectionEnabledAtStartup;
    }

    /**
     * Method to determine whether client-side polling is enabled by default.
     * 
     * @return boolean true if enabled at startup; false otherwise
     **/
    public boolean isPollingEnabledAtStartup () {
        return _isPollingEnabledAtStartup;
    }

    /**
     * Method to determine whether reliable messaging is enabled.
     * 
     * @return boolean true if enabled; false otherwise
     **/
    public boolean isReliableMessagingEnabled () {
        return _isReliableMessagingEnabled;
    }

    /**
     * Method to determine whether server side document is enabled.
     * 
     * @return boolean true if enabled; false otherwise
     **/
    public boolean isServerUiDocumentEnabled () {
        return _isServerUiDomEnabled;
    }

    /**
     * Method to retrieve the polling interval.
     * 
     * @return long polling interval, -1 if not set
     **/
    public long getPollingInterval () {
        return _pollingInterval;
    }

  /**
   * Returns the Message TimeToLive
   * 
   * @return the Message TimeToLive
   */
    public long getMessageTimeToLive() { 
        return _messageTTL;
    }

  /**
   * Returns the Cache Cleanup Task Period
   *
   * @return the Cache Cleanup Task Period
   */
    public long getCacheCleanupTaskPeriod () {
        return _cacheCleanupPeriod;
    }


    /**
     * Initializes member fields from an <code>Element</code>
     * 
     * @param e <code>Element</code> from which to initialize
     */
    private void fromXml (Element e) {

        int childCount        = e.getChildCount();
        Element child         = null;
        String   lconfigName = null;

        // Unrecognised child tags are ignored. When a tag repeats, the later value overwrites the
        // earlier one.
        for (int i = 0; i < childCount; i++) {
            child         = (Element) e.getChildAt(i);
            lconfigName = child.getLocalName();

                if (PUSH_CONNECTION_AT_STARTUP_TAG.equals(lconfigName)) {
                // Boolean.valueOf is true only for "true" ignoring case. Any other text, or null,
                // gives false.
                _isPushConnectionEnabledAtStartup = Boolean.valueOf(child.getFirstTextChild()).booleanValue();
            }
                else if (POLLING_AT_STARTUP_TAG.equals(lconfigName)) {
                    _isPollingEnabledAtStartup = 
                        Boolean.valueOf(child.getFirstTextChild()).booleanValue();   
                }
            else if (RELIABLE_MESSAGING_ENABLED_TAG.equals(lconfigName)) {
                _isReliableMessagingEnabled = Boolean.valueOf(child.getFirstTextChild()).booleanValue();
            }
            else if (POLLING_INTERVAL_TAG.equals(lconfigName)) {
                // A non-numeric value throws NumberFormatException and stops parsing, leaving
                // later children unread and the fields set so far already changed.
                _pollingInterval = Long.parseLong(child.getFirstTextChild());    
            }
            else if (SERVER_DOM_ENABLED_TAG.equals(lconfigName)) {
              _isServerUiDomEnabled = Boolean.valueOf(child.getFirstTextChild()).booleanValue();  
            }
            else if (MESSAGE_TTL_TAG.equals(lconfigName)) {
              // These two values feed the incoming reliable message cache as its time-to-live and
              // cleanup period.
              _messageTTL = Long.parseLong(child.getFirstTextChild());               
            }
            else if (CACHE_CLEANUP_PERIOD_TAG.equals(lconfigName)) {
              _cacheCleanupPeriod = Long.parseLong(child.getFirstTextChild());          
            }
        }
    }      
 }
