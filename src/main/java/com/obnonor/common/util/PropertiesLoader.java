package com.obnonor.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Static holder of properties loaded from classpath resources, seeded with the system properties.
 *
 */
public class PropertiesLoader
{
  private static Properties s_properties = new Properties();

  /**
   * Load the resource named resourcename. resourcename will be looked for in the classpath. If it is not
   * found, a MissingResourceException will be thrown.
   * @param resourcename The resource to load
   */
  public static synchronized void load( String resourcename )
  {
    Properties properties = new Properties();
    // The class is looked up once and cached, then its class loader is used to find the resource.
    InputStream is = (PropertiesLoader.propertiesLoaderClass == null ? (PropertiesLoader.propertiesLoaderClass = classForName("com.obnonor.common.util.PropertiesLoader")) : PropertiesLoader.propertiesLoaderClass).getClassLoader().getResourceAsStream(resourcename);
    if( is == null )
      throw new MissingResourceException(new StringBuffer().append("The resource \"").append(resourcename).append("\" does not exist in the classpath.").toString(), resourcename, "");

    try
    {
      properties.load(is);
    }
    catch( IOException e )
    {
      throw new MissingResourceException(new StringBuffer().append("The resourece \"").append(resourcename).append("\" could not be read due to an IOException.").toString(), e.getMessage(), "");
    }
    // Merging never overwrites: a key already present, whether a system property or from an
    // earlier load, keeps its first value.
    apply(s_properties, properties);
  }

  /**
   * Get the value of the property named name. If there is no property named name, null is returned.
   * @param name the name of the property to fetch.
   * @return the value of the property.
   */
  public static String getProperty( String name )
  {
    return s_properties.getProperty(name);
  }

  /**
   * Get the value of the property named name. If there is no property named name,
   * defaultValue is returned.
   * @param name the name of the property to fetch.
   * @param defaultValue the value that shall be returned if no property by the given name exists.
   * @return the value of the property, or the value of defaultValue if none exists.
   */
  public static String getProperty( String name, String defaultValue )
  {
    String rslt = s_properties.getProperty(name);
    if( rslt == null )
      rslt = defaultValue;

    return rslt;
  }

  /**
   * Get the boolean value of the property named name. If there is no property named name,
   * defaultVal is returned.
   * @param name the name of the property to fetch.
   * @param defaultVal the value that shall be returned if no property by the given name exists.
   * @return the value of the property, or the value of defaultVal if none exists.
   */
  public static boolean getBoolean( String name, boolean defaultVal )
  {
    // Any value starting with "t" or "T" counts as true, so "yes" is false and "TRUE" is true.
    return getProperty(name, String.valueOf(defaultVal)).toLowerCase().startsWith("t");
  }

  /**
   * Sets the property name to the value value, unless a property by the given name already exists.
   * @param name the name of the property.
   * @param value the value of the property.
   */
  public static void setProperty( String name, String value )
  {
    setProperty(name, value, false);
  }

  /**
   * Sets the property name to the value value. If a property named name already exists, its value will only be overwritten if
   * overwriteExisting is true.
   * @param name the name of the property.
   * @param value the value of the property.
   * @param overwriteExisting whether or not to overwrite the value of the property if a property already exists.
   */
  public static void setProperty( String name, String value, boolean overwriteExisting )
  {
    // With overwriteExisting false, a key that is already set keeps its current value and the call
    // has no effect.
    if( overwriteExisting || s_properties.getProperty(name) == null ) s_properties.setProperty(name, value);
  }

  private static void apply( Properties target, Properties source )
  {
    Iterator keys = source.keySet().iterator();

    while( keys.hasNext() )
    {
      String key = (String)keys.next();
      if( !target.containsKey(key) )
        target.setProperty(key, source.getProperty(key));
    }
  }

  private PropertiesLoader()
  {
  }

  /**
   * System properties are merged first, so they take precedence over any value from a later loaded
   * resource.
   */
  static
  {
    try
    {
      apply(s_properties, System.getProperties());
    }
    catch( Throwable e )
    {
      e.printStackTrace();
    }
  }
  static Class propertiesLoaderClass;
  
  static Class classForName(String className) 
  {
    try 
    {
      return Class.forName(className);
    } 
    catch (ClassNotFoundException e)  
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
