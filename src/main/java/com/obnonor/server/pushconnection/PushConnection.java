package com.obnonor.server.pushconnection;

import com.obnonor.server.session.ServerSession;

/**
 * A push connection over a typical http response.  This allows the server to write to the
 * client without waiting for client interaction.
 * Implementations of this class hide how data is passed/persisted.
 */
public interface PushConnection {

    /**
     * Retrieves the associated <code>ServerSession</code>.
     * @see ServerSession
     */
    ServerSession getServerSession();

    /**
     * Closes this connection.  Any messages sent on this connection after this method has been invoked will be lost.
     * Messages sent to this connection before this method was called may or may not have been sent, based on the size of the buffer.
     */
    void close();

    /**
     * Returns true if this connection is open
     */
    boolean isOpen();

    /**
     * Sets the FlushPolicy that governs when and how this connection will flush messages to the client.
     * The proper FlushPolicy to use will depend on the type and state of the application code being run.
     *
     * @see FlushPolicy
     */
    void setFlushPolicy(FlushPolicy rule);


    /**
     * Returns a flush policy for the connection, the FlushPolicy usually drives how frequently
     * messages to the client are sent.
     *
     * @return flush policy currently being used.
     */
    FlushPolicy getFlushPolicy();

    /**
     * Returns self-contained communication statistics.
     * @see ConnectionStatistics
     */
    ConnectionStatistics getConnectionStatistics();

    /**
     * Freezes updates to the client until unfreezeClientUpdates() is called.
     * @see #areClientUpdatesFrozen()
     */
    void freezeClientUpdates();

    /**
     * Disables the freezing imposed by freezeClientUpdates().
     * @see #freezeClientUpdates()
     */
    void unfreezeClientUpdates();

    /**
     * Returns true if clientUpdates were frozen via a prior call to freezeClientUpdates.
     * @see #freezeClientUpdates()
     */
    boolean areClientUpdatesFrozen();
}
