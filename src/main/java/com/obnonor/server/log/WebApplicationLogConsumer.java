/*
 * Singleton asynchronous consumer that writes each event's log string to the servlet context's
 * log. The single instance is built when the class loads, and its constructor captures the context
 * from ContextHome at that moment. If that returns null, _context stays null and every event is
 * dropped without error. Shutdown does nothing.
 */
package com.obnonor.server.log;

import com.obnonor.common.log.AsynchronousLogConsumer;
import com.obnonor.common.log.LogEvent;
import com.obnonor.server.servlet.ContextHome;

import javax.servlet.ServletContext;

/** **********************************************************************
 * A LogConsumer that writes to the ServletContext logging service.
 ********************************************************************* **/
public class WebApplicationLogConsumer
    extends    AsynchronousLogConsumer
{
    /** ********************************************************** **/
    /** ***************** Singleton Implementation ***************** **/
    /** ********************************************************** **/
    private static final WebApplicationLogConsumer s_instance = new WebApplicationLogConsumer();
    public static WebApplicationLogConsumer getInstance() {
        return s_instance;
    }

    /** ********************************************************** **/
    /** ***************** WebApplicationLogConsumer **************** **/
    /** ********************************************************** **/
    private WebApplicationLogConsumer()
    { 
        // The field initializer below runs before this constructor body even though it appears
        // later, so this assignment is not overwritten by the null.
        _context = ContextHome.getServletContext();
    }
    private ServletContext _context = null;
    
    /** ********************************************************** **/
    /** ************************* API **************************** **/
    /** ********************************************************** **/
    public void doConsume(final LogEvent event)
    {
        // Events are silently ignored when no context was captured.
        if (_context != null)
            _context.log(event.getLogString());
    }
    /** ********************************************************** **/
    /** **************************** API ************************* **/
    /** ********************************************************** **/
    public void doShutdown()
    {
        /* don't need to do anything to shutdown */
    }
}
