/*
 * Server-side LogConsumer that hands every event to the console consumer returned by the common
 * log package's getInstance. Its shutdown does nothing, so it never shuts that consumer down.
 */
package com.obnonor.server.log;

import com.obnonor.common.log.LogConsumer;
import com.obnonor.common.log.LogEvent;

public class ConsoleLogConsumer implements LogConsumer
{
    /**
     * Looked up once when the instance is created and used for every consume call.
     */
    private LogConsumer _passthrough = com.obnonor.common.log.ConsoleLogConsumer.getInstance();

    /** ********************************************************** **/
    /** ************************** API *************************** **/
    /** ********************************************************** **/
    public void consume(final LogEvent evt) {
        _passthrough.consume(evt);
    }
    /** ********************************************************** **/
    /** **************************** API ************************* **/
    /** ********************************************************** **/
    public void shutdown() {
        /* don't need to do anything to shutdown */
    }
}
