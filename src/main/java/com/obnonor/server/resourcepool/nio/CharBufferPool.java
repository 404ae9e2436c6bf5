package com.obnonor.server.resourcepool.nio;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.resourcepool.ResourceCreationException;
import com.obnonor.server.resourcepool.ResourcePool;
import com.obnonor.server.resourcepool.ResourcePoolConfig;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.XmlUtils;

import java.nio.CharBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This is for pooling java.nio.CharBuffer instances, one pool per
 * configured buffer capacity.
 */
public class CharBufferPool extends ResourcePool
{
   /**
    * Constant to indicate that no standard buffer capacity was found for a
    * requested size.
    */
   private static final int NO_STANDARD_SIZE_LARGE_ENOUGH = -1;

   /**
    * MessageFormat pattern for generating XML describing all pools.
    */
   private static final MessageFormat ALL_POOLS_XML = new MessageFormat("{0}<CharBufferPools>\n{1}\n{0}</CharBufferPools>");

   /**
    * Message for inserting into reports when a resource is null.
    */
   private static final String MSG_NULL_RESOURCE = ResourceDictionary.getMessage("nullResource", CharBufferPool.class);

   /**
    * Indexed list of standard buffer sizes that are pooled by this class.
    */
   private static int[] STANDARD_CAPACITIES = null;

   /**
    * Maps the CharBuffer capacity to the ObjectPool of CharBuffers with
    * that capacity.
    */
   private static HashMap s_sizeToCharBufferResourcePool = new HashMap();

   private static Log s_log = LogFactory.getLog("CharBufferPool");

   /**
    * Performance metering object use to measure usage of this pool.
    */
   private static PerformanceMeter s_perfMeter = PerformanceMeterFactory.getPerformanceMeter("CharBufferPool");

   // ---- Static initializer ----------------------------------------------
   static
   {
      try
      {
         // Every resource-pool element whose name starts with the prefix becomes one pool; an
         // empty result leaves no standard capacities, so every checkout falls back to a
         // non-pooled buffer.
         List names = Configuration.getStrings("/server/resource-pools/resource-pool[starts-with(@name, 'CharBufferPool')]/@name");
         Set sizes = new HashSet(names.size());
         Iterator i = names.iterator();
         while (i.hasNext())
         {
            ResourcePoolConfig config = new ResourcePoolConfig((String)i.next());
            CharBufferPool pool = new CharBufferPool(config);
            Integer size = new Integer(pool.getBufferSize());
            sizes.add(size);

            // Two configured pools with the same buffer size share one key, so the later one
            // replaces the earlier in the map.
            s_sizeToCharBufferResourcePool.put(size, pool);
         }

         // The array must be sorted ascending because the capacity lookup returns the first entry
         // large enough; for sizes {4096, 1024} it becomes [1024, 4096].
         STANDARD_CAPACITIES = new int[sizes.size()];
         // Sort ascending
         List sizesList = new ArrayList(sizes.size());
         sizesList.addAll(sizes);
         Collections.sort(sizesList);
         int index = 0;
         Iterator sizeIterator = sizesList.iterator();
         while (sizeIterator.hasNext())
         {
            STANDARD_CAPACITIES[index] = ((Integer)sizeIterator.next()).intValue();
            index++;
         }
      }
      catch (Throwable t)
      {
         s_log.exception(ResourceDictionary.getMessage("couldNotCreatePools", CharBufferPool.class), t);
         STANDARD_CAPACITIES = new int[0];
      }
   }

   /**
    * Gets a synchronized XML report for all pools.
    * @param indentLevel The number of levels to indent the report.
    * @return The XML report.
    */
   public static synchronized String getReportForAllPoolsAsXml(int indentLevel)
   {
      StringBuffer buff = new StringBuffer();
      Iterator i = s_sizeToCharBufferResourcePool.values().iterator();
      while (i.hasNext())
      {
         ResourcePool pool = (ResourcePool)i.next();
         buff.append(pool.getPoolStateAsXml(indentLevel + 1));
         if (i.hasNext())
         {
            buff.append("\n");
         }
      }

      return ALL_POOLS_XML.format(new String[] {XmlUtils.getIndentation(indentLevel), buff.toString()});
   }

   public static synchronized List getAllPools()
   {
      List list = new ArrayList(s_sizeToCharBufferResourcePool.size());
      list.addAll(s_sizeToCharBufferResourcePool.values());
      return list;
   }

   /**
    * Checks out a CharBuffer from the pool.
    * @param minimumCapacity Minimum desired capacity for the buffer.
    * @return  The buffer; a non-pooled buffer of exactly <code>minimumCapacity</code>
    *          if no pooled buffer is available.
    */
   public static final CharBuffer checkout(int minimumCapacity)
   {
      CharBuffer buffer = null;
      // Rounds up to the smallest pooled capacity, e.g. with [1024, 4096] a request for 2000 uses
      // the 4096 pool, and one for 5000 finds none.
      int actualBufferSizeRequired = getActualBufferSizeRequired(minimumCapacity);
      if (actualBufferSizeRequired != NO_STANDARD_SIZE_LARGE_ENOUGH)
      {
         CharBufferPool pool = (CharBufferPool)s_sizeToCharBufferResourcePool.get(new Integer(actualBufferSizeRequired));
         try
         {
            buffer = (CharBuffer)pool.checkout();
         }
         catch (ResourceCreationException e)
         {
            s_log.exception(pool.getConfig().getName(), e);
         }
      }
      // Reached when no pooled size fits, creation failed, or the pool handed back null; the
      // fallback has exactly the requested capacity.
      if (buffer == null)
      {
         // The meter is started and stopped immediately, so it counts events rather than timing
         // them.
         Token handle = s_perfMeter.start("Non-pooled resource checked out");
         s_perfMeter.stop(handle);
         buffer = CharBuffer.allocate(minimumCapacity);
      }

      return buffer;
   }

   /**
    * Checks a buffer in.
    * @param buffer The buffer.
    */
   public static final void checkin(CharBuffer buffer)
   {
      // Pool membership is decided only by capacity, so a non-pooled buffer whose size happens to
      // equal a pooled size is taken into that pool.
      CharBufferPool pool = (CharBufferPool)s_sizeToCharBufferResourcePool.get(new Integer(buffer.capacity()));
      if (pool == null)
      {
         Token handle = s_perfMeter.start("Non-pooled resource checked in");
         s_perfMeter.stop(handle);
      }
      else
      {
         pool.checkinBuffer(buffer);
      }
   }

   /**
    * Gets the actual capacity required to fit <code>desiredCapacity</code>.
    * @param desiredCapacity The desired capacity.
    * @return The capacity of the smallest buffer that is as large as <code>desiredCapacity</code>.
    *         {@link #NO_STANDARD_SIZE_LARGE_ENOUGH} if none.
    */
   private static final int getActualBufferSizeRequired(int desiredCapacity)
   {
      for (int i = 0; i < STANDARD_CAPACITIES.length; i++)
      {
         if (desiredCapacity <= STANDARD_CAPACITIES[i])
         {
            return STANDARD_CAPACITIES[i];
         }
      }

      return NO_STANDARD_SIZE_LARGE_ENOUGH;
   }

   /**
    * Capacity of the buffers in this pool.
    */
   private int _bufferCapacity = -1;

   /**
    * Creates a new pool.
    * @param config Configuration for the pool.
    */
   public CharBufferPool(ResourcePoolConfig config) throws ResourceCreationException
   {
      super(config);
      Long size = config.getSize("char-buffer-size");
      if (size == null)
      {
         throw new IllegalArgumentException(ResourceDictionary.getMessage("sizeMissing", CharBufferPool.class));
      }

      // Sizes beyond the int range are truncated by the cast.
      _bufferCapacity = (int)size.longValue();
   }

   /**
    * Capacity of the buffers managed by this pool.
    * @return The size.
    */
   public int getBufferSize()
   {
      return _bufferCapacity;
   }

   /**
    * Creates a CharBuffer.
    * {@inheritDoc}
    */
   protected Object createResource() throws ResourceCreationException
   {
      return CharBuffer.allocate(_bufferCapacity);
   }

   /**
    * Checks that the resource is a CharBuffer of this pool's capacity.
    * {@inheritDoc}
    */
   protected boolean isValid(Object resource)
   {
      // Rejects buffers of another capacity so a pool never hands out a buffer of the wrong size.
      return (resource instanceof CharBuffer) && (((CharBuffer)resource).capacity() == _bufferCapacity);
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
      if ( ! (resource instanceof CharBuffer) )
      {
         return ResourceDictionary.getMessage("wrongType", CharBufferPool.class, new String[] {resource.getClass().getName()});
      }
      return resource.toString();
   }

   /**
    * Clears the buffer.
    * {@inheritDoc}
    */
   protected void onCheckin(Object resource)
   {
      if (resource instanceof CharBuffer)
      {
         CharBuffer buffer = (CharBuffer)resource;
         // Resets position and limit so the next borrower gets the full capacity; the contents are
         // not erased.
         buffer.clear();
      }
   }

   /**
    * Gets additional info for the pool.
    * @return String giving the char buffer size.
    */
   public String getAdditionalPoolInfoXml()
   {
      return (new StringBuffer()).append("<char-buffer-size>").append(_bufferCapacity).append("</char-buffer-size>").toString();
   }

   private void checkinBuffer(CharBuffer buffer)
   {
      super.checkin(buffer);
   }
}
