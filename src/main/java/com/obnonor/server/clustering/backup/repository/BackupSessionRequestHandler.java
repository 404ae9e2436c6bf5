package com.obnonor.server.clustering.backup.repository;

import com.obnonor.server.clustering.backup.BackupConstants;
import com.obnonor.server.clustering.backup.assignment.SessionMessage;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.Destination;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.RequestHandler;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.ServerSessionImpl;
import com.obnonor.server.util.EmptyObjectIterator;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.SingleObjectIterator;
import com.obnonor.server.util.Token;
import com.obnonor.server.xml.BasicDocumentRegistry;
import com.obnonor.server.xml.events.DocumentEventMessage;
import com.obnonor.util.Log;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.ParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * An instance of this class is a request handler which is reponsible for
 * handling all requests with backup session content from corresponding
 * master servers on the named topics defined in
 * <code>BackupConstants.SESSION_BACKUP_TOPIC_WILDCARD</code>. In particular,
 * upon receiving such a session backup request, this request handler derives
 * a <code>BackupSessionRecord</code> instance bearing the same session id
 * as the backup session and saves the record in the session backup repository.
 * <p/>
 * <b>NOTE</b>: This class is not expected to be used by application writers.
 * It is used internally by the framework.
 */
public class BackupSessionRequestHandler implements RequestHandler, BackupConstants
{
   private static BackupRepositoryManagerImpl s_repositoryManager = null;
   private Log _log = null;
   private PerformanceMeter _perfMeter = null;

   /**
    * This is lazy, unsynchronized initialization. Concurrent callers may each look up the service,
    * which only costs a redundant lookup as long as the service manager returns the same instance.
    */
   private static BackupRepositoryManagerImpl getBackupRepositoryManager()
   {
      if (s_repositoryManager == null)
      {
         // The interface class is resolved once and cached in a static field. classForName turns a
         // missing class into a NoClassDefFoundError.
         s_repositoryManager = (BackupRepositoryManagerImpl) com.obnonor.server.services.ServiceManager
               .getServiceByInterface(backupRepositoryManagerClass == null ? (backupRepositoryManagerClass = classForName("com.obnonor.server.clustering.backup.repository.BackupRepositoryManager"))
                                                                          : backupRepositoryManagerClass);
      }
      return s_repositoryManager;
   }

   /**
    * Construct with arguments for logging mechanism and performance meter.
    */
   BackupSessionRequestHandler(PerformanceMeter perfMeter, Log log)
   {
      _perfMeter = perfMeter;
      _log = log;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.obnonor.server.messaging.RequestHandler#getTopics()
    */
   public Topic[] getTopics()
   {
      return new Topic[]
      { SESSION_BACKUP_TOPIC_WILDCARD };
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.obnonor.server.messaging.RequestHandler#onRequest(com.obnonor.server.messaging.Message)
    */
   public Iterator onRequest(Message msg)
   {
      Token tok = _perfMeter.start("BackupSessionRequestHandler.onRequest()");

      try
      {
         //Requests sent by the local application itself are ignored.
         if (msg.getSourceApplication().equals(Application.LOCAL_APPLICATION))
         {
            // An empty iterator means no reply is sent for messages that this server published
            // itself.
            return new EmptyObjectIterator();
         }

         Topic topic = msg.getTopic();

         //This request handler handles only requests to local server.
         //Extract intended recipient of this request
         String sessionId = (String) topic.getParts().get(1);

         Application intendedBackupApp = extractIntendedBackupAddr(topic);
         //Check if the request is indeed for local repository. If it is for
         //something else, drop any local backup record of the session.
         if (!Application.LOCAL_APPLICATION
               .equals(intendedBackupApp))
         {
            // The backup moved to another server, so any stale local copy of this session is
            // discarded.
            getBackupRepositoryManager().removeBackupSessionRecord(sessionId);
            return new EmptyObjectIterator();
         }
         
         String xmlContent = (String) msg.getContent();

         //Makes a SessionMessage (in Java builtin objects) from given
         //xml content.
         BackupSessionRecord sessionRec = convertToBackupSessionRecord(new SessionMessage(
               xmlContent));

         //Save backup session record to local repository
         BackupRepositoryManagerImpl backupManager = getBackupRepositoryManager();
         // The record's key comes from the session carried in the message, not from the session id
         // in the topic.
         backupManager.addBackupSessionRecord(sessionRec);

         //Return status
         return new SingleObjectIterator(new Message(Boolean.TRUE));
      }
      catch (ClassNotFoundException e)
      {
         _log.exception(e);
         // Failures are reported back as a message carrying the exception, instead of being thrown
         // to the messaging layer. Unchecked exceptions still propagate.
         return new SingleObjectIterator(new Message(e));
      }
      catch (IOException e)
      {
         _log.exception(e);
         return new SingleObjectIterator(new Message(e));
      }
      catch (ParserException e)
      {
         _log.exception(e);
         return new SingleObjectIterator(new Message(e));
      }
      finally
      {
         _perfMeter.stop(tok);
      }
   }

   /**
    * Constructs a BackupSessionRecord based on given SessionMessage.
    */
   private BackupSessionRecord convertToBackupSessionRecord(SessionMessage sessionMsg)
         throws ParserException
   {
      Token tok = _perfMeter.start("convertToBackupSessionRecord()");
      try
      {
         ServerSessionImpl session = new ServerSessionImpl(sessionMsg.getSessionXml());

         //Constructs a DocumentRegistry for the session
         String sessionId = session.getSessionId();
         BasicDocumentRegistry registry = new BasicDocumentRegistry(sessionId);
         // The registry must be attached before the documents are registered and before the
         // session is handed to BackupSessionRecord, whose add methods register through the
         // session.
         session.setDocumentRegistry(registry);

         //Constructs the actual BackupDocumentRecords from DocumentEventMessages
         Map serverDocumentRecords = convertDocumentMessageSet(sessionMsg
               .getServerDocumentMessages());

         //Registers the server-docs to the session resgistry.
         BackupDocumentRecord rec;
         Iterator iter = serverDocumentRecords.values().iterator();
         while(iter.hasNext())
         {
            rec = (BackupDocumentRecord)iter.next();
            registry.registerDocument(DocumentLocation.SERVER, rec.getDocumentName(), rec.getDocument());
         }
      

         //Constructs the actual BackupDocumentRecords from DocumentEventMessages
         Map sharedDocumentRecords = convertDocumentMessageSet(sessionMsg
               .getSharedDocumentMessages());

         //Registers the shared-docs to the session resgistry.
         iter = sharedDocumentRecords.values().iterator();
         while(iter.hasNext())
         {
            rec = (BackupDocumentRecord)iter.next();
            registry.registerDocument(DocumentLocation.CLIENT_AND_SERVER_SHARED, rec.getDocumentName(), rec.getDocument());
         }
         
         //Constructs a BackupSessionRecord based on above constructed
         //information.
         BackupSessionRecord sessionRec = new BackupSessionRecord(session, sessionMsg.getOriginApplication(),
               serverDocumentRecords, sharedDocumentRecords, sessionMsg.getMaxInactiveInterval());
         
         return sessionRec;
      }
      finally
      {
         _perfMeter.stop(tok);
      }
   }

   private Map convertDocumentMessageSet(Set documentEventMessageSet)
   {
      Map documentRecordMap = new HashMap();
      Iterator iter = documentEventMessageSet.iterator();
      DocumentEventMessage msg = null;
      BackupDocumentRecord rec = null;
      while(iter.hasNext())
      {
         msg = (DocumentEventMessage) iter.next();
         rec = convertDocumentMessage(msg);
         // Messages are keyed by document name, so if a later message has the same name, it
         // replaces the earlier record.
         documentRecordMap.put(rec.getDocumentName(), rec);
      }
      
      return documentRecordMap;
   }

   private BackupDocumentRecord convertDocumentMessage(DocumentEventMessage documentMsg)
   {
      return new BackupDocumentRecord(documentMsg
            .getDocument(), documentMsg.getDocumentName(), documentMsg
            .getSessionId(), documentMsg.getEventId());
   }

   private Application extractIntendedBackupAddr(Topic topic)
   {
      List parts = topic.getParts();
      StringBuffer b = new StringBuffer();
      // The remaining parts are joined with "." and a trailing "." is added. For example, parts
      // ["x","s1","a","b"] give "a.b.". Destination.parseAddress is expected to accept this form.
      for (int i = 2; i < parts.size(); i++)
      {
         b.append((String) parts.get(i)).append(".");
      }

      return (Application) Destination.parseAddress(b.toString());
   }

   static Class backupRepositoryManagerClass;

   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch(ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
