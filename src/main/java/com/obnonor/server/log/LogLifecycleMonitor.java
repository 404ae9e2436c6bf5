/*
 * Ties the logger to the web application's lifecycle: it loads the Logger configuration when the
 * server initializes and shuts the Logger down on destroy. The servlet context argument is not
 * used by either step.
 */
package com.obnonor.server.log;

import com.obnonor.common.log.Logger;
import com.obnonor.server.util.ObnonorServerLifecycleListener;

import javax.servlet.ServletContext;

public class LogLifecycleMonitor implements ObnonorServerLifecycleListener
{
    /** ********************************************************** **/
    /** ********************** Server Lifecycle ******************** **/
    /** ********************************************************** **/
    public void onInitialize(final ServletContext context){
        Logger.loadConfiguration();
    }
    public void onDestroy(final ServletContext context) {
        Logger.shutdown();
    }
}
