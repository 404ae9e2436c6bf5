/*
 * Holds a snapshot of an app node's runtime figures: uptime, local and backup session counts, and
 * maximum and used heap memory. It converts them to and from an <info> XML element so they can
 * travel in heartbeats. The local instance, built with a PerformanceMeter, records its startup
 * time and maximum memory once. It then relies on updateUptime, updateUsedMemory and the session
 * setters to refresh values before serialization. Instances rebuilt from XML simply carry the
 * numbers the sender reported, with derived figures such as free memory computed from them.
 */
package com.obnonor.server.clustering.appnode;

import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.LogFactory;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.lang.reflect.Method;

public class Info implements XmlSerializable{
 
  static final String INFO_TAG = "info";
  static final String UPTIME_TAG = "uptime";
  static final String SESSION_COUNT_TAG = "sessions";
  static final String BACKUP_SESSION_COUNT_TAG = "backup-sessions";
  static final String MAX_MEMORY_TAG = "max-memory";
  static final String USED_MEMORY_TAG = "used-memory";

  // app node uptime in milliseconds
  private long _uptime = 0;
  // time (in GMT ms.) of the app node startup
  private long _startupTime = 0; 

  /**
   * Sessions owned by this node, kept apart from the backup copies it holds for other nodes.
   */
  private int _sessionCount = 0;
  private int _backupSessionCount = 0;
  private long _maxMemory = 0;
  private long _usedMemory = 0;

  private PerformanceMeter _perfMeter = null;
  
  /**
   * Null when the reflective lookup failed, which sends the constructor down the totalMemory path.
   */
  private static Method s_maxMemoryMethod = null;
 
  static
  {
    // Runtime.maxMemory() may not exist on older VMs, so it is
    // looked up via reflection.
    try {
      Runtime r = Runtime.getRuntime();
      // A null parameter-type array selects the no-argument maxMemory; catching Throwable keeps
      // even linkage errors from failing class loading.
      s_maxMemoryMethod = r.getClass ().getDeclaredMethod("maxMemory", null);
    }catch (Throwable ignore) {
      LogFactory.getLog("Clustering").debug("Could not get Runtim.maxMemory() method via reflection.");
    }
  }

  Info(String xml) throws ParserException{
    fromXml(xml);
  }

  Info(Element root){
    fromDom(root);
  }

  /**
   * Only this constructor records a startup time, so uptime is meaningful only for the locally
   * built instance.
   */
  Info(PerformanceMeter perfMeter){
    _startupTime = System.currentTimeMillis();
    _perfMeter = perfMeter;

    Runtime r = Runtime.getRuntime();

    // when Runtime.maxMemory() is not available,
    // totalMemory() is used instead
    try {
      // invoke returns the boxed Long; without the method, the current heap size stands in as the
      // maximum.
      if (s_maxMemoryMethod != null)
        _maxMemory = ((Long) s_maxMemoryMethod.invoke( r )).longValue ();
      else  
        _maxMemory = r.totalMemory();
    } catch (Exception e) {
      // Any reflective failure, such as an access or invocation error, falls back to totalMemory
      // as well.
      _maxMemory = r.totalMemory();
    }
    updateUsedMemory();
  }
  
  public long getMaxMemory(){
    return _maxMemory;
  }

  /**
   * Derived rather than stored: max 512,000,000 and used 200,000,000 give 312,000,000.
   */
  public long getFreeMemory(){
    return getMaxMemory() - getUsedMemory();
  }

  public long getUsedMemory(){
    return _usedMemory;
  }

  public int getSessionCount(){
    return _sessionCount;
  }

  /**
   * Local plus backup, for example 5 + 3 = 8.
   */
  public int getTotalSessionCount(){
    return getSessionCount() + getBackupSessionCount();
  }

  public int getBackupSessionCount(){
    return _backupSessionCount;
  }

  public long getNodeUptime(){
    return _uptime;
  }

  /**
   * Integer division truncates: an uptime of 65,400 ms prints as 65 sec., and 312,000,000 bytes
   * free prints as 312000 KB.
   */
  public String toString(){
    StringBuffer b = new StringBuffer("[uptime:")
      .append(getNodeUptime()/1000)
      .append(" sec.")
      .append(",local:")
      .append(getSessionCount())
      .append(",backup:")
      .append(getBackupSessionCount())
      .append(", free memory:")
      .append(getFreeMemory()/1000)
      .append(" KB.")
      .append("]");
    
    return b.toString();
  }
  
  /**
   * Writes raw numbers in bytes and milliseconds; fromDom matches tags by name, so their order
   * does not matter on reading.
   */
  public String toXml(){
    StringBuffer buff = new StringBuffer();

    buff.append("<").append(INFO_TAG).append(">")

        .append("<").append(UPTIME_TAG).append(">").append(Long.toString(getNodeUptime())).append("</").append(UPTIME_TAG).append(">")

        .append("<").append(SESSION_COUNT_TAG).append(">").append(Integer.toString(getSessionCount())).append("</").append(SESSION_COUNT_TAG).append(">")

        .append("<").append(BACKUP_SESSION_COUNT_TAG).append(">").append(Integer.toString(getBackupSessionCount())).append("</").append(BACKUP_SESSION_COUNT_TAG).append(">")

        .append("<").append(MAX_MEMORY_TAG).append(">").append(Long.toString(getMaxMemory())).append("</").append(MAX_MEMORY_TAG).append(">")

        .append("<").append(USED_MEMORY_TAG).append(">").append(Long.toString(getUsedMemory())).append("</").append(USED_MEMORY_TAG).append(">")

        .append("</").append(INFO_TAG).append(">");

    return buff.toString();
  }

  public void fromXml(String xml) throws ParserException{
    Document eventDoc = ParserFactory.getParser().parseXml(xml);
    fromDom(eventDoc.getRootElement());
  }

  /**
   * Reads only direct children and ignores unknown tags. Only used-memory text is trimmed, so the
   * other values must be bare numbers; otherwise valueOf throws NumberFormatException, which
   * propagates from here. A tag that is absent leaves its field at 0.
   */
  void fromDom(Element root){
     int childCount = root.getChildCount();
     Element e;
     for (int i= 0; i < childCount; i++) {
       e = (Element)root.getChildAt(i);
       String localName = e.getLocalName();
       if (localName.equals(UPTIME_TAG)){
         _uptime = Long.valueOf(e.getFirstTextChild()).longValue();
       }
       else if (localName.equals(SESSION_COUNT_TAG)){
         _sessionCount = Integer.valueOf(e.getFirstTextChild()).intValue();
       }
       else if (localName.equals(BACKUP_SESSION_COUNT_TAG)){
         _backupSessionCount = Integer.valueOf(e.getFirstTextChild()).intValue();
       }
       else if (localName.equals(MAX_MEMORY_TAG)){
         _maxMemory = Long.valueOf(e.getFirstTextChild()).longValue();
       }
       else if (localName.equals(USED_MEMORY_TAG)){
         _usedMemory  = Long.valueOf(e.getFirstTextChild().trim()).longValue();        
       }
     }
  }

  void updateUptime(){
    // Elapsed time since construction: startup at 1,000 ms and now at 61,000 ms give 60,000.
    _uptime = System.currentTimeMillis() - _startupTime;
  }

  void setBackupSessionCount(int count){
    _backupSessionCount = count;
  }

  void setLocalSessionCount(int count){
    _sessionCount = count;
  }

  /**
   * Used memory is the current heap minus its free part, so 256 MB total with 56 MB free gives 200
   * MB; the reading is timed by the performance meter.
   */
  void updateUsedMemory(){
    Token token = _perfMeter.start("Info.updateUsedMemory()");
    try{
      Runtime r = Runtime.getRuntime();
      _usedMemory = r.totalMemory() - r.freeMemory();
    }finally{
      _perfMeter.stop(token);
    }
  }

  
}
