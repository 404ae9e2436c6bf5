package com.obnonor.manifest;

import com.obnonor.exceptions.ObnonorRuntimeException;

/**
 * Thrown when a manifest is not properly formed. 
 */
public class MalformedManifestException extends ObnonorRuntimeException
{
    /**
     * Message key resolved through the resource dictionary rather than literal text.
     */
    static final String MSG_MALFORMED_LINE = "malformedLine";

    /**
     * The arg is the offending text, for example the whole malformed line.
     */
    public MalformedManifestException(String msg, String arg)
    {
        super(msg, arg);
    }
}
