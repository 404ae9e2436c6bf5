package com.obnonor.server.services;

import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.util.Log;

/**
 * A Service is an object that operates inside the context of the server and
 * provides some function to the server. For example, the
 * {@link com.obnonor.server.session.SessionManager SessionManager},
 * {@link com.obnonor.server.sharedstore.SharedStoreManager SharedStoreManager}
 * and {@link com.obnonor.server.pushconnection.PushConnectionManager PushConnectionManager}
 * services provide access to their respective underlying concepts.
 * <p>
 * This interface is primarily for consistency across all Services. This allows
 * the ServiceManager to control these objects while keeping their inner
 * workings opaque.
 * </p>
 */
public interface Service
{
    /**
     * Indicates that the service should perform any startup initialization it
     * needs to. Once this method has returned without error, the service
     * should be responsive and operational.
     * @throws com.obnonor.server.services.ServiceException If the service cannot be initialized successfully for
     * whatever reason.
     */
    public void start() throws ServiceException;

    /**
     * Indicates that the service should perform any shutdown cleanup it needs
     * to. Once this method has returned without error, the service must not be
     * operational.
     * @throws com.obnonor.server.services.ServiceException If the service cannot be shutdown successfully for
     * whatever reason.
     */
    public void stop() throws ServiceException;

    /**
     * Retrieves a descriptive name for this service. This name must be unique
     * amongst all other services.
     * @return A unique name for this service. This name should be
     * meaningful, but does not necessarily have to be human readable.
     */
    public String getName();

    /**
     * Retrieves the status of this service. The meaning of this status may vary
     * from service to service, but can also be generalized.
     * @return An enumerated status as to the health/overall state of this
     * service.
     */
    public ServiceStatus getStatus();

    /**
     * Retrieves the performance meter for this service. The performance meter
     * can be used to further examine this service's statistics.
     * @return The PerformanceMeter instance that collects and publishes
     * performance data for this Service.
     */
    public PerformanceMeter getPerformanceMeter();

    /**
     * Retrieves a human readable status report for this service, intended for
     * UI presentation.
     * @return The status report.
     */
    public String getStatusReport();

    /**
     * Retrieves a human readable description of this service, intended for UI
     * presentation. This description should not change
     * over the life of the application. Instead, the status should be used for
     * things like display of state or performance.
     * @return The description.
     */
    public String getDescription();

    /**
     * Retrieves the Log instance for this Service.
     * @return A Log instance to be used by this Service.
     */
    public Log getLog();
}
