/*
 * Collects per-name timing statistics (hits, total, min, max, average) from tokens started and
 * stopped on a meter, and renders them as a fixed-width text table or as XML. Each meter registers
 * itself in a static weak map when it is constructed, so the static methods can find, reset or
 * report on all live meters. Callers pair start with stop, and stop records the token into an
 * Entry keyed by the token name, creating that Entry on the first hit. Report methods read the
 * per-meter map under the meter's lock and use the longest recorded name to size the text name
 * column. A nested lifecycle listener re-applies the enabled setting from configuration when the
 * server starts.
 */
package com.obnonor.server.util;

import com.obnonor.common.util.Configuration;
import com.obnonor.util.UidProvider;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletContext;

/**
 * A simple utility that gathers timings for any number of named tokens.
 * Includes static methods that operate on all live meters.
 */
public final class PerformanceMeterImpl
  implements PerformanceMeter
{
  /**
   * NUM_FORMAT prints whole numbers with no decimals or grouping, so 1500 becomes "1500".
   * DEC_FORMAT keeps up to three decimals and drops trailing zeros, so 10/3 becomes "3.333" and
   * 2.5 becomes "2.5".
   */
  private static final DecimalFormat NUM_FORMAT = new DecimalFormat("#");
  private static final DecimalFormat DEC_FORMAT = new DecimalFormat("0.###");
  /**
   * The padding strings set the column widths: 8 characters for min and max, and 12 for hits,
   * average and total. The divider strings have matching lengths, so the dashes line up under each
   * header.
   */
  private static final String FIELD_PADDING = "        ";
  private static final String BIG_FIELD_PADDING = "            ";
  private static final String FIELD_DIV = "--------";
  private static final String BIG_FIELD_DIV = "------------";
  private static final String SPACE = " ";
  private static final String NEWLINE = "\n";
  private static final XPath ENABLED_XPATH = XPathFactory.createXPath("/server/performance-meters-enabled");
  private static final MessageFormat ALL_METERS_XML = new MessageFormat("{0}<PerformanceMeters>\n{1}\n{0}</PerformanceMeters>");
  private static final MessageFormat METER_XML = new MessageFormat("{0}<PerformanceMeter name=\"{1}\">\n{2}{0}</PerformanceMeter>");
  /**
   * ENTRY_XML1 and ENTRY_XML2 together produce one self-closing entry element. Argument {0} is the
   * indent, and the seven extra spaces line each attribute up under name.
   */
  private static final MessageFormat ENTRY_XML1 = new MessageFormat
  (
    "{0}<entry name=\"{1}\"\n{0}       hits=\"{2}\"\n{0}       average=\"{3}\"\n{0}       min=\"{4}\"\n"
  );
  private static final MessageFormat ENTRY_XML2 = new MessageFormat
  (
    "{0}       max=\"{1}\"\n{0}       total=\"{2}\" />"
  );

  /**
   * Meters are stored as keys with null values. Because the map is weak, a meter drops out of the
   * registry once nothing else references it, so the static methods only see meters that are still
   * reachable.
   */
  private static final WeakHashMap s_instances = new WeakHashMap();
  
  /**
   * Retrieve all PerformanceMeterImpls currently instantiated.
   * 
   * @return a List of PerformanceMeterImpls.
   */
  public static List getAllInstances()
  {
    // Copies the keys into a new list, so callers iterate over a snapshot rather than the live
    // weak key set.
    ArrayList list = new ArrayList(s_instances.size());
    list.addAll(s_instances.keySet());
    return list;
  }

  /**
   * Locate a PerformanceMeterImpl by finding a matching ID in the current
   * application context.
   *  
   * @param id a unique UID assigned to a PerformanceMeterImpl
   * @return the matching PerformanceMeterImpl, or <code>null</code> if none found.
   */
  public static PerformanceMeterImpl findById(String id)
  {
    if(id == null || id.trim().length() == 0) return null;

    PerformanceMeterImpl meter = null;
    // A null or blank id returns null before any scan. The loop condition stops at the first meter
    // whose UID matches.
    for(Iterator i=s_instances.keySet().iterator(); i.hasNext() && meter == null;)
    {
      PerformanceMeterImpl current = (PerformanceMeterImpl) i.next();
      if(id.equals(current.getId())) meter = current;
    }

    return meter;
  }

  /**
   * Fetch a PerformanceMeter by name from the set of all available meters.
   * 
   * @param name the name of the PerformanceMeter to load.
   * @return a PerformanceMeter, or <code>null</code> if none found.
   */
  public static PerformanceMeter getInstance(String name)
  {
    Iterator iter = s_instances.keySet().iterator();
    PerformanceMeter meter = null;
    while(iter.hasNext())
    {
      meter = (PerformanceMeter) iter.next();
      // The name must be non-null, because equals is called on it. When several meters share a
      // name, the first match in iteration order is returned.
      if(name.equals(meter.getName()))
      {
        return meter;
      }
    }
    
    return null;
  }

  /**
   * Clears all counters for all PerformanceMeters.
   */
  public static void resetAllInstances()
  {
    for(Iterator i=s_instances.keySet().iterator(); i.hasNext(); )
    {
      PerformanceMeter meter = (PerformanceMeter) i.next();
      meter.reset();
    }
  }
  
  /**
   * Retrieve a concatenated set of individual meters' reports.
   * 
   * @return a String in a human-readable format.
   */
  public static String getReportForAllInstances()
  {
    StringBuffer buff = new StringBuffer();
    for(Iterator i=s_instances.keySet().iterator(); i.hasNext(); )
    {
      PerformanceMeter meter = (PerformanceMeter) i.next();
      buff.append(meter.getReport()).append(NEWLINE);
    }
    
    return buff.toString();
  }
  
  /**
   * Retrieve a concatenated set of individual meters' reports, as XML.
   * 
   * @param level the indentation level for the new entries.
   * @return a String of XML data.
   */
  public static String getReportForAllInstancesAsXml(int level)
  {
    StringBuffer buff = new StringBuffer();
    for(Iterator i=s_instances.keySet().iterator(); i.hasNext(); )
    {
      PerformanceMeter meter = (PerformanceMeter) i.next();
      // Each meter is indented one level deeper than the wrapping PerformanceMeters element. A
      // newline is added only between meters, so the closing tag follows the last meter directly.
      buff.append(meter.getReportAsXml(level + 1));
      
      if(i.hasNext()) buff.append(NEWLINE);
    }
    
    return ALL_METERS_XML.format(new String[] { XmlUtils.getIndentation(level), buff.toString() });
  }

  private String _name = null;
  private boolean _enabled = true;
  private Map _nameToEntry = new HashMap();
  /**
   * Width of the name column in the text report. It starts at 5 and grows only when a longer token
   * name is recorded for the first time.
   */
  private int _longestLabel = 5;
  /**
   * Unique id that findById matches against.
   */
  private String _uid = UidProvider.createId();
  
  public PerformanceMeterImpl(String name)
  {
    _name = name;
    // Registering in the constructor makes the meter visible to the static methods from the moment
    // it is created. The enabled flag comes from configuration, with true as the default.
    s_instances.put(this, null);
    _enabled = Configuration.getBoolean(ENABLED_XPATH, true);
  }

  public String getId()
  {
    return _uid;
  }

  public Token start(String name)
  {
    // When the meter is disabled, start returns null and stop ignores a null token, so callers can
    // pass the result of start straight to stop.
    if(isEnabled()) return new Token(name);
    return null;
  }

  public void stop(Token token)
  {
    if(!isEnabled() || token == null) return;
    // The token is stopped before record reads its elapsed time.
    token.stop();
    record(token);
  }

  public synchronized String getReport()
  {
    StringBuffer buff = new StringBuffer(3072);
    String labelBuffer = writeReportHeader(buff);

    ArrayList l = new ArrayList();
    l.addAll(_nameToEntry.values());
    // Entries are sorted by name through Entry.compareTo. The XML reports skip this step and
    // follow hash-map order.
    Collections.sort(l);

    Iterator i = l.iterator();
    while(i.hasNext())
    {
      writeReportEntry(labelBuffer, buff, (Entry) i.next());
    }

    return buff.toString();
  }
  
  public synchronized String getReport(String name)
  {
    StringBuffer buff = new StringBuffer(1024);
    String labelBuffer = writeReportHeader(buff);

    // An unknown name produces the header with no rows.
    Entry entry = (Entry) _nameToEntry.get(name);
    if(entry != null)
    {
      writeReportEntry(labelBuffer, buff, entry);
    }

    return buff.toString();
  }

  public synchronized String getReportAsXml()
  {
    return getReportAsXml(0);
  }
  
  public synchronized String getReportAsXml(int level)
  {
    StringBuffer buff = new StringBuffer(3072);
    
    Iterator i = _nameToEntry.values().iterator();
    while(i.hasNext())
    {
      Entry entry = (Entry) i.next();
      buff.append(toXml(entry, level + 1)).append(NEWLINE);
    }
    
    return METER_XML.format(new String[] { XmlUtils.getIndentation(level), getName(), buff.toString() });
  }

  public synchronized String getReportAsXml(String name)
  {
    return getReportAsXml(name, 0);
  }

  public synchronized String getReportAsXml(String name, int level)
  {
    StringBuffer buff = new StringBuffer(1024);

    Entry entry = (Entry) _nameToEntry.get(name);
    if(entry != null)
    {
      buff.append(toXml(entry, level + 1));
    }

    // When no entry matches, the result is an empty PerformanceMeter element that carries only the
    // meter name.
    return METER_XML.format(new String[] { XmlUtils.getIndentation(level), getName(), buff.toString() });
  }
  
  public synchronized void remove(String name)
  {
    _nameToEntry.remove(name);
  }
  
  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }
  
  public synchronized void reset()
  {
    clear();
  }
  
  public synchronized void clear()
  {
    // Replaces the map and restores the initial label width, so the next report sizes the name
    // column from scratch.
    _nameToEntry = new HashMap();
    _longestLabel = 5;
  }
  
  public boolean isEnabled()
  {
    return _enabled;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public long getMax(String name)
  {
    // These getters return 0 for a name that was never recorded or has been removed.
    Entry e = ((Entry) _nameToEntry.get(name));
    long max = 0;
    if(e != null) max = e.getMax();
    return max;
  }

  public long getMin(String name)
  {
    Entry e = ((Entry) _nameToEntry.get(name));
    long min = 0;
    if(e != null) min = e.getMin();
    return min;
  }

  public double getAverage(String name)
  {
    Entry e = ((Entry) _nameToEntry.get(name));
    double avg = 0;
    if(e != null) avg = e.getAverage();
    return avg;
  }

  public long getCount(String name)
  {
    Entry e = ((Entry) _nameToEntry.get(name));
    long count = 0;
    if(e != null) count = e.getCount();
    return count;
  }

  public long getTotalTime(String name)
  {
    Entry e = ((Entry) _nameToEntry.get(name));
    long total = 0;
    if(e != null) total = e.getTotal();
    return total;
  }

  private synchronized void record(Token token)
  {
    Entry entry = (Entry) _nameToEntry.get(token.getName());
    if(entry == null)
    {
      // The Entry constructor records the first token itself, so record is called here only for
      // existing entries. Calling both would count the first hit twice.
      entry = new Entry(token);
      _nameToEntry.put(token.getName(), entry);

      // The label width changes only when a new name first appears. remove does not shrink it.
      _longestLabel = Math.max(_longestLabel, token.getName().length());
    }
    else
    {
      entry.record(token);
    }
  }

  private void appendPaddedField(StringBuffer buff, long number)
  {
    appendPaddedField(buff, NUM_FORMAT.format(number));
  }
  
  private void appendPaddedField(StringBuffer buff, double number, String width)
  {
    appendPaddedField(buff, DEC_FORMAT.format(number), width);
  }
  
  private void appendPaddedField(StringBuffer buff, String data)
  {
    appendPaddedField(buff, data, FIELD_PADDING);
  }
  
  private void appendPaddedField(StringBuffer buff, String data, String width)
  {
    // Right-aligns data inside width and then adds one space. For example, "42" in an 8-character
    // width gives index 6, producing six spaces, "42" and a space. data must be no longer than
    // width, so that index is not negative.
    int index = width.length() - data.length();
    buff.append( width.substring(0, index)).append(data).append(SPACE);
  }

  private String writeReportHeader(StringBuffer buff)
  {
    StringBuffer divider = new StringBuffer();
    StringBuffer b = new StringBuffer();
    // b becomes _longestLabel spaces and serves as the name-column width for the header and for
    // every row. divider gets the same number of dashes.
    for(int i=0; i<_longestLabel; i++)
    {
      b.append(SPACE);
      divider.append("-");
    }
    divider.append(SPACE);

    buff.append(getName()).append("\n");
    appendPaddedField(buff, "name", b.toString());
    appendPaddedField(buff, "hits", BIG_FIELD_PADDING);
    // Each divider segment is appended right after its header field, with the same width plus a
    // trailing space, so the dashes stay under their column.
    divider.append(BIG_FIELD_DIV).append(SPACE);
    appendPaddedField(buff, "avg ms", BIG_FIELD_PADDING);
    divider.append(BIG_FIELD_DIV).append(SPACE);
    appendPaddedField(buff, "min");
    divider.append(FIELD_DIV).append(SPACE);
    appendPaddedField(buff, "max");
    divider.append(FIELD_DIV).append(SPACE);
    appendPaddedField(buff, "total", BIG_FIELD_PADDING);
    divider.append(BIG_FIELD_DIV).append(SPACE);
    buff.append(NEWLINE).append(divider.toString()).append(NEWLINE);

    // The returned name-column padding is passed to writeReportEntry so that the rows line up with
    // the header.
    return b.toString();
  }
  
  private void writeReportEntry(String labelBuffer, StringBuffer buff,  Entry entry)
  {
    // The column order and widths here must match writeReportHeader.
    appendPaddedField(buff, entry.getName(), labelBuffer);
    appendPaddedField(buff, entry.getCount(), BIG_FIELD_PADDING);
    appendPaddedField(buff, entry.getAverage(), BIG_FIELD_PADDING);
    appendPaddedField(buff, entry.getMin());
    appendPaddedField(buff, entry.getMax());
    appendPaddedField(buff, entry.getTotal(), BIG_FIELD_PADDING);
    buff.append(NEWLINE);
  }
  
  private String toXml(Entry entry, int level)
  {
    StringBuffer buff = new StringBuffer();
    String indent = XmlUtils.getIndentation(level);
    
    buff.append
    (
      ENTRY_XML1.format
      (
        new String[] { 
          indent, 
          entry.getName(), 
          NUM_FORMAT.format(entry.getCount()), 
          DEC_FORMAT.format(entry.getAverage()), 
          NUM_FORMAT.format(entry.getMin())
        }
      )
    );
    buff.append
    (
      ENTRY_XML2.format
      (
        new String[] { indent, NUM_FORMAT.format(entry.getMax()), NUM_FORMAT.format(entry.getTotal()) }
      )
    );
    
    return buff.toString();
  }

  private static final class Entry
    implements Comparable
  {
    private String _name = null;
    private long _total = 0;
    private long _count = 0;
    /**
     * _min starts at Long.MAX_VALUE so that the first recorded time becomes the minimum. _max
     * starts at 0.
     */
    private long _min = Long.MAX_VALUE;
    private long _max = 0;

    public Entry(Token token)
    {
      _name = token.getName();
      record(token);
    }

    public void record(Token token)
    {
      _count++;
      long time = token.getElapsedTime();
      _total += time;
      _min = Math.min(_min, time);
      _max = Math.max(_max, time);
    }

    public String getName()
    {
      return _name;
    }

    public long getTotal()
    {
      return _total;
    }

    public long getCount()
    {
      return _count;
    }

    public long getMin()
    {
      // The unset Long.MAX_VALUE sentinel is reported as 0.
      return (Long.MAX_VALUE == _min) ? 0 : _min;
    }

    public long getMax()
    {
      return _max;
    }

    public double getAverage()
    {
      // count is at least 1, because every Entry records its first token in its constructor. For
      // example, a total of 30 over a count of 4 gives 7.5.
      return ((double) _total) / ((double) _count);
    }

    public int compareTo(Object o)
    {
      return _name.compareTo(((Entry)o)._name);
    }
  }

  public static final class LifecycleListener
    implements ObnonorServerLifecycleListener
  {
    public void onInitialize(ServletContext context)
    {
      // Re-reads the enabled setting at server start and applies it to meters that already exist;
      // meters that become disabled are also reset, dropping their gathered timings. Meters
      // created later read the setting in their own constructor.
      boolean enabled = Configuration.getBoolean(ENABLED_XPATH, true);      
      Iterator i = getAllInstances().iterator();
      while(i.hasNext())
      {
        PerformanceMeter meter = (PerformanceMeter) i.next();
        meter.setEnabled(enabled);
          
        if(!enabled) meter.reset();
      }
    }

    public void onDestroy(ServletContext context)
    {}
  }
}
