/*
 * Singleton service that reports the installed license as readable status text. init fills two
 * static sets with the class names of the services that clustering and failover depend on.
 * getStatusDetails reads the license from LicenseManager and reports a feature as off only when
 * the license's disallowed service classes contain every name in that feature's set. init must run
 * before getStatusDetails, because the sets stay null until then and containsAll would be handed
 * null.
 */
package com.obnonor.server.licensing;

import com.obnonor.server.services.ServiceException;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.util.ResourceDictionary;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LicensingServiceImpl
    extends ServiceImpl
    implements LicensingService
{    
    private static final String DESCRIPTION
        = ResourceDictionary.getMessage("description", LicensingServiceImpl.class);

    /**
     * Eager singleton; the private constructor keeps this the only instance.
     */
    private static final LicensingServiceImpl s_instance = new LicensingServiceImpl();
    /**
     * Static and shared; null until init fills it.
     */
    private static Set                        s_servicesRequiredForClustering = null;
    private static Set                        s_servicesRequiredForFailover = null;

    public static LicensingServiceImpl getInstance() {
        return s_instance;
    }

    private LicensingServiceImpl() {}

    /** ********************************************************** **/
    /** ************************** API *************************** **/
    /** ********************************************************** **/
    protected void init()
        throws ServiceException
    {
        s_servicesRequiredForClustering = new HashSet();
        s_servicesRequiredForFailover = new HashSet();
        s_servicesRequiredForClustering.add("com.obnonor.server.clustering.appnode.AppNodeManagerImpl");
        s_servicesRequiredForFailover.add("com.obnonor.server.clustering.backup.repository.BackupRepositoryManagerImpl");
        s_servicesRequiredForFailover.add("com.obnonor.server.clustering.backup.assignment.BackupAssignmentManagerImpl");
        s_servicesRequiredForFailover.add("com.obnonor.server.clustering.backup.sync.BackupSynchronizationManagerImpl");
    }

    protected void deinit()
    {}

    public String getDescription() {
        return DESCRIPTION;
    }

    public String getStatusDetails() {
        StringBuffer b = new StringBuffer();
        License license = LicenseManager.getLicense();

        b.append("Obnonor Server License:");
        b.append("\n\tClient Name:\t").append(license.getClientName());
        int sessionLimit = license.getSessionLimit();
        // Integer.MAX_VALUE is the sentinel for an unlimited session count.
        if (sessionLimit == Integer.MAX_VALUE) {
            b.append("\n\tSession Limit:\tnone");
        }
        else {
            b.append("\n\tSession Limit:\t").append(sessionLimit);
        }
        Date expirationDate = license.getExpirationDate();
        // A null expiration date means the license does not expire.
        if (expirationDate == null) {
            b.append("\n\tExpires:\tnever");
        }
        else {
            b.append("\n\tExpires:\t").append(expirationDate);
        }
        Set disallowedServices = license.getDisallowedServiceClasses();
        // A null disallowed set reports both features as on. Otherwise a feature is off only if
        // all of its classes are disallowed: with just one of the three failover classes
        // disallowed, Failover still reports true.
        if (disallowedServices != null
            && disallowedServices.containsAll(s_servicesRequiredForClustering)) 
        {
            b.append("\n\tClustering:\tfalse");
        }
        else {
            b.append("\n\tClustering:\ttrue");
        }
        if (disallowedServices != null
            && disallowedServices.containsAll(s_servicesRequiredForFailover)) 
        {
            b.append("\n\tFailover:\tfalse");
        }
        else {
            b.append("\n\tFailover:\ttrue");
        }
        return b.toString();
    }
}
