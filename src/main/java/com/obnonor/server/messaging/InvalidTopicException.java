package com.obnonor.server.messaging;

import com.obnonor.exceptions.ObnonorRuntimeException;

import java.util.Locale;

/**  
 * Indicates a topic name is invalid.
 */
public class InvalidTopicException extends ObnonorRuntimeException {

   /**
    * Constant for denoting an invalid character specified in
    * a topic string. 
    */
   public static final String INVALID_CHAR =
      "invalidChar";

   /**
    * Constructs an exception.
    * @param msgId message identifier.
    * @param msgArgs message arguments.
    * @param l locale for exception message.
    */
   public InvalidTopicException(String msgId, String[] msgArgs, Locale l) {
      // Callers that give a locale get no cause; the null goes straight to the four-argument form.
      this(msgId, msgArgs, null, l);
   }

   /**
    * Constructs an exception.
    * @param msgId message identifier.
    */
   public InvalidTopicException(String msgId) {
      // An empty array, not null, stands for no message arguments; the cause-only form does the
      // same.
      this(msgId, new String[0], (Throwable) null);
   }

   /**
    * Constructs an exception.
    * @param msgId message identifier.
    * @param msgArgument message argument.
    */
   public InvalidTopicException(String msgId, String msgArgument) {
      // A single argument becomes a one-element array and reaches the default locale through the
      // three-argument form.
      this(msgId, new String[] {msgArgument});
   }

   /**
    * Constructs an exception.
    * @param msgId message identifier.
    * @param cause underlying cause.
    */   
   public InvalidTopicException(String msgId, Throwable cause) {
      this(msgId, new String[0], cause);
   }

   /**
    * Constructs an exception.
    * @param msgId message identifier.
    * @param msgArgs message arguments.
    */
   public InvalidTopicException(String msgId, String[] msgArgs) {
      this(msgId, msgArgs, (Throwable) null);
   }

   /**
    * Constructs an exception.
    * @param msgId message identifier.
    * @param msgArgument message argument.
    * @param cause underlying cause.
    */   
   public InvalidTopicException(String msgId, String msgArgument,
                                Throwable cause) {
      this(msgId, new String[] {msgArgument}, cause, Locale.getDefault());
   }

   /**
    * Constructs an exception.
    * @param msgId message identifier.
    * @param msgArgs message arguments.
    * @param cause underlying cause.
    */   
   public InvalidTopicException(String msgId, String[] msgArgs,
                                Throwable cause) {
      // Constructors without a locale use the JVM default locale as it stands when the exception
      // is created.
      this(msgId, msgArgs, cause, Locale.getDefault());
   }

   /**
    * Constructs an exception.
    * @param msgId message identifier.
    * @param msgArgs message arguments.
    * @param cause underlying cause.
    * @param l locale for exception message.
    */   
   public InvalidTopicException(String msgId, String[] msgArgs,
                                Throwable cause, Locale l) {
      // Every other constructor ends here, so this is the one place that passes the arguments,
      // cause and locale on.
      super(msgId, msgArgs, cause, l);
   }

}
