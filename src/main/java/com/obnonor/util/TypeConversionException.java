package com.obnonor.util;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

/**
 * <p>
 *     If there is a problem in converting between formats,
 *     this exception can be thrown. 
 * </p>
 */
public class TypeConversionException extends ObnonorException {


	/**
	 * The respective message ID handled by this conversion.
	 */
	public static final String CONVERSION_FAILURE_MSGID = "conversionFailure";

    /**
     * Constructor taking an error message
     * @param msgId the error message.
     */
    public TypeConversionException(String msgId) {
        // msgId is a resource key, not final text. The superclass resolves it later to the
        // localized message.
        super(msgId);
    }
    /**
     * Constructor taking an error message and a substitutionValue.
     * @param msgId the error message
     * @param substitutionValue a bit of text to substitute into the error
     * message.
     */
    public TypeConversionException(String msgId, String substitutionValue) {
      // The single value fills placeholder {0} of the message found for msgId.
      super(msgId, substitutionValue);
    }
    /**
     * This constructor requires a message id and a Throwable object that caused
     * this exception.
     *
     * @param msgId a message id, looked up in a localized properties file for
     * the localized string.
     * @param cause the root cause of the underlying exception.
     */
    public TypeConversionException(String msgId, Throwable cause) {
        super(msgId, cause);
    }

    /**
     * This constructor requires a message id plus multiple values to format
     * into the retrieved message.
     * @param msgId a message id, looked up in a localized properties file for
     * the localized string.
     * @param substitutionArguments any values to be formatted into the String
     * that ultimately gets returned.
     */
    public TypeConversionException(String msgId, String[] substitutionArguments) {
        super(msgId, substitutionArguments);
    }

    /**
     * This constructor requires a message id and a Throwable object that caused
     * this exception, plus a single value to format into the
     * <code>getMessage</code> retrieved message.
     *
     * @param msgId a message id, looked up in a properties file for
     * the appropriate String. It is formatted with the substitutionArguments.
     * @param substitutionArgument a value to format into the formatted
     * getMessage().
     * @param cause the root cause of the underlying exception.
     */
    public TypeConversionException(String msgId, String substitutionArgument,
                               Throwable cause) {
        super(msgId, substitutionArgument, cause);
    }

    /**
     * This constructor requires a message id and a Throwable object that caused
     * this exception, plus multiple values to format into the
     * <code>getMessage</code> retrieved message.
     *
     * @param msgId a message id, a key in the
     * ResourceDictionary resource, for locating the human-readable
     * message in a properties file.  It is formatted with the
     * substitutionArguments.
     * @param substitutionArguments values to format into the formatted getMessage().
     * @param cause the root cause of the underlying exception.
     */
    public TypeConversionException(String msgId,
                               String[] substitutionArguments,
                               Throwable cause) {
        super(msgId, substitutionArguments, cause);
   }
    /**
     * This constructor requires a message id and a Throwable object that caused
     * this exception, plus multiple values to format into the
     * <code>getMessage</code> retrieved message.
     *
     * @param msgId a message id, a key in the ResourceDictionary resource,
     * for locating the human-readable message in a properties file.  It is
     * formatted with the substitutionArguments, with the substitutions
     * looked up from the passed-in locale.
     * @param substitutionArguments values to format into the formatted
     * getMessage().
     * @param cause the root cause of the underlying exception.
     * @param locale a non-default Locale instance.
     */
  public TypeConversionException(String msgId,
                               String[] substitutionArguments,
                               Throwable cause,
                               Locale locale) {
      // The locale chooses which localized message msgId resolves to, instead of the JVM default
      // locale.
      super(msgId, substitutionArguments, cause, locale);
  }
}
