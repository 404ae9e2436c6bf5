package com.obnonor.server.messaging;

import com.obnonor.exceptions.ObnonorException;

/**
 * Base class for messaging exceptions.
 *
 */
public abstract class MessagingException extends ObnonorException {


   /**
    * Constructs an exception.
    * @param msgId message identifier
    */
   public MessagingException(String msgId) {
      // This class is abstract, so these constructors run only from subclasses such as
      // MessageDispatchException.
      super(msgId);
   }

   /**
    * Constructs an exception.
    * @param msgId message identifier
    * @param msgArg message argument
    */   
   public MessagingException(String msgId, String msgArg) {
      // Every form passes its arguments to ObnonorException unchanged.
      super(msgId, msgArg);
   }

   /**
    * Constructs an exception.
    * @param msgId message identifier
    * @param msgArgs message arguments
    */
   public MessagingException(String msgId, String[] msgArgs) {
      super(msgId, msgArgs);
   }      

   /**
    * Constructs an exception.
    * @param msgId message identifier
    * @param ex underlying cause
    */
   public MessagingException(String msgId, Throwable ex) {
      super(msgId, ex);
   }      

   /**
    * Constructs an exception.
    * @param msgId message identifier
    * @param msgArg message argument
    * @param ex underlying cause
    */
   public MessagingException(String msgId, String msgArg, Throwable ex) {
      super(msgId, msgArg, ex);
   }      

   /**
    * Constructs an exception.
    * @param msgId message identifier
    * @param msgArgs message arguments
    * @param ex underlying cause
    */
   public MessagingException(String msgId, String[] msgArgs, Throwable ex) {
      // MessageDispatchException has no constructor matching this argument-array-plus-cause form.
      super(msgId, msgArgs, ex);
   }

}
