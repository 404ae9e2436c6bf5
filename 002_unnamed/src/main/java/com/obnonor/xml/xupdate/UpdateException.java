/*
 * Exception raised by the update classes here; callers pick a constructor by what they have, the
 * array form serving messages with several arguments, such as the namespace check with three.
 */
package com.obnonor.xml.xupdate;

import com.obnonor.exceptions.ObnonorException;

/**
 * Carries a message key plus optional arguments and cause, all passed to ObnonorException.
 */
public class UpdateException extends ObnonorException
{
    public UpdateException(String key)
    {
        super(key);
    }
    public UpdateException(String key, String messageArgs)
    {
        super(key, messageArgs);
    }
    public UpdateException(String key, String messageArgs, Throwable exception)
    {
        super(key, messageArgs, exception);
    }
    public UpdateException(String key, String[] messageArgs)
    {
        super(key, messageArgs);
    }
    public UpdateException(String key, Throwable exception)
    {
        super(key, exception);
    }
}
