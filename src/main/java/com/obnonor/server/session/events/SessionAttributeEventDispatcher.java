/*
 * Forwards changes to a session's attributes to the node that backs up that session. The listener
 * callbacks attributeSet and attributeRemoved take a per-attribute event id from
 * NamedEventIdProvider and check whether the session is backed up locally. They then hand off to
 * dispatchEvent, which builds a dotted topic from the session id, the Base64-encoded attribute
 * name, the event type and the id, and sends the value through a dispatcher shared by all
 * instances. When sending fails, the attribute goes on the backup synchronization manager's resend
 * list, and the static resendEvent can later send it again under the "attr-resend" type. Both
 * managers are looked up once and cached in static fields.
 */
package com.obnonor.server.session.events;

import com.obnonor.server.clustering.appnode.AppNodeImpl;
import com.obnonor.server.clustering.backup.assignment.BackupAssignmentManager;
import com.obnonor.server.clustering.backup.sync.BackupSynchronizationManager;
import com.obnonor.server.clustering.util.NamedEventIdProvider;
import com.obnonor.server.messaging.Destination;
import com.obnonor.server.messaging.Dispatcher;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.messaging.MessagingFactory;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.SessionConstants;
import com.obnonor.server.util.EncodingConstants;
import com.obnonor.server.util.Token;
import com.obnonor.util.Base64;
import com.obnonor.util.ResourceDictionary;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

public class SessionAttributeEventDispatcher
    implements SessionAttributeListener, SessionConstants, EncodingConstants {

    /**
     * Separator between session id and attribute key in event names; since the session id comes
     * first, every attribute event name starts with its session id.
     */
    private static final String EVENT_ID_PREFIX = ",";
    private static final String NON_SERIALIZABLE_ATTR = "nonserializableAttr";

    /**
     * Same pattern as the instance _topicFormat, used by the static resendEvent, which has no
     * instance format to use.
     */
    private static final MessageFormat RESEND_TOPIC_FORMAT = 
        new MessageFormat("sn.attr.evt.{0}.{1}.{2}.{3}");
    
    /**
     * Shared by every instance and by resendEvent; it is set by the first instance constructed, so
     * resendEvent needs at least one instance to exist before it is called.
     */
    private static Dispatcher s_dispatcher = null;

    /**
     * The session whose id keys every counter name, topic and backup lookup made by the instance
     * methods.
     */
    private ServerSession _session = null;

    /**
     * A per-instance format, so instance methods don't share the static RESEND_TOPIC_FORMAT.
     */
    private final MessageFormat _topicFormat = 
        new MessageFormat("sn.attr.evt.{0}.{1}.{2}.{3}");

    private static BackupSynchronizationManager s_backupSyncManager = null;
    private static BackupAssignmentManager s_backupAssignmentManager = null;

    /**
     * Builds the per-attribute counter name for NamedEventIdProvider, e.g. session "s1" and key
     * "cart" give "s1,cart".
     */
    public static String createSessionAttributeEventName(String sessionId, 
                                                         String attrKey) {
        StringBuffer b = new StringBuffer(sessionId);
        b.append(EVENT_ID_PREFIX).append(attrKey);
        return b.toString();
    }

    /**
     * Sends the attribute's value again to the session's backup node under type "attr-resend",
     * reusing the caller's eventId rather than drawing a new one. Nothing is sent when no backup
     * node is assigned, and a failure puts the attribute back on the resend list so it can be
     * retried again.
     */
    public static void resendEvent(String sessionId, SessionAttributeEvent event,
                                   long eventId) {
        Token tok = s_perfMeter.start("SessionAttributeEventDispatcher.resendEvent()");
        String attributeName = event.getKey();
        try {
            AppNodeImpl backupNode = (AppNodeImpl) 
                getBackupAssignmentManager().getLocalSessionBackupNode(sessionId);
            // Base64 output contains no dots, so a name like "a.b" becomes "YS5i" and cannot add
            // extra segments to the dotted topic.
            String encodedAttributeName = encodeAttributeName(attributeName);
            // eventId is passed as a String so MessageFormat does not group its digits, e.g. 12345
            // stays "12345" rather than "12,345"; session "s1", key "a.b", id 7 give
            // "sn.attr.evt.s1.YS5i.attr-resend.7".
            Topic topic = 
                new Topic(RESEND_TOPIC_FORMAT.format(new String[] {
                            sessionId, 
                            encodedAttributeName, 
                            "attr-resend",
                            String.valueOf(eventId)}));
            
            if(backupNode != null) {
                Message msg = new Message((Destination) backupNode.getApplication(), 
                                          topic, event.getValue());
                Token tok2 = s_perfMeter.start("SessionAttributeEventDispatcher.dispatch()");
                s_dispatcher.dispatch(msg);
                s_perfMeter.stop(tok2);
            }
        } catch (MessageDispatchException e) {
            s_log.exception(e);
            // Queues the attribute for a later resend instead of letting the failure reach the
            // caller.
            getBackupSynchronizationManager().addSessionAttributeToResendList(sessionId, 
                                                                              attributeName);
            
        } catch(IOException e) { 
            // An IOException here comes from encodeAttributeName's UnsupportedEncodingException
            // and gets the same handling as a dispatch failure.
            s_log.exception(e);
            getBackupSynchronizationManager().addSessionAttributeToResendList(sessionId, 
                                                                              attributeName);
        } finally {
            s_perfMeter.stop(tok);
        }
    }

    /**
     * Looks up the service by interface on first use and caches it; synchronized so concurrent
     * first callers share one lookup. A null result is not cached, so the lookup repeats on the
     * next call.
     */
    private static synchronized BackupSynchronizationManager getBackupSynchronizationManager() {
        if(s_backupSyncManager == null) {
            s_backupSyncManager = 
                (BackupSynchronizationManager) 
                ServiceManager.getServiceByInterface(backupSynchronizationManagerClass == null ? (backupSynchronizationManagerClass = loadClass("com.obnonor.server.clustering.backup.sync.BackupSynchronizationManager")) : backupSynchronizationManagerClass);
        }
        return s_backupSyncManager;
    }

    /**
     * Same lazy, synchronized lookup and cache as above, for the manager that supplies a session's
     * backup status and backup node.
     */
    private static synchronized BackupAssignmentManager getBackupAssignmentManager() {
        if(s_backupAssignmentManager == null) {
            s_backupAssignmentManager = 
                (BackupAssignmentManager) 
                ServiceManager.getServiceByInterface(backupAssignmentManagerClass == null ? (backupAssignmentManagerClass = loadClass("com.obnonor.server.clustering.backup.assignment.BackupAssignmentManager")) : backupAssignmentManagerClass);
        }
        return s_backupAssignmentManager;
    }

    /**
     * Encodes the name's UTF-8 bytes as Base64 text; the declared exception can only arise if
     * UTF-8 were unsupported, which every Java platform must support.
     */
    private static String encodeAttributeName(String attributeName) 
        throws UnsupportedEncodingException {
        Token tok = s_perfMeter.start("encodeAttributeName()");
        String encodedAttributeName = null;
        try {
            encodedAttributeName =
                new String(Base64.encode(attributeName.getBytes("UTF-8")),
                           "UTF-8");
            return encodedAttributeName;
                           
        }
        finally {
            s_perfMeter.stop(tok);
        }
    }

    /**
     * Only the first instance takes a dispatcher from the "SessionAttributeEvents" factory, and
     * later instances reuse it; the factory itself is still looked up on every construction.
     */
    public SessionAttributeEventDispatcher(ServerSession session) {
        _session = session;
        MessagingFactory factory = 
            MessagingFactory.getFactory("SessionAttributeEvents");
        if(s_dispatcher == null) {
            s_dispatcher = factory.getDispatcher();
        }
    }
    
    public void attributeSet(SessionAttributeEvent event) {
        
        Token tok = s_perfMeter.start("SessionAttributeEventDispatcher.attributeSet()");
        try {
            String sessionId = _session.getSessionId();
            String eventName = createSessionAttributeEventName(sessionId, event.getKey());
            // The id is drawn before the backup check, so the counter advances even when nothing
            // is sent, and ids keep increasing per attribute.
            long eventId = NamedEventIdProvider.getNextId(eventName);
            if(getBackupAssignmentManager().isLocalSessionBackedUp(sessionId)) {
                
                // Only Serializable values are sent; any other value is logged with the event type
                // and key, and that change never reaches the backup.
                if(event.getValue() instanceof Serializable) {
                    dispatchEvent(event, "attr-set", eventId);
                }
                else {
                
                    s_log.info(ResourceDictionary.getMessage(NON_SERIALIZABLE_ATTR, 
                                                             sessionAttributeEventDispatcherClass == null ? (sessionAttributeEventDispatcherClass = loadClass("com.obnonor.server.session.events.SessionAttributeEventDispatcher")) : sessionAttributeEventDispatcherClass,
                                                             new String[] {"attr-set", event.getKey()}));
                }
            }
            else {
                // A zero-length timing mark that counts calls taking the no-backup path.
                s_perfMeter.stop(s_perfMeter.start("SessionAttributeEventDispatcher.attributeSet(nobackup)"));
            }
        }
        finally {
            s_perfMeter.stop(tok);
        }
    }
    
    public void attributeRemoved(SessionAttributeEvent event) {
        Token tok = s_perfMeter.start("SessionAttributeEventDispatcher.attributeRemoved()");
        try {
            String sessionId = _session.getSessionId();
            String eventName = createSessionAttributeEventName(sessionId, event.getKey());
            // Takes the id for this removal first, then drops the counter name, so the provider
            // keeps no state for an attribute that is gone.
            long eventId = NamedEventIdProvider.getNextId(eventName);
            NamedEventIdProvider.remove(eventName);
            if(getBackupAssignmentManager().isLocalSessionBackedUp(sessionId)) {
                dispatchEvent(event, "attr-removed", eventId);
            }
            else {
                s_perfMeter.stop(s_perfMeter.start("SessionAttributeEventDispatcher.attributeRemoved(nobackup)"));
            }
        }
        finally {
            s_perfMeter.stop(tok);
        }
    }
    
    /**
     * Shared by set and remove: resolves the backup node at send time, builds the topic from
     * session id, encoded key, eventType and eventId, and sends the event value to that node's
     * application. With no backup node it does nothing, and dispatch or encoding failures queue
     * the attribute for resendEvent.
     */
    private void dispatchEvent(SessionAttributeEvent event, String eventType,
                               long eventId) {
        Token tok = s_perfMeter.start("SessionAttributeEventDispatcher.dispatchEvent()");
        String attributeName = event.getKey();
        String sessionId = _session.getSessionId();
        try {
            AppNodeImpl backupNode = (AppNodeImpl) 
                getBackupAssignmentManager().getLocalSessionBackupNode(sessionId);
            if(backupNode != null) {
                String encodedAttributeName = encodeAttributeName(attributeName);
                Topic topic = 
                    new Topic(_topicFormat.format(new String[] {
                                sessionId, 
                                encodedAttributeName, 
                                eventType,
                                String.valueOf(eventId)}));
            
                Message msg = new Message((Destination) backupNode.getApplication(), 
                                          topic, event.getValue());
                Token tok2 = s_perfMeter.start("SessionAttributeEventDispatcher.dispatch()");
                s_dispatcher.dispatch(msg);
                s_perfMeter.stop(tok2);
            }
        }
        
        catch(MessageDispatchException e) {
            s_log.exception(e);
            getBackupSynchronizationManager().addSessionAttributeToResendList(sessionId, 
                                                                              attributeName);
            
        } catch(IOException e) { 
            s_log.exception(e);
            getBackupSynchronizationManager().addSessionAttributeToResendList(sessionId, 
                                                                              attributeName);
        } finally {
            s_perfMeter.stop(tok);
        }
    }

    static Class backupSynchronizationManagerClass;
    static Class backupAssignmentManagerClass;
    static Class sessionAttributeEventDispatcherClass;

    /**
     * Resolves a class by name for the lazily filled class fields, turning ClassNotFoundException
     * into NoClassDefFoundError.
     */
    static Class loadClass(String className) {
      try {
        return Class.forName(className);
      } catch(ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
}
