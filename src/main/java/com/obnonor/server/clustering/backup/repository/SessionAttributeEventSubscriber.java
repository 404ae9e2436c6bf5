/*
 * Applies replicated session attribute changes to the backup copy of one session. Each topic ends
 * with a base64-encoded attribute name, an event type and an event id. onMessage decodes these,
 * and applyAttributeEvent compares the id with the per-attribute id kept in the
 * BackupSessionRecord. Events next in sequence and resends are written to the ServerSession by
 * doApplyEvent; anything else asks the BackupSynchronizationManager to resend that attribute.
 */
package com.obnonor.server.clustering.backup.repository;

import com.obnonor.server.clustering.backup.sync.BackupSynchronizationManager;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.Subscriber;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.SessionConstants;
import com.obnonor.server.util.EncodingConstants;
import com.obnonor.server.util.Token;
import com.obnonor.util.Base64;
import com.obnonor.util.ResourceDictionary;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class SessionAttributeEventSubscriber implements Subscriber, SessionConstants, EncodingConstants {

    private static final String EVENT_OUT_OF_SEQUENCE = "eventOutOfSequence";

    /**
     * Cached service lookups, shared by all instances and filled on first use by the getters
     * below.
     */
    private static BackupRepositoryManagerImpl    s_repositoryManager = null;
    private static BackupSynchronizationManager   s_syncManager       = null;

    private static BackupRepositoryManagerImpl getBackupRepositoryManagerImpl() {
        if(s_repositoryManager == null) {
            s_repositoryManager = (BackupRepositoryManagerImpl)ServiceManager.getServiceByInterface(
            backupRepositoryManagerClass  != null ? backupRepositoryManagerClass  : (backupRepositoryManagerClass=classForName("com.obnonor.server.clustering.backup.repository.BackupRepositoryManager")));
        }

        return s_repositoryManager;
    }

    private static BackupSynchronizationManager getBackupSynchronizationManager() {
        if(s_syncManager == null) {
            s_syncManager = (BackupSynchronizationManager)ServiceManager.getServiceByInterface(
            backupSynchronizationManagerClass  != null ? backupSynchronizationManagerClass  : (backupSynchronizationManagerClass=classForName("com.obnonor.server.clustering.backup.sync.BackupSynchronizationManager")));
        }
        return s_syncManager;
    }

    private String _sessionId = null;
    private Topic  _topic = null;

    public SessionAttributeEventSubscriber(String sessionId){
        _sessionId = sessionId;
        // The wildcard covers every attribute; each message topic ends with the encoded name,
        // event type and event id, for example parts ending in an encoded name, "attr-set" and
        // "12".
        _topic = new Topic("sn.attr.evt."+_sessionId+"."+"**");
    }

    public Topic[] getTopics() {
        return new Topic[] {_topic};
    }

    /**
     * The last three topic parts are read by position, so topics with fewer parts than that fail
     * with an index exception. Decoding errors are IOExceptions and are only logged.
     */
    public void onMessage(Message msg) {

        Token tok = s_perfMeter.start("SessionAttributeEventSubscriber.onMessage()");
        try {
            List   topicParts = msg.getTopic().getParts();
            String encodedAttributeName = (String)topicParts.get(topicParts.size()-3);
            String attributeName = decodeAttributeName(encodedAttributeName);
            String eventType   = (String)topicParts.get(topicParts.size()-2);

            long eventId = Long.parseLong((String)topicParts.get(topicParts.size()-1));
            Object attributeValue = msg.getContent();
            applyAttributeEvent(attributeName, attributeValue, eventType, eventId);

        }
        catch (ClassNotFoundException e) {
            s_log.exception(e);
        }
        catch (IOException e) {
            s_log.exception(e);
        }
        finally {
            s_perfMeter.stop(tok);
        }
    }

    public String getSessionId() {
        return _sessionId;
    }


    /**
     * Unlike DOM events, stale ids are not ignored. With a stored id of 4, "attr-set" 5 is
     * applied, while 4 or 7 both trigger a resend request. An "attr-resend" is applied whatever
     * its id, and its id replaces the stored one.
     */
    private void applyAttributeEvent(String attributeName, Object attributeValue, String eventType, long eventId){
        BackupSessionRecord sessionRec = getBackupRepositoryManagerImpl().getBackupSessionRecord(_sessionId);
        // Backup session or backup attribute can be null
        // eventId must be equal to attribute event id+1 for the event to be applied, unless it is a resend
        if(sessionRec != null){
            long backupEventId = sessionRec.getAttributeEventId(attributeName);
            if(eventId == backupEventId+1){

                Token tok = s_perfMeter.start("expectedAttributeEvent()");
                //1: AttributeEvent: expected event
                doApplyEvent(sessionRec, attributeName, attributeValue, eventType, eventId);
                s_perfMeter.stop(tok);

            }else{

                if (eventType.equals("attr-resend")) {
                    //A resent event is applied even when it is out of sequence
                    
                    Token tok = s_perfMeter.start("resentAttributeEvent()");
                    doApplyEvent(sessionRec, attributeName, attributeValue, eventType, eventId);
                    s_perfMeter.stop(tok);
                    
                  
                } else {
                    Token tok = s_perfMeter.start("outOfOrderAttributeEvent()");

                    if(s_log.isDebug()){
                        s_log.debug(ResourceDictionary.getMessage(EVENT_OUT_OF_SEQUENCE, 
                                   (sessionAttributeEventSubscriberClass  != null ? sessionAttributeEventSubscriberClass  : (sessionAttributeEventSubscriberClass=classForName("com.obnonor.server.clustering.backup.repository.SessionAttributeEventSubscriber"))),
                                    new String[] { eventType, String.valueOf(eventId), String.valueOf(backupEventId) }));
                    }

                    //1: AttributeEvent: Event out of sequence
                    getBackupSynchronizationManager().requestSessionAttributeResend(_sessionId, attributeName);
                    s_perfMeter.stop(tok);
                }
            }

        }else{ //No Backup Session
            // No backup session, so the event is dropped and no resend is requested.
            s_perfMeter.stop(s_perfMeter.start("applyAttributeEvent(no-backup-session)"));
        }
    }
  
    /**
     * "attr-set" stores the value and its event id, and "attr-removed" drops both. "attr-resend"
     * with a null value is treated as a removal. Any other type changes nothing.
     */
    private void doApplyEvent(BackupSessionRecord sessionRec, String attributeName, Object attributeValue, String eventType, long eventId) {

        Token tok = s_perfMeter.start("SessionAttributeEventSubscriber.doApplyEvent()");
        try {
            ServerSession session = sessionRec.getSession();

            if(eventType.equals("attr-set")){
                s_perfMeter.stop(s_perfMeter.start("SessionAttributeEventSubscriber.attributeSet()"));
                session.setAttribute(attributeName, attributeValue);
                sessionRec.setAttributeEventId(attributeName, eventId);

            }else if(eventType.equals("attr-removed")){

                s_perfMeter.stop(s_perfMeter.start("SessionAttributeEventSubscriber.attributeRemoved()"));
                session.removeAttribute(attributeName);
                sessionRec.removeAttributeEventId(attributeName);
            } else if (eventType.equals("attr-resend")) {
                s_perfMeter.stop(s_perfMeter.start("SessionAttributeEventSubscriber.attributeResent()"));
                if (attributeValue != null) {
                    session.setAttribute(attributeName, attributeValue);
                    sessionRec.setAttributeEventId(attributeName, eventId);
                } else {
                    session.removeAttribute(attributeName);
                    sessionRec.removeAttributeEventId(attributeName);                    
                }                
                // Only resends clear the waiting-list entry, which tells the sync manager the
                // requested attribute has arrived.
                getBackupSynchronizationManager().removeAttributeFromWaitingList(_sessionId, attributeName);
            }
        }
        finally {
            s_perfMeter.stop(tok);
        }

    }

    /**
     * The encoded name is taken as UTF-8 bytes and base64-decoded. The decoded bytes become a
     * String in the platform default charset.
     */
    private String decodeAttributeName(String encodedName)
        throws UnsupportedEncodingException {

        Token tok = s_perfMeter.start("decodeAttributeName()");
        try {
          String attributeName = new String(Base64.decode(encodedName.getBytes("UTF-8")));

          return attributeName;
        }
        finally {
          s_perfMeter.stop(tok);
        }

    }
    static Class backupRepositoryManagerClass;
    static Class backupSynchronizationManagerClass;
    static Class sessionAttributeEventSubscriberClass;
    /**
     * Resolves a class by name into the static fields above; ClassNotFoundException becomes
     * NoClassDefFoundError.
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
