/*
 * Reports problems found while reading configuration, identified by one of the message id
 * constants below plus optional arguments and a cause. Each constructor normalises its inputs for
 * ObnonorException. A single argument is wrapped in a one-element array, and a missing argument
 * list becomes an empty array.
 */
package com.obnonor.server.util;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

/**
 * Indicates a problem in reading the configuration information.
 */
public class ConfigurationException extends ObnonorException
{
    /**
     * Message id constants that callers pass as the message parameter.
     */
    public static final String INVALID_CLASS = "invalidClass";
    public static final String MISSING_CLASS = "missingClass";
    public static final String MISSING_ELEMENT_VALUE = "missingElementValue";
    public static final String CLASS_LOAD_FAILURE = "classLoadFailure";
    public static final String INVALID_VALUE = "invalidValue";
    public static final String EXPECTED_ATTRIBUTE_ON_ELEMENT = "expectedAttributeOnElement";
    public static final String MISSING_DEFAULT_CONFIGURATION = "missingDefaultConfiguration";
    public static final String DEPRECATED_SETTING = "deprecatedSetting";
    public static final String UNSUPPORTED_SETTING_FORMAT = "unsupportedSettingFormat";
    public static final String MISSING_DEFAULT_SETTING = "missingDefaultSetting";
    public static final String MSG_IOEXCEPTION_ON_READ_CROSS_APPLICATION_FILE = "ioExceptionOnReadServerWideFile";

    /**
     * Gives the caller's locale explicitly and passes a null cause.
     */
    public ConfigurationException(String message, String messageArguments[], Locale locale)
    {
        super(message, messageArguments, null, locale);
    }

    /**
     * The Throwable cast on null selects the superclass overload whose third parameter is a cause.
     */
    public ConfigurationException( String message )
    {
         super( message, new String[]{}, (Throwable)null);
    }

    public ConfigurationException( String message, String messageArgument )
    {
         // Uses the two-argument superclass constructor, so no cause or locale is passed here.
         super( message, new String[]{ messageArgument } );
    }

    public ConfigurationException( String message, Throwable cause )
    {
         super( message, new String[]{}, cause );
    }

    public ConfigurationException( String message, String[] messageArguments )
    {
         super( message, messageArguments, (Throwable)null);
    }

    public ConfigurationException( String message, String messageArgument, Throwable cause )
    {
         // Locale.getDefault() is read when the exception is built, not when it is shown.
         super( message, new String[]{ messageArgument }, cause, Locale.getDefault() );
    }

    public ConfigurationException( String message, String[] messageArguments, Throwable cause )
    {
         super( message, messageArguments, cause, Locale.getDefault() );
    }
}
