package com.obnonor.server.pushconnection.flushpolicies;

import com.obnonor.util.LogFactory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for policies that are based on Timer wake-up times.
 */
public abstract class TimerBasedFlushPolicy implements ConfigurableFlushPolicy {
    /**
     * The timer sharable from all instances of this base class
     */
    protected static final Timer TIMER = new Timer(true);
    
    // Names the shared timer thread
    static {
        // The timer was created above, so this first task runs on its thread and names it once.
        try {
            TIMER.schedule(new TimerTask() {
                public void run() {
                    Thread.currentThread().setName("FlushPolicySharedTimer");
                }
            }, 0);
        } catch (Throwable t) {
            // A failure here is only logged, so class loading still succeeds and the timer remains
            // usable.
            LogFactory.getLog("FlushPolicy").exception(t);
        }
    }
}
