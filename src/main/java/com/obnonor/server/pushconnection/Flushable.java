package com.obnonor.server.pushconnection;

import java.io.IOException;

/**
 * A flushable push connection.  Allows for flush-control between sends.
 */
public interface Flushable extends PushConnection
{
    /**
     * Flush the connection - i.e. convince the container that we want the
     * stuff we've sent sent immediately.
     *
     * This should not cause the underlying stream to be closed.
     *
     * @throws IOException if flushing fails.
     */
    void flush() throws IOException;
}
