package com.obnonor.client.containers;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

/**
 * The Class ContainerException.
 */
public class ContainerException extends ObnonorException
{
   
   /** The Constant CONTEXT_CONTAINER_NOT_FOUND. */
   public static final String CONTEXT_CONTAINER_NOT_FOUND = "contextContainerNotFound";
   
   /** The Constant CONTEXT_OBJECT_NOT_FOUND. */
   public static final String CONTEXT_OBJECT_NOT_FOUND = "objectNotFoundInContainer";
   
   /** The Constant CONTAINER_NOT_FOUND. */
   public static final String CONTAINER_NOT_FOUND = "containerNotFoundInContext";
   
   /** The Constant BEAN_NOT_FOUND. */
   public static final String BEAN_NOT_FOUND = "beanNotFound";
   
   /** The Constant MALFORMED_IDENTIFIER_SPECIFIER. */
   public static final String MALFORMED_IDENTIFIER_SPECIFIER =
      "malformedIdentifierSpecifier";
   
   /**
    * Instantiates a new container exception.
    * 
    * @param key the key
    * @param args the args
    * @param locale the locale
    */
   public ContainerException(String key, String[] args, Locale locale)
   {
      // The cause is passed as null, so this exception never carries a wrapped cause.
      super(key, args, null, locale);
   }

   /**
    * Instantiates a new container exception.
    * 
    * @param key the key
    */
   public ContainerException( String key )
   {
      // An empty argument array rather than null, so message formatting always gets an array.
      super( key , new String [ 0 ] , (Throwable) null );
   }

   /**
    * Instantiates a new container exception.
    * 
    * @param key the key
    * @param arg0 the arg0
    */
   public ContainerException( String key , String arg0 )
   {
      // The single argument is wrapped in a one-element array for message formatting.
      super(key, new String [] { arg0 } );
   }

   /**
    * Instantiates a new container exception.
    * 
    * @param key the key
    * @param exception the exception
    */
   public ContainerException( String key , Throwable exception )
   {
      super(key , new String [ 0 ] , exception );
   }

   /**
    * Instantiates a new container exception.
    * 
    * @param key the key
    * @param args the args
    */
   public ContainerException( String key , String [] args )
   {
      super(key, args, (Throwable) null );
   }
   
   /**
    * Instantiates a new container exception.
    * 
    * @param key the key
    * @param arg0 the arg0
    * @param exception the exception
    */
   public ContainerException( String key , String arg0 , Throwable exception )
   {
      // The cause-carrying variants pass Locale.getDefault() to the four-argument parent
      // constructor.
      super(key, new String [] { arg0 } , exception , Locale.getDefault() );
   }
   
   /**
    * Instantiates a new container exception.
    * 
    * @param key the key
    * @param args the args
    * @param exception the exception
    */
   public ContainerException( String key , String [] args , Throwable exception )
   {
      super(key, args, exception, Locale.getDefault());
   }
   
   /**
    * Instantiates a new container exception.
    * 
    * @param key the key
    * @param args the args
    * @param exception the exception
    * @param locale the locale
    */
   public ContainerException( String key , String [] args , Throwable exception , Locale locale )
   {
      super( key , args , exception , locale );
   }
}
