/*
 * Keeps one static License and turns it into yes-or-no answers: whether it has expired, whether
 * the session count has reached the limit, and whether a class name is in one of the license's
 * three disallowed sets. Every check goes through getLicense(). A check made before init() or
 * after deinit() therefore rebuilds the unlicensed license instead of failing on null.
 */
package com.obnonor.server.licensing;

import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.SessionManager;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/**
 * Holds the license the server runs under and answers the checks made against it. No license is
 * installed, so the server runs unlicensed: the session limit is zero (ServerProtocolNamespaceHandler
 * still lets the local address in), the license reads as expired, and clustering, failover, their
 * listeners and the clustered messaging factories are not granted.
 */
public class LicenseManager
{
    public static final String LICENSE_EXCEEDED_MESSAGE = ResourceDictionary.getMessage("licenseExceeded", LicenseManager.class);
    public static final String LICENSE_EXPIRED_MESSAGE = ResourceDictionary.getMessage("licenseExpired", LicenseManager.class);

    /**
     * These are fully qualified class names. The checks below match a name against them exactly,
     * as strings.
     */
    private static final String[] CLUSTERING_AND_FAILOVER_SERVICES = {
        "com.obnonor.server.clustering.appnode.AppNodeManagerImpl",
        "com.obnonor.server.clustering.backup.repository.BackupRepositoryManagerImpl",
        "com.obnonor.server.clustering.backup.assignment.BackupAssignmentManagerImpl",
        "com.obnonor.server.clustering.backup.sync.BackupSynchronizationManagerImpl"
    };
    private static final String[] CLUSTERING_AND_FAILOVER_LISTENERS = {
        "com.obnonor.server.clustering.backup.BackupNodeListener",
        "com.obnonor.server.clustering.backup.assignment.BackupSessionListener",
        "com.obnonor.server.session.events.SessionEventDispatcher",
        "com.obnonor.server.session.events.SessionAttributeEventDispatcher",
        "com.obnonor.server.xml.events.DocumentEventDispatcher"
    };
    private static final String[] CLUSTERED_MESSAGING_FACTORIES = {
        "com.obnonor.server.messaging.jgroups.JGMessagingFactory",
        "com.obnonor.server.messaging.jms.JMSMessagingFactory",
        "com.obnonor.server.messaging.continuum.ContinuumMessagingFactory"
    };

    /**
     * Guarded by the class lock through the synchronized methods. It is null before init() and
     * after deinit().
     */
    private static License s_license = null;
    private static Log s_log = LogFactory.getLog("LicenseManager");

    public static synchronized void init()
    {
        s_license = createUnlicensed();
        s_log.info(ResourceDictionary.getMessage("unlicensed", LicenseManager.class));
    }

    public static synchronized void deinit()
    {
        s_license = null;
    }

    public static synchronized License getLicense()
    {
        if (s_license == null) {
            s_license = createUnlicensed();
        }
        return s_license;
    }

    private static License createUnlicensed()
    {
        // A limit of 0 makes isSessionLimitReached() true even with no sessions, because 0 >= 0.
        // The epoch date is never after the current time, so isExpired() is true from the start.
        return new License(ResourceDictionary.getMessage("unlicensedClientName", LicenseManager.class),
                           0, new Date(0),
                           new HashSet(Arrays.asList(CLUSTERING_AND_FAILOVER_SERVICES)),
                           new HashSet(Arrays.asList(CLUSTERING_AND_FAILOVER_LISTENERS)),
                           new HashSet(Arrays.asList(CLUSTERED_MESSAGING_FACTORIES)));
    }

    public static boolean isLicenseExpired()
    {
        return getLicense().isExpired();
    }

    /** True when the live sessions have reached the license's session limit. */
    public static boolean isSessionLimitReached()
    {
        int limit = getLicense().getSessionLimit();
        // An unlimited license never looks up the SessionManager.
        if (limit == Integer.MAX_VALUE) {
            return false;
        }
        SessionManager sessionManager = (SessionManager) ServiceManager.getServiceByInterface(SessionManager.class);
        // With no SessionManager registered the count is taken as 0, so a limit of 0 still counts
        // as reached.
        int count = sessionManager == null ? 0 : sessionManager.getSessionCount();
        // The limit counts as reached when the count is equal or greater: with a limit of 5 and 5
        // live sessions this returns true.
        return count >= limit;
    }

    public static boolean isServiceAllowed(String className)
    {
        // Only an exact class-name match is refused; a subclass under another name is allowed.
        return !getLicense().getDisallowedServiceClasses().contains(className);
    }

    public static boolean isListenerAllowed(String className)
    {
        return !getLicense().getDisallowedListenerClasses().contains(className);
    }

    public static boolean isMessagingFactoryAllowed(String className)
    {
        return !getLicense().getDisallowedMessagingFactoryClasses().contains(className);
    }
}
