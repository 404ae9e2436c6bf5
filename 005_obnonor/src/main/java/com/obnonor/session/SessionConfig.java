package com.obnonor.session;

import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.text.MessageFormat;

/**
 * Session settings exchanged as a session-config element, where each field maps to one child tag.
 */
public class SessionConfig implements XmlSerializable
{
    public static final String SESSION_CONFIG_TAG = "session-config";
    public static final String SESSION_ID_HEADER_NAME = "X-NXSESSIONID";

    private static final String PUSH_CONNECTION_AT_STARTUP_TAG = "push-connection-at-startup";
    private static final String POLLING_AT_STARTUP_TAG = "polling-at-startup";
    private static final String RELIABLE_MESSAGING_ENABLED_TAG = "reliable-messaging-enabled";
    private static final String POLLING_INTERVAL_TAG = "polling-interval";
    private static final String SERVER_DOM_ENABLED_TAG = "server-ui-document-enabled";
    private static final String MESSAGE_TTL_TAG = "message-time-to-live";
    private static final String CACHE_CLEANUP_PERIOD_TAG = "message-cache-cleanup-task-period";

    private static final MessageFormat ELEMENT_FORMAT = new MessageFormat("{2}<{0}>{1}</{0}>\n");
    private static final MessageFormat WRAPPER_ELEMENT_FORMAT = new MessageFormat("{2}<{0}>\n{1}{2}</{0}>\n");

    private static final String INDENT = "    ";


    protected boolean _isPushConnectionEnabledAtStartup = false;
    protected boolean _isReliableMessagingEnabled = false;
    protected boolean _isServerUiDomEnabled = false;
    protected boolean _isPollingEnabledAtStartup = false;

    /**
     * -1 stays in place for any numeric value that the XML omits.
     */
    protected long _pollingInterval = -1;
    protected long _messageTTL = -1;
    protected long _cacheCleanupPeriod = -1;

    public SessionConfig()
    {
    }

    /**
     * Creates a new instance with the data from a serialized <code>&lt;session-config&gt;</code> element.
     *
     * @param e XML Element whose children hold the session configuration values.
     */
    public SessionConfig(Element e)
    {
        fromXml(e);
    }


    /**
     * The parameter order differs from the field and XML order. Callers must pass the polling
     * interval third and the polling flag last.
     */
    public SessionConfig(boolean pushConnectionAllowed,
                         boolean reliableMessagingEnabled,
                         long pollInterval,
                         boolean serverUiDomEnabled,
                         long messageTTL,
                         long cacheCleanupPeriod,
                         boolean isPollingEnabledAtStartup)
    {
        _isPushConnectionEnabledAtStartup = pushConnectionAllowed;
        _isReliableMessagingEnabled = reliableMessagingEnabled;
        _isServerUiDomEnabled = serverUiDomEnabled;
        _pollingInterval = pollInterval;
        _messageTTL = messageTTL;
        _cacheCleanupPeriod = cacheCleanupPeriod;
        _isPollingEnabledAtStartup = isPollingEnabledAtStartup;
    }


    public String toXml()
    {
        // MessageFormat is not synchronized, so the shared formats are used only under this lock.
        synchronized (ELEMENT_FORMAT)
        {
            StringBuffer body = new StringBuffer(ELEMENT_FORMAT.format(new Object[]{PUSH_CONNECTION_AT_STARTUP_TAG,
                                                                                    String.valueOf(_isPushConnectionEnabledAtStartup),
                                                                                    INDENT}));

            body.append(ELEMENT_FORMAT.format(new Object[]{POLLING_AT_STARTUP_TAG,
                                                        String.valueOf(_isPollingEnabledAtStartup),
                                                        INDENT}));
            body.append(ELEMENT_FORMAT.format(new Object[]{RELIABLE_MESSAGING_ENABLED_TAG,
                                                           String.valueOf(_isReliableMessagingEnabled),
                                                           INDENT}));
            body.append(ELEMENT_FORMAT.format(new Object[]{POLLING_INTERVAL_TAG, String.valueOf(_pollingInterval), INDENT}));
            body.append(ELEMENT_FORMAT.format(new Object[]{SERVER_DOM_ENABLED_TAG,
                                                           String.valueOf(_isServerUiDomEnabled),
                                                           INDENT}));
            body.append(ELEMENT_FORMAT.format(new Object[]{MESSAGE_TTL_TAG, String.valueOf(_messageTTL), INDENT}));
            body.append(ELEMENT_FORMAT.format(new Object[]{CACHE_CLEANUP_PERIOD_TAG, String.valueOf(_cacheCleanupPeriod), INDENT}));

            // The wrapper indent is empty because the body lines already carry INDENT.
            return WRAPPER_ELEMENT_FORMAT.format(new Object[]{SESSION_CONFIG_TAG, body.toString(), ""});
        }
    }


    public void fromXml(String xml) throws ParserException
    {
        // The root element's name is not checked; only its children are read.
        Document doc = ParserFactory.getParser().parseXml(xml);
        Element root = doc.getRootElement();

        fromXml(root);
    }


    /**
     * Returns <code>true</code> if the client should establish a connection to the server push channel at session
     * startup time.
     *
     * @return <code>true</code> if the client should establish a connection to the server push channel at session
     *         startup time, otherwise <code>false</code>
     */
    public boolean isPushConnectionEnabledAtStartup()
    {
        return _isPushConnectionEnabledAtStartup;
    }


    public boolean isPollingEnabledAtStartup()
    {
        return _isPollingEnabledAtStartup;
    }

    /**
     * Returns <code>true</code> if the client should enable the reliable messaging infrastructure, otherwise
     * <code>false</code>
     *
     * @return <code>true</code> if the client should enable the reliable messaging infrastructure, otherwise
     *         <code>false</code>
     */
    public boolean isReliableMessagingEnabled()
    {
        return _isReliableMessagingEnabled;
    }

    /**
     * Returns <code>true</code> if the server maintains a representation of the client's UI document and consequently
     * executes UI DOM mutations on it as they occur (as opposed to delegating that function entirely to the client).
     *
     * @return <code>true</code> if the server maintains a representation of the client's UI document and consequently
     *         executes UI DOM mutations on it as they occur, otherwise <code>false</code>.
     */
    public boolean isServerUiDocumentEnabled()
    {
        return _isServerUiDomEnabled;
    }

    public long getPollingInterval()
    {
        return _pollingInterval;
    }

    public long getMessageTimeToLive()
    {
        return _messageTTL;
    }

    public long getCacheCleanupTaskPeriod()
    {
        return _cacheCleanupPeriod;
    }

    /**
     * Unknown children are ignored, missing ones leave the field unchanged, and a repeated tag
     * overwrites the earlier value. Putting the constant first in each comparison keeps a null
     * local name from throwing.
     */
    private void fromXml(Element root)
    {
        int childCount = root.getChildCount();
        String localName = null;
        Element el = null;

        for (int i = 0; i < childCount; i++)
        {
            el = (Element) root.getChildAt(i);
            localName = el.getLocalName();
            if (PUSH_CONNECTION_AT_STARTUP_TAG.equals(localName))
            {
                // Boolean.valueOf ignores case and maps null or any other text to false.
                _isPushConnectionEnabledAtStartup = Boolean.valueOf(el.getFirstTextChild()).booleanValue();
            }
            else if (POLLING_AT_STARTUP_TAG.equals(localName))
            {
                _isPollingEnabledAtStartup = Boolean.valueOf(el.getFirstTextChild()).booleanValue();
            }
            else if (RELIABLE_MESSAGING_ENABLED_TAG.equals(localName))
            {
                _isReliableMessagingEnabled = Boolean.valueOf(el.getFirstTextChild()).booleanValue();
            }
            else if (POLLING_INTERVAL_TAG.equals(localName))
            {
                // This throws NumberFormatException if the text is absent or is not a valid long.
                // The same applies to the other two numeric tags.
                _pollingInterval = Long.parseLong(el.getFirstTextChild());
            }
            else if (SERVER_DOM_ENABLED_TAG.equals(localName))
            {
                _isServerUiDomEnabled = Boolean.valueOf(el.getFirstTextChild()).booleanValue();
            }
            else if (MESSAGE_TTL_TAG.equals(localName))
            {
                _messageTTL = Long.parseLong(el.getFirstTextChild());
            }
            else if (CACHE_CLEANUP_PERIOD_TAG.equals(localName))
            {
                _cacheCleanupPeriod = Long.parseLong(el.getFirstTextChild());
            }
        }
    }
}
