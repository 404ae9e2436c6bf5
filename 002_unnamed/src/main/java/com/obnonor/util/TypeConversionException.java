/*
 * Marks a failed type conversion as its own ObnonorException subtype, so callers can catch
 * conversion failures separately from other ObnonorException errors.
 */
package com.obnonor.util;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

/**
 * TypeConversionExceptions are thrown whenever a conversion fails.
 *
 */
public class TypeConversionException extends ObnonorException{

    /**
     * Shared message id for conversion failures, usable as the aMsg argument.
     */
    public static final String CONVERSION_FAILURE_MSGID="conversionFailure";


    public TypeConversionException(String aMsg) {
        super(aMsg);
    }

    public TypeConversionException(String aMsg, String aDetails) {
        super(aMsg, aDetails);
    }

    public TypeConversionException(String aMsg, Throwable aThrowable) {
         super (aMsg, aThrowable);
    }

    /**
     * Passing a bare null as the second argument does not compile, because the String, Throwable
     * and String[] overloads all accept it; cast the null to pick one.
     */
    public TypeConversionException(String aMsg, String[] args) {
        super(aMsg, args);
    }

    public TypeConversionException(String aMsg, String aDetails, Throwable aThrowable) {
        super(aMsg, aDetails, aThrowable);
    }

    public TypeConversionException(String aMsg, String[] args, Throwable aThrowable) {
        super(aMsg, args, aThrowable);
    }

    /**
     * All constructors only pass their arguments to ObnonorException, which handles details,
     * format arguments, cause and locale.
     */
    public TypeConversionException(String aMsg, String[] args, Throwable aThrowable, Locale aLocale) {
        super(aMsg, args, aThrowable, aLocale);
    }

}
