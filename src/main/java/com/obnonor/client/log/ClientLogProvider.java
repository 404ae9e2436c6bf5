/*
 * Log provider for the client that builds each log it is asked to create as a SynchronousLogger
 * carrying the requested name.
 */
package com.obnonor.client.log;

import com.obnonor.util.AbstractLogProvider;
import com.obnonor.util.Log;
import com.obnonor.util.SynchronousLogger;

public class ClientLogProvider extends AbstractLogProvider {

    protected Log createLog(String logName) {
        return new SynchronousLogger(logName);
    }
}
