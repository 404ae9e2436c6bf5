/*
 * Exception for resolution failures, whose constructors each forward their code, message
 * parameters, locale or cause unchanged to ObnonorException.
 */
package com.obnonor.client.resolver;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

public class ResolverException extends ObnonorException {

   /**
    * Code used by ResolutionHandler, paired with the unresolved braced value as the single
    * parameter and the underlying exception as cause.
    */
   public static final String COULD_NOT_RESOLVE = "couldNotResolve";

   public ResolverException(String code, String[] params, Locale locale) {
      super(code, params, locale);
   }

   public ResolverException(String code) {
      super(code);
   }

   public ResolverException(String code, String param) {
      super(code, param);
   }

   public ResolverException(String code, Throwable root) {
      super(code, root);
   }

   public ResolverException(String code, String[] params) {
      super(code, params);
   }

   public ResolverException(String code, String param, Throwable root) {
      super(code, param, root);
   }

   public ResolverException(String code, String[] params, Throwable root) {
      super(code, params, root);
   }
}
