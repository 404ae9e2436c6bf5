package com.obnonor.server.protocol.util;

import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks ids of pings that were sent and not yet answered. The set is synchronized, so add and
 * remove calls from different threads do not corrupt it.
 */
public class PingRegistry {

    private Set   _pingIdsSent = Collections.synchronizedSet(new HashSet());
    private PerformanceMeter _perfMeter = null;    


    public PingRegistry (PerformanceMeter perfMeter) {
        _perfMeter = perfMeter;
    }


    /**
     * Marks that the ping with the id was sent and is unacked.
     *
     * @param id id of the ping that was just sent.
     */
    public void addPingId (String id) {
        Token token = _perfMeter.start ("PingRegistry.pingSent()");
        try {
            _pingIdsSent.add (id);
        } finally {
            // The stop is in finally, so the timing token is closed even when the set operation
            // throws.
            _perfMeter.stop (token);
        }

    }

    /**
     * Removes a ping from a list of pings waiting to be acked.
     *
     * @param id id of ping that was just received.
     */ 
    public void removePingId (String id) {
        Token token = _perfMeter.start ("PingRegistry.pingReplyReceived()");
    
        try {
            _pingIdsSent.remove (id);
        } finally {
            _perfMeter.stop (token);
        }
    }
}
