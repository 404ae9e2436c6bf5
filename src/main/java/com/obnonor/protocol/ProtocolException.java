/*
 * Defines the error type for protocol handling, which passes a message id and optional arguments
 * to ObnonorException; the string constants are message ids to pass as msgId.
 */
package com.obnonor.protocol;

import com.obnonor.exceptions.ObnonorException;

/**
 * Base exception class for all Protocol related errors
 *
 */
public class ProtocolException extends ObnonorException {

  /**
   * These are message ids, not display text: each is given to a constructor, and the text is
   * produced from the id by ObnonorException.
   */
  public static final String INVALID_ROOT_ELEMENT = "invalidRootElement";
  public static final String INVALID_COMMAND_ELEMENTS_ONLY = "invalidCommandElementsOnly";
  public static final String COMMAND_ISNT_REGISTERED = "commandIsntRegistered";
  public static final String CREATE_SESSION_MUST_EXIST = "createSessionMustExist";
  public static final String UNKNOWN_ELEMENT_IN_HANDLER = "unknownElementInHandler";

  public ProtocolException(String msgId){
      super(msgId);
  }

  public ProtocolException(String msgId, String[] args){
      super(msgId,args);
  }

  public ProtocolException(String msgId, String arg){
      super(msgId,arg);
  }



}
