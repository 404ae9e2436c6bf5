/*
 * Keeps a per-session bounded queue of protocol output whose capacity, full-queue policy and
 * logging interval come from server configuration, chosen by the queue kind passed to the
 * constructor. When the queue is full, addElement drops either the incoming element or the oldest
 * one and returns what was dropped. It logs the first drop and every nth drop after that. It also
 * builds a drop event for each drop and passes it to the queue monitoring service through an
 * onDrop method found by reflection. DOM-change settings are read once and cached in static fields
 * that every later DOM queue copies. Message drop events parse the dropped XML so the topic and
 * the payload, decoded by its encoding, can be read.
 */
package com.obnonor.server.protocol.util;

import com.obnonor.common.util.Configuration;
import com.obnonor.protocol.util.BoundedVector;
import com.obnonor.protocol.util.MessageCollector;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.queues.DomChangeDropEvent;
import com.obnonor.server.session.queues.DropEvent;
import com.obnonor.server.session.queues.QueueMonitoringService;
import com.obnonor.server.session.queues.UserMessageDropEvent;
import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.server.util.ObnonorObjectInputStream;
import com.obnonor.util.Base64;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.Parser;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;

public class ProtocolQueue extends BoundedVector {
  /**
   * Each queue kind has its own element under /server/protocol-queues, and the attribute suffixes
   * below are appended to reach size, whenFullDrop and logEveryNthDropped.
   */
  private static final String MESSAGING_XPATH = "/server/protocol-queues/messaging-queue";
  private static final String PRE_DOM_XPATH = "/server/protocol-queues/pre-dom-change-commands";
  private static final String DOM_XPATH = "/server/protocol-queues/dom-changes";
  private static final String POST_DOM_XPATH = "/server/protocol-queues/post-dom-change-commands";
  private static final String RELIABLE_XPATH = "/server/protocol-queues/reliable-messaging-protocol-support";
  private static final String SIZE = "/@size";
  private static final String WHEN_FULL = "/@whenFullDrop";
  private static final String LOG_NTH_DROPPED = "/@logEveryNthDropped";
  private static final String MESSAGING = "messaging-queue";
  private static final String PRE_DOM = "pre-dom-change-commands";
  private static final String DOM = "dom-changes";
  private static final String POST_DOM = "post-dom-change-commands";
  private static final String RELIABLE = "reliable-messaging-protocol-support";
  
  private static final String MESSAGING_SIZE_XPATH = MESSAGING_XPATH + SIZE;
  private static final String MESSAGING_WHEN_FULL_XPATH = MESSAGING_XPATH + WHEN_FULL;
  private static final String MESSAGING_LOG_NTH_DROPPED_XPATH = MESSAGING_XPATH + LOG_NTH_DROPPED;
  private static final String PRE_DOM_SIZE_XPATH = PRE_DOM_XPATH + SIZE;
  private static final String PRE_DOM_WHEN_FULL_XPATH = PRE_DOM_XPATH + WHEN_FULL;
  private static final String PRE_DOM_LOG_NTH_DROPPED_XPATH = PRE_DOM_XPATH + LOG_NTH_DROPPED;
  private static final String DOM_SIZE_XPATH = DOM_XPATH + SIZE;
  private static final String DOM_WHEN_FULL_XPATH = DOM_XPATH + WHEN_FULL;
  private static final String DOM_LOG_NTH_DROPPED_XPATH = DOM_XPATH + LOG_NTH_DROPPED;
  private static final String POST_DOM_SIZE_XPATH = POST_DOM_XPATH + SIZE;
  private static final String POST_DOM_WHEN_FULL_XPATH = POST_DOM_XPATH + WHEN_FULL;
  private static final String POST_DOM_LOG_NTH_DROPPED_XPATH = POST_DOM_XPATH + LOG_NTH_DROPPED;
  private static final String RELIABLE_SIZE_XPATH = RELIABLE_XPATH + SIZE;
  private static final String RELIABLE_WHEN_FULL_XPATH = RELIABLE_XPATH + WHEN_FULL;
  private static final String RELIABLE_LOG_NTH_DROPPED_XPATH = RELIABLE_XPATH + LOG_NTH_DROPPED;
  /**
   * A size of NO_MAX means the queue is unbounded, so addElement never drops from it; this is also
   * the default when no size is configured.
   */
  private static final int NO_MAX = Integer.MAX_VALUE;
  /**
   * NEWEST discards the element being added, and OLDEST discards the head of the queue to make
   * room for the new element.
   */
  private static final short NEWEST = 0;
  private static final short OLDEST = 1;
  
  private static Log s_log = LogFactory.getLog("Protocol");
  /**
   * Cached DOM queue settings, filled by the first DOM queue constructed and copied by every later
   * one instead of reading configuration again.
   */
  private static volatile int s_domSize = NO_MAX;
  private static volatile int s_domNth = 1;
  private static volatile short s_domDropMode = OLDEST;
  private static volatile boolean s_domInitialized = false;
  
  /**
   * The monitoring service is fetched lazily, and the onDrop method is resolved once in the static
   * initializer below.
   */
  private static QueueMonitoringService s_queueMonitoringService = null;
  private static Method s_onDropMethod = null;
  
  /**
   * Class references cached on first use by classForName, to be passed to ResourceDictionary or
   * used as reflective parameter types.
   */
  static Class stringClass;
  
  static Class dropEventClass;
  
  static Class protocolQueueClass;
  
  static {
    // Loads the monitoring implementation through the server class loader and looks up
    // onDrop(String, DropEvent). Any failure is only logged and leaves s_onDropMethod null.
    try {
      Class cls = Class.forName("com.obnonor.server.session.queues.QueueMonitoringServiceImpl", true, ObnonorClassLoader.getInstance());
      s_onDropMethod = cls.getDeclaredMethod("onDrop", 
        new Class[] { (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass),
                      (dropEventClass == null ? (dropEventClass = classForName("com.obnonor.server.session.queues.DropEvent")) : dropEventClass) });
    }
    catch (Throwable t) {
      s_log.exception(t);
    }
  }
  
  /**
   * If ServiceManager returns null, the field stays null and the lookup is repeated on the next
   * call.
   */
  private static QueueMonitoringService getQueueMonitoringService() { 
    
    if (s_queueMonitoringService == null) {
      s_queueMonitoringService = ServiceManager.getQueueMonitoringService();
    }
    
    return s_queueMonitoringService;
  }
  
  private int _maxSize = NO_MAX;
  private short _dropMode = OLDEST;
  /**
   * Cumulative drop count since the last removeAllElements. It drives log throttling and is
   * reported in every drop event.
   */
  private int _dropped = 0;
  private int _nth = 1;
  /**
   * The session id appears in drop log messages and is the first argument passed to onDrop.
   */
  private String _sessionId = null;
  private String _queueType = null;
  /**
   * Selects which drop event class addElement builds; it stays -1 only if the constructor is never
   * given a type.
   */
  private short _queueTypeAsShort = -1;

  public ProtocolQueue(String sessionId, short type) {

    super();
    
    _sessionId = sessionId;
    _queueTypeAsShort = type;
    
    String sizePath = null;
    String dropPath = null;
    String logNPath = null;

    // For each known type, picks the three configuration paths and the name used in log messages.
    // The DOM case may short-circuit with cached values.
    switch (type) {

      case MessageCollector.MESSAGING:
        sizePath = MESSAGING_SIZE_XPATH;
        dropPath = MESSAGING_WHEN_FULL_XPATH;
        logNPath = MESSAGING_LOG_NTH_DROPPED_XPATH;
        _queueType = MESSAGING;
        break;
        
      case MessageCollector.RELIABLE:
        sizePath = RELIABLE_SIZE_XPATH;
        dropPath = RELIABLE_WHEN_FULL_XPATH;
        logNPath = RELIABLE_LOG_NTH_DROPPED_XPATH;
        _queueType = RELIABLE;
        break;

      case MessageCollector.PRE_DOM:
        sizePath = PRE_DOM_SIZE_XPATH;
        dropPath = PRE_DOM_WHEN_FULL_XPATH;
        logNPath = PRE_DOM_LOG_NTH_DROPPED_XPATH;
        _queueType = PRE_DOM;
        break;

      case MessageCollector.POST_DOM:
        sizePath = POST_DOM_SIZE_XPATH;
        dropPath = POST_DOM_WHEN_FULL_XPATH;
        logNPath = POST_DOM_LOG_NTH_DROPPED_XPATH;
        _queueType = POST_DOM;
        break;

      case MessageCollector.DOM:
        sizePath = DOM_SIZE_XPATH;
        dropPath = DOM_WHEN_FULL_XPATH;
        logNPath = DOM_LOG_NTH_DROPPED_XPATH;
        _queueType = DOM;
        // DOM queue settings are read from the configuration only once and shared
        if (s_domInitialized == true) {
          // Copies the shared DOM settings and returns before any configuration is read.
          _maxSize = s_domSize;
          _dropMode = s_domDropMode;
          _nth = s_domNth;
          return;
        }
        break;

      // An unknown type is logged, and the queue keeps its defaults: unbounded, OLDEST, nth of 1,
      // and a null _queueType.
      default:
        s_log.error(ResourceDictionary.getMessage("unknownType", protocolQueueClass == null ? protocolQueueClass = classForName("com.obnonor.server.protocol.util.ProtocolQueue") : protocolQueueClass, String.valueOf(type)));
        return;
    }
    
    // A missing size attribute yields NO_MAX, which leaves the queue unbounded.
    _maxSize = Configuration.getInteger( sizePath, NO_MAX );

    // Drop mode and log interval matter only for bounded queues, so they are read only when a size
    // is configured.
    if (_maxSize != NO_MAX) {

      String drop = Configuration.getString( dropPath );
      
      // Only a case-insensitive "newest" selects NEWEST; any other value, including an absent
      // attribute, means OLDEST.
      if ("newest".equalsIgnoreCase(drop)) {
        _dropMode = NEWEST;
      }
      else {
        _dropMode = OLDEST;
      }

      _nth = Configuration.getInteger( logNPath, 1 );
    }
    
    // The first DOM queue to reach this point publishes its settings so later DOM queues skip
    // configuration. Example: size 500 with "newest" is stored, and every subsequent DOM queue
    // uses 500 and NEWEST.
    if (s_domInitialized == false && type == MessageCollector.DOM) {
      s_domSize = _maxSize;
      s_domDropMode = _dropMode;
      s_domNth = _nth;
      s_domInitialized = true;
    }
  }
 
  
  /**
   * Returns the element that was discarded, or null when obj was simply appended.
   */
  public final synchronized Object addElement( Object obj ) {
    if (_maxSize != NO_MAX) {
      // Example with max 3 and three elements: in OLDEST mode the head is removed, obj is
      // appended, the size stays 3 and the old head is returned. In NEWEST mode obj is not stored
      // and is returned itself.
      if (this.size() >= _maxSize) {
        // Queue is full: drop either the new element or the oldest one
        Object dropped = obj;
        boolean isNewest = true;
        try {
          // The counter is incremented before the log check, so the very first drop always
          // satisfies _dropped == 1 and is logged.
          _dropped++;
          if (_dropMode != NEWEST) {
            isNewest = false;
            dropped = super.elementAt(0);
            // removeElement removes the first equal element, which is the head just read at index
            // 0.
            super.removeElement( dropped );
            super.addElement( obj ); 
          }
          
          // Example with nth = 100: drops 1, 100, 200 and so on are logged, and the rest are
          // silent.
          if (_dropped == 1 || _dropped % _nth == 0) {
            s_log.info(ResourceDictionary.getMessage("drop", protocolQueueClass == null ? protocolQueueClass = classForName("com.obnonor.server.protocol.util.ProtocolQueue") : protocolQueueClass, new String[] { _queueType, _sessionId, String.valueOf(_dropped) }));
          }
          // The finally block below runs before this value reaches the caller, so listeners are
          // notified before the caller sees the dropped element.
          return dropped;
        }
        finally {

          // The event is built in finally, so notification is attempted even if the log call above
          // throws.
          DropEvent event = null;
          short type = -1;
          
          switch (_queueTypeAsShort) {
            case MessageCollector.MESSAGING:
              // Messaging and DOM queues are cast to String here, so their elements must be
              // strings or the cast fails.
              event = new MessagingDropEvent( (String) dropped, isNewest, _dropped );
              break;
              
            // The pre-DOM, post-DOM and reliable queues report only their kind and drop count,
            // with no payload.
            case MessageCollector.PRE_DOM:
              type = DropEvent.EVENT_TYPE_PRE_DOM_CHANGE_COMMAND;
              event = new SimpleDropEvent( type, isNewest, _dropped );
              break;
              
            case MessageCollector.POST_DOM:
              type = DropEvent.EVENT_TYPE_POST_DOM_CHANGE_COMMAND;
              event = new SimpleDropEvent( type, isNewest, _dropped );
              break;
              
            case MessageCollector.RELIABLE:
              type = DropEvent.EVENT_TYPE_RELIABLE_MESSAGING_SUPPORT;
              event = new SimpleDropEvent( type, isNewest, _dropped );
              break;
              
            case MessageCollector.DOM:
              event = new DomDropEvent( (String) dropped, isNewest, _dropped );
              break;
              
            // An unknown queue kind leaves event null, and onDrop is still called with that null
            // event.
            default:
              s_log.error(ResourceDictionary.getMessage("unknownQueuTypeShowTypeShort", protocolQueueClass == null ? protocolQueueClass = classForName("com.obnonor.server.protocol.util.ProtocolQueue") : protocolQueueClass, new String[] { _queueType, String.valueOf( _queueTypeAsShort) }));
              break;
          }
          
          // Without a monitoring service no notification happens, and the drop is still returned.
          QueueMonitoringService impl = getQueueMonitoringService();
          
          if (impl != null) {
            try {
              // Any exception from the reflective call, including one from an unresolved onDrop
              // method, is logged rather than propagated.
              s_onDropMethod.invoke(impl, new Object[] { _sessionId, event });
            }
            catch (Exception e) {
              s_log.exception(ResourceDictionary.getMessage("couldntNotifyListeners", protocolQueueClass == null ? protocolQueueClass = classForName("com.obnonor.server.protocol.util.ProtocolQueue") : protocolQueueClass), e);
            }
          }
        }
      }
    }
    
    super.addElement( obj );
    return null;
  }
  

  /**
   * Resetting the counter means the next drop after clearing counts as the first again and is
   * logged.
   */
  public final synchronized void removeAllElements(){
  	_dropped = 0;
    super.removeAllElements();
  }
  
  /**
   * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError so it can
   * be used inside field-initialising expressions.
   */
  static Class classForName(String className) {
    try { return Class.forName(className); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  
  
  /**
   * Holds the fields shared by all drop events. numDropped is the queue's cumulative drop count at
   * that moment, not the size of this single drop.
   */
  private abstract static class AbstractDropEvent implements DropEvent {
    
    private boolean _isNewest = false;
    private int _numDropped = 0;

    /**
     * isNewest is true when the rejected element was the one being added, and false when the queue
     * head was evicted.
     */
    public AbstractDropEvent( boolean isNewest, int numDropped ) {
      _isNewest = isNewest;
      _numDropped = numDropped;
    }
    
    public int getNumberDropped() {
      return _numDropped;
    }

    public boolean isNewest() {
      return _isNewest;
    }

    public boolean isOldest() {
      return !_isNewest;
    }
  }
  
  /**
   * Exposes a dropped user message: the topic and encoding are read at construction, and the
   * payload is decoded on demand by the getter that matches the encoding.
   */
  private static final class MessagingDropEvent extends AbstractDropEvent implements UserMessageDropEvent {
    
    private static final XPath TOPIC = XPathFactory.createXPath("/nxml/message/@topic");
    private static final XPath TYPE = XPathFactory.createXPath("/nxml/message/@encoding");
    
    
    private String _topic = null;
    private short _contentType = -1;
    private Element _element = null;

    
    /**
     * Wraps the fragment in a namespaced nxml root so that it is a single well-formed document for
     * the XPaths. On a parse error the failure is logged, the content type stays -1 and the other
     * fields stay null.
     */
    public MessagingDropEvent( String eventXml, boolean isNewest, int numDropped ) {
      super( isNewest, numDropped );
      
      try {
        Parser parser = ParserFactory.getParser();
        Document doc =  parser.parseXml( "<csp:nxml xmlns:csp=\"http://obnonor.com/protocol\">" + eventXml + "</csp:nxml>");
        _topic = TOPIC.evaluateAsString( doc );
        _contentType = getType( TYPE.evaluateAsString( doc ));
        _element = doc.getRootElement();
      }
      catch ( ParserException e ) {
        s_log.exception(ResourceDictionary.getMessage("failureToDeserializeUserMsg", protocolQueueClass == null ? protocolQueueClass = classForName("com.obnonor.server.protocol.util.ProtocolQueue") : protocolQueueClass), e);
      }
    }


    public short getEventType() {
      return EVENT_TYPE_MESSAGE_QUEUE;
    }

    public String getTopic() {
      return _topic;
    }

    public short getContentType() {
      return _contentType;
    }

    /**
     * Each typed getter throws UnsupportedOperationException unless the message's encoding
     * matches. Here the root's first text child is parsed again as XML, and null is returned if it
     * does not parse.
     */
    public Element getElement() {
      if (_contentType != CONTENT_TYPE_ELEMENT) {
        throw new UnsupportedOperationException( getTypeError("getElement()"));
      }
      else {
        try {
          String CDATA = _element.getFirstTextChild();
          return ParserFactory.getParser().parseXml( CDATA ).getRootElement();
        }
        catch (ParserException e) {
          s_log.exception(e);
          return null;
        }
      }
    }

    /**
     * Works like getElement but returns the whole parsed document rather than its root element.
     */
    public Document getDocument() {
      if (_contentType != CONTENT_TYPE_DOCUMENT) {
        throw new UnsupportedOperationException( getTypeError("getDocument()"));
      }
      else {
        try {
          String CDATA = _element.getFirstTextChild();
          return ParserFactory.getParser().parseXml( CDATA );
        }
        catch (ParserException e) {
          s_log.exception(e);
          return null;
        }
      }
    }

    /**
     * The text is Base64-decoded and then deserialized with ObnonorObjectInputStream. I/O and
     * class-loading failures are logged and give null.
     */
    public Serializable getSerializable() {
      
      if (_contentType != CONTENT_TYPE_SERIALIZABLE) {
        throw new UnsupportedOperationException( getTypeError("getSerializable()"));
      }
      else {
        try {
          String CDATA = _element.getFirstTextChild();
          byte[] base64encoded = CDATA.getBytes();
          byte[] base64decoded = Base64.decode( base64encoded );
          ByteArrayInputStream bais = new ByteArrayInputStream( base64decoded );
          ObnonorObjectInputStream ois = new ObnonorObjectInputStream( bais );
          return (Serializable) ois.readObject();
        }
        catch (IOException e) {
          s_log.exception(e);
        }
        catch (ClassNotFoundException e) {
          s_log.exception(e);
        }
        
        return null;
      }
    }
    
    
    /**
     * The root's first child element names an XmlSerializable class in its class attribute. That
     * class is created through its no-arg constructor and then filled from the element's first
     * child text. Any of the four caught failures gives null.
     */
    public XmlSerializable getXmlSerializable() {
      
      if (_contentType != CONTENT_TYPE_XML_SERIALIZABLE) {
        throw new UnsupportedOperationException( getTypeError("getXmlSerializable()"));
      }
      else {
        try {
          Element e = (Element) _element.getChildAt(0);
          String className = e.getAttribute( "class" );
          Class cl = Class.forName( className );
          XmlSerializable object = (XmlSerializable) cl.newInstance();
          String CDATA = (String) e.getChildAt(0);
          object.fromXml( CDATA );
          return object;
        }
        catch (ClassNotFoundException e) {
          s_log.exception(e);
        }
        catch (ParserException e) {
          s_log.exception(e);
        }
        catch (InstantiationException e) {
          s_log.exception(e);
        }
        catch (IllegalAccessException e) {
          s_log.exception(e);
        }
        
        return null;
      }
    }
    
    /**
     * This getter has no error handling here, so whatever Base64.decode does with malformed text
     * reaches the caller.
     */
    public byte[] getByteArray() {
      if (_contentType != CONTENT_TYPE_BYTE_ARRAY) {
        throw new UnsupportedOperationException( getTypeError("getByteArray()"));
      }
      else {
        String CDATA = _element.getFirstTextChild();
        byte[] base64encoded = CDATA.getBytes();
        return Base64.decode( base64encoded );
      }
    }

    /**
     * UTF8-encoded messages are returned as raw text without further decoding.
     */
    public String getString() {
      if (_contentType != CONTENT_TYPE_STRING) {
        throw new UnsupportedOperationException( getTypeError("getString()"));
      }
      else {
        return _element.getFirstTextChild();
      }
    }
    
    
    public String toString() {
      StringBuffer buff = new StringBuffer();
      
      buff.append( "MessagingDropEvent[num=" ).append( getNumberDropped() ).append( " isNewest=" ).append( isNewest() );
      buff.append( " type=message-queue" ).append( " publishType=" ).append( getTypeConstant(_contentType) ).append( "]" );
      
      return buff.toString();
    }
    
    
    
    /**
     * Builds the localized message for a getter called on a message of the wrong content type,
     * naming the actual type and the method.
     */
    private String getTypeError(String method)  {
      return ResourceDictionary.getMessage("typeError", protocolQueueClass == null ? protocolQueueClass = classForName("com.obnonor.server.protocol.util.ProtocolQueue") : protocolQueueClass, new String[] { getTypeConstant( _contentType), method });
    }


    /**
     * Matching is case-insensitive; for example "base64" gives CONTENT_TYPE_BYTE_ARRAY. An
     * unrecognised encoding gives -1.
     */
    private short getType( String encoding ) {
      if (encoding.equalsIgnoreCase( "UTF8" )) {
        return CONTENT_TYPE_STRING;
      }
      else if (encoding.equalsIgnoreCase( "BASE64" )) {
        return CONTENT_TYPE_BYTE_ARRAY;
      }
      else if (encoding.equalsIgnoreCase( "SERIALIZABLE" )) {
        return CONTENT_TYPE_SERIALIZABLE;
      }
      else if (encoding.equalsIgnoreCase( "XMLSERIALIZABLE" )) {
        return CONTENT_TYPE_XML_SERIALIZABLE;
      }
      else if (encoding.equalsIgnoreCase( "XMLDOCUMENT" )) {
        return CONTENT_TYPE_DOCUMENT;
      }
      else if (encoding.equalsIgnoreCase( "XMLELEMENT" )) {
        return CONTENT_TYPE_ELEMENT;
      }
      else {
        return -1;
      }
    }


    /**
     * Returns the constant's qualified name for messages and toString, or an empty string for -1
     * or any unknown value.
     */
    private String getTypeConstant( short type ) {
      switch (type) {
        case CONTENT_TYPE_BYTE_ARRAY:
          return "UserMessageDropEvent.CONTENT_TYPE_BYTE_ARRAY";
          
        case CONTENT_TYPE_DOCUMENT:
          return "UserMessageDropEvent.CONTENT_TYPE_DOCUMENT";
          
        case CONTENT_TYPE_ELEMENT:
          return "UserMessageDropEvent.CONTENT_TYPE_ELEMENT";
          
        case CONTENT_TYPE_STRING:
          return "UserMessageDropEvent.CONTENT_TYPE_STRING";
          
        case CONTENT_TYPE_SERIALIZABLE:
          return "UserMessageDropEvent.CONTENT_TYPE_SERIALIZABLE";
          
        case CONTENT_TYPE_XML_SERIALIZABLE:
          return "UserMessageDropEvent.CONTENT_TYPE_XML_SERIALIZABLE";
          
        default:
          return "";
      }
    }
  }
  
  
  /**
   * Used for the queue kinds whose dropped elements carry no payload. It records only which queue
   * dropped and how many have been dropped.
   */
  private static final class SimpleDropEvent extends AbstractDropEvent {
    
    private short _type = -1;
    
    public SimpleDropEvent( short type, boolean isNewest, int numDropped ) {
      super( isNewest, numDropped );
      
      _type = type;
    }


    public short getEventType() {
      return _type;
    }

    
    public String toString() {
      StringBuffer buff = new StringBuffer();
      
      buff.append( "SimpleDropEvent[num=" ).append( getNumberDropped() ).append( " isNewest=" ).append( isNewest() );
      buff.append( " type=" ).append( getTypeString(_type) ).append( "]" );
      
      return buff.toString();
    }


    /**
     * Maps the stored event type to a short label for toString, with a fallback label for any
     * other value.
     */
    private String getTypeString( short type ) {
      switch (type) {
        case EVENT_TYPE_PRE_DOM_CHANGE_COMMAND:
          return "pre-dom-change";
          
        case EVENT_TYPE_POST_DOM_CHANGE_COMMAND:
          return "post-dom-change";
          
        case EVENT_TYPE_RELIABLE_MESSAGING_SUPPORT:
          return "reliable-support";
          
        default:
          return "Unknown Queue Type";
      }
    }
  }
  
  
  
  /**
   * Keeps the dropped update XML as a raw string and extracts the document name only when it is
   * first asked for.
   */
  private static final class DomDropEvent extends AbstractDropEvent implements DomChangeDropEvent {
    
    private static final XPath DOC_NAME = XPathFactory.createXPath("/modifications/@document");
    private static final XPath DATASET_NAME = XPathFactory.createXPath("/modifications/@dataset");

    
    private String _update = null;
    private String _documentName = null;

    public DomDropEvent( String update, boolean isNewest, int numDropped ) {
      super( isNewest, numDropped );
      
      _update = update;
    }

    public short getEventType() {
      return EVENT_TYPE_DOM_CHANGE;
    }

    public String getUpdateXml() {
      return _update;
    }

    /**
     * The name is cached after a successful parse. It is taken from the document attribute, then
     * the dataset attribute, and falls back to "nxml" when both are absent. A parse failure is
     * logged and leaves the name null, so the next call parses again. The method is synchronized
     * so concurrent callers fill the cache only once.
     */
    public synchronized String getDocumentName() {
      if (_documentName == null) {
        
        try {
          Parser parser = ParserFactory.getParser();
          Document doc =  parser.parseXml( _update );
          _documentName = DOC_NAME.evaluateAsString( doc );
          if (_documentName == null) {
            _documentName = DATASET_NAME.evaluateAsString( doc );
          }
          if (_documentName == null) {
            _documentName = "nxml";
          }
        }
        catch ( ParserException e ) {
          s_log.exception(ResourceDictionary.getMessage("nonParsableXupdate", protocolQueueClass == null ? protocolQueueClass = classForName("com.obnonor.server.protocol.util.ProtocolQueue") : protocolQueueClass), e);
        }
      }
      
      return _documentName;
    }

    /**
     * Appends the full update XML after the summary, so the string grows with the size of the
     * dropped update.
     */
    public String toString() {
      StringBuffer buff = new StringBuffer();
      
      buff.append( "DomDropEvent[num=" ).append( getNumberDropped() ).append( " isNewest=" ).append( isNewest() );
      buff.append( " type=dom-change" ).append( "]:" ).append( getUpdateXml() );
      
      return buff.toString();
    }
  }
}
