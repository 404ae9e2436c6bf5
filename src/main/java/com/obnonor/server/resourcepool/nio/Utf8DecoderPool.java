package com.obnonor.server.resourcepool.nio;

import com.obnonor.server.resourcepool.ResourceCreationException;
import com.obnonor.server.resourcepool.ResourcePool;
import com.obnonor.server.resourcepool.ResourcePoolConfig;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * Pools UTF8 decoders.
 */
public class Utf8DecoderPool extends ResourcePool
{
   /**
    * The UTF-8 charset.
    */
   public static final Charset UTF_8 = Charset.forName("UTF-8");


   /**
    * Message for inserting into reports when a resource is null.
    */
   private static final String MSG_NULL_RESOURCE = ResourceDictionary.getMessage("nullResource", Utf8DecoderPool.class);

   private static Log s_log = LogFactory.getLog("Utf8DecoderPool");

   private static Utf8DecoderPool s_instance = null;

   /**
    * Static initializer
    */
   static
   {
      try
      {
         // A single shared pool is configured under this fixed name.
         ResourcePoolConfig config = new ResourcePoolConfig("Utf8DecoderPool");
         s_instance = new Utf8DecoderPool(config);
      }
      catch (Throwable t)
      {
         s_log.exception(ResourceDictionary.getMessage("couldNotCreatePools", Utf8DecoderPool.class), t);
     }
   }

   /**
    * Checks out a UTF-8 charset decoder.
    * @return The decoder, or <code>null</code> if one could not be created.
    */
   public static final CharsetDecoder checkoutDecoder()
   {
      try
      {
         // Decoders are stateful, so each thread must hold its own until it is checked back in.
         return (CharsetDecoder)s_instance.checkout();
      }
      catch (ResourceCreationException e)
      {
         s_log.exception(e);
      }
      // Callers must handle null when decoder creation fails.
      return null;
   }

   /**
    * Checks a decoder in.
    * @param decoder The decoder.
    */
   public static final void checkinDecoder(CharsetDecoder decoder)
   {
      s_instance.checkin(decoder);
   }

   /**
    * Creates a new pool.
    * @param config Configuration for the pool.
    */
   public Utf8DecoderPool(ResourcePoolConfig config) throws ResourceCreationException
   {
      super(config);
   }

   /**
    * Creates a CharsetDecoder.
    * {@inheritDoc}
    */
   protected Object createResource()
   {
      return UTF_8.newDecoder();
   }

   /**
    * Checks that the resource is a CharsetDecoder.
    * {@inheritDoc}
    */
   protected boolean isValid(Object resource)
   {
      // Also checks the charset so only UTF-8 decoders are accepted back into the pool.
      return (resource instanceof CharsetDecoder) && (UTF_8.equals(((CharsetDecoder)resource).charset()));
   }

   /**
    * string representation of resource.
    * {@inheritDoc}
    */
   protected String getResourceInfo(Object resource)
   {
      if (resource == null)
      {
         return MSG_NULL_RESOURCE;
      }
      if ( ! (resource instanceof CharsetDecoder) )
      {
         return ResourceDictionary.getMessage("wrongType", Utf8DecoderPool.class, new String[] {resource.getClass().getName()});
      }
      return resource.toString();
   }

   /**
    * Resets the decoder.
    * {@inheritDoc}
    */
   protected void onCheckin(Object resource)
   {
      if (resource instanceof CharsetDecoder)
      {
         CharsetDecoder decoder = (CharsetDecoder)resource;
         // Clears leftover decoding state so the next borrower starts fresh.
         decoder.reset();
      }
   }

}
