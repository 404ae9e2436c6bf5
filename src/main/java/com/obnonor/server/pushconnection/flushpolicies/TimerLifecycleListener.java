package com.obnonor.server.pushconnection.flushpolicies;

import com.obnonor.server.util.ObnonorServerLifecycleListener;

import javax.servlet.ServletContext;

/**
 * Implementation of ObnonorServerLifeCycleListener that is responsible for
 * making sure the timer shared by the timer-based flush policies is cancelled
 * when the server is destroyed.
 */
public class TimerLifecycleListener implements ObnonorServerLifecycleListener {
    /**
     * Initialize method. Does nothing in this implementation.
     */
    public void onInitialize(ServletContext servletContext) {
    }
    
    /**
     * Destroy method. Cancels the timer shared by the timer-based flush
     * policies.
     */
    public void onDestroy(ServletContext servletContext) {
        // After this, any TIMER.schedule call by a policy throws IllegalStateException, because a
        // cancelled Timer cannot be reused and the field is static and final.
        TimerBasedFlushPolicy.TIMER.cancel();
    }
    
}
