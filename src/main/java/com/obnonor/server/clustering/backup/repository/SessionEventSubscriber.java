/*
 * Listens for session events that other AppNodes broadcast and keeps this node's backup repository
 * and local sessions consistent with them. onMessage drops messages from the local application and
 * then routes each message by topic prefix. Created events are only logged. Invalidation events
 * remove the backup record unless a cluster-wide RPC finds the session still live somewhere.
 * Failover events make the sender the record's origin and invalidate any local copy of the
 * session. The manager services are looked up lazily from ServiceManager and cached in static
 * fields that all instances share.
 */
package com.obnonor.server.clustering.backup.repository;

import com.obnonor.server.clustering.appnode.AppNodeManager;
import com.obnonor.server.clustering.util.RpcExecutor;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.MultipleResponseHandler;
import com.obnonor.server.messaging.RequestTimedOutException;
import com.obnonor.server.messaging.Subscriber;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.ServerSessionImpl;
import com.obnonor.server.session.SessionConstants;
import com.obnonor.server.session.SessionManager;
import com.obnonor.server.session.events.SessionEventMessage;
import com.obnonor.server.util.MethodCallChain;
import com.obnonor.server.util.MethodCallException;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.ParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles server session lifecycle events.  Handlers for the various
 * event messages are implemented here and messages are routed to those
 * handlers by matching prefixes of the topic names.
 */
public class SessionEventSubscriber implements Subscriber, SessionConstants {

    /**
     * The topic name is matched against these with startsWith, so any topic beginning with one of
     * them goes to its handler. None of the three is a prefix of another, so the order of the
     * tests in onMessage does not change the result.
     */
    private static final String  SESSION_CREATED_TOPIC_PREFIX = "sn.evt.created";
    private static final String  SESSION_INVALIDATED_TOPIC_PREFIX = "sn.evt.invalidated";
    private static final String  SESSION_FAILOVER_TOPIC_PREFIX = "sn.evt.failover";

    /**
     * Keys for ResourceDictionary.getMessage, which looks each one up against this class to build
     * log text.
     */
    private static final String NULL_BACKUP_SESSION_REC = "nullBackupSessionRec";
    private static final String UNKNOWN_EVENT = "unknownEvent";
    private static final String SESSION_CREATED_EVENT = "sessionCreated";
    private static final String SESSION_INVALIDATED_EVENT = "sessionInvalidated";
    private static final String SESSION_FAILOVER_EVENT = "sessionFailover";
    private static final String FAILOVER_TRIGGERED_INVALIDATION = "failoverTriggeredInvalidation";
    private static final String SESSION_INVALIDATION_ON_WRONG_SERVER = "invalidationOnWrongServer";

    /**
     * Caches filled on first use by the getters below. A null result from ServiceManager is not
     * cached, so the lookup is tried again on the next call.
     */
    private static BackupRepositoryManagerImpl s_repositoryManager = null;
    private static SessionManager s_sessionManager = null;
    private static AppNodeManager s_appNodeManager = null;

    private static SessionManager getSessionManager() {
        if ( s_sessionManager == null ) {
            s_sessionManager = ServiceManager.getSessionManager();            
        }
        return s_sessionManager;
    }

    private static BackupRepositoryManagerImpl getBackupRepositoryManagerImpl() {
        if ( s_repositoryManager == null ) {
            // The cast requires the registered BackupRepositoryManager to be a
            // BackupRepositoryManagerImpl; any other implementation raises ClassCastException
            // here.
            s_repositoryManager = (BackupRepositoryManagerImpl) ServiceManager.getServiceByInterface( BackupRepositoryManager.class );
        }
        return s_repositoryManager;
    }

    private static AppNodeManager getAppNodeManager() {
        if ( s_appNodeManager == null ) {
            s_appNodeManager = (AppNodeManager) ServiceManager.getServiceByInterface( AppNodeManager.class );
        }
        return s_appNodeManager;
    }


   public Topic[] getTopics() {
        // One topic covers every session event, and onMessage splits it by prefix.
        return (new Topic[] { ALL_SESSION_EVENTS_TOPIC });
    }

    /**
     * Handles a received message.  Messages whose source is the local
     * application are ignored because they were sent from this AppNode.
     */
    public void onMessage( Message msg ) {

        // Without this check a node would act on its own broadcasts, for example invalidating a
        // session it has just failed over to itself.
        if ( msg.getSourceApplication().equals( Application.LOCAL_APPLICATION )) {
            return;
        }

        // The token is stopped in the finally block, so the timing is closed on every path,
        // including when a handler throws.
        Token tok = s_perfMeter.start( "SessionEventSubscriber.onMessage()" );

        try {

            final String topic = msg.getTopic().getTopicName();

            // Created events need no backup work on this side, and the text is built only when
            // debug logging is enabled.
            if ( topic.startsWith( SESSION_CREATED_TOPIC_PREFIX ) ) {
                if ( s_log.isDebug() ) {
                    s_log.debug( ResourceDictionary.getMessage( SESSION_CREATED_EVENT,
                                                                SessionEventSubscriber.class, topic ) );
                }
            }
            else if ( topic.startsWith( SESSION_INVALIDATED_TOPIC_PREFIX ) ) {
                handleSessionInvalidatedEvent(msg);
            }
            else if ( topic.startsWith( SESSION_FAILOVER_TOPIC_PREFIX ) ) {
                handleSessionFailoverEvent(msg);
            } else
                s_log.error( ResourceDictionary.getMessage( UNKNOWN_EVENT,
                                                            SessionEventSubscriber.class, topic ) );
        } catch ( ClassNotFoundException e ) {
            s_log.exception( e );
        } catch ( IOException e ) {
            s_log.exception( e );
        } catch ( ParserException e ) {
            s_log.exception( e );
        } finally {
            s_perfMeter.stop( tok );
        }
    }


    /**
     * Handles a session invalidation event.
     */
    private void handleSessionInvalidatedEvent( Message msg) throws ParserException, ClassNotFoundException,
    IOException  {

        if ( s_log.isDebug() ) {
            s_log.debug( ResourceDictionary.getMessage( SESSION_INVALIDATED_EVENT,
                                                        SessionEventSubscriber.class,
                                                        msg.getTopic().getTopicName() ));
        }

        // The content is expected to be an XML string that SessionEventMessage parses into the
        // session id.
        String xmlContent = (String)msg.getContent();

        SessionEventMessage eventMsg = new SessionEventMessage( xmlContent );

        String sessionId = eventMsg.getSessionId();

        BackupSessionRecord rec =  getBackupRepositoryManagerImpl()
        .getBackupSessionRecord( sessionId );

        // The cluster query runs only when this node holds a backup for the id, so nodes without a
        // record make no RPC.
        if ( rec != null  ) {

            // If the session is still alive in the cluster, keep the
            // backup record and only log the misdirected invalidation.

            if ( isSessionLiveInCluster( sessionId ) ) {
                // The message arguments are the session id, the address of the node that sent the
                // invalidation, and the address recorded as the session's origin.
                if ( s_log.isDebug() ) {
                    s_log.debug( ResourceDictionary.getMessage( SESSION_INVALIDATION_ON_WRONG_SERVER,
                                                                SessionEventSubscriber.class,
                                                                new String[] { sessionId,
                                                                               msg.getSourceApplication().getAddressString(),
                                                                               rec.getOriginApplication().getAddressString() } ));
                }
            }
            else {
                // Session is not alive in the cluster, so remove 
                // the backup session record.
                getBackupRepositoryManagerImpl().removeBackupSessionRecord(sessionId);
            }
        }
        else {
            // With no record there is nothing to remove, and the event is only logged at debug
            // level.
            if ( s_log.isDebug() ) {
                s_log.debug( ResourceDictionary.getMessage( NULL_BACKUP_SESSION_REC,
                                                            SessionEventSubscriber.class,
                                                            new String[] { SESSION_INVALIDATED_EVENT, sessionId } ));
            }
        }
    }


    /**
     * Handles a session failover event.
     */
    private void handleSessionFailoverEvent( Message msg )
    throws ParserException, ClassNotFoundException,
    IOException {

        if ( s_log.isDebug() ) {
            s_log.debug( ResourceDictionary.getMessage( SESSION_FAILOVER_EVENT,
                                                        SessionEventSubscriber.class,
                                                        msg.getTopic().getTopicName() ));
        }

        // Deserialize the message content to a SessionEventMessage object.
        String xmlContent = (String)msg.getContent();
        SessionEventMessage eventMsg = new SessionEventMessage( xmlContent );

        String sessionId = eventMsg.getSessionId();

        // The sender of the failover message becomes the new origin stored on the backup record
        // below.
        Application messageOriginApp = msg.getSourceApplication();

        BackupSessionRecord sessionRec = getBackupRepositoryManagerImpl().getBackupSessionRecord( sessionId );

        // Make whoever sent the failover message the origin of the
        // backup record and reset any eventIds accumulated so far.

        if ( sessionRec == null ) {
            if ( s_log.isDebug() ) {
                s_log.debug( ResourceDictionary.getMessage( NULL_BACKUP_SESSION_REC,
                                                            SessionEventSubscriber.class,
                                                            new String[] { SESSION_FAILOVER_EVENT, sessionId } ));
            }
        } else {
            sessionRec.setOriginApplication( messageOriginApp );
            sessionRec.resetAllEventIds();
        }


        // If a session with the same id is resident locally, the failover
        // elsewhere forces an invalidation upon it.

        ServerSessionImpl session = (ServerSessionImpl)getSessionManager().findById( sessionId );

        // This check runs whether or not a backup record was found, so a stale local copy is
        // invalidated even on a node that holds no backup.
        if ( session != null ) {
            if ( s_log.isDebug() ) {
                s_log.debug( ResourceDictionary.getMessage( FAILOVER_TRIGGERED_INVALIDATION,
                                                            SessionEventSubscriber.class, sessionId ));
            }
            session.invalidate();
        }
    }

    /**
     * Returns true if the session is alive anywhere in the cluster.
     */
    private boolean isSessionLiveInCluster( String sessionId ) {

        Token tok = s_perfMeter.start( "isSessionLiveInCluster"  );

        // The handler's expected reply count is fixed now from the cluster cardinality at
        // construction time.
        IsSessionLiveResponseHandler responseHandler = new IsSessionLiveResponseHandler( s_log );
        List < Object[] > argSequence = new ArrayList < Object[] >();
        // The argument sequence holds one Object[] per call in the chain; here there is a single
        // call whose only argument is the session id.
        argSequence.add( new Object[]{ sessionId } );
        try {
            MethodCallChain chain = new MethodCallChain( "SessionManager.containsLocalSession", argSequence );
            // RpcExecutor sends the chain out with the standard request timeout and passes each
            // reply to responseHandler.onMessage until the handler reports it is done.
            RpcExecutor.execute( chain, responseHandler, MessagingConstants.REQUEST_TIMEOUT );
            return responseHandler.isSessionLiveInCluster();
        }
        catch ( MethodCallException e ) {
            // A failed call, a dispatch failure or a timeout each count as "not live", so the
            // invalidation handler then removes the backup record.
            s_log.exception( e );
            return false;
        }
        catch ( MessageDispatchException e ) {
            s_log.exception( e );
            return false;
        }
        catch ( RequestTimedOutException e ) {
            s_log.exception( e );
            return false;
        }
        finally {
            s_perfMeter.stop( tok );
        }
    }

    /**
     *  Handler for response to query about session existence in cluster.
     */
    private class IsSessionLiveResponseHandler implements MultipleResponseHandler {

        /**
         * Counts the boolean replies to containsLocalSession and records whether any node answered
         * TRUE.
         */
        IsSessionLiveResponseHandler( Log log ) {
            // For example, with a cluster cardinality of 3 the handler finishes after three
            // replies, or sooner if one of them is TRUE.
            _responsesExpected = getAppNodeManager().getClusterCardinality();
            // This instance field shadows the outer s_log, so the catch blocks below log through
            // the Log passed in.
            s_log = log;
        }

        /**
         * A true return tells the caller that no further replies are needed. That happens either
         * on the first TRUE reply or once the reply count reaches the expected total.
         */
        public boolean onMessage( Message msg ) {
            try {
                Object value = msg.getContent();
                // Non-Boolean content and FALSE both fall through, count as a reply, and leave
                // _isSessionLive unchanged.
                if ( value instanceof Boolean ) {
                    Boolean ret = (Boolean)value;
                    if ( ret.equals( Boolean.TRUE ) ) {
                        _isSessionLive = true;
                        // Session is live, no need to process further responses.
                        return true;
                    }
                }
            } catch ( ClassNotFoundException e ) {
                s_log.exception( e );
            } catch ( IOException e ) {
                s_log.exception( e );
            }
            finally {
                // The increment also runs on the early return and after a caught exception, so
                // every reply counts toward the total. For example, with 3 expected replies of
                // FALSE, an unreadable reply and FALSE, the count reaches 3, the method returns
                // true and the result stays false.
                _responsesReceived++;
            }

            if ( _responsesReceived == _responsesExpected )
                return true;
            else
                return false;
        }

        public boolean isSessionLiveInCluster() {
            return _isSessionLive;
        }

        /**
         * This is mutable per-query state; each call to isSessionLiveInCluster creates a new
         * handler, so counts never carry over between queries.
         */
        private int _responsesReceived = 0;
        private int _responsesExpected = 0;
        private Log s_log  = null;
        private boolean _isSessionLive = false;
    };
}
