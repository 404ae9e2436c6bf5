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

import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This is for pooling java.nio.ByteBuffer instances, one pool per
 * configured buffer capacity.
 */
public class NioByteBufferPool extends ResourcePool
{
   /**
    * Constant to indicate that no standard buffer capacity was found for a
    * requested size.
    */
   private static final int NO_STANDARD_SIZE_LARGE_ENOUGH = -1;

   /**
    * MessageFormat pattern for generating XML describing all pools.
    */
   private static final MessageFormat ALL_POOLS_XML = new MessageFormat("{0}<NioByteBufferPools>\n{1}\n{0}</NioByteBufferPools>");

   /**
    * Message for inserting into reports when a resource is null.
    */
   private static final String MSG_NULL_RESOURCE = ResourceDictionary.getMessage("nullResource", NioByteBufferPool.class);

   /**
    * Indexed list of standard buffer sizes that are pooled by this class.
    */
   private static int[] STANDARD_CAPACITIES = null;

   /**
    * Maps the ByteBuffer capacity to the ObjectPool of ByteBuffers with
    * that capacity.
    */
   private static HashMap s_sizeToByteBufferResourcePool = new HashMap();

   private static Log s_log = LogFactory.getLog("NioByteBufferPool");

   /**
    * Performance metering object use to measure usage of this pool.
    */
   private static PerformanceMeter s_perfMeter = null;

   // ---- Static initializer
   static
   {
      try
      {
         // Same scheme as the char buffer pools: one pool per configured name with this prefix,
         // keyed by buffer size.
         List names = Configuration.getStrings("/server/resource-pools/resource-pool[starts-with(@name, 'NioByteBufferPool')]/@name");
         Set sizes = new HashSet(names.size());
         Iterator i = names.iterator();
         while (i.hasNext())
         {
            ResourcePoolConfig config = new ResourcePoolConfig((String)i.next());
            NioByteBufferPool pool = new NioByteBufferPool(config);
            Integer size = new Integer(pool.getBufferSize());
            sizes.add(size);

            // Duplicate sizes overwrite earlier pools, and the size set keeps each capacity once.
            s_sizeToByteBufferResourcePool.put(size, pool);
         }

         // Sorted ascending so the lookup picks the smallest pool that fits.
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
         s_log.exception(ResourceDictionary.getMessage("couldNotCreatePools", NioByteBufferPool.class), t);
         if (STANDARD_CAPACITIES == null)
         {
            STANDARD_CAPACITIES = new int[0];
         }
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
      Iterator i = s_sizeToByteBufferResourcePool.values().iterator();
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
      List list = new ArrayList(s_sizeToByteBufferResourcePool.size());
      list.addAll(s_sizeToByteBufferResourcePool.values());
      return list;
   }

   /**
    * Checks out a ByteBuffer from the pool.
    * @param minimumCapacity Minimum capacity for the buffer.
    * @return  The buffer, with its limit set to <code>minimumCapacity</code>; a non-pooled
    *          buffer if no pooled buffer is available.
    */
   public static final ByteBuffer checkout(int minimumCapacity)
   {
      ByteBuffer buffer = null;
      // E.g. with capacities [1024, 8192] a request for 3000 is served from the 8192 pool.
      int actualBufferSizeRequired = getActualBufferSizeRequired(minimumCapacity);
      if (actualBufferSizeRequired != NO_STANDARD_SIZE_LARGE_ENOUGH)
      {
         NioByteBufferPool pool = (NioByteBufferPool)s_sizeToByteBufferResourcePool.get(new Integer(actualBufferSizeRequired));
         try
         {
            buffer = (ByteBuffer)pool.checkout();
         }
         catch (ResourceCreationException e)
         {
            s_log.exception(pool.getConfig().getName(), e);
         }
      }
      if (buffer == null)
      {
         // The meter is fetched lazily here, unlike the char buffer pool, which creates it during
         // class load.
         PerformanceMeter meter = getPerformanceMeter();
         Token handle = meter.start("Non-pooled resource checked out");
         meter.stop(handle);
         buffer = ByteBuffer.allocate(minimumCapacity);
      }

      // Set the limit to the requested buffer size
      buffer.limit(minimumCapacity);
      return buffer;
   }

   /**
    * Checks a buffer in.
    * @param buffer The buffer.
    */
   public static final void checkin(ByteBuffer buffer)
   {
      // Matching is by capacity, so a same-size buffer not created here still enters the pool.
      NioByteBufferPool pool = (NioByteBufferPool)s_sizeToByteBufferResourcePool.get(new Integer(buffer.capacity()));
      if (pool == null)
      {
         PerformanceMeter meter = getPerformanceMeter();
         Token handle = meter.start("Non-pooled resource checked in");
         meter.stop(handle);
      }
      else
      {
         pool.checkinBuffer(buffer);
      }
   }

   /**
    * Lazily creates the performance meter on first use.
    */
   private static final PerformanceMeter getPerformanceMeter()
   {
      // Synchronized so only one meter is ever created even under concurrent first use.
      synchronized (NioByteBufferPool.class)
      {
         if (s_perfMeter == null)
         {
            s_perfMeter = PerformanceMeterFactory.getPerformanceMeter("NioByteBufferPool");
         }
      }

      return s_perfMeter;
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
    * Whether this pool allocates direct buffers.
    */
   private boolean _allocateDirect = false;

   /**
    * Creates a new pool.
    * @param config Configuration for the pool.
    */
   public NioByteBufferPool(ResourcePoolConfig config) throws ResourceCreationException
   {
      super(config);
      Long size = config.getSize("byte-buffer-size");
      if (size == null)
      {
         throw new IllegalArgumentException(ResourceDictionary.getMessage("sizeMissing", NioByteBufferPool.class));
      }

      // The setting must be present: a missing value makes unboxing throw, which fails pool
      // creation.
      Boolean direct = config.getBoolean("allocate-direct");
      _allocateDirect = direct.booleanValue();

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
    * Whether allocating direct buffers.
    * @return Whether allocating direct buffers.
    */
   public boolean isAllocatingDirectBuffers()
   {
      return _allocateDirect;
   }

   /**
    * Creates a ByteBuffer.
    * {@inheritDoc}
    */
   protected Object createResource() throws ResourceCreationException
   {
      if (_allocateDirect)
      {
         // Direct buffers live outside the heap, so reusing them through the pool avoids repeated
         // costly allocation.
         return ByteBuffer.allocateDirect(_bufferCapacity);
      }
      else
      {
         return ByteBuffer.allocate(_bufferCapacity);
      }
   }

   /**
    * Checks that the resource is a ByteBuffer of this pool's capacity.
    * {@inheritDoc}
    */
   protected boolean isValid(Object resource)
   {
      return (resource instanceof ByteBuffer) && (((ByteBuffer)resource).capacity() == _bufferCapacity);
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
      if ( ! (resource instanceof ByteBuffer) )
      {
         return ResourceDictionary.getMessage("wrongType", NioByteBufferPool.class, new String[] {resource.getClass().getName()});
      }
      return resource.toString();
   }

   /**
    * Clears the buffer.
    * {@inheritDoc}
    */
   protected void onCheckin(Object resource)
   {
      if (resource instanceof ByteBuffer)
      {
         ByteBuffer buffer = (ByteBuffer)resource;
         // Restores position 0 and limit to capacity, undoing the limit set by checkout.
         buffer.clear();
      }
   }

   /**
    * Gets additional info for the pool.
    * @return XML string giving the byte buffer size and whether allocating direct.
    */
   public String getAdditionalPoolInfoXml()
   {
      // The two elements are separated by a newline and carry no indentation of their own.
      return (new StringBuffer())
         .append("<byte-buffer-size>").append(_bufferCapacity).append("</byte-buffer-size>\n")
         .append("<allocate-direct>").append(_allocateDirect).append("</allocate-direct>")
         .toString();
   }
   
   private void checkinBuffer(ByteBuffer buffer)
   {
      super.checkin(buffer);
   }

}
