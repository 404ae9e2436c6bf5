package com.obnonor.server.pushconnection;

import java.io.IOException;

/**
 * Policy for push connections.  Used primarily as a way to flush connections intelligently.
 *
 * @see #getFlushSizeInBytes()
 * @see PushConnection#setFlushPolicy(FlushPolicy)
 */
public interface FlushPolicy
{
    /**
     * Determine after the fact whether or not the connection should be flushed.  This
     * is done after the fact so that we can account for any XML wrapper information that
     * was added to the original message.
     * @param connection The connection that sent the message.  This is to let the policy
     * interrogate the connection about anything it might need.
     * @param arrayOfBytesReceived An array of bytes representing what was just sent.
     * @see Flushable#flush()
     * @throws IOException Throw this out if you get any trouble checking byte values.
     */
    public void onMessageSend(Flushable connection, byte [] arrayOfBytesReceived) throws IOException;

    /**
     * The size at which flush is forced if onMessageSend() doesn't do it.
     * @return the size, in bytes at which the connection must be flushed.
     */
    public int getFlushSizeInBytes();

    /**
     * Whether the stream is closed on flush, letting the client establish a new one.
     *
     * @return whether or not the stream is to be closed on flush.
     *
     * @see PushConnection#setFlushPolicy(FlushPolicy)
     */
    public boolean isStreamClosedOnFlush();
}
