package com.obnonor.server.resourcepool;

import com.obnonor.common.util.Configuration;
import com.obnonor.util.XmlUtils;

import java.text.MessageFormat;
import java.util.List;

/**
 *  This object contains all of the configuration data for any particular
 *  resource pool element.  Generally, a pool must be initialized with a
 *  pool configuration so that users of the pool understand the sizing
 *  rules for the particular resources that the pool manages.
 */
public class ResourcePoolConfig
{
  /*
  * Constants representing the configuration parameters for ResourcePool
  * objects.
  *
  * It just so happens that all of these configuration parameters are contained
  * within a resource pool configuration element, so we have a separate
  * "getXpath()" method that is used to prepend all the common logic for evaluating
  * these configuration parameters.
  */
  private static final String DEFAULT_CONFIG = "/server/resource-pools/default-pool-configuration/";
  private static final String POOL_CONFIG = "/server/resource-pools/resource-pool[@name=''{0}'']/pool-configuration/" ;
  // The NexaServer configuration parameters that represent pool specific configuration items.
  private static final MessageFormat MAX_SIZE_PROP = new MessageFormat( POOL_CONFIG + "maximum-size" );
  /**
   * Each property is the pool's own xpath; when it holds no value, the constructor falls back to
   * the matching default read from the default-pool-configuration element.
   */
  private static final MessageFormat MIN_SIZE_PROP = new MessageFormat( POOL_CONFIG + "minimum-size" );
  private static final MessageFormat INTERVAL_PROP = new MessageFormat( POOL_CONFIG + "adjustment-interval" );
  private static final MessageFormat SHRINK_PROP = new MessageFormat( POOL_CONFIG + "shrink-percentage" );
  private static final MessageFormat HISTORY_PROP = new MessageFormat( POOL_CONFIG + "history-size" );
  /**
   * The element name is spelled "intevals" here, in the default key and in the XML output; all
   * three must stay identical or the value is never read or round-tripped.
   */
  private static final MessageFormat OUTPUT_STATE_PROP = new MessageFormat( POOL_CONFIG + "log-statistics-at-intevals" );
  // Formatting for generating the XML for a given pool configuration
  private static final MessageFormat XML1 = new MessageFormat("{0}<pool-configuration>\n{0}    <maximum-size>{1}</maximum-size>\n"
        +"{0}    <minimum-size>{2}</minimum-size>\n{0}    <adjustment-interval>{3} ms</adjustment-interval>\n" );
  /**
   * The shrink percentage is written multiplied by 100 with a percent sign, so a stored 0.15
   * appears as 15.0% rather than 0.15.
   */
  private static final MessageFormat XML2 = new MessageFormat("{0}    <shrink-percentage>{1}%</shrink-percentage>\n"
         + "{0}    <history-size>{2}</history-size>\n{0}    <log-statistics-at-intevals>{3}</log-statistics-at-intevals>\n{0}</pool-configuration>" );
  // Constants used to indicate that there is no maximum or minimum size configured
  public static final int NO_MAX = Integer.MAX_VALUE;
  /**
   * NO_MIN equals the built-in minimum default of 0, and NO_MAX equals the built-in maximum
   * default of Integer.MAX_VALUE, so an unconfigured pool reports as unbounded.
   */
  public static final int NO_MIN = 0;
  //
  // Default values for this pool
  //

  // The maximum allowable size of the pool.
  public static final int MAX_SIZE_DEFAULT = Configuration.getInteger( DEFAULT_CONFIG + "maximum-size", Integer.MAX_VALUE);

  // The minimum allowable size of the pool.
  public static final int MIN_SIZE_DEFAULT = Configuration.getInteger( DEFAULT_CONFIG + "minimum-size", 0);

  // The number of milliseconds that must expire between an attempt by the pool
  // to dynamically adjust its size.
  public static final long INTERVAL_DEFAULT = Configuration.getInterval( DEFAULT_CONFIG + "adjustment-interval", 60 * 1000 );

  /**
  * The percentage by which an oversized pool is shrunk, as a value in the range 0-1.
  */
  public static final double SHRINK_DEFAULT = Configuration.getPercentage( DEFAULT_CONFIG + "shrink-percentage", 0.15 );

  /** The number of historical maximum checked out resources that are retained for the pool */
  public static final int HISTORY_DEFAULT = Configuration.getInteger( DEFAULT_CONFIG + "history-size", 3 );

  /**
  * The switch that tells whether or not logging output at intervals is enabled.
  * If this is true, then at the end of the dynamic sizing interval for the pool,
  * the pool statistics will be dumped to the log.
  */
  public static final boolean OUTPUT_STATE_DEFAULT = Configuration.getBoolean( DEFAULT_CONFIG + "log-statistics-at-intevals", false );

  // The percentage by which the pool shrink by if the pool is currently over sized,
  // and has not changed sizes in the allotted amount of time (for user specified pools
  // resources that have been "expensively" created).
  private double _shrinkPercentage = SHRINK_DEFAULT;
  /**
   * These initializers are overwritten by the constructor; they only matter as the values seen
   * before the constructor body runs.
   */
  private int _maximumSize = MAX_SIZE_DEFAULT;
  private int _minimumSize = MIN_SIZE_DEFAULT;
  private long _interval = INTERVAL_DEFAULT;
  private int _historySize = HISTORY_DEFAULT;
  private boolean _logState = OUTPUT_STATE_DEFAULT;
  private String _name = null;

  /**
  * Constructs the configuration for the named resource pool, reading each
  * value from the pool's configuration element and falling back to the
  * default pool configuration where a value is not configured.
  */
  public ResourcePoolConfig( String poolName )
  {
    // Every pool-specific property is formatted with the same single-element argument array, so
    // the pool name fills {0} in each xpath.
    String[] args = new String[] { poolName };
    _maximumSize = Configuration.getInteger( MAX_SIZE_PROP.format( args ), MAX_SIZE_DEFAULT );
    _minimumSize = Configuration.getInteger( MIN_SIZE_PROP.format( args ), MIN_SIZE_DEFAULT );
    _interval = Configuration.getInterval( INTERVAL_PROP.format( args ), INTERVAL_DEFAULT );
    _shrinkPercentage = Configuration.getPercentage( SHRINK_PROP.format( args ), SHRINK_DEFAULT );
    _historySize = Configuration.getInteger( HISTORY_PROP.format( args ), HISTORY_DEFAULT );
    _logState = Configuration.getBoolean( OUTPUT_STATE_PROP.format( args ), OUTPUT_STATE_DEFAULT );
    // The name is set last, but the constructor never calls getXpath, so the order does not affect
    // the reads above.
    _name = poolName;
  }

  /**
  * Gets the percentage by which resources will be shrunk down as a percentage
  * of the resources' current size.  Note that the pool size will never be allowed
  * to shrink below the minimum configured size.
  */
  public double getShrinkPercentage()
  {
    return _shrinkPercentage;
  }

  /**
  * Gets the maximum configured size.
  */
  public int getMaximumSize()
  {
    return _maximumSize;
  }

  /**
  * Sets the maximum configured size.
  */
  public void setMaximumSize( int size )
  {
    // Raising the minimum when it exceeds the new maximum keeps minimum <= maximum; e.g. min 10
    // then setMaximumSize(5) leaves both at 5.
    _maximumSize = size;
    if ( _minimumSize > _maximumSize )
    {
      // This cannot recurse back into setMaximumSize, because after this call the minimum equals
      // the maximum and the check there fails.
      setMinimumSize(_maximumSize);
    }
  }

  /**
  * Gets the minimum configured size.
  */
  public int getMinimumSize()
  {
    return _minimumSize;
  }

  /**
  * Sets the minimum configured size.
  */
  public void setMinimumSize( int size )
  {
    // Symmetric to setMaximumSize: a minimum above the current maximum drags the maximum up to it,
    // e.g. max 5 then setMinimumSize(8) leaves both at 8.
    _minimumSize = size;
    if ( _maximumSize < _minimumSize )
    {
      setMaximumSize(_minimumSize);
    }
  }

  /**
  * Gets the name of the resource pool this config was created for.
  */
  public String getName()
  {
    return _name;
  }

  /**
  * Sets the name of the resource pool controlled by this config.
  */
  public void setName( String name )
  {
    _name = name;
  }

  /**
  * Determines whether or not state is to be logged at intervals.
  */
  public boolean isLoggingState()
  {
    return _logState;
  }

  /**
  * Determines whether or not the state of a pool should be logged at intervals.
  * @param value true means that the state should be logged at intervals.
  */
  public void setLoggingState( boolean value )
  {
    _logState = value;
  }

  /**
  * Gets the amount of time that can elapse before the pool is resized according
  * to the usage picture of the pool.
  */
  public long getInterval()
  {
    return _interval;
  }

  /**
  * Gets the number of historical maximum checkouts that have occurred in the pool
  * that are maintained for the pool.
  */
  public int getHistorySize()
  {
    return _historySize;
  }

  /**
  * Gets this pool configuration as an XML string indented to a specific recursion depth.
  * @param indent - the amount of indentation to put on each line of the returned result.
  */
  public String toXml( int indent )
  {
    StringBuffer buff = new StringBuffer();
    String indentation = XmlUtils.getIndentation(indent);
    // Only the exact NO_MAX value is rendered as the text NO_MAX; any other maximum, however
    // large, is printed as a number.
    buff.append( XML1.format( new String[] { indentation, _maximumSize == Integer.MAX_VALUE ? "NO_MAX" : String.valueOf(_maximumSize),
                                             String.valueOf(_minimumSize), String.valueOf(_interval) } ));
    // String.valueOf on a double can carry rounding digits, e.g. 0.07 * 100.0 prints as
    // 7.000000000000001.
    buff.append( XML2.format( new String[] { indentation, String.valueOf(_shrinkPercentage * 100.0),
                                             String.valueOf(_historySize), String.valueOf(_logState) } ));
    return buff.toString();
  }

  //-------------------------------------------------------------------
  // Configuration accessors
  //-------------------------------------------------------------------

  /**
  * Gets a list of XML Elements from the pool configuration element matching the indicated
  * xpath expression.  The xpath which is passed should begin at the pool configuration
  * element, NOT a child of the resource pool configuration.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath Xpath expression that identifies the set to return
  * @return a list of XML elements corresponding to the supplied xpath or null.
  */
  public List getElements( String xpath )
  {
    return Configuration.getElements( getXpath( xpath ),
                                      Configuration.getDefaultConfigurationName() );
  }

  /**
  * Gets a list of String values from the pool configuration element matching the indicated
  * xpath expression.  The xpath which is passed should begin at the pool configuration
  * element, NOT a child of the resource pool configuration.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath Xpath expression that identifies the set to return
  * @return a list of string values corresponding to the supplied xpath or null.
  */
  public List getStrings( String xpath )
  {
    return Configuration.getStrings( getXpath( xpath ) );
  }

  /**
  * Gets the configuration's string value for the corresponding xpath expression.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath Xpath expression that identifies the set to return
  * @return the string value corresponding to the supplied xpath or null.
  */
  public String getString( String xpath ) 
  {
    return Configuration.getString( getXpath( xpath ) );
  }

  /**
  * Gets the configuration's  string value for the corresponding xpath expression.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath Xpath expression that identifies the set to return
  * @param defaultValue Value to return if the supplied xpath is not defined
  * <br>
  * @return The configured string value for xpath or the default value if the xpath
  * is not defined.
  */
  public String getString( String xpath, String defaultValue )
  {
    return Configuration.getString( getXpath( xpath ), defaultValue );
  }

  /**
  * Gets a Obnonor interval (e.g., 10ms, 1s, 10m, 3h, etc.) as a Long value in
  * milliseconds.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath the xpath expression identifying the interval to parse.
  * @return the String specified at the xpath converted into a long value of
  *         milliseconds.  Note that months inside day configurations will be
  *         treated as a month of exactly 30 days.  Years inside day configurations
  *         will be treated as a year of exactly 365 days, even for leap years.
  */
  public Long getInterval( String xpath )
  {
    return Configuration.getInterval( getXpath( xpath ) );
  }

  /**
  * Gets a Obnonor interval (e.g., 10ms, 1s, 10m, 3h, etc.) as a Long value in
  * milliseconds.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath the xpath expression identifying the interval to parse.
  * @param defaultValue the value to use if the supplied xpath points to no configuration value
  * for default optional values.
  * @return the String specified at the xpath converted into a long value of
  *         milliseconds or the default value if the corresponding configuration
  *         value does not exist.  Note that months inside day configurations will be
  *         treated as a month of exactly 30 days.  Years inside day configurations
  *         will be treated as a year of exactly 365 days, even for leap years.
  */
  public Long getInterval( String xpath, long defaultValue )
  {
    return Configuration.getInterval( getXpath( xpath ), defaultValue );
  }

  /**
  * Gets a Double value from the path identified by the supplied XPath.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath the XPath that identifies a string value to convert into a Double value.
  * @return the value as a Double or null if the xpath points to no valid element value.
  */
  public Double getDouble( String xpath )
  {
    return Configuration.getDouble( getXpath( xpath ) );
  }

  /**
  * Gets an Double value from the path identified by the supplied XPath.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath the XPath that identifies a string value to convert into an Double value.
  * @param defaultValue the value to use if the supplied xpath points to no configuration value.
  * @return the value as an Double or the default value if the xpath points to no valid element value.
  */
  public Double getDouble( String xpath, double defaultValue )
  {
    return Configuration.getDouble( getXpath( xpath ), defaultValue );
  }

  /**
  * Gets an Integer value from the path identified by the supplied XPath.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath the XPath that identifies a string value to convert into an Integer value.
  * @return the value as an Integer or null if the xpath points to no valid element value.
  */
  public Integer getInteger( String xpath )
  {
    return Configuration.getInteger( getXpath( xpath ) );
  }

  /**
  * Gets an Integer value from the path identified by the supplied XPath.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath the XPath that identifies a string value to convert into an Integer value.
  * @param defaultValue the value to use if the supplied xpath points to no configuration value.
  * @return the value as an Integer or the default value if the xpath points to no valid element value.
  */
  public Integer getInteger( String xpath, int defaultValue )
  {
    return Configuration.getInteger( getXpath( xpath ), defaultValue );
  }

  /**
  * Gets a Long integer value from the path identified by the supplied XPath.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath the XPath that identifies a string value to convert into a Long value.
  * @return the value as an Long or null if the xpath points to no valid element value.
  */
  public Long getLong( String xpath )
  {
    return Configuration.getLong( getXpath( xpath ) );
  }

  /**
  * Gets a Long value from the path identified by the supplied XPath.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath the XPath that identifies a string value to convert into a Long value.
  * @param defaultValue the value to use if the supplied xpath points to no configuration value.
  * @return the value as an Long or the default value if the xpath points to no valid element value.
  */
  public Long getLong( String xpath, long defaultValue )
  {
    return Configuration.getLong( getXpath( xpath ), defaultValue );
  }

  /**
  * Gets a Percentage value from the path identified by the supplied XPath.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath the XPath that identifies a string value to convert into a Percentage value.
  * The return value will be in the range 0-1, and not the range 0-100 (e.g., 0.75, not 75).
  * @return the value or null if the xpath points to no valid element value.
  */
  public Double getPercentage( String xpath )
  {
    return Configuration.getPercentage( getXpath( xpath ) );
  }

  /**
  * Gets a Percentage value from the path identified by the supplied XPath.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath the XPath that identifies a string value to convert into a Percentage value.
  * The return value will be in the range 0-1, and not the range 0-100 (e.g., 0.75, not 75).
  * @param defaultValue the value to use if the supplied xpath points to no configuration value.
  * @return the value or the default value if the xpath points to no valid element value.
  */
  public Double getPercentage( String xpath, double defaultValue )
  {
    return Configuration.getPercentage( getXpath( xpath ), defaultValue );
  }

  /**
  * Gets a Boolean value from the path identified by the supplied XPath.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath the XPath that identifies a string value to convert into a Boolean value.
  * @return the value as an Boolean or null if the xpath points to no valid element value.
  */
  public Boolean getBoolean( String xpath )
  {
    return Configuration.getBoolean( getXpath( xpath ) );
  }

  /**
  * Gets a Boolean value from the path identified by the supplied XPath.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath the XPath that identifies a string value to convert into a Boolean value.
  * @param defaultValue the value to use if the supplied xpath points to no configuration value.
  * @return the value as an Boolean or the default value if the xpath points to no valid element value.
  */
  public Boolean getBoolean( String xpath, boolean defaultValue )
  {
    return Configuration.getBoolean( getXpath( xpath ), defaultValue );
  }

  /**
  * Gets a byte size representation value from the path identified by the supplied XPath.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath the XPath that identifies a BYTE Size representation in the
  *              form: 64k, 2m, 4g, 1024.
  * @return the value in bytes or null if the xpath points to no valid element value.
  */
  public Long getSize( String xpath )
  {
    return Configuration.getSize( getXpath( xpath ) );
  }

  /**
  * Gets a byte size representation value from the path identified by the supplied XPath.
  * <br>
  * Note that this method is shielded so that it appears that you are accessing
  * the configuration file elements for the specified resource pool directly.
  * <br>
  * @param xpath the XPath that identifies a BYTE Size representation in the
  *              form: 64k, 2m, 4g, 1024.
  * @param defaultValue the value to use if the supplied xpath points to no configuration value.
  * @return the value in bytes or the default value if the xpath points to no valid element value.
  */
  public Long getSize( String xpath, long defaultValue )
  {
    return Configuration.getSize( getXpath( xpath ), defaultValue );
  }

  /*
  * Gets a pool configuration based at the node representing this pool
  * configuration instance given a supplied xpath.  That is, this method needs to
  * prefix the supplied xpath expression with a common pool "base" expression
  * to retrieve the "correct" value because all configuration values for a particular
  * resource in the ObnonorServer configuration file are anchored at a root pool
  * configuration.
  * @param xpath the remainder of the xpath required for the pass-through xpath to
  *              hit the corresponding resource pool configuration value.
  * @return the corresponding full xpath that can be used to load configuration values
  *         anywhere inside the configuration file.
  */
  private String getXpath( String xpath )
  {
    // The base path is the same text as POOL_CONFIG, doubled quotes included; the supplied xpath
    // is appended before formatting, so any quote or brace characters in it are also interpreted
    // by MessageFormat.
    return MessageFormat.format( new StringBuffer()
              .append( "/server/resource-pools/resource-pool[@name=''{0}'']/pool-configuration/" )
              .append( xpath ).toString(),
              new String[] { _name } );
  }
}
