package com.obnonor.server.resourcepool.bytebuffers;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.resourcepool.ResourceCreationException;
import com.obnonor.server.resourcepool.ResourcePool;
import com.obnonor.server.resourcepool.ResourcePoolConfig;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.XmlUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *  This object is a pool of byte arrays that have been allocated to accept no
 *  more or no less than a specific number of bytes.
 *  <br>
 *  One byte buffer pool is created on class initialization for every resource
 *  pool in the ObnonorServer configuration file whose name starts with
 *  "ByteBufferPool"; the buffer size of each pool is read from its
 *  "byte-buffer-size" configuration value.
 *  <br>
 *  The createResource() method for the ByteBufferPool simply creates an empty
 *  byte array of the pool's buffer size.
 *  <br>
 *  <b>Convenience methods Included</b>
 *  <br>
 *  This class provides convenience methods for the static retrieval
 *  (checkout) of byte arrays of at least a particular size and for static
 *  return (checkin) of byte arrays that NO LONGER NEED THEIR contents.
 *  Notice that any byte array checked out from the pool MUST be
 *  checked back in to the pool once everyone who uses it is done with it.
 *  <br>
 *  <blockquote>
 *  byte[] buffer = <b> ByteBufferPool.checkout( 4096 ) </b>; ---> Get Buffer
 *  <br>
 *  ... do whatever you need to with buffer
 *  <br>
 *  <b> ByteBufferPool.checkin( buffer ); </b> ---> Return Buffer
 *  </blockquote>
 *  <br>
 *  A checkout is served from the pool with the smallest buffer size that is
 *  large enough for the requested capacity.  If no pool is large enough, or the
 *  pool cannot supply a buffer, a new non-pooled array of exactly the requested
 *  capacity is allocated.  Buffers whose length matches no pool are simply
 *  dropped on checkin.
 */
public class ByteBufferPool extends ResourcePool
{
  // Formatting for the report of all byte buffer pools
  private static final MessageFormat ALL_POOLS_XML = new MessageFormat(
    "{0}<ByteBufferPools>\n{1}\n{0}</ByteBufferPools>" );
  // The generic message for any null resource
  private static final String MSG_NULL_RESOURCE = ResourceDictionary.getMessage( "nullResource", ByteBufferPool.class );
  /**
   * A negative sentinel, since no configured buffer size it could be confused with is expected to
   * be below zero.
   */
  private static final int NO_STANDARD_SIZE_LARGE_ENOUGH = -1;
  /* The sorted list of capacities we have pooled byte buffers available for. */
  private static int[] STANDARD_CAPACITIES = null;
  /* A lookup table for finding the byte buffer pool corresponding to a particular byte system capacity */
  private static HashMap /* <Integer, ByteBufferPool> */ s_sizeToByteBufferResourcePool = new HashMap();
  // Log and PerformanceMeter
  private static Log s_log = LogFactory.getLog( "ByteBufferPool" );
  private static PerformanceMeter s_perfMeter = PerformanceMeterFactory.getPerformanceMeter( "ByteBufferPool" );

  /**
  * Initialize our lookup structures for the byte buffer pools.
  * This is done automatically as part of this class' initialization.
  */
  static
  {
    try
    {
      // Any configured pool whose name begins with ByteBufferPool becomes a byte buffer pool; an
      // error anywhere in this block leaves STANDARD_CAPACITIES null.
      List names = Configuration.getStrings( "/server/resource-pools/resource-pool[starts-with(@name, 'ByteBufferPool')]/@name" );
      Set sizes = new HashSet( names.size() );
      Iterator nameIterator = names.iterator();
      while ( nameIterator.hasNext() )
      {
        ResourcePoolConfig config = new ResourcePoolConfig( (String) nameIterator.next() );
        ByteBufferPool pool = new ByteBufferPool( config );
        Integer size = new Integer(pool.getBufferSize());
        sizes.add( size );
        // Two pools configured with the same buffer size share one map key, so the later one
        // replaces the earlier and only one is used for that size.
        s_sizeToByteBufferResourcePool.put( size, pool );
      }
      // Sorting ascending lets getActualBufferSizeRequired return the first, and therefore
      // smallest, size that fits.
      STANDARD_CAPACITIES = new int[ sizes.size() ];
      List sizesList = new ArrayList( sizes.size() );
      sizesList.addAll( sizes );
      Collections.sort( sizesList );
      int index = 0;
      for ( Iterator sizeIterator = sizesList.iterator(); sizeIterator.hasNext(); )
      {
        STANDARD_CAPACITIES[index] = ((Integer) sizeIterator.next()).intValue();
        index ++;
      }
    }
    catch ( Throwable t )
    {
      // The fact that we couldn't create the pools here is really nasty news!
      s_log.exception( ResourceDictionary.getMessage( "couldNotCreatePools", ByteBufferPool.class ), t );
    }
  }


  /**
  * Gets a String XML representation of the status for every byte buffer pool in this process.
  * @param indent the indent to start the initial line at.
  */
  public static synchronized String getReportForAllPoolsAsXml( int indent )
  {
    StringBuffer buff = new StringBuffer();
    for ( Iterator i = s_sizeToByteBufferResourcePool.values().iterator(); i.hasNext(); )
    {
      buff.append( ((ResourcePool) i.next()).getPoolStateAsXml( indent + 1 ) );
      if ( i.hasNext() )
      {
        buff.append( "\n" );
      }
    }
    return ALL_POOLS_XML.format(
      new String[] { XmlUtils.getIndentation( indent ),
                     buff.toString() } );
  }

  /**
  * Gets a list of all of the byte buffer pools.
  */
  public static synchronized List getAllPools()
  {
    List list = new ArrayList( s_sizeToByteBufferResourcePool.size() );
    list.addAll( s_sizeToByteBufferResourcePool.values() );
    return list;
  }

  // --- static byte buffer checkout/checkin methods
  ///////////////////////////////////////////////////////
  // The relevant details of the byte buffer pool are reflected in these static methods
  // on ByteBufferPool
  ///////////////////////////////////////////////////////

  /**
  * Can be used to get a byte buffer of a particular capacity from the most
  * applicable pool.
  * @param capacity the destination amount of bytes that can be safely read into
  * the returned pooled byte array.
  * @return a pooled byte array at least capacity bytes long, or a new non-pooled
  * array of exactly capacity bytes if no pool can supply one.
  */
  public static final byte[] checkout( int capacity )
  {
    byte[] bytes = null;
    int actualBufferSizeRequired = getActualBufferSizeRequired( capacity );
    if ( actualBufferSizeRequired != NO_STANDARD_SIZE_LARGE_ENOUGH )
    {
      // Size and pool map entries are filled together in the static block, so a size returned by
      // the lookup always has a pool here.
      ByteBufferPool pool = (ByteBufferPool) s_sizeToByteBufferResourcePool.get(
        new Integer( actualBufferSizeRequired ) );
      try
      {
        bytes = (byte[]) pool.checkout(); //It is guaranteed to be at least this size
      }
      catch ( ResourceCreationException e )
      {
        // On a creation failure bytes stays null and falls through to the non-pooled allocation
        // below.
        s_log.exception( pool.getConfig().getName(), e );
      }
    }
    if ( bytes == null )
    {
      s_perfMeter.stop( s_perfMeter.start( "Non-pooled resource checked out" ) );
      // The fallback is exactly capacity bytes long, so it only goes back into a pool on checkin
      // if capacity happens to equal a pooled size.
      bytes = new byte[capacity];
    }
    return bytes;
  }

  /**
  * Returns a Byte buffer that the caller gives up all rights to.
  * Buffers whose length matches no pool are not pooled.
  */
  public static final void checkin( byte[] buffer )
  {
    // Lookup is by exact length: a pooled buffer of 4096 returns to the 4096 pool, while a
    // non-pooled 3000-byte array matches nothing and is discarded. A null buffer throws here.
    ByteBufferPool pool = (ByteBufferPool) s_sizeToByteBufferResourcePool.get( new Integer( buffer.length ) );
    if ( pool == null )
    {
      s_perfMeter.stop( s_perfMeter.start( "Non-pooled resource checked in" ) );
    }
    else
    {
      pool.checkinBuffer( buffer );
    }
  }

  /**
   * Returns the smallest standard capacity that is >= capacity, e.g. sizes {1024, 4096} and a
   * request of 2000 give 4096; 5000 gives the sentinel.
   */
  private static final int getActualBufferSizeRequired( int capacity )
  {
    // The capacities are missing if the pools could not be created
    if ( STANDARD_CAPACITIES == null )
    {
      return NO_STANDARD_SIZE_LARGE_ENOUGH;
    }
    for ( int i = 0; i < STANDARD_CAPACITIES.length; i ++ )
    {
      // Equality counts as a fit, so a request exactly equal to a standard size is served from
      // that pool.
      if ( capacity <= STANDARD_CAPACITIES[i] )
      {
        return STANDARD_CAPACITIES[i];
      }
    }
    return NO_STANDARD_SIZE_LARGE_ENOUGH;
  }

  /**
  * Constructs a new byte buffer pool with a specific size.
  *
  * @param config the pool configuration, which must contain a
  * "byte-buffer-size" value.
  *
  * @throws IllegalArgumentException if the configuration does not
  * contain a "byte-buffer-size" value.
  */
  public ByteBufferPool( ResourcePoolConfig config ) throws ResourceCreationException
  {
    // The superclass constructor runs while _bufferCapacity still holds its field initializer,
    // which is assigned only after super returns.
    super( config );
    Long size = config.getSize( "byte-buffer-size" );
    // This pool cannot function without a configured buffer size
    if ( size == null )
    {
      throw new IllegalArgumentException( ResourceDictionary.getMessage( "sizeRequired", ByteBufferPool.class ) );
    }
    // Sizes above Integer.MAX_VALUE bytes wrap on this narrowing cast.
    _bufferCapacity  = (int) size.longValue();
  }

  // Private buffer configuration
  private int _bufferCapacity = -1;

  /**
  * For this instance of a ByteBufferPool, get the size
  * of buffers that can be checked out of it.
  */
  public int getBufferSize()
  {
    return _bufferCapacity;
  }

  // ResourcePool implementation section ----------------------------------------
  ////////////////////////////////////////////////////////////////////////
  //
  // The remainder of the code in this class is purely resource pool implementation
  // code.
  //
  ////////////////////////////////////////////////////////////////////////

  /**
  * Creates a byte array of the capacity for this entire pool.
  */
  protected Object createResource() throws ResourceCreationException
  {
    return new byte[_bufferCapacity];
  }

  /**
  * Ensures that this buffer is valid, i.e., that it is of the correct size of the pool.
  */
  protected boolean isValid( Object resource )
  {
    // Checks by length as well as type, so an array of another size is never accepted into this
    // pool.
    return ( resource instanceof byte[] ) && ((byte[]) resource).length == _bufferCapacity;
  }

  /**
  * Gets a string representation of buffer, for logging purposes.
  * For a byte array this is simply its length.
  */
  protected String getResourceInfo( Object resource )
  {
    if ( resource == null )
    {
      return MSG_NULL_RESOURCE;
    }
    if ( !(resource instanceof byte[]) )
    {
      return ResourceDictionary.getMessage( "wrongType", ByteBufferPool.class,
                                             new String[] { resource.getClass().getName() });
    }
    else
    {
      byte[] bytes = (byte[]) resource;
      return new StringBuffer().append( "byte[" ).append( bytes.length ).append( "]" ).toString();
    }
  }

  //-- Standard ResourcePool method -------------------------------------------

  /**
  * Returns a byte buffer to this pool.
  */
  private void checkinBuffer( byte[] bytes )
  {
    super.checkin( bytes );
  }

  /**
  * Gets the additional configuration information for this pool.
  * <br>
  * @return a String XML representation of the buffer size of this pool.
  */
  public String getAdditionalPoolInfoXml()
  {
    return new StringBuffer()
      .append( "<byte-buffer-size>" )
      .append( _bufferCapacity )
      .append( "</byte-buffer-size>" )
      .toString();
  }
}
