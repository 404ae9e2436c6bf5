/*
 * Applies document events from other cluster nodes to the backup copy of one session. onMessage
 * drops messages from the local application and routes by topic. Document events
 * ("registered"/"unregistered") add or remove BackupDocumentRecords in the session's
 * BackupSessionRecord. DOM events carry an xupdate string that is applied only when its event id
 * is exactly one past the document record's stored id. Gaps, missing document records and parse or
 * deserialization failures make the BackupSynchronizationManagerImpl resend the whole document.
 * Both managers are looked up once through ServiceManager and cached in static fields shared by
 * all instances.
 */
package com.obnonor.server.clustering.backup.repository;

import com.obnonor.server.clustering.backup.sync.BackupSynchronizationManagerImpl;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.Subscriber;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.util.Token;
import com.obnonor.server.xml.events.DocumentConstants;
import com.obnonor.server.xml.events.DocumentEventMessage;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.ExtendedParser;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.IOException;
import java.util.List;

public class DocumentEventSubscriber implements Subscriber, DocumentConstants {

  /**
   * Message keys passed to ResourceDictionary.getMessage when an event type or document location
   * is not recognised.
   */
  private static final String UNKNOWN_EVENT_TOPIC      = "unknownEventTopic";
  private static final String UNKNOWN_DOCUMENT_LOCATION = "unknownDocumentLocation";
  
  /**
   * Null until the first getter call, then reused by every instance of this subscriber.
   */
  private static BackupRepositoryManagerImpl  s_repositoryManager = null;
  private static BackupSynchronizationManagerImpl s_syncManager = null;

  /**
   * Looks up the service registered under the BackupSynchronizationManager interface and casts it
   * to the Impl class, so a different implementation would fail here with ClassCastException.
   */
  private static BackupSynchronizationManagerImpl getBackupSynchronizationManagerImpl() {
    if(s_syncManager == null) {
      s_syncManager = (BackupSynchronizationManagerImpl)ServiceManager.getServiceByInterface(
        backupSynchronizationManagerClass  != null ? backupSynchronizationManagerClass  : (backupSynchronizationManagerClass=classForName("com.obnonor.server.clustering.backup.sync.BackupSynchronizationManager")));
    }
    return s_syncManager;
  }
  
  /**
   * Same lazy lookup as above, for the service registered under the BackupRepositoryManager
   * interface.
   */
  private static BackupRepositoryManagerImpl getBackupRepositoryManagerImpl() {
    if(s_repositoryManager == null) {
      s_repositoryManager = (BackupRepositoryManagerImpl)ServiceManager.getServiceByInterface(
        backupRepositoryManagerClass  != null ? backupRepositoryManagerClass  : (backupRepositoryManagerClass=classForName("com.obnonor.server.clustering.backup.repository.BackupRepositoryManager")));
    }
    return s_repositoryManager;
  }
  
  private String _sessionId          = null;
  private Topic  _documentEventsTopic = null;
  private Topic  _domEventsTopic     = null;

  /**
   * One subscriber serves one session; both topics embed the session id, so messages for other
   * sessions never reach it.
   */
  public DocumentEventSubscriber(String sessionId){
    _sessionId = sessionId;

    _documentEventsTopic = new Topic("document.evt."+sessionId);
    // The trailing wildcard lets one subscription cover every document and event id;
    // handleDomEvent reads the document name and event id back from the last two topic parts.
    _domEventsTopic     = new Topic("dom.evt."+sessionId+"."+"**");
  }
  
  public Topic[] getTopics() {
    return new Topic[] {_documentEventsTopic, _domEventsTopic};
  }

  /**
   * Only the "dom.evt" prefix is tested, so every other topic this subscriber receives is treated
   * as a document event. Checked exceptions from the handlers are logged and swallowed here, and
   * the perf token is stopped on every path.
   */
  public void onMessage(Message msg) {
    Token tok = s_perfMeter.start("DocumentEventSubscriber.onMessage()");
    try {    	
    	//Messages from the local application should be ignored.
        Application sourceApp = msg.getSourceApplication();
        if (sourceApp.equals(Application.LOCAL_APPLICATION)) {
          return;
        }

        String topic = msg.getTopic().getTopicName(); 
        if ( topic.startsWith("dom.evt") ) {
          handleDomEvent(msg);
        } else {        	
          handleDocumentEvent(msg);
        }
    }
    catch (ClassNotFoundException e) {
      s_log.exception(e);
    }
    catch (IOException e) {
      s_log.exception(e);
    }
    catch (ParserException e) {
      s_log.exception(e);
    }
    finally {
      s_perfMeter.stop(tok);
    }
  }

  public String getSessionId() {
    return _sessionId;
  }
  
  // ================================ Private stuff ================================

  private void handleDocumentEvent(Message msg) 
    throws ParserException, ClassNotFoundException, IOException {

        // Exceptions propagate to onMessage, but the finally block still runs first.
        Token tok = s_perfMeter.start("DocumentEventSubscriber.handleDocumentEvent()");
        DocumentEventMessage eventMsg = null;
        try {           
            String xmlContent = (String)msg.getContent();
            // The message content must be the event's XML string; the event type, session id,
            // document name and location are all read from it.
            eventMsg = new DocumentEventMessage(xmlContent);
            String eventType = eventMsg.getEventType();
            if ( eventType.equals("registered")) {
                registerDocumentOnBackup(eventMsg);           
            } else if ( eventType.equals("unregistered") ) {
                unregisterDocumentOnBackup(eventMsg);
            } else {
                s_log.error(ResourceDictionary.getMessage(UNKNOWN_EVENT_TOPIC, 
                            (documentEventSubscriberClass  != null ? documentEventSubscriberClass  : (documentEventSubscriberClass=classForName("com.obnonor.server.clustering.backup.repository.DocumentEventSubscriber"))),
                            msg.getTopic().getTopicName()));
            }
            
        } finally {
            //Regardless of unregister, register or some unknown event, the document name should be removed from the resend queue, if it is there
            if (eventMsg != null) {
                // If building the DocumentEventMessage throws, eventMsg stays null, so the waiting
                // list is left untouched and the exception goes on to onMessage.
                getBackupSynchronizationManagerImpl().removeDocumentNameFromWaitingList(eventMsg.getSessionId(), eventMsg.getDocumentName());       
            }
            s_perfMeter.stop(tok);
        }
  }
  
  /**
   * Every failure path ends in a document resend rather than a partial apply, because the stored
   * event id only advances after a successful parse.
   */
  private void handleDomEvent(Message msg) {
	  Token tok = s_perfMeter.start("handleDomEvent()");
	  List topicParts = msg.getTopic().getParts();
	  // Read before the try block so that the catch blocks can name the document in their resend
	  // request.
	  String documentName = (String)topicParts.get(topicParts.size()-2);
    try {
      long   eventId = Long.parseLong((String)topicParts.get(topicParts.size()-1));
      String xupdate = (String)msg.getContent();

      // Uses this subscriber's own session id, not one carried in the message. Without a backup
      // session the event is dropped and no resend is requested.
      BackupSessionRecord sessionRec = getBackupRepositoryManagerImpl().getBackupSessionRecord(_sessionId);
      if (sessionRec == null) {
        s_perfMeter.stop(s_perfMeter.start("handleDomEvent(NoBackupSession)"));
        return;
      }
      BackupDocumentRecord documentRec = null;
      if (documentName.equals("nxml")) {
    	s_perfMeter.stop(s_perfMeter.start("handleDomEvent(UI)"));
      }
      documentRec = sessionRec.getDocumentRecord(documentName);
      //Note: In some cases the backup will not have a valid session record, document record, or the latest event id, the resend listener must be informed of this.
      
      if (documentRec == null) {
        // If the document doesnt exist, then the record is null, and essentially this means that
        // This backup doesn't have a valid document record.
        s_perfMeter.stop(s_perfMeter.start("handleDomEvent(NoBackupDocument)"));
        // The DOM event cannot be applied without a base document, so the whole document is
        // requested again.
        getBackupSynchronizationManagerImpl().requestDocumentResend(_sessionId, documentName);
        
        return;
      }
      // The register document event and the actual DOM events (for that registered
      // document) arrive on different topics, and they may not arrive in the expected sequence.
      long backedEventId = documentRec.getEventId();
      // Worked example with a stored id of 7: event 8 is applied and the record becomes 8; event 7
      // or 5 is already reflected and is ignored; event 10 means 8 and 9 are missing, so a resend
      // is requested.
      if (eventId == backedEventId + 1) {
        handleExpectedDomEvent(sessionRec, documentRec, xupdate, eventId);	      
      } else if (eventId <= backedEventId) {
        s_perfMeter.stop(s_perfMeter.start("ignoredDomEvent( eventId <= backupId )"));
      } else {
        // The event is (multiple) ahead of backup.  For this document, the backup currently needs
        // to be caught up before this can be applied.
    	  s_perfMeter.stop(s_perfMeter.start("outOfOrderDomEvent( eventId > backupId)"));
    	  getBackupSynchronizationManagerImpl().requestDocumentResend(_sessionId, documentName);
      }

    } catch (ClassNotFoundException e) {
        // The record's event id was not advanced, so the backup copy may now lag; a full resend
        // brings it back in step.
        s_log.exception(e);
        getBackupSynchronizationManagerImpl().requestDocumentResend(_sessionId, documentName);
    }
    catch (IOException e) {
      s_log.exception(e);
      getBackupSynchronizationManagerImpl().requestDocumentResend(_sessionId, documentName);
    }
    catch (ParserException e) {
      s_log.exception(e);
      getBackupSynchronizationManagerImpl().requestDocumentResend(_sessionId, documentName);
    }
    finally {
      s_perfMeter.stop(tok);
    }
  }

  /**
   * The new record takes its event id from the registration message, so later DOM events are
   * sequenced from that id. The location chooses the server or shared collection; an unknown
   * location is logged and the record is not stored. Returns true on every path.
   */
  private boolean registerDocumentOnBackup(DocumentEventMessage eventMsg) {
    Token tok = s_perfMeter.start("registerDocumentOnBackup()");

    try {
      String sessionId    = eventMsg.getSessionId();
      String documentName = eventMsg.getDocumentName();

      BackupSessionRecord sessionRec = getBackupRepositoryManagerImpl().getBackupSessionRecord(sessionId);
      // No backup session for this id, so there is nowhere to register the document.
      if (sessionRec == null) {
        s_perfMeter.stop(s_perfMeter.start("registerDocumentOnBackup(no-backup-session)"));
        return true;
      }

      BackupDocumentRecord documentRec = new BackupDocumentRecord(eventMsg.getDocument(),
                                                                   eventMsg.getDocumentName(),
                                                                   eventMsg.getSessionId(),
                                                                   eventMsg.getEventId());

      String documentLocation = eventMsg.getDocumentLocation();
      if (documentLocation.equals(DocumentLocation.SERVER.getLocation())) {
        sessionRec.addServerDocumentRecord(documentRec);
      } else if (documentLocation.equals(DocumentLocation.CLIENT_AND_SERVER_SHARED.getLocation())) {
        sessionRec.addSharedDocumentRecord(documentRec);
      } else {
        s_log.error(ResourceDictionary.getMessage(UNKNOWN_DOCUMENT_LOCATION, 
                    (documentEventSubscriberClass  != null ? documentEventSubscriberClass  : (documentEventSubscriberClass=classForName("com.obnonor.server.clustering.backup.repository.DocumentEventSubscriber"))),
                    new String[] { sessionId, documentName, documentLocation }));
      }

      return true;
    } finally {
      s_perfMeter.stop(tok);
    }
  }

  /**
   * After removal, later DOM events for this name find no document record, and handleDomEvent then
   * requests a resend.
   */
  private boolean unregisterDocumentOnBackup(DocumentEventMessage eventMsg) {
    Token tok = s_perfMeter.start("unregisterDocumentOnBackup()");

    try {
      String sessionId    = eventMsg.getSessionId();
      String documentName = eventMsg.getDocumentName();

      BackupSessionRecord sessionRec = getBackupRepositoryManagerImpl().getBackupSessionRecord(sessionId);
      if (sessionRec == null) {
          s_perfMeter.stop(s_perfMeter.start("unregisterDocumentOnBackup(no-backup-session)"));
          return true;
      }

      sessionRec.removeDocumentRecord(documentName);

      return true;
    } finally {
      s_perfMeter.stop(tok);
    }
  }
  
  /**
   * Passes the xupdate string and the session's DocumentRegistry to the parser. The event id is
   * recorded only after parseXmlWithProcessing returns. A ParserException therefore leaves the id
   * unchanged, and the caller's catch then requests a resend.
   */
  private void handleExpectedDomEvent(BackupSessionRecord backupSessionRec, 
                                      BackupDocumentRecord backupDocumentRec, 
                                      String xupdate, long eventId)
    throws ParserException {

    Token tok = s_perfMeter.start("handleExpectedDomEvent()");
    try {
      DocumentRegistry docRegistry = backupSessionRec.getSession().getDocumentRegistry();
      ExtendedParser parser = (ExtendedParser)ParserFactory.getParser();
      parser.parseXmlWithProcessing(xupdate, docRegistry);
      //This is the place wherein the last event id on the backup is updated.
      backupDocumentRec.setEventId(eventId);            	  
    } finally {
      s_perfMeter.stop(tok);
    }
  }
    /**
     * Class objects resolved once by classForName and cached here; they stay null until first
     * needed.
     */
    static Class backupSynchronizationManagerClass;
    static Class backupRepositoryManagerClass;
    static Class documentEventSubscriberClass;
    /**
     * Resolves a class by name. It turns ClassNotFoundException into NoClassDefFoundError, an
     * Error, so callers need no checked-exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    

}
