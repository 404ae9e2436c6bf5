package com.obnonor.server.services;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.clustering.ClusteringConfiguration;
import com.obnonor.server.licensing.LicenseManager;
import com.obnonor.server.messaging.MessagingService;
import com.obnonor.server.pushconnection.PushConnectionManager;
import com.obnonor.server.session.SessionManager;
import com.obnonor.server.session.queues.QueueMonitoringService;
import com.obnonor.server.sharedstore.SharedStoreManager;
import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.server.webservices.WebServiceBroker;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Responsible for the lifecycle and general control of server services.
 */
public class ServiceManager
{

    /**
     * Class names of the configured services.
     */
    private static final List SERVICE_LIST = Configuration.getStrings("/server/obnonor-services/service/@class");

    /** Message used when a null service is registered */
    private static final String MSG_NULL_SERVICE =
        ResourceDictionary.getMessage("nullService", ServiceManager.class);

    /** Message key when service not allowed via license restrictions */
    private static final String SERVICE_NOT_ALLOWED = "serviceNotAllowed";

    /**
     * Keyed by Service.getName(); a second service with the same name replaces the first, so names
     * must be unique.
     */
    private static Map s_nameToService = new HashMap();
    private static boolean s_initialized = false;
    private static Log s_log = LogFactory.getLog("ServiceManager");

    public static synchronized void initialize() throws ServiceException
    {
        if (!s_initialized)
        {
            // Set before the loop, so if a service fails to start the exception propagates and
            // later calls do not retry; services already started stay registered.
            s_initialized = true;
            for (Iterator i = SERVICE_LIST.iterator(); i.hasNext();)
            {
                String svcName = (String) i.next();
                /* Is service allowed by the license */
                if (LicenseManager.isServiceAllowed(svcName))
                {                    
                    /* Should we initialize this service on this node? */
                    if (ClusteringConfiguration.shouldInitializeService(svcName))
                    {
                        Class serviceClass = getServiceClass(svcName);
                        Service service = getInstance(serviceClass);
                        // Started before registering, so a service whose start() throws is never
                        // placed in the map.
                        service.start();
                        registerService(service);
                    }
                }
                else
                {
                    // Disallowed services are only logged, not treated as errors.
                    s_log.info(ResourceDictionary.getMessage(SERVICE_NOT_ALLOWED, ServiceManager.class, svcName));
                }
            }
        }
    }

    public static synchronized void destroy() throws ServiceException
    {
        // Stop failures are logged and skipped so every other service still gets a chance to stop
        // before the map is cleared.
        for (Iterator i = s_nameToService.values().iterator(); i.hasNext();)
        {
            Service s = (Service) i.next();
            if (s.getStatus() != ServiceStatus.STOPPED)
            {
                try
                {
                    s.stop();
                }
                catch (ServiceException e)
                {
                    s_log.exception(e);
                }
            }
        }
        // Clearing does not reset s_initialized, so initialize() will not reload the configured
        // services afterwards.
        s_nameToService.clear();
    }

    public static synchronized void registerService(Service service)
    {
        if (service == null)
        {
            throw new NullPointerException(MSG_NULL_SERVICE);
        }
        s_nameToService.put(service.getName(), service);
    }

    public static synchronized void startAll() throws ServiceException
    {
        for (Iterator i = s_nameToService.values().iterator(); i.hasNext();)
        {
            Service service = (Service) i.next();
            if (service.getStatus() == ServiceStatus.STOPPED)
            {
                service.start();
            }
        }
    }

    /**
     * Unlike destroy(), the first failing stop() aborts the loop, leaving later services running.
     */
    public static synchronized void stopAll() throws ServiceException
    {
        for (Iterator i = s_nameToService.values().iterator(); i.hasNext();)
        {
            Service service = (Service) i.next();
            if (service.getStatus() != ServiceStatus.STOPPED)
            {
                service.stop();
            }
        }
    }

    /**
     * Retrieve all services currently registered with the Service Manager
     * @return Current registered services in a List
     */
    public static List getAllServices()
    {
        // A copy is returned so callers cannot alter the registry; the method is not synchronized,
        // so it may race with registration.
        ArrayList services = new ArrayList();
        services.addAll(s_nameToService.values());
        return services;
    }

    /**
     * Retrieve a registered service, specified by name, from the service
     * manager.
     * @param name The name of the service to retrieve
     * @return The service or null if the named service does not exist.
     */
    public static Service getServiceByName(String name)
    {
        return (Service) s_nameToService.get(name);
    }

    /**
     * Retrieve a registered service that implements the interface specified
     * by the <b>interfaceClass</b> parameter. If there are more than one
     * service implementing this interface, only the first one is returned.
     * @param interfaceClass The Class instance of the desired interface
     * @return The first registered service implementing the interface
     * specified by the <b>interfaceClass</b> parameter. If there are no
     * services implementing the specified interface <b>null</b> is returned.
     */
    public static Service getServiceByInterface(Class interfaceClass)
    {
        // HashMap order is unspecified, so with several matching services "first" is arbitrary.
        for (Iterator i = s_nameToService.values().iterator(); i.hasNext();)
        {
            Object service = i.next();
            if (interfaceClass.isInstance(service))
            {
                return (Service) service;
            }
        }
        return null;
    }

    public static SessionManager getSessionManager()
    {
        return (SessionManager) getServiceByInterface(SessionManager.class);
    }

    public static SharedStoreManager getSharedStoreManager()
    {
        return (SharedStoreManager) getServiceByInterface(SharedStoreManager.class);
    }

    public static PushConnectionManager getPushConnectionManager()
    {
        return (PushConnectionManager) getServiceByInterface(PushConnectionManager.class);
    }

    public static MessagingService getMessagingService()
    {
        return (MessagingService) getServiceByInterface(MessagingService.class);
    }

    public static WebServiceBroker getWebServiceBroker()
    {
        return (WebServiceBroker) getServiceByInterface(WebServiceBroker.class);
    }

    public static QueueMonitoringService getQueueMonitoringService()
    {
        return (QueueMonitoringService) getServiceByInterface(QueueMonitoringService.class);
    }

    /**
     * Utility method that loads the Class instance corresponding to the
     * given classname through the ObnonorClassLoader.
     * @param classname The full-qualified class name to load into memory.
     * @return A class instance representing the given classname.
     * @throws com.obnonor.server.services.ServiceException If the provided classname is
     * not compatible with the Service interface.
     * @throws com.obnonor.server.services.ServiceException If the provided classname
     * cannot be found.
     */
    private static Class getServiceClass(final String classname)
            throws ServiceException
    {
        try
        {
            // Passing true runs the class's static initializers here, before the Service type
            // check.
            Class c = Class.forName(classname, true,
                    ObnonorClassLoader.getInstance());

            // do a cheap test to see if this class is even a service
            if (Service.class.isAssignableFrom(c))
            {
                return c;
            }
            else
            {
                throw new ServiceException(
                        ServiceException.NOT_A_SERVICE_CLASS,
                        classname);
            }
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new ServiceException(
                    ServiceException.SERVICE_NOT_FOUND,
                    classname);
        }
    }

    /**
     * Obtains an instance of a service.
     * <p>
     * If the service class declares a public static method named
     * getInstance() taking no arguments, its result is used. Otherwise, or
     * if that method returns null, the service is created through its public
     * no-argument constructor.
     * </p>
     *
     * @param serviceClass The class of the service for which an
     * instance is desired
     * @return An instance of the service identified by the service class
     * @throws com.obnonor.server.services.ServiceException If getInstance()
     * cannot be invoked or fails, or the service cannot be constructed.
     */
    private static Service getInstance(final Class serviceClass)
        throws ServiceException
    {
        Service instance = null;
        try
        {
            // getDeclaredMethod sees only methods declared by this class itself, not inherited
            // ones.
            Method method = serviceClass.getDeclaredMethod("getInstance", null);

            if (method != null)
            {
                int modifiers = method.getModifiers();
                if (Modifier.isPublic(modifiers)
                    && Modifier.isStatic(modifiers))
                {
                    // A getInstance() returning null falls through to the public no-argument
                    // constructor below.
                    instance = (Service) method.invoke(null, null);
                }
            }
        }
        catch (NoSuchMethodException nsme)
        {
            // will construct an instance if this method fails
        }
        catch (IllegalAccessException iae)
        {
            throw new ServiceException(
                    ServiceException.GET_INSTANCE_FAILURE,
                    serviceClass.getName(), iae);
        }
        catch (InvocationTargetException ite)
        {
            throw new ServiceException(
                    ServiceException.GET_INSTANCE_FAILURE,
                    serviceClass.getName(), ite);
        }
        if (instance == null)
        {
            instance = constructService(serviceClass);
        }

        return instance;
    }

    /**
     * Provides a utility for obtaining service objects.
     * <p>
     * This method creates the service object through its public
     * no-argument constructor using reflection.
     * </p>
     *
     * @param serviceClass The service class to return an instance of
     * @return An instance of the service class represented by the parameter
     * @throws com.obnonor.server.services.ServiceException any problem that is encountered
     * while trying to discover the constructor for the service or while trying
     * to instantiate it.
     */
    private static Service constructService(final Class serviceClass)
        throws ServiceException
    {
        try
        {
            Constructor c = serviceClass.getConstructor();
            return (Service) c.newInstance();
        }
        catch (NoSuchMethodException nsme)
        {
            throw new ServiceException(
                    ServiceException.UNOBTAINABLE_SERVICE,
                    serviceClass.getName(),
                    nsme);
        }
        catch (IllegalAccessException iae)
        {
            throw new ServiceException(
                    ServiceException.UNOBTAINABLE_SERVICE,
                    serviceClass.getName(), iae);
        }
        catch (InstantiationException ie)
        {
            throw new ServiceException(
                    ServiceException.SERVICE_INSTANTIATION_FAILURE,
                    serviceClass.getName(), ie);
        }
        catch (InvocationTargetException ite)
        {
            throw new ServiceException(
                    ServiceException.SERVICE_INSTANTIATION_FAILURE,
                    serviceClass.getName(), ite);
        }
    }

    /**
     * Private so the class is only used through its static methods.
     */
    private ServiceManager()
    {
    }
}
