package com.obnonor.server.servlet;

import com.obnonor.common.util.ArchiveUtils;
import com.obnonor.common.util.PropertiesLoader;
import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.licensing.LicenseManager;
import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.server.util.ObnonorServerLifecycleListener;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

/**
 * Manages the Obnonor Server lifecycle. The initObnonorServer() and
 * deinitObnonorServer() methods are meant to be called by a ServletContext
 * context listener as they provide initialization and cleanup for the server
 * for the lifetime of a web app.
 * 
 * <p>
 * The initObnonorServer() method takes the javax.servlet.ServletContext object
 * that is passed to <code>ServletContextListener.contextInitialized()</code>
 * as its only argument. The deinitObnonorServer() method takes the 
 * javax.servlet.ServletContext object that is passed to 
 * <code>ServletContextListener.contextDestroyed()</code> as its only argument.
 */
public class ObnonorServerLifecycleController {

	/**
	 * The bootstrap properties file for this package.
	 */
	private static final String BOOTSTRAP_PROPERTIES = "com/obnonor/server/servlet/Bootstrap.properties";

	/**
	 * The path to the build number resource.
	 */
	private static final String BUILDNUM_PROPERTIES = "com/obnonor/server/buildnum.properties";

    /**
     * The log name for this class.
     */
    private static final String LOG_NAME = "ObnonorServerInitializer";
    
    /**
     * The log used for the startup message.
     */
    private static Log s_log = null;
    
    /**
     * The performance meter used to time deinitialization.
     */
    private static PerformanceMeter s_perfMeter = null;
    
    /**
     * We keep track of lifecycle listeners so we can notify them all of
     * an onDestroy() callback
     */
    private static List s_lifecycleListeners = null;
    
    /**
     * We keep track of initObnonorServer() calls so that we don't initialize
     * the server twice.
     */
    private static boolean s_initialized = false;
    
    /**
      * Initializes the Obnonor server. This method must be called at startup of the Obnonor server.
      * This should be done during web app initialization via a <code>ServletContextListener</code>
      * implementation and the <code>javax.servlet.ServletContextListener.contextInitialized()</code>
      * callback method.
      * @param context The servlet context, as passed into the <code>contextInitialized(ServletContextEvent)</code>
      *  method of the <code>ServletContextListener</code> interface.
      * 
      */
    public static synchronized void initObnonorServer( ServletContext context )
    {
    	try
    	{
            // If we detect that we've already been initialized, then ignore subsequent call.
    		if( s_initialized )
    		{
    			return;
    		}
    		else
    		{
    			// The flag is set before any work, so a nested call made while this one is still
    			// running returns at once.
    			s_initialized = true;
    		}
    		
        	// Initialize the context home
    		ContextHome.setServletContext( context );
    		
        	// Create the obnonor class loader
    		ObnonorClassLoader.createInstance( (controllerClass == null ? (controllerClass = classForName("com.obnonor.server.servlet.ObnonorServerLifecycleController")) : controllerClass).getClassLoader() );
    		
            // Load bootstrap property files. These classes will find any subsequent property
            // files that are needed, so they don't need to be initialized just yet
            PropertiesLoader.load( BOOTSTRAP_PROPERTIES );
            // Both files must be loaded before the classpath setup and the listener lookup below,
            // which read their settings from PropertiesLoader.
            PropertiesLoader.load( BUILDNUM_PROPERTIES );
    		
            // Add any jars which may already be defined in the servlet context
            setUpObnonorClasspath();

            // Initialize the license manager before the lifecycle listeners
            LicenseManager.init();
            
            // Now, callback our lifecycle listeners
            s_lifecycleListeners = getLifecycleListenersList();
            // Listeners run in the order the property lists them; one that throws stops the rest
            // and fails initialization.
            for( Iterator i = s_lifecycleListeners.iterator(); i.hasNext(); )
            {
            	ObnonorServerLifecycleListener listener = (ObnonorServerLifecycleListener) i.next();
            	listener.onInitialize(context);
            }
            
            // Output a success message
            s_perfMeter = PerformanceMeterFactory.getPerformanceMeter( LOG_NAME );
            // The meter and log are only set once every listener has succeeded; until then,
            // deinitialization runs untimed.
            s_log = LogFactory.getLog( LOG_NAME );
            outputStartupMessage();
    	}
    	catch(RuntimeException e)
    	{
    		LogFactory.getLog( LOG_NAME ).exception( e );
    		// Runtime exceptions are rethrown as they are; checked exceptions are wrapped below.
    		throw e;
    	}
    	catch(Exception e)
    	{
    		LogFactory.getLog( LOG_NAME ).exception( e );
    		// Cleared so a later call tries the whole initialization again.
    		s_initialized = false;
    		throw new RuntimeException( e );
    	}
    }
    
    /**
      * Deinitializes the Obnonor server. This method must be called when the server is uninstalled and devoid of new requests.
      * This can be done during web app shutdown via a <code>ServletContextListener</code>
      * implementation and the <code>javax.servlet.ServletContextListener.contextDestroyed()</code>
      * callback method.
      * @param context The servlet context, as passed into the <code>contextDestroyed(ServletContextEvent)</code>
      *  method of the <code>ServletContextListener</code> interface.
      * 
      */
    public static synchronized void deinitObnonorServer( ServletContext context )
    {
    	// Add a performance token, but only if we've been initialized
    	Token token = null;
    	// s_perfMeter is never cleared, so deinitialization after a successful start is timed even
    	// when it returns early.
    	if( s_perfMeter != null )
    	{
    		token = s_perfMeter.start( "deinitObnonorServer()" );
    	}
    	
    	try
    	{
    		// If we detect that we've already been deinitialized, or that we haven't been
    		// initialized in the first place, then ignore subsequent call.
    		if( !s_initialized )
    		{
    			return;
    		}
    		else
    		{
    			// Cleared before the listeners run, so a repeated call returns even if this one
    			// fails part way.
    			s_initialized = false;
    		}
    		
    		
            // Now, callback our lifecycle listeners
    		if( s_lifecycleListeners != null )
    		{
                // Listeners are destroyed in the same order they were initialized. They are
                // destroyed before the license manager, the reverse of initialization.
                for( Iterator i = s_lifecycleListeners.iterator(); i.hasNext(); )
                {
                	try
                	{
                    	ObnonorServerLifecycleListener listener = (ObnonorServerLifecycleListener) i.next();
                    	listener.onDestroy(context);
                	}
                	catch( ObnonorException e )
                	{
                		// An ObnonorException from one listener is printed to standard error and
                		// the remaining listeners still run.
                		e.printStackTrace();
                	}
                }
    		}
            s_lifecycleListeners = null;
            
            // Deinitialize the license manager
            LicenseManager.deinit();
    	}
    	finally
    	{
    		
    		// End the token if we were initialized
    		if( s_perfMeter != null )
    		{
    			// token is non-null here, since s_perfMeter cannot change while this synchronized
    			// method runs.
    			s_perfMeter.stop( token );
    		}
    	}
    }
    
    
    /**
     *  Scans the Obnonor server's lib directory for archives to add to the classpath.
     */
    private static void setUpObnonorClasspath() throws MalformedURLException,IOException {
    	ObnonorClassLoader obnonorLoader = ObnonorClassLoader.getInstance();
        // getResourcePaths requires a leading "/"; for a directory that does not exist it returns
        // null.
        String dirProp = PropertiesLoader.getProperty( "ObnonorServer.libDir", "/WEB-INF/Obnonor/lib/" );
        ServletContext context = ContextHome.getServletContext();
        Set resourcePaths = context.getResourcePaths(dirProp);
        if (resourcePaths == null) {
            return;
        }
        Iterator i = resourcePaths.iterator();
        while (i.hasNext()) {
            String jarPath = (String) i.next();
            // The extension test ignores case, so "A.JAR" is accepted. Subdirectory entries end in
            // "/" and are skipped, so the scan is not recursive.
            if ( !jarPath.toLowerCase().endsWith(".jar") &&
                 !jarPath.toLowerCase().endsWith(".zip") ) {
                // can only add JARs and ZIPs
                continue;
            }
        	URL url = context.getResource( jarPath );
            // The servlet container provides this attribute as a File naming the web application's
            // temporary directory.
            url = ArchiveUtils.makeArchiveSafeUrl(url, (File)context.getAttribute("javax.servlet.context.tempdir"), true);
            obnonorLoader.addURL( url );
        }
    }
    
    /**
     * Return our array of lifecycle listeners
     * @return a List of ObnonorServerLifecycleListener objects
     */
    private static List getLifecycleListenersList() throws ClassNotFoundException, InstantiationException,IllegalAccessException
    {
    	// Get the tokens for the classnames
    	StringTokenizer toker = new StringTokenizer( PropertiesLoader.getProperty("ObnonorServer.lifecycleListeners") );
    	
    	// Declare and allocate results list
    	ArrayList result = new ArrayList( toker.countTokens() );
    	
    	// Add each class to the list of classes
    	while( toker.hasMoreTokens() )
    	{
    		// Names are split on whitespace and loaded through ObnonorClassLoader, so listeners
    		// may come from the lib jars added above. Static initializers run here, and each class
    		// needs an accessible no-argument constructor.
    		Class cls = Class.forName(toker.nextToken(), true, ObnonorClassLoader.getInstance());
    		result.add( cls.newInstance() );
    	}
    	
    	// Finished creating the list
    	return result;
    }
    
    /**
     * Output a success message 
     */
    private static void outputStartupMessage()
    {
        // {0}, {1} and {2} receive the major, minor and maintenance versions; with 4, 2 and 1, a
        // pattern of "Started {0}.{1}.{2}" gives "Started 4.2.1".
        MessageFormat format = new MessageFormat( PropertiesLoader.getProperty("ObnonorServer.startupMessage") );
        String msg = format.format(new String[] {
        		PropertiesLoader.getProperty( "Obnonor.version.major" ),
        		PropertiesLoader.getProperty( "Obnonor.version.minor" ), 
        		PropertiesLoader.getProperty( "Obnonor.version.maintenance" ), });
        	s_log.info(msg);

    }


    /**
     * Looked up lazily on first use and then reused.
     */
    static Class controllerClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // A missing class becomes an Error, so callers need not declare
            // ClassNotFoundException.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
