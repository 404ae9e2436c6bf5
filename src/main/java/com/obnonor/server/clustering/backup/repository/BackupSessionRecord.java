package com.obnonor.server.clustering.backup.repository;

import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.Destination;
import com.obnonor.server.messaging.Subscriber;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.ServerSessionImpl;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This represents a backup session record for a clustering system. The class is a wrapper
 * for holding the associated ServerSession, the application the session aligned with at the master
 * side, and all the backup documents covered by the backup session.
 */
public class BackupSessionRecord implements com.obnonor.util.XmlSerializable
{
   /**
    * This constant defines the XML tag name for a <code>BackupSessionRecord</code>.
    */
   public static final String BACKUP_SESSION_RECORD_TAG = "session-rec";
   
   //XML tags for internal data structures of a <code>BackupSessionRecord</code>.
   private static final String SERVER_DOCUMENTS_TAG = "server-docs";
   private static final String SHARED_DOCUMENTS_TAG = "shared-docs";
   private static final String ORIGIN_APP_TAG = "origin-app";
   private static final String LAST_MODIFIED_TAG = "last-modified";
   private static final String MAX_INACTIVE_INTERVAL_TAG = "max-inactive";
   
   /**
    * MessageFormat is not thread-safe, so every use of this shared instance in toXml is wrapped in
    * a synchronized block on it. Pattern example: arguments "max-inactive" and "30" give
    * "<max-inactive>30</max-inactive>".
    */
   private static final MessageFormat ELEMENT_FORMAT = new MessageFormat("<{0}>{1}</{0}>");
   
   //Session whose state is to be backed up
   private ServerSessionImpl _backupSession = null;
   
   //The Application that aligned with this session.
   private Application _originApp = null;
   
   //The last modification date of this record
   private Date _lastModified = null;
   
   //All documents in this session in the form of BackupDocumentRecord
   private Map _serverDocumentRecords = null;
   /**
    * Both document maps are synchronized wrappers, yet any iteration over them must still hold the
    * map's own lock, as toXml and resetAllEventIds do.
    */
   private Map _sharedDocumentRecords = null;
   
   //Associate event ids with application-controlled session attributes
   private Map _attributeEventIdMap = null;
   
   //inactivity timeout
   private int _maxInactiveInterval = 0;
   
   //Subscriber for the Document Event Topic of this session
   private Subscriber _documentEventSubscriber = null;
   
   //Subscriber for the Session Attribute Topic of this session
   private Subscriber _sessionAttributeEventSubscriber = null;

   /**
    * This constructs a <code>BackupSessionRecord</code> using the given XML
    * content that represents the information about a <code>BackupSessionRecord</code>
    * 
    * @param recordXml The XML content that (de)serializes a
    *                  <code>BackupSessionRecord</code>.
    * 
    * @throws ParserException If an error occurs during XML parsing
    */
   public BackupSessionRecord(String recordXml) throws ParserException
   {
      // The record is built entirely from the XML. Any child element with an unrecognised tag is
      // ignored, and any field whose tag is absent stays null or zero.
      fromXml(recordXml);
   }
   
   /**
    * This constructs a <code>BackupSessionRecord</code> for the given
    * ServerSession, Application, serverDocumentRecord Map,
    * sharedDocumentRecord Map, and maxInactiveInterval. Both Maps have
    * document names as keys and <code>BackupDocumentRecord</code>s as values.
    */
   public BackupSessionRecord(ServerSession session, Application originApp,
                              Map serverDocumentRecords, Map sharedDocumentRecords,
                              int maxInactiveInterval)
   {
      _originApp = originApp;
      // Wrapping does not copy. The caller's maps stay live underneath, so later changes made
      // through the caller's references bypass the lock.
      _serverDocumentRecords = Collections.synchronizedMap(serverDocumentRecords);
      _sharedDocumentRecords = Collections.synchronizedMap(sharedDocumentRecords);
      // This cast assumes every session passed in is a ServerSessionImpl. Any other ServerSession
      // type fails here with a ClassCastException.
      _backupSession = (ServerSessionImpl)session;
      _lastModified = new Date();
      _attributeEventIdMap = new HashMap();
      _maxInactiveInterval = maxInactiveInterval;
   }
   
   /**
    * This returns the latest event id for the specific applicaion-controlled
    * session attribute stored in the session and synched to the backup 
    * session
    * 
    * @param attributeKey The name of the session attribute to be checked
    * 
    * @return The latest event id for the specific attribute
    */
   public long getAttributeEventId(String attributeKey)
   {
      // The attribute map is a plain HashMap, so every access in this class locks on it
      // explicitly.
      synchronized(_attributeEventIdMap)
      {
         Long id = (Long)_attributeEventIdMap.get(attributeKey);
         // A value of -1 means no event id has been recorded for this attribute. This is the same
         // value that resetAllEventIds uses for documents.
         if(id == null) return -1;
         else return id.longValue();
      }
   }

   /**
    * This returns the ServerSession of this <code>BackupSessionRecord</code>.
    * 
    * @return The ServerSession of this <code>BackupSessionRecord</code>.
    */
   public ServerSession getSession()
   {
      return _backupSession;
   }

   /**
    * This returns the <code>BackupDocumentRecord</code> object for the given
    * document name in this <code>BackupSessionRecord</code> if one is
    * available.
    * 
    * @param documentName The name of the document to be returned as a
    *                     <code>BackupDocumentRecord</code> object.
    * 
    * @return The <code>BackupDocumentRecord</code> object for the given
    *         document name if one is available. Otherwise <code>null</code>
    *         is returned.
    */
   public BackupDocumentRecord getDocumentRecord(String documentName)
   {
      // Server-only documents take precedence. If the same name appears in both maps, the shared
      // record is never returned here.
      BackupDocumentRecord rec = (BackupDocumentRecord)_serverDocumentRecords.get(documentName);
      if(rec != null) return rec;  
      return (BackupDocumentRecord)_sharedDocumentRecords.get(documentName);
   }

   /**
    * This returns the last modification timestamp of this
    * <code>BackupSessionRecord</code>.
    * 
    * @return The last modification timestamp of this
    *         <code>BackupSessionRecord</code>.
    */
   public Date getLastModified()
   {
      return _lastModified;
   }
   
   /**
    * Return the inactivity timeout assigned to this session.
    */
   public int getMaxInactiveInterval()
   {
     return _maxInactiveInterval;
   }

   /**
    * This returns the <code>Application</code> on the master side that represents
    * the master application this <code>BackupSessionRecord</code> aligns with.
    * 
    * @return The <code>Application</code> on the master side that represents
    *         the master application this <code>BackupSessionRecord</code>
    *         backups for.
    */
   public Application getOriginApplication()
   {
      return _originApp;
   }

   /**
    * This returns the set of <code>BackupDocumentRecord</code> objects, each
    * of which represents a backed up server only document in this
    * <code>BackupSessionRecord</code>.
    * 
    * @return The set of <code>BackupDocumentRecord</code> objects, each of
    *         which represents a backed up server-only document in this
    *         <code>BackupSessionRecord</code>.
    */
   public Set getServerDocumentRecords()
   {
      synchronized (_serverDocumentRecords)
      {
         // The copy is taken under the lock so that callers can iterate it without holding the map
         // lock. Because the result is a set, two equal record values collapse into one entry.
         return new HashSet(_serverDocumentRecords.values());
      }
   }

   /**
    * This returns the set of <code>BackupDocumentRecord</code> objects, each
    * of which represents a backed up shared document in this
    * <code>BackupSessionRecord</code>.
    * 
    * @return The set of <code>BackupDocumentRecord</code> objects, each of
    *         which represents a backed up shared document in this
    *         <code>BackupSessionRecord</code>.
    */
   public Set getSharedDocumentRecords()
   {
      synchronized (_sharedDocumentRecords)
      {
         return new HashSet(_sharedDocumentRecords.values());
      }
   }
   
   /**
    * This set the latest event id for the specific applicaion-controlled
    * session attribute stored in the session and synched to the backup 
    * session
    * 
    * @param attributeKey The name of the session attribute to be checked
    * @param eventId The new event id for the specific attribute
    */
   public void setAttributeEventId(String attributeKey, long eventId)
   {
      // The timestamp is refreshed in the finally block, so it changes even if the put fails.
      try
      {
         synchronized(_attributeEventIdMap)
         {
            _attributeEventIdMap.put(attributeKey,new Long(eventId));
         }
      }
      finally
      {
         _lastModified = new Date();
      }
   }
   
   /**
    * Remove the latest event id for the given attribute
    */
   public void removeAttributeEventId(String attributeKey)
   {
      try
      {
         synchronized(_attributeEventIdMap)
         {
            _attributeEventIdMap.remove(attributeKey);
         }
      }
      finally
      {
         _lastModified = new Date();
      }
   }
   
   /**
    * This returns a Map containing Session Attribute Event Ids held in this 
    * <code>BackupSessionRecord</code> instance. 
    * 
    * @return A Map containing Session Attribute Event Ids belonging
    *         to this session.
    */
   public Map getAttributeEventIdMap()
   {
      // This returns the live map itself rather than a copy. Callers must synchronize on it before
      // touching it, just as this class does.
      return _attributeEventIdMap;
   }

   /**
    * This adds the given <code>BackupDocumentRecord</code> into this
    * <code>BackupSessionRecord</code> as a server-only document.
    * 
    * @param documentRec The <code>BackupDocumentRecord</code> representing a
    *                    server-only document.
    */
   public void addServerDocumentRecord(BackupDocumentRecord documentRec)
   {
      try
      {
         // The document is registered with the session before it is stored in the map. If
         // registration throws, the record is not added, but the modification time is still
         // updated.
         ServerSession session = getSession();
         DocumentRegistry registry = session.getDocumentRegistry();
         // This needs the session and its document registry to be set already. That is why fromXml
         // must meet the session element before any document elements.
         registry.registerDocument(DocumentLocation.SERVER, documentRec
               .getDocumentName(), documentRec.getDocument());
         String docName = documentRec.getDocumentName();
         _serverDocumentRecords.put(docName, documentRec);
      }
      finally
      {
         _lastModified = new Date();
      }

   }

   /**
    * This adds the given <code>BackupDocumentRecord</code> into this
    * <code>BackupSessionRecord</code> as a shared document.
    * 
    * @param documentRec The <code>BackupDocumentRecord</code> representing a
    *                    shared document.
    */
   public void addSharedDocumentRecord(BackupDocumentRecord documentRec)
   {
      try
      {
         ServerSession backupSession = getSession();
         DocumentRegistry registry = backupSession.getDocumentRegistry();
         String docName = documentRec.getDocumentName();

         // The document is registered as client-and-server shared. Otherwise this follows the same
         // register-then-store order as addServerDocumentRecord.
         registry.registerDocument(DocumentLocation.CLIENT_AND_SERVER_SHARED,
               docName, documentRec.getDocument());
         _sharedDocumentRecords.put(docName, documentRec);
      }
      finally
      {
         _lastModified = new Date();
      }
   }

   /**
    * This (de)serializes this <code>BackupSessionRecord</code> into a string
    * in a XML structure.
    * 
    * @see com.obnonor.util.XmlSerializable#toXml()
    */
   public String toXml()
   {
      // Construct the session tag whose contents are the session xml content.
      StringBuffer body = new StringBuffer(
            ((XmlSerializable) (this.getSession()))
                  .toXml());

      // Serialize each server-only document records and shared document
      // records.
      StringBuffer serverDocsBuffer = new StringBuffer();
      // Serialization order is fixed: the session XML, then server documents, shared documents,
      // max inactive interval, last modified time and origin app, all wrapped in the session-rec
      // tag. fromXml depends on the session element coming first.
      BackupDocumentRecord documentRec = null;
      // Each map is iterated while holding its own lock, because a synchronized wrapper does not
      // guard its iterators.
      synchronized (_serverDocumentRecords)
      {
         Iterator iter = _serverDocumentRecords.values().iterator();
         while( iter.hasNext() )
         {
            documentRec = (BackupDocumentRecord) iter.next();
            serverDocsBuffer.append(documentRec.toXml());
         }
      }

      StringBuffer sharedDocsBuffer = new StringBuffer();

      synchronized (_sharedDocumentRecords)
      {
         Iterator iter = _sharedDocumentRecords.values().iterator();
         while(iter.hasNext())
         {
            documentRec = (BackupDocumentRecord) iter.next();
            sharedDocsBuffer.append(documentRec.toXml());
         }
      }

      // constructs the full XML content
      String s;
      // Element text is inserted as it is, with no escaping. Document content is expected to be
      // well-formed XML already.
      synchronized (ELEMENT_FORMAT)
      {
         //Construct different parts of the xml content to represent the
         //record.
         body.append(ELEMENT_FORMAT.format(new Object[]
         { SERVER_DOCUMENTS_TAG, serverDocsBuffer }));
         body.append(ELEMENT_FORMAT.format(new Object[]
         { SHARED_DOCUMENTS_TAG, sharedDocsBuffer }));
         body.append(ELEMENT_FORMAT.format(new Object[]
         { MAX_INACTIVE_INTERVAL_TAG, String.valueOf(_maxInactiveInterval) }));
         body.append(ELEMENT_FORMAT.format(new Object[]
         { LAST_MODIFIED_TAG, String.valueOf(_lastModified.getTime()) }));
         // This throws a NullPointerException if no origin application has been set.
         body.append(ELEMENT_FORMAT.format(new Object[]
         { ORIGIN_APP_TAG, _originApp.getAddressString() }));
         // The final string wraps the full body, for example "<session-rec>...</session-rec>".
         s = ELEMENT_FORMAT.format(new Object[]
         { BACKUP_SESSION_RECORD_TAG, body });
      }
      return s;
   }

   /**
    * This sets up a <code>BackupSessionRecord</code> object from a particular
    * XML content.
    * 
    * @param xml The XML content that can be used to (re)construct a
    *            <code>BackupSessionRecord</code> object.
    * 
    * @throws ParserException if a parser error occurs during XML reading.
    * 
    * @see com.obnonor.util.XmlSerializable#fromXml(java.lang.String)
    */
   public void fromXml(String xml) throws ParserException
   {
      // The document maps and attribute map are replaced with fresh empty ones, so any previous
      // contents are discarded. Attribute event ids are not serialized and always start out empty
      // after parsing.
      Document eventDoc = ParserFactory.getParser().parseXml(xml)
            ;
      Element root = eventDoc.getRootElement();
      
      String localName = null;
        
      int count = root.getChildCount();
      BackupDocumentRecord documentRec = null;
      _serverDocumentRecords = Collections.synchronizedMap(new HashMap());
      _sharedDocumentRecords = Collections.synchronizedMap(new HashMap());
      _attributeEventIdMap = new HashMap();
      
      for(int i=0; i<count; i++) 
      {         
         Element child = (Element)root.getChildAt(i);
         localName = child.getLocalName();
         // The tag "sn" is compared literally here. It must match the tag the session writes for
         // itself in toXml, and it must come before the document tags, because adding a document
         // uses this session's registry.
         if(localName.equals("sn")) _backupSession = new ServerSessionImpl(child.toXml(false));
         else if(localName.equals(ORIGIN_APP_TAG)) _originApp = (Application)Destination.parseAddress(child.getFirstTextChild());
         //Extract all the BackupDocumentRecords for this session if there are any.
         else if(localName.equals(SERVER_DOCUMENTS_TAG))
         {
            for(int j=0; j<child.getChildCount(); j++)
            {
               Element docElement = (Element)child.getChildAt(j);
               documentRec = new BackupDocumentRecord(docElement.toXml(false));
               // Going through addServerDocumentRecord also registers each document in the new
               // session's registry and refreshes the last-modified time. For that reason the
               // last-modified tag, which is serialized later, has to be read last for its stored
               // value to survive.
               addServerDocumentRecord(documentRec);
            }
         }
         else if(localName.equals(SHARED_DOCUMENTS_TAG))
         {
            for(int j=0; j<child.getChildCount(); j++)
            {
               Element docElement = (Element)child.getChildAt(j);
               documentRec = new BackupDocumentRecord(docElement.toXml(false));
               addSharedDocumentRecord(documentRec);
            }
         }
         else if(localName.equals(LAST_MODIFIED_TAG))
         {
            // The value is epoch milliseconds as written by toXml. Text that is not a number
            // throws a NumberFormatException.
            _lastModified = new Date(Long.valueOf(child.getFirstTextChild()).longValue());
         }
         else if(localName.equals(MAX_INACTIVE_INTERVAL_TAG))
         {
            // Text that is not an integer throws a NumberFormatException, and that exception is
            // not a ParserException.
            _maxInactiveInterval = Integer.valueOf(child.getFirstTextChild()).intValue();
         }
      }
   }
   
   /**
    * This removes a document record with the given document name from this
    * <code>BackupSessionRecord</code>.
    * 
    * @param name The name of the document record to be removed.
    * 
    * @return The <code>BackupDocumentRecord</code> that represents the removed
    *         document record. If there is no such document record in this
    *         <code>BackupSessionRecord</code>, then <code>null</code> is
    *         returned.
    */
   BackupDocumentRecord removeDocumentRecord(String name)
   {
      try
      {
         // Removal tries the server-only map first, so if a name exists in both maps, only the
         // server entry is removed. The modification time is updated even when nothing is removed.
         BackupDocumentRecord rec =  (BackupDocumentRecord)_serverDocumentRecords.remove(name);
         if(rec != null) return rec;  
         return (BackupDocumentRecord)_sharedDocumentRecords.remove(name);
      }
      finally
      {
         _lastModified = new Date();
      }
   }
   
   /**
    * This sets or resets the originating <code>Application</code> of this
    * backup session record.
    * 
    * @param app The new, originating <code>Application</code> of this backup
    *            session record.
    */
   void setOriginApplication(Application app)
   {
      _originApp = app;
      _lastModified = new Date();
   }
   
   /**
    * This sets or resets the <code>Subscriber</code> for Document Eventss
    * of the associated <code>BackupSession</code>.
    * 
    * @param subscriber The <code>Subscriber</code> for Document Events on
    *                   a per session basis.
    */
   void setDocumentEventSubscriber(Subscriber subscriber)
   {
      // The subscribers exist only in memory. They are neither serialized nor restored by fromXml,
      // and changing them does not touch the last-modified time.
      _documentEventSubscriber = subscriber;
   }
   
   /**
    * This sets or resets the <code>Subscriber</code> for Session Attribute
    * Events of the associated <code>BackupSession</code>.
    * 
    * @param subscriber The <code>Subscriber</code> for Session Attribute
    *                   Events of a particular session.
    */
   void setSessionAttributeEventSubscriber(Subscriber subscriber)
   {
      _sessionAttributeEventSubscriber = subscriber;
   }
   
   /**
    * This returns the <code>Subscriber</code> for Document Events associated
    * with the backup session of this backup session record.
    * 
    * @return The <code>Subscriber</code> for Document Events associated
    *         with the backup session.
    */
   Subscriber getDocumentEventSubscriber()
   {
      return _documentEventSubscriber;
   }
   
   /**
    * This returns the <code>Subscriber</code> for Session Attribute Events
    * associated with the backup session of this backup session record.
    * 
    * @return The <code>Subscriber</code> for Session Attribute Events
    *         associated with the backup session.
    */
   Subscriber getSessionAttributeEventSubscriber()
   {
      return _sessionAttributeEventSubscriber;
   }
   
   /**
    * This resets event ids for all documents and session attributes
    * served by the backup session that the <code>BackupSessionRecord</code>
    * aligns with.
    */
   void resetAllEventIds()
   {
      // Each document's event id is set back to -1, the same "none recorded" value that
      // getAttributeEventId returns. The last-modified time is not changed.
      synchronized(_serverDocumentRecords)
      {
         Iterator iter = _serverDocumentRecords.values().iterator();
         while(iter.hasNext())
         {
            BackupDocumentRecord rec = (BackupDocumentRecord)iter.next();
            rec.setEventId(-1);
         }
      }
      
      synchronized(_sharedDocumentRecords)
      {  
         Iterator iter = _sharedDocumentRecords.values().iterator();
         while(iter.hasNext())
         {
            BackupDocumentRecord rec = (BackupDocumentRecord)iter.next();
            rec.setEventId(-1);
         }
      }
      
      synchronized(_attributeEventIdMap)
      {
         _attributeEventIdMap.clear();
      }
   }
}
