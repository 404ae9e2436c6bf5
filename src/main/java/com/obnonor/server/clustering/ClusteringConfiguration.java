/*
 * Decides whether the clustering and failover services should be started, and reports whether they
 * are actually running. Service implementation class names are grouped into a clustering set and a
 * failover set. shouldInitializeService checks a name against those sets and then against two
 * configuration flags. isClusteringEnabled and isFailoverEnabled instead ask ServiceManager
 * whether services for the matching interfaces are registered. Class objects for those interfaces,
 * and for this class, are loaded by name on first use and cached in static fields.
 */
package com.obnonor.server.clustering;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ClusteringConfiguration {
    /**
     * Both flags are static final, so they are read once when the class is initialized, and later
     * changes to the setting are not seen.
     */
    private static final boolean IS_CLUSTERING_ENABLED = Configuration.getBoolean("/server/clustering/@enabled", false);
    private static final boolean IS_FAILOVER_ENABLED = Configuration.getBoolean("/server/clustering/@failover", false);

    private static final String APP_NODE_MANAGER_CLASS = "com.obnonor.server.clustering.appnode.AppNodeManagerImpl";
    private static final String BACKUP_REPOSITORY_MANAGER_CLASS = "com.obnonor.server.clustering.backup.repository.BackupRepositoryManagerImpl";
    private static final String BACKUP_ASSIGNMENT_MANAGER_CLASS = "com.obnonor.server.clustering.backup.assignment.BackupAssignmentManagerImpl";
    private static final String BACKUP_SYNC_MANAGER_CLASS = "com.obnonor.server.clustering.backup.sync.BackupSynchronizationManagerImpl";

    private static final String SKIPPING_SERVICE_INIT_NO_CLUSTER = "skippingServiceInitNoCluster";
    private static final String SKIPPING_SERVICE_INIT_NO_FAILOVER = "skippingServiceInitNoFailover";

    /**
     * Only these three implementations depend on the failover flag; the clustering set below holds
     * just the node manager.
     */
    private static final String[] FAILOVER_SERVICE_CLASSES = new String[]{
        BACKUP_REPOSITORY_MANAGER_CLASS,
        BACKUP_ASSIGNMENT_MANAGER_CLASS,
        BACKUP_SYNC_MANAGER_CLASS
    };

    private static final String[] CLUSTERING_SERVICE_CLASSES = new String[]{
        APP_NODE_MANAGER_CLASS
    };

    /**
     * Membership is by exact class-name string, so a subclass or an interface name does not match.
     */
    private static Set s_clusteringServiceClasses = new HashSet(Arrays.asList(CLUSTERING_SERVICE_CLASSES));
    private static Set s_failoverServiceClasses = new HashSet(Arrays.asList(FAILOVER_SERVICE_CLASSES));
    private static Log s_log = LogFactory.getLog("Clustering");

    /**
     * Each field starts null and is filled by loadClass the first time a method needs it, then
     * reused.
     */
    static Class clusteringConfigurationClass;
    static Class appNodeManagerClass;
    static Class backupAssignmentManagerClass;
    static Class backupRepositoryManagerClass;
    static Class backupSynchronizationManagerClass;

    public static boolean isClusteringOrFailoverService(String serviceClass) {
        return s_clusteringServiceClasses.contains(serviceClass) || s_failoverServiceClasses.contains(serviceClass);
    }

    public static boolean isClusteringService(String serviceClass) {
        return s_clusteringServiceClasses.contains(serviceClass);
    }


    public static boolean isFailoverService(String serviceClass) {
        return s_failoverServiceClasses.contains(serviceClass);
    }

    /**
     * Services outside both sets always return true. With clustering off, all four listed services
     * return false. With clustering on and failover off, only the three backup managers return
     * false. For example, BackupSynchronizationManagerImpl with clustering on and failover off
     * gives false, but AppNodeManagerImpl in the same state gives true.
     */
    public static boolean shouldInitializeService(String svcName) {
        if (!isClusteringOrFailoverService(svcName)) {
            return true;
        } else if (!IS_CLUSTERING_ENABLED) {
            // The debug check skips building the resource message, and any class lookup for it,
            // when debug logging is off.
            if (s_log.isDebug()) {
                s_log.debug(ResourceDictionary.getMessage(
                    SKIPPING_SERVICE_INIT_NO_CLUSTER,
                    clusteringConfigurationClass == null ? (clusteringConfigurationClass = loadClass("com.obnonor.server.clustering.ClusteringConfiguration")) : clusteringConfigurationClass,
                    svcName
                ));
            }
            return false;
        } else if (!IS_FAILOVER_ENABLED && isFailoverService(svcName)) {
            if (s_log.isDebug()) {
                s_log.debug(ResourceDictionary.getMessage(
                    SKIPPING_SERVICE_INIT_NO_FAILOVER,
                    clusteringConfigurationClass == null ? (clusteringConfigurationClass = loadClass("com.obnonor.server.clustering.ClusteringConfiguration")) : clusteringConfigurationClass,
                    svcName
                ));
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * Returns only the configured setting, which may be true while the node manager service is not
     * registered.
     */
    public static boolean isClusteringEnabledByConfigSetting() {
        return IS_CLUSTERING_ENABLED;
    }


    /**
     * True only when ServiceManager returns a service for the AppNodeManager interface; the
     * configuration flag is not consulted.
     */
    public static boolean isClusteringEnabled() {
        return ServiceManager.getServiceByInterface(appNodeManagerClass == null ?
                                                        (appNodeManagerClass = loadClass("com.obnonor.server.clustering.appnode.AppNodeManager")) :
                                                        appNodeManagerClass
        ) != null;
    }


    /**
     * All three backup interfaces must have a registered service. Because && short-circuits, later
     * interfaces are not loaded or looked up once an earlier lookup returns null.
     */
    public static boolean isFailoverEnabled() {
        return ServiceManager.getServiceByInterface(backupAssignmentManagerClass == null ?
                                                        (backupAssignmentManagerClass = loadClass("com.obnonor.server.clustering.backup.assignment.BackupAssignmentManager")) :
                                                        backupAssignmentManagerClass
        ) != null && ServiceManager.getServiceByInterface(backupRepositoryManagerClass == null ?
                                                              (backupRepositoryManagerClass = loadClass("com.obnonor.server.clustering.backup.repository.BackupRepositoryManager")) :
                                                              backupRepositoryManagerClass
        ) != null && ServiceManager.getServiceByInterface(backupSynchronizationManagerClass == null ?
                                                              (backupSynchronizationManagerClass = loadClass("com.obnonor.server.clustering.backup.sync.BackupSynchronizationManager")) :
                                                              backupSynchronizationManagerClass
        ) != null;
    }


    // Resolves a class by name, turning a missing class into a linkage error.
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // NoClassDefFoundError is unchecked, so callers need no catch block; only the message
            // of the original exception is kept, not the exception as a cause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
