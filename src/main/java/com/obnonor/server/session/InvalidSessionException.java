package com.obnonor.server.session;

import com.obnonor.exceptions.ObnonorRuntimeException;

import java.util.Locale;

/**
 * Thrown when a session is missing, has no id, or has expired or failed over.
 */
public class InvalidSessionException extends ObnonorRuntimeException {
	public static final String SESSION_EXPIRED_OR_FAILED_OVER = "sessionExpiredOrFailedOver";
	public static final String SESSION_NULL										= "sessionNull";
	public static final String SESSION_ID_NULL 								= "sessionIdNull";
	
	/**
   * Constructor which takes array of arguments for message formatting.
   *
   * @param msgId       Message id in the msg bundle.
   * @param msgArgs     An array of Objects used for message formatting.
   * @param locale      Locale which is used to locate and format the message.
   */
  public InvalidSessionException(String msgId, String[] msgArgs, Locale locale) {
  	// No cause is attached here, but the given locale is kept.
  	this(msgId, msgArgs, null, locale);
  }

	/**
   * Constructor that take no arguments for message formatting.
   *
   * @param msgId       Message id in the message bundle.
   */
  public InvalidSessionException(String msgId) {
    // An empty argument array is passed rather than null, so formatting always gets an array.
    this(msgId, new String[0], (Throwable) null);
	}
  
  /**
   * Constructor that takes only one argument for message formatting.
   *
   * @param msgId      Message id in the message bundle.
   * @param msgArg     Object used for message formatting.
   */
  public InvalidSessionException(String msgId, String msgArg) {
    // A single argument is wrapped into a one-element array; a null argument becomes an array
    // holding null.
    this(msgId, new String[] { msgArg });
  }
	
  /**
   * Constructor that take one cause argument for message formatting.
   *
   * @param msgId      Message id in the message bundle.
   * @param cause			 The error or exception that caused this exception to be thrown.
   */
  public InvalidSessionException(String msgId, Throwable cause) {
    this(msgId, new String[0], cause);
  }
	
  /**
   * Constructor that takes only array of arguments for message formatting.
   *
   * @param msgId      Message id in the message bundle.
   * @param msgArgs    An array of Objects used for message formatting.
   */
  public InvalidSessionException(String msgId, String[] msgArgs) {
    this(msgId, msgArgs, (Throwable) null);
  }
  
    /**
   * Constructor that takes one cause argument and one message argument
   * for message formatting.
   *
   * @param msgId      Message id in the message bundle.
   * @param msgArg     Object used for message formatting.
   * @param cause      The error or exception that caused this exception to be thrown.
   */
  public InvalidSessionException(String msgId, String msgArg, Throwable cause) {
    // Without an explicit locale, the JVM default locale at construction time is used.
    this(msgId, new String[] { msgArg }, cause, Locale.getDefault());
  }
   /**
   * Constructor that takes cause argument and array of arguments
   * for message formatting.
   *
   * @param msgId       Message id in the message bundle.
   * @param msgArgs     An array of Objects used for message formatting.
   * @param cause       The error or exception that caused this exception to be thrown.
   */
  public InvalidSessionException(String msgId, String[] msgArgs,
               Throwable cause) {
    this(msgId, msgArgs, cause, Locale.getDefault());
  }
  
  /**
   * Constructor that takes cause argument and array of arguments
   * for message formatting and locale.
   *
   * @param msgId       Message id in the message bundle.
   * @param msgArgs     An array of Objects used for message formatting.
   * @param cause       The error or exception that caused this exception to be thrown.
   * @param locale      Locale which is used to locate and format the message.
   */
  public InvalidSessionException(String msgId, String[] msgArgs,
               Throwable cause, Locale locale) {
    // Every constructor funnels here, so message resolution happens in one place.
    super(msgId, msgArgs, cause, locale);
  }
}
