/*
 * Exception for MCO handling, built only from constructors that forward to ObnonorException a
 * message id, an argument array, an optional cause and sometimes a locale. Constructors without a
 * string argument pass an empty array, and those taking one string wrap it in a one-element array.
 */
package com.obnonor.client.mco;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

/**
	Exception raised while handling MCO's.
*/
public class McoException extends ObnonorException {
	/**
	 * Each constant is a message id for ObnonorException; the args array fills that message's
	 * placeholders in order.
	 */
	public static final String CONTAINER_NOT_FOUND = "containerNotFound";
	public static final String BEAN_NOT_FOUND = "beanNotFound";
	public static final String METHOD_NOT_FOUND = "mcoMethodNotFound";
	public static final String INVOCATION_ERROR = "invocationError";
	public static final String BAD_PARAMETER_STRING = "badParameterString";
	public static final String BAD_PARAMETER = "badParameter";
	public static final String ALREADY_DECLARED = "alreadyDeclared";
	public static final String BAD_PARAMETER_STRING_EXTRA_CHARACTERS = "badParameterStringCharactersAfterArgument";
	public static final String MALFORMED_BEAN_METHOD_SPECIFIER = "malformedBeanMethodSpecifier";

  /**
   * Passes a null cause with the caller's locale.
   */
  public McoException (String msgId, String[] args, Locale locale) {
    super (msgId, args, null, locale);
  }

	
	/**
	 * Pairs an empty argument array with an explicitly null cause and no locale.
	 */
	public McoException (String msgId) {
		super (msgId, new String[] {}, (Throwable) null);
	}
	
	public McoException (String msgId, String msgArgument) {
		super (msgId, new String[] {msgArgument});
	}
	
	public McoException (String msgId, Throwable cause) {
		super (msgId, new String[] {}, cause);
	}

	public McoException (String msgId, String[] args) {
		super (msgId, args, (Throwable) null);
	}

	/**
	 * When a cause is given without a locale, Locale.getDefault() is filled in, unlike the
	 * cause-less constructors, which pass no locale.
	 */
	public McoException (String msgId, String arg, Throwable cause) {
		super (msgId, new String[] {arg}, cause, Locale.getDefault());
	}
	
	public McoException (String msgId, String[] args, Throwable cause) {
		super (msgId, args, cause, Locale.getDefault());
	}

  public McoException (String msgId, String[] args, Throwable cause, Locale locale) {
		super (msgId, args, cause, locale);
  }


}
