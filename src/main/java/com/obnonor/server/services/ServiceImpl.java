package com.obnonor.server.services;

import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterImpl;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.XmlUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>This class serves as a base point from which all services should be 
 * implemented. The definition of whether a class is a service or not 
 * primarily derives from the fact that it needs to have "one" instance that
 * is active at any given point in time.</p>
 * 
 * <p>Classes that are service imlementations <b>must</b> implement a single
 * interface that extends com.obnonor.server.services.Service.(This is 
 * internally used to provide a simple name for the service).</p>
 *
 */
public abstract class ServiceImpl implements Service {
    
    /**
     * Controls how the start time is formatted in the status report.
     */
    private static final  SimpleDateFormat DATE_FORMAT = 
        new SimpleDateFormat("HH:mm:ss MM/dd/yyyy");
    
    /**
     * Controls how the status report shall be formatted in methods that 
     * return formatted stats.
     */
    private static final MessageFormat STATUS_REPORT = new MessageFormat(
        "<StatusReport>\n" +
        "    <serviceName>{0}</serviceName>\n" + 
        "    <started>{1}</started>\n" +
        "    <status>{2}</status>\n" +
        "    <description>{3}</description>\n" +
        "    <report>{4}</report>\n" +
        "</StatusReport>"
    );
    
    /** Message key for a resource dictionary string. */
    private static final String MSG_NOT_A_SERVICE = "notAService";
    
    //
    // PRIVATE INSTANCE DATA MEMBERS:
    //
    /** The ServiceStatus of this service. */
    private ServiceStatus _status = ServiceStatus.STOPPED;
    /** The PerformanceMeter for this service. */
    private PerformanceMeter _perfMeter = null;
    /** The time the service was last started. */
    private long _started = 0;
    /** The name of the service -- set up dynamically. */
    private String _name = null;
    /** The log file to use for logging errors, warnings and debug readouts. */
    private Log _log = null;
    
    
    /**
     * This constructor also determines the service implementation name based on
     * an extension of the com.obnonor.server.services.Service interface that
     * the concrete service implementation implements. For example, the class 
     * <i><b>MyServiceImpl</b></i> would have the name <i><b>MyService</b></i>,
     * because the implementation must have exactly one interface that extends
     * com.obnonor.server.services.Service; namely, <i><b>MyService</b></i>.
     */
    protected ServiceImpl() {
        // Must run first, because the performance meter and log below are both keyed by the
        // derived name.
        calculateServiceName();
        _perfMeter = new PerformanceMeterImpl(getName());
        _log = LogFactory.getLog(getName());
    }
    
    
    /**
     * Details about the current status of the service shall be provided using
     * this callback method. The implementor may choose to publicize or not to
     * publicize certain metrics depending on the security policy setup for the
     * application.
     */
    protected abstract String getStatusDetails();
    
    
    //
    // IMPLEMENTATION OF Service INTERFACE:
    //
    /**
     * Calls <code>init()</code> and marks the service as <i>NORMAL</i>.
     * @throws ServiceException If the service was unable to initialize properly
     * due to any number of reasons, including incorrect configuration, etc.
     */
    public final synchronized void start() throws ServiceException {
        
        // The meter token is stopped in finally, so a failing init() is still timed.
        Token token = getPerformanceMeter().start("start()"); 
        try {
            // A start call in NORMAL or INITIALIZING state does nothing, so repeated starts are
            // harmless.
            if (_status == ServiceStatus.STOPPED) {
                // Set before init() so that init() can move the status to something else, such as
                // NEEDS_ATTENTION.
                setStatus(ServiceStatus.INITIALIZING);
                init();
                _started = System.currentTimeMillis();
                // Moves to NORMAL only if init() left the status unchanged; if init() throws, the
                // status stays INITIALIZING.
                if (getStatus() == ServiceStatus.INITIALIZING) {
                    setStatus(ServiceStatus.NORMAL);
                }
            } else if (_status == ServiceStatus.NEEDS_ATTENTION) {
                // A service needing attention can only be restarted once stop() has set it back to
                // STOPPED.
                throw new ServiceException("cantStartNeedsAttention", getName());
            }
        } finally {
            getPerformanceMeter().stop(token);        
        }
    }
    
    
    /**
     * Calls <code>deinit()</code> and marks the service as <i>STOPPED</i>.
     * @throws ServiceException If the service was unable to deinit properly
     * for any number of resons, including, release of resources locked from 
     * other servers, etc.
     */
    public final synchronized void stop() throws ServiceException {
        
        Token token = getPerformanceMeter().start("stop()");
        try {
            // Runs deinit() from any state except STOPPED, including NEEDS_ATTENTION; if deinit()
            // throws, the status and start time stay as they were.
            if (_status != ServiceStatus.STOPPED) {
                deinit();
                _started = 0;
                setStatus(ServiceStatus.STOPPED);
            }
            
        } finally {
            getPerformanceMeter().stop(token);        
        }
    }
    
    
    public final String getName() {
        return _name;
    }
    
    
    /**
     * Accessor for instance data. You should never override this method.
     */
    public ServiceStatus getStatus() {
        return _status;
    }
    
    /**
     * @return The PerformanceMeter for this service.
     */
    public PerformanceMeter getPerformanceMeter() {
        return _perfMeter;
    }
    
    /**
     * Provides a formatted status report in XML
     */
    public synchronized  String getStatusReport() {
        // Service name and start time are not XML-encoded, but the other fields are. If the
        // service was never started, _started is 0 and the report shows the epoch in local time.
        return STATUS_REPORT.format(new String[] {
            getName(),
            DATE_FORMAT.format(new Date(_started)),
            XmlUtils.encode(getStatus().toString()),
            XmlUtils.encode(getDescription()),
            XmlUtils.encode(getStatusDetails())
        });
    }
    
    public Log getLog() {
        return _log;
    }
    
    public ManagementMethod [] getManagementMethods() {
        // By default a service exposes no management methods; subclasses override this to add
        // some.
        return new ManagementMethod[0];
    }
    
    /**
     * This method may not be public. Service status can only be modified by 
     * the actual service implementation itself.
     */
    protected synchronized void setStatus(ServiceStatus status) {
        // Synchronized so it shares the lock held by start() and stop() when they read the status.
        _status = status;
    }
    
    /**
     * This method will be called by this class in the <code>start()</code> 
     * method. This method should initialize the service and ensure that it is
     * ready to be used. If subclasses attempt to acquire locks on their data
     * structures (as opposed to putting it in synchronized blocks along the
     * way), they should be sure to <i>log</i> the fact of this lock acquire so
     * that the service can be debugged properly in case of deadlock.
     * @throws ServiceException If the service initialization did not happen
     * properly, this exception notifies the system that the service is not 
     * ready for use.
     */
    protected void init() throws ServiceException {
        
    }
    
    
    /**
     * Shall be called by <code>stop()</code> when the service implementation
     * is about to be released after the initialization.
     * @throws ServiceException If the service was unable to properly release all
     * its resources for some reason. In this case, it is important to realize
     * that the service implementation after having thrown this exception 
     * should NOT be used, but released. By default, this method does nothing.
     */
    protected void deinit() throws ServiceException {
        
    }
    
    
    /**
     * Gets the start time for this service's last cycle start.
     */
    protected long getStartTime() {
        return _started;
    }
    
    private Class findLowestServiceInterface() {
        // Only interfaces declared directly on the concrete class are checked, not those of its
        // superclasses. The first one assignable to Service wins, so declaration order matters
        // when there are several.
        Class [] interfaces = getClass().getInterfaces();
        Class serviceInterface = null;
        
        // Search for a service interface:
        for (int i=0; i<interfaces.length && serviceInterface == null; i++) {
            if ((serviceClass == null ? (serviceClass = classForName("com.obnonor.server.services.Service")) : serviceClass).isAssignableFrom(interfaces[i])){
                serviceInterface = interfaces[i];
            }
        }
        
        if (serviceInterface == null) {
            // Thrown from the constructor, so a class without a Service sub-interface can never be
            // created.
            throw new IllegalStateException(
                ResourceDictionary.getMessage(MSG_NOT_A_SERVICE, serviceImplClass == null ? (serviceImplClass = classForName("com.obnonor.server.services.ServiceImpl")) : serviceImplClass, getClass().getName())
            );
        }
        
        return serviceInterface;
    }
    
    private void calculateServiceName() {
        Class serviceInterface = findLowestServiceInterface();
        String className = serviceInterface.getName();
        // Keeps the simple name, for example a.b.MyService gives MyService; an unpackaged name is
        // kept whole.
        int index = className.lastIndexOf(".");
        if (index >= 0) {
            className = className.substring(index+1);
        }
        
        _name = className;
    }
    static Class serviceClass;
    static Class serviceImplClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
