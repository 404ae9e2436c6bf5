/*
 * Signals failures while working with a shared store. Each constructor passes its message id,
 * optional parameter or parameters, and optional cause straight to the matching ObnonorException
 * constructor. It adds no state of its own.
 */
package com.obnonor.server.sharedstore;

import com.obnonor.exceptions.ObnonorException;

/**
 * A generic exception class for issues that arise while manipulating
 * a shared store.
 */
public class SharedStoreException extends ObnonorException
{
    /**
     * Message id constant, visible only inside this package.
     */
    static final String DISPATCH_ERROR = "dispatchError";

    public SharedStoreException(String messageId)
    {
        super( messageId );
    }

    public SharedStoreException(String messageId, String parameter)
    {
        super( messageId, parameter );
    }

    public SharedStoreException(String messageId, String[] parameters)
    {
        super( messageId, parameters );
    }

    public SharedStoreException(String messageId, Throwable cause)
    {
        super( messageId, cause );
    }

    public SharedStoreException(String messageId, String parameter, Throwable cause)
    {
        super( messageId, parameter, cause );
    }

    public SharedStoreException(String messageId, String[] parameters, Throwable cause)
    {
        super( messageId, parameters, cause );
    }
}
