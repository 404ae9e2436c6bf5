/*
 * Broadcasts session lifecycle events to this application on every server in the cluster. The
 * creation, invalidation and failover callbacks each send to their own topic through
 * dispatchEvent. That method numbers events with a per-session counter from NamedEventIdProvider
 * and wraps the session id and number in a SessionEventMessage XML payload. Invalidation also
 * clears the provider's counters for the session after its event is sent.
 */
package com.obnonor.server.session.events;

import com.obnonor.server.clustering.util.NamedEventIdProvider;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.Dispatcher;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.messaging.MessagingFactory;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.session.InitialSessionConfig;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.SessionConstants;
import com.obnonor.util.ResourceDictionary;

public class SessionEventDispatcher 
    implements ServerSessionListener, SessionConstants {

    private static final String DISPATCH_FAILURE = "dispatchFailure";

    private Dispatcher _dispatcher = null; 


    
    /**
     * Each instance holds its own dispatcher from the "SessionEvents" factory.
     */
    public SessionEventDispatcher() {
        MessagingFactory factory = 
            MessagingFactory.getFactory("SessionEvents");
        _dispatcher = factory.getDispatcher();
    }

    public void onSessionCreation(ServerSession session, 
                                  InitialSessionConfig config) {
        
        s_perfMeter.stop(s_perfMeter.start("SessionEventDispatcher.onSessionCreation()"));
        dispatchEvent(session, SESSION_CREATED_TOPIC);
    }

    public void onSessionInvalidation(ServerSession session) {
        s_perfMeter.stop(s_perfMeter.start("SessionEventDispatcher.onSessionInvalidation()"));
        dispatchEvent(session, SESSION_INVALIDATED_TOPIC);
        // Runs after dispatch, so the invalidation event still gets its id; the prefix is the
        // session id, which also starts every attribute event name built by
        // SessionAttributeEventDispatcher.
        NamedEventIdProvider.removeNamesWithPrefix(session.getSessionId());
    }

    public void onSessionFailover(ServerSession session) {
        s_perfMeter.stop(s_perfMeter.start("SessionEventDispatcher.onSessionFailover()"));
        dispatchEvent(session, SESSION_FAILOVER_TOPIC);
    }

    private void dispatchEvent(ServerSession session, Topic topic) {
        String sessionId = session.getSessionId();
        try {
            // The counter is keyed by the bare session id, e.g. "s1", which keeps it apart from
            // the "s1,key" names used for attributes.
            long eventId = NamedEventIdProvider.getNextId(sessionId);
            SessionEventMessage eventMsg = 
                new SessionEventMessage(sessionId, eventId);
            Message msg = new Message(Application.THIS_APPLICATION_ON_ALL_SERVERS_IN_CLUSTER,
                                      topic, eventMsg.toXml());
            _dispatcher.dispatch(msg);
            // The timing mark is recorded only after a successful dispatch.
            s_perfMeter.stop(s_perfMeter.start("SessionEventDispatcher.dispatchEvent()"));
        } catch (MessageDispatchException e) {
            // A failed dispatch is logged with the session id and topic name and then swallowed,
            // so the session operation carries on.
            s_log.exception(ResourceDictionary.getMessage(DISPATCH_FAILURE, 
                                                          sessionEventDispatcherClass == null ? (sessionEventDispatcherClass = loadClass("com.obnonor.server.session.events.SessionEventDispatcher")) : sessionEventDispatcherClass,
                                                          new String[] {sessionId, topic.getTopicName()}), e);
        }
        catch(RuntimeException e) {
            s_log.exception(ResourceDictionary.getMessage(DISPATCH_FAILURE, 
                                                          sessionEventDispatcherClass == null ? (sessionEventDispatcherClass = loadClass("com.obnonor.server.session.events.SessionEventDispatcher")) : sessionEventDispatcherClass,
                                                          new String[] {sessionId, topic.getTopicName()}), e);
            // Runtime failures are logged the same way but rethrown to the caller.
            throw e;
        }
    }

    static Class sessionEventDispatcherClass;
    
    static Class loadClass(String className) {
      try {
        return Class.forName(className);
      } catch(ClassNotFoundException e) {
        
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
}
