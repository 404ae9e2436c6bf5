package com.obnonor.server.messaging;

/**
 * Indicates an error occurred with a messaging operation.
 *
 */
public class MessageDispatchException extends MessagingException {

   /**
    * Constant for denoting message destination not specified.
    */
   static final String NO_DESTINATION =
      "noDestination";

   /**
    * Constant for denoting a message topic was not specified.
    */
   static final String NO_TOPIC =
      "noTopic";

   /**
    * Constant for denoting an attempt was made to send a message
    * to a wildcard topic.
    */   
   static final String WILDCARD_TOPIC =
      "wildcardTopic";
   
   /**
    * Constant for denoting a failure occurred while sending
    * a message.
    */
   static final String SEND_FAILURE =
      "sendFailure";

   /**
    * Constant for denoting a session specified for sending
    * was invalid.
    */
   static final String INVALID_SESSION = 
      "invalidSession";

   /**
    * Constant for denoting a failure occurred when serializing
    * an object for transport over the wire.
    */
   public static final String IO_FAILURE =
      "ioFailure";

   /**
    * Constructs an exception.
    * @param msgId message identifier
    */
   public MessageDispatchException(String msgId) {
      // Each constructor passes its arguments unchanged to the matching MessagingException
      // constructor; the constants above are the identifiers this class defines.
      super(msgId);
   }

   /**
    * Constructs an exception.
    * @param msgId message identifier
    * @param msgArg message argument
    */
   public MessageDispatchException(String msgId, String msgArg) {
      // The single argument is passed as a String, not wrapped in an array, so the superclass
      // decides how it is held.
      super(msgId, msgArg);
   }

   /**
    * Constructs an exception.
    * @param msgId message identifier
    * @param msgArgs message arguments
    */
   public MessageDispatchException(String msgId, String[] msgArgs) {
      // No constructor here takes both an argument array and a cause, though MessagingException
      // has one.
      super(msgId, msgArgs);
   }

   /**
    * Constructs an exception.
    * @param msgId message identifier
    * @param ex underlying cause
    */
   public MessageDispatchException(String msgId, Throwable ex) {
      super(msgId, ex);
   }

   /**
    * Constructs an exception.
    * @param msgId message identifier
    * @param msgArg message argument
    * @param ex underlying cause
    */
   public MessageDispatchException(String msgId, String msgArg, Throwable ex) {
      super(msgId, msgArg, ex);
   }

}
