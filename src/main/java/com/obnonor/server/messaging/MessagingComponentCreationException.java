package com.obnonor.server.messaging;

import com.obnonor.exceptions.ObnonorRuntimeException;

/**
 * This runtime exception is thrown when some Factory or Java bean associated with the messaging cannot be created.
 */
public class MessagingComponentCreationException extends ObnonorRuntimeException{
   /**
    * Used when the factory implementation class cannot be found.
    */ 
   static final String FACTORY_IMPLEMENTATION_CLASS_NOT_FOUND = "implNotFound";
   /**
    * Used when the class used as a factory does not implement the correct superclass.
    */ 
   static final String IMPL_NOT_A_FACTORY = "implNotAMessagingFactory" ;
   /**
    * Used when no instances have been specified for the selected implementation.
    */ 
   static final String NO_INSTANCES_SPECIFIED_FOR_IMPL = "noInstancesForImpl" ;
   /**
    * Used when no classname, and no implementation could be found.
    */ 
   static final String CLASS_NAME_NOT_SPECIFIED = "classNameNotSpecified" ;
   /**
    * Zero instances were found to be specified for a specific key.
    */ 
   static final String NO_FACTORY_INSTANCE_FOR_KEY = "noFactoryInstanceForKey" ;
   /**
    * Zero MessagingFactory implementations found.
    */ 
   static final String NO_FACTORY_IMPLEMENTATIONS_SPECIFIED = "noFactoryImplementationsSpecified" ;
   /**
    * The Factory could not be instantiated.
    */ 
   static final String COULDNT_INSTANTIATE_FACTORY = "couldntInstantiateFacotry" ;
   /**
    * The Factory instance exists but could not be initialized.
    */ 
   public static final String COULDNT_INIT_FACTORY = "couldntInitFacotry" ;

   /**
    *
    * @param msgId the resource dictionary id
    */
   public MessagingComponentCreationException(String msgId) {
      // Unchecked, so callers building messaging components need not declare it; msgId should be
      // one of the keys declared above.
      super(msgId);
   }

   /**
    *
    * @param msgId the resource dictionary id
    * @param msgArg message argument
    */
   public MessagingComponentCreationException(String msgId, String msgArg) {
      // The single argument fills the message text looked up by msgId, such as the class name that
      // could not be found.
      super(msgId, msgArg);
   }

   /**
    *
    * @param msgId the resource dictionary id
    * @param msgArgs array of message arguments
    */
   public MessagingComponentCreationException(String msgId, String[] msgArgs) {
      // Use the array form when the dictionary text needs more than one argument; order must match
      // the text.
      super(msgId, msgArgs);
   }

   /**
    *
    * @param msgId      the resource dictionary id
    * @param t              chained throwable
    */
   public MessagingComponentCreationException(String msgId, Throwable t) {
      // Keeps the failure that stopped creation, such as an instantiation error, as the cause.
      super(msgId, t);
   }

   /**
    *
    * @param msgId the resource dictionary id
    * @param msgArg message argument
    * @param t              chained throwable
    */
   public MessagingComponentCreationException(String msgId, String msgArg, Throwable t) {
      super(msgId, msgArg, t);
   }

   /**
    *
    * @param msgId the resource dictionary id
    * @param msgArgs array of message arguments
    * @param t              chained throwable
    */
   public MessagingComponentCreationException(String msgId, String[] msgArgs, Throwable t) {
      // Combines several arguments with the chained cause.
      super(msgId, msgArgs, t);
   }
}
