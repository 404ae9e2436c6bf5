package com.obnonor.server.messaging;

import java.io.IOException;

/**
 * Indicates a mismatch between the wire format of a Message and the
 * current implementation.
 */
public class MessageVersionException extends IOException {
    /**
     * Being an IOException, it reaches the same handlers as other read failures.
     */
    public MessageVersionException(String msg) {
        super(msg);
    }
}
