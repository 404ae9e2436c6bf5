/*
 * Defines the exception raised when resolution fails, carrying a message id plus optional string
 * arguments, a locale or a cause. Each constructor passes its arguments unchanged to the matching
 * ObnonorException constructor.
 */
package com.obnonor.client.resolver;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

/**
 * Class to represent a resolver exception.
 */
public class ResolverException extends ObnonorException {

  /**
   * Message id sent with the unresolved text as its argument whenever resolution fails.
   */
  public static final String COULD_NOT_RESOLVE = "couldNotResolve";

  public ResolverException(String msgId,String[] msgArgs,Locale l) {
     super(msgId,msgArgs,l);
  }

  public ResolverException(String msgId) {
     super(msgId);
  }

  public ResolverException(String msgId,String msgArg) {
     super(msgId,msgArg);
  }

  public ResolverException(String msgId, Throwable ex) {
     super(msgId,ex);
  }

  public ResolverException(String msgId,String[] msgArgs) {
     super(msgId,msgArgs);
  }

  public ResolverException(String msgId,String msgArg,Throwable ex) {
     super(msgId,msgArg,ex);
  }

  public ResolverException(String msgId,String[] msgArgs,Throwable ex) {
     super(msgId,msgArgs,ex);
  }

}
