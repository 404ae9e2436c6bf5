package com.obnonor.server.clientmgmt;

import com.obnonor.util.ResourceDictionary;

/***************************************
 * A data structure that holds a class
 * byte-array with its name and timestamp.
 ***************************************
 */
public class ClassData
{
  /**
   * ClassData Constructor
   * @param name    The name of the class, without jar name or package path
   * @param bytes   Class byte data
   * @param timestamp  Time of last update
   */
  public ClassData( String name, byte[] bytes, long timestamp )
  {
    // Null bytes are rejected so getLength and getBytes can rely on a non-null array.
    if ( bytes == null )
      throw new NullPointerException( ResourceDictionary.getMessage( "nullByteArray", ClassData.class ) );
    _name = name;
    _bytes = bytes;
    _timestamp = timestamp;
  }
  
  /**
   * The name of the class, without jar name or package path
   * @return The name of the class, without jar name or package path
   */
  public String getClassName()
  {
    return _name;
  }
  
  /**
   * Class byte data
   * @return Class byte data
   */
  public byte[] getBytes()
  {
    return _bytes;
  }
  
  /**
   * @return Time of last update, truncated to whole seconds so that equality tests will work with times
   * of second precision
   */
  public long getTimestamp()
  {        
    // For example, 12345 ms becomes 12000, so millisecond differences between server and client
    // stamps do not count.
    return ( _timestamp / 1000L  ) * 1000L;               
  }
 
  public boolean isClassDataNewer( long clientTimestamp )
  {
    // Compares the truncated server time with the client's stamp, so differences within the same
    // second count as not newer.
    return getTimestamp() > clientTimestamp;
  }
 
  /**
   * @return length of the class byte data
   */
  public int getLength()
  {
    return _bytes.length;
  }
  private byte[] _bytes = null;
  private String _name = null;
  private long _timestamp = 0L;
}
