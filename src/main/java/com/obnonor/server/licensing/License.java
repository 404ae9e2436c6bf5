package com.obnonor.server.licensing;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * The terms the server runs under: the holder's name, the session limit, the expiration date and
 * the service, listener and messaging factory classes that are not granted.
 */
public class License
{
    private final String _clientName;
    private final int _sessionLimit;
    private final Date _expirationDate;
    private final Set _disallowedServiceClasses;
    private final Set _disallowedListenerClasses;
    private final Set _disallowedMessagingFactoryClasses;

    public License(String clientName, int sessionLimit, Date expirationDate,
                   Set disallowedServiceClasses, Set disallowedListenerClasses,
                   Set disallowedMessagingFactoryClasses)
    {
        _clientName = clientName;
        _sessionLimit = sessionLimit;
        _expirationDate = expirationDate;
        // unmodifiableSet wraps rather than copies, so the caller's sets remain the backing data.
        // A null set makes the constructor throw.
        _disallowedServiceClasses = Collections.unmodifiableSet(disallowedServiceClasses);
        _disallowedListenerClasses = Collections.unmodifiableSet(disallowedListenerClasses);
        _disallowedMessagingFactoryClasses = Collections.unmodifiableSet(disallowedMessagingFactoryClasses);
    }

    public String getClientName()
    {
        return _clientName;
    }

    /** Integer.MAX_VALUE means no limit. */
    public int getSessionLimit()
    {
        return _sessionLimit;
    }

    /** null means the license never expires. */
    public Date getExpirationDate()
    {
        return _expirationDate;
    }

    public boolean isExpired()
    {
        // A date equal to the current instant already counts as expired, and null never expires.
        // Example: new Date(0) is always expired.
        return _expirationDate != null && !_expirationDate.after(new Date());
    }

    public Set getDisallowedServiceClasses()
    {
        return _disallowedServiceClasses;
    }

    public Set getDisallowedListenerClasses()
    {
        return _disallowedListenerClasses;
    }

    public Set getDisallowedMessagingFactoryClasses()
    {
        return _disallowedMessagingFactoryClasses;
    }
}
