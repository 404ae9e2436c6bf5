package com.obnonor.server.servlet;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The servlet context listener that starts up and shuts down the Obnonor Server.
 * This class can be used to properly configure a servlet context listener
 * for the tag: <pre><code>
 * <listener>
 *     <listener-class>com.obnonor.server.servlet.ObnonorServletContextListener</listener-class>
 * </listener>
 * </code></pre>
 * If this class is used as the servlet context listener, the   
 * <code>ObnonorServerLifecycleController.initObnonorServer()</code> and 
 * <code>ObnonorServerLifecycleController.deinitObnonorServer()</code> will be 
 * called automatically in the
 * <code>ServletContextListener.contextInitialized()</code> and 
 * <code>ServletContextListener.contextDestroyed()</code> callbacks, respectively.
 */
public class ObnonorServletContextListener
	implements ServletContextListener
{

    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
     */
    public void contextInitialized(ServletContextEvent event)
    {
        // The container calls this before any filter or servlet of the web application is
        // initialized, so the server is started before requests can reach it.
        ObnonorServerLifecycleController.initObnonorServer( event.getServletContext() );
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
     */
    public void contextDestroyed(ServletContextEvent event)
    {
        // The container calls this only after every servlet and filter has been destroyed, so
        // shutdown does not overlap request handling.
        ObnonorServerLifecycleController.deinitObnonorServer( event.getServletContext() );
    }

}
