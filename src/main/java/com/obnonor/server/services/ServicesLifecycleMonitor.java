package com.obnonor.server.services;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.util.ObnonorServerLifecycleListener;

import javax.servlet.ServletContext;

/**
 * Listens to the Obnonor Server lifecycle events, and initializes
 * and destroys the ServiceManager.
 *
 */
public class ServicesLifecycleMonitor implements ObnonorServerLifecycleListener {
    
    /**
     * Called when Obnonor Server is being initialized.
     */
    public void onInitialize(ServletContext context)
    throws ObnonorException {
        
        // The ServiceManager lifecycle follows the server lifecycle; errors pass through as
        // ObnonorException.
        ServiceManager.initialize();
    }
    
    
    /**
     * Called when Obnonor Server is being shut down.
     */
    public void onDestroy(ServletContext context) throws ObnonorException {
        
        ServiceManager.destroy();
    }
}
