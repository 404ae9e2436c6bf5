package com.obnonor.session;

import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.text.MessageFormat;

/**
 * Contains configuration of a client session.
 */
public class SessionConfig implements XmlSerializable {

    /**
     * The name of the XML element which wraps a SessionConfig.
     */
    public static final String SESSION_CONFIG_TAG = "session-config";

    /**
     * The name of the HTTP Header that clients can get/set to work with sessions.
     */
    public static final String SESSION_ID_HEADER_NAME = "X-NXSESSIONID";


    /**
     * The name of the XML element used in serializing whether push connection is enabled.
     */
    private static final String PUSH_CONNECTION_AT_STARTUP_TAG = "push-connection-at-startup";


    /**
     * The name of the XML element used in serializing whether polling should start at startup.
     */
    private static final String POLLING_AT_STARTUP_TAG = "polling-at-startup";


    /**
     * The name of the XML element used in serializing whether reliable messaging is enabled.
     */
    private static final String RELIABLE_MESSAGING_ENABLED_TAG = "reliable-messaging-enabled";


    /**
     * The name of the XML element used in serializing the polling interval.
     */
    private static final String POLLING_INTERVAL_TAG = "polling-interval";


    /**
     * The name of the XML element used in serializing whether the server ui document is
     * enabled.
     */
    private static final String SERVER_DOM_ENABLED_TAG = "server-ui-document-enabled";


    /**
     * The name of the XML element used in serializing reliable message time to live
     */
    private static final String MESSAGE_TTL_TAG = "message-time-to-live";


    /**
     * The name of the XML element used in serializing the cache cleanup task period
     */
    private static final String CACHE_CLEANUP_PERIOD_TAG = "message-cache-cleanup-task-period";


    /**
     * The format used to generate simple XML elements containing text
     */
    private static final MessageFormat ELEMENT_FORMAT = new MessageFormat("{2}<{0}>{1}</{0}>\n");


    /**
     * The format used to generate wrapper elements containing other elements
     */
    private static final MessageFormat WRAPPER_ELEMENT_FORMAT =
        new MessageFormat("{2}<{0}>\n{1}{2}</{0}>\n");


    /**
     * The indent string used to generate SESSION_CONFIG_TAG XML
     */
    private static final String INDENT = "    ";


    /**
     * Flag which specifies whether the server connection should be create in push mode
     * from the start
     */
    protected boolean _isPushConnectionEnabledAtStartup = false;


    /**
     * Flag which specifies whether the page should use reliable messaging
     */
    protected boolean _isReliableMessagingEnabled = false;


    /**
     * Flag which specifies whether the server is maintaining an online ui document or not.
     */
    protected boolean _isServerUiDomEnabled = false;


    /**
     * Flag which specifies whether polling should start by default at startup
     */
    protected boolean _isPollingEnabledAtStartup = false;


    /**
     * The polling interval. A value of -1 implies that the interval value is unspecified.
     */
    protected long _pollingInterval = -1;


    /**
     * The time to live for reliable messages on the client UI.
     * A value of -1 implies that the time to live is unspecified.
     */
    protected long _messageTTL = -1;


    /**
     * The cache cleanup period for the reliable message cache on the client.
     * A value of -1 implies that the parameter is unspecified.
     */
    protected long _cacheCleanupPeriod = -1;


    /**
     * Default constructor
     */
    public SessionConfig() {
    }


    /**
     * Initializes from the fragment containing an XML element of type "session-config"
     */
    public SessionConfig(Element e) {
        // Settings missing from the element keep their defaults: false, or -1 for unspecified
        // numbers.
        fromXml(e);
    }


    /**
     * The parameter order differs from the field order, so callers must pass polling interval
     * before the UI document flag.
     */
    public SessionConfig(boolean pushConnectionAllowed,	boolean reliableMessagingEnabled,	long pollInterval,          boolean serverUiDomEnabled,
        long messageTTL, long cacheCleanupPeriod, boolean isPollingEnabledAtStartup)
    {
        _isPushConnectionEnabledAtStartup = pushConnectionAllowed;
        _isReliableMessagingEnabled = reliableMessagingEnabled;
        _isServerUiDomEnabled = serverUiDomEnabled;
        _pollingInterval = pollInterval;
        _messageTTL = messageTTL;
        _cacheCleanupPeriod = cacheCleanupPeriod;
        _isPollingEnabledAtStartup = isPollingEnabledAtStartup;
    }


    /**
     * Returns the XML representation of this {@link SessionConfig}.
     */
    public String toXml() {
        // The shared static MessageFormat is locked because format calls are not thread-safe.
        synchronized(ELEMENT_FORMAT) {   

            StringBuffer body =
            new StringBuffer(ELEMENT_FORMAT.format(new Object[]{
                PUSH_CONNECTION_AT_STARTUP_TAG, String.valueOf(_isPushConnectionEnabledAtStartup), INDENT}));

            body.append(ELEMENT_FORMAT.format(new Object[]{
                POLLING_AT_STARTUP_TAG, String.valueOf(_isPollingEnabledAtStartup), INDENT}));

            body.append(ELEMENT_FORMAT.format(new Object[]{
                RELIABLE_MESSAGING_ENABLED_TAG, String.valueOf(_isReliableMessagingEnabled), INDENT}));

            body.append(ELEMENT_FORMAT.format(new Object[]{
                POLLING_INTERVAL_TAG, String.valueOf(_pollingInterval), INDENT}));

            body.append(ELEMENT_FORMAT.format(new Object[]{
                SERVER_DOM_ENABLED_TAG, String.valueOf(_isServerUiDomEnabled), INDENT}));

            // -1 is written out as is, so an unspecified value round-trips as -1.
            body.append(ELEMENT_FORMAT.format(new Object[]{
                MESSAGE_TTL_TAG, String.valueOf(_messageTTL), INDENT}));

            body.append(ELEMENT_FORMAT.format(new Object[]{
                CACHE_CLEANUP_PERIOD_TAG, String.valueOf(_cacheCleanupPeriod), INDENT}));

            return WRAPPER_ELEMENT_FORMAT.format(
                    new Object[]{ SESSION_CONFIG_TAG, body.toString(), ""});
        }
    }


    /**
     * Parses the given XML fragment containing an element of type session-config and populates
     * this object from the information in the XML fragment.
     *
     * @param xml the XML representation of the session configuration
     */
    public void fromXml(String xml) throws ParserException {

        Document doc = ParserFactory.getParser().parseXml(xml);
        Element root = doc.getRootElement();
        fromXml(root);
    }


    /**
     * Returns whether a push connection must be established by the client at startup.
     */
    public boolean isPushConnectionEnabledAtStartup()
    {
        return _isPushConnectionEnabledAtStartup;
    }


    /**
     * Returns whether polling should start at startup.
     */
    public boolean isPollingEnabledAtStartup()
    {
        return _isPollingEnabledAtStartup;
    }


    /**
     * Returns whether reliable messaging is enabled for this page.
     */
    public boolean isReliableMessagingEnabled()
    {
        return _isReliableMessagingEnabled;
    }


    /**
     * Returns true if the server is maintaining an online UI document.
     */
    public boolean isServerUiDocumentEnabled()
    {
        return _isServerUiDomEnabled;
    }


    /**
     * Returns the polling interval to be used. A return value of -1 means that the polling
     * interval is unspecified.
     */
    public long getPollingInterval()
    {
        return _pollingInterval;
    }


    /**
    * Returns the time to live for reliable messages on the client. A value of -1 means that the
    * value wasn't specified.
    */
    public long getMessageTimeToLive()
    {
        return _messageTTL;
    }


    /**
     * Returns the cache cleanup period. A value of -1 means that the
     * value wasn't specified.
     */
    public long getCacheCleanupTaskPeriod()
    {
        return _cacheCleanupPeriod;
    }


    /**
     * Instantiates a session config from the given XML element
     *
     * @param root the session config element
     */
    private void fromXml(Element root)
    {
        // fill the values from the XML
        int childCount = root.getChildCount();
        String localName = null;
        Element el = null;

        for(int i = 0; i < childCount; i++) {

            el = (Element)root.getChildAt(i);
            localName = el.getLocalName();

            if(PUSH_CONNECTION_AT_STARTUP_TAG.equals(localName))
            {
                // Boolean.valueOf treats anything but a case-insensitive "true", including null,
                // as false.
                _isPushConnectionEnabledAtStartup =
                    Boolean.valueOf(el.getFirstTextChild()).booleanValue();
            }

            else if(POLLING_AT_STARTUP_TAG.equals(localName))
            {
                _isPollingEnabledAtStartup =
                    Boolean.valueOf(el.getFirstTextChild()).booleanValue();
            }

            else if(RELIABLE_MESSAGING_ENABLED_TAG.equals(localName))
            {
                _isReliableMessagingEnabled =
                    Boolean.valueOf(el.getFirstTextChild()).booleanValue();
            }

            else if(POLLING_INTERVAL_TAG.equals(localName))
            {
                // Non-numeric text throws NumberFormatException and stops parsing, leaving later
                // settings unread.
                _pollingInterval = Long.parseLong(el.getFirstTextChild());
            }

            else if(SERVER_DOM_ENABLED_TAG.equals(localName))
            {
                _isServerUiDomEnabled =
                    Boolean.valueOf(el.getFirstTextChild()).booleanValue();
            }

            else if(MESSAGE_TTL_TAG.equals(localName))
            {
                _messageTTL = Long.parseLong(el.getFirstTextChild());
            }

            else if(CACHE_CLEANUP_PERIOD_TAG.equals(localName))
            {
                _cacheCleanupPeriod = Long.parseLong(el.getFirstTextChild());
            }

        }
    }
}
