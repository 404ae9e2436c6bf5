package com.obnonor.server.resourcepool.threads;

import com.obnonor.exceptions.ObnonorException;

/**
 * Thrown when an operation on a pooled thread cannot be performed because
 * of the thread's current state, e.g. it is already running a task.
 */
public class ThreadPoolStateException extends ObnonorException {

    /**
     * Message key used when a runnable is handed to a thread that is already busy.
     */
    static final String THREAD_IN_USE = "threadInUse";

    public ThreadPoolStateException(String msg, String[] subs) {
        super(msg, subs);
    }
}
