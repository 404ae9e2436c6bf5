package com.obnonor.protocol;

import com.obnonor.exceptions.ObnonorException;

/**
 * Exception thrown by the client's protocol executor.
 */
public class ClientProtocolException extends ObnonorException {

  /**
   * These are resource bundle message ids, not display text; they are package-private, so only
   * classes in this package use them.
   */
  static final String MISSING_ATTRIBUTE = "protocolMissingAttribute";
  static final String MALFORMED_ATTRIBUTE = "malformedAttribute";
  static final String FAILED_TO_SEND_REQUEST = "failedToSendNetServiceRequest";
  /**
   * FAILED_TO_EXECUTE_GENERAL takes the failed operation name as its one substitution argument.
   */
  static final String FAILED_TO_EXECUTE_GENERAL = "failedToExecuteCommand"; 
  /**
   * UNSUPPORTED_JVM_FOR_PUSH is used when opening a push connection raises
   * java.net.ProtocolException.
   */
  static final String UNSUPPORTED_JVM_FOR_PUSH = "unsupportedJvmForPush";
  /**
   * FAILED_TO_GET_VALID_SESSION takes no arguments and is thrown whenever the registry has no
   * client session.
   */
  static final String FAILED_TO_GET_VALID_SESSION = "failedToGetValidSession";  

  /**
   * Message Id only exception.
   * @param messageId
   *            identifier of the resource bundle file uses
   */
  public ClientProtocolException(String messageId) {
    super(messageId);
  }

  /**
   * Message Id with a single substitution argument.
   * @param messageId
   *            identifier of the resource bundle file uses
   * @param substitutionArgument
   *            single substitution argument for messageId
   */
  public ClientProtocolException(String messageId, String substitutionArgument) {
    super(messageId, substitutionArgument);
  }
  
  /**
   * Message Id with a single substitution argument, and a 
   * nested throwable.
   * @param messageId
   *            identifier of the resource bundle file uses
   * @param substitutionArgument
   *            single substitution argument for messageId
   * @param nestedThrowable
   *            nested throwable
   */
  public ClientProtocolException(
    String messageId,
    String substitutionArgument,
    Throwable nestedThrowable) {
    super(messageId, substitutionArgument, nestedThrowable);
  }  

  /**
   * Message Id with multiple substitution arguments
   * @param messageId
   *            identifier of the resource bundle file uses
   * @param substitutionArguments
   *            array containing an ordered list of by argument substitution
   *            string
   */
  public ClientProtocolException(
    String messageId,
    String[] substitutionArguments) {
    // Argument order must match the placeholders of the message; MISSING_ATTRIBUTE expects the
    // attribute name first, then the class name.
    super(messageId, substitutionArguments);
  }

  /**
   * Message Id with multiple substitution arguments, and nested
   * throwable.
   * @param messageId
   *            identifier of the resource bundle file uses
   * @param substitutionArguments
   *            array containing an ordered list of by argument substitution
   *            string
   * @param nestedThrowable
   *            exception which caused this one          
   */
  public ClientProtocolException(
    String messageId,
    String[] substitutionArguments,
    Throwable nestedThrowable) {
    super(messageId, substitutionArguments, nestedThrowable);
  }  
  
  /**
   * Message Id with a nested throwable, no special arguments.
   * @param messageId
   *            identifier of the resource bundle file uses
   * @param nestedThrowable
   *            exception which caused this one
   */
  public ClientProtocolException(
    String messageId,
    Throwable nestedThrowable) {
    super(messageId, nestedThrowable);
  }  
}
