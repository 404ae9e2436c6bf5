/*
 * Defines a fixed set of service status values; the private constructor allows only these four
 * instances, so ServiceManager compares statuses by reference with == and !=.
 */
package com.obnonor.server.services;

public class ServiceStatus
{
    public static final ServiceStatus STOPPED = new ServiceStatus("Stopped");
    public static final ServiceStatus NORMAL = new ServiceStatus("Normal");
    public static final ServiceStatus INITIALIZING = new ServiceStatus("Initializing");
    public static final ServiceStatus NEEDS_ATTENTION = new ServiceStatus("Needs Attention");

    private String _name = null;

    private ServiceStatus(String name)
    {
        _name = name;
    }

    /**
     * Returns the display name, e.g. "Needs Attention" for NEEDS_ATTENTION.
     */
    public String toString()
    {
        return _name;
    }

}
