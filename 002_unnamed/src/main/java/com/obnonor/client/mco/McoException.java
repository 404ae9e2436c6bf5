/*
 * Builds MCO errors as message keys with parameters passed to ObnonorException; the single-string
 * form wraps its parameter in a one-element array, and the cause form adds the default locale.
 */
package com.obnonor.client.mco;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

public class McoException extends ObnonorException
{
    public McoException( String Message, String parameter )
    {
        super(Message, new String[] {parameter});
    }

    public McoException( String Message, String parameters[] )
    {
        super( Message, parameters, (Throwable) null );
    }

    public McoException( String Message, String parameters[], Throwable Cause )
    {
        super(Message, parameters, Cause, Locale.getDefault());
    }
}
