package com.obnonor.server.messaging;

import com.obnonor.messaging.MessageListener;
import com.obnonor.server.protocol.util.ClientCommunicator;
import com.obnonor.server.protocol.util.ClientServerProtocolService;
import com.obnonor.server.protocol.util.PushNotificationObject;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.InvalidSessionException;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of the {@link MessagingService} interface.
 *
 */
public class MessagingServiceImpl extends ServiceImpl implements MessagingService,
                                                                 MessagingConstants {

   private static final String DESCRIPTION = ResourceDictionary.getMessage("description", MessagingServiceImpl.class);

   private final static String NULL_SESSION = 
      ResourceDictionary.getMessage("nullSession", MessagingServiceImpl.class);

   private final static String NULL_TOPIC = 
      ResourceDictionary.getMessage("nullTopic", MessagingServiceImpl.class);

   private final static String NULL_PAYLOAD = 
      ResourceDictionary.getMessage("nullPayload", MessagingServiceImpl.class);

   private final static String MSG_NOT_SENT_BY_MESSAGING_SERVICE = 
      "msgReceivedNotSentByMessagingService";

   private static final String MESSAGING_SERVICE_TOPIC_PREFIX = "NXMS.";


   /**
    * Single shared instance; the private constructor prevents others from being created.
    */
   private static final MessagingServiceImpl s_instance =
      new MessagingServiceImpl();

   public static MessagingServiceImpl getInstance() {
      return s_instance;
   }

   // Attributes of instances.
   private Dispatcher _dispatcher = null;
   private Receiver _receiver = null;
   /**
    * Holds TopicMessageListenerPair keys mapped to Subscriber values. It is guarded by the
    * synchronized subscribe and unsubscribe methods.
    */
   private Map _pairToSubscriber = new HashMap();
   private ClientServerProtocolService _protocolService = null;


   // Prevent external instantiation.
   private MessagingServiceImpl() {}
   

   /**
    * {@inheritDoc}
    */
   protected String getStatusDetails() {
      return "";
   }


   /**
    * {@inheritDoc}
    */
   protected void init() {
      // The dispatcher and receiver stay null until init runs, so publish and subscribe depend on
      // init having been called.
      MessagingFactory factory = MessagingFactory.getFactory("MessagingService");
      _dispatcher = factory.getDispatcher();
      _receiver   = factory.getReceiver();
   }


   /**
    * {@inheritDoc}
    */
   protected void deinit() {
      
   }

   /**
    * @see Service#getDescription()
    */
   public String getDescription() {
      return DESCRIPTION;
   }



   /**
    * @see MessagingService#publish(String, Element)
    */
   public void publish(String topic, Element e) throws MessageDispatchException {
      // The meter is stopped in finally, so failed publishes are timed as well.
      Token t = getPerformanceMeter().start("publish( String, Element )");
      try {
         // Rejects a null topic or payload before anything is dispatched.
         checkArgs(topic, e);
         
         // Dispatch the message.
         _dispatcher.dispatch(getMessage(topic, e));
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * @see MessagingService#publish(String, Document)
    */
   public void publish(String topic, Document d) throws MessageDispatchException {
      Token t = getPerformanceMeter().start("publish( String, Document )");
      try {
         checkArgs(topic, d);

         // Dispatch the message.
         _dispatcher.dispatch(getMessage(topic, d));
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * @see MessagingService#publish(String, Serializable)
    */
   public void publish(String topic, Serializable o) throws MessageDispatchException {
      Token t = getPerformanceMeter().start("publish( String, Serializable )");
      try {
         checkArgs(topic, o);

         // Dispatch the message.
         _dispatcher.dispatch(getMessage(topic, o));
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * @see MessagingService#publish(String, XmlSerializable)
    */
   public void publish(String topic, XmlSerializable o) throws MessageDispatchException {
      Token t = getPerformanceMeter().start("publish( String, XmlSerializable )");

      try {
         checkArgs(topic, o);

         // Dispatch the message.
         _dispatcher.dispatch(getMessage(topic, o));
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * @see MessagingService#publish(String, byte[])
    */
   public void publish(String topic, byte[] data) throws MessageDispatchException {
      Token t = getPerformanceMeter().start("publish( String, byte[] )");
      try {
         checkArgs(topic, data);

         // Dispatch the message.
         _dispatcher.dispatch(getMessage(topic, data));
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   public void publish(String topic, String str) throws MessageDispatchException {
      Token t = getPerformanceMeter().start("publish( String, String )");
      try {
         checkArgs(topic, str);

         // Dispatch the message.
         _dispatcher.dispatch(getMessage(topic, str));
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * Blocks until the client communicator signals the outcome of this delivery. If the session is
    * not subscribed to the topic, it returns quietly and nothing is sent.
    */
   public void send(ServerSession session, String topic, Element e) throws MessageDispatchException {
      Token t = getPerformanceMeter().start("send( ServerSession, String, Element )");

      try {
         checkArgs(session, topic, e);

         ClientServerProtocolService protocolService = getProtocolService();
         ClientCommunicator communicator = getCommunicator(session);

         if (!protocolService.isSessionSubscribed(session, topic)) {
            return;
         }

         PushNotificationObject notificationObj = new PushNotificationObject();
         // The lock is taken before the object is registered. The communicator can then only
         // signal it once this thread releases the monitor inside wait(), so the signal cannot
         // arrive before the wait begins.
         synchronized(notificationObj) {
            communicator.addNotificationObject(notificationObj);
            // The session is checked again after registering, because it may have expired since
            // checkArgs ran. The object is unregistered first so it is not left on the
            // communicator.
            if (!session.isValid()) {
               communicator.removeNotificationObject(notificationObj);
               throw new InvalidSessionException("sessionExpiredOrFailedOver", session.getSessionId());
            }
            communicator.publishMessage(topic, e);
            try {
               // Wait until the communicator notifies us.
               notificationObj.wait();
            } catch (InterruptedException e2) {
               throw new MessageDispatchException("sendFailure", new String[] {
                  session.getSessionId(), topic, "Element" 
               });
            }
         }

         // This is read after the lock is released. The communicator records the outcome on the
         // object before notifying it.
         if (notificationObj.didErrorOccur()) {
            throw new MessageDispatchException("sendFailure", new String[] {
               session.getSessionId(), topic, "Element"
            });
         }
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * Sends the message to the client without waiting for delivery.
    * @param session The session of the client to send the message to.
    */
   public void sendAsynchronously(ServerSession session, String topic, Element e) {
      // Nothing is registered or awaited, so a delivery failure is never reported to the caller.
      // An unsubscribed session is skipped silently.
      Token t = getPerformanceMeter().start("sendAsynchronously( ServerSession, String, Element )");

      try {
         checkArgs(session, topic, e);

         ClientServerProtocolService protocolService = getProtocolService();
         ClientCommunicator communicator = getCommunicator(session);

         if (protocolService.isSessionSubscribed(session, topic)) {
            communicator.publishMessage(topic, e);
         }
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * Same handshake as send(ServerSession, String, Element), with a Document payload.
    */
   public void send(ServerSession session, String topic, Document d) throws MessageDispatchException {
      Token t = getPerformanceMeter().start("send( ServerSession, String, Document )");

      try {
         checkArgs(session, topic, d);

         ClientServerProtocolService protocolService = getProtocolService();
         ClientCommunicator communicator = getCommunicator(session);

         if (!protocolService.isSessionSubscribed(session, topic)) {
            return;
         }

         PushNotificationObject notificationObj = new PushNotificationObject();
         synchronized(notificationObj) {
            communicator.addNotificationObject(notificationObj);
            if (!session.isValid()) {
               communicator.removeNotificationObject(notificationObj);
               throw new InvalidSessionException("sessionExpiredOrFailedOver", session.getSessionId());
            }
            communicator.publishMessage(topic, d);
            try {
               // Wait until the communicator notifies us.
               notificationObj.wait();
            } catch (InterruptedException e2) {
               throw new MessageDispatchException("sendFailure", new String[] {
                  session.getSessionId(), topic, "Document" 
               });
            }
         }

         if (notificationObj.didErrorOccur()) {
            throw new MessageDispatchException("sendFailure", new String[] {
               session.getSessionId(), topic, "Document"
            });
         }
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * Sends the message to the client without waiting for delivery.
    * @param session The session of the client to send the message to.
    */
   public void sendAsynchronously(ServerSession session, String topic, Document d) {
      Token t = getPerformanceMeter().start("sendAsynchronously( ServerSession, String, Document )");

      try {
         checkArgs(session, topic, d);

         ClientServerProtocolService protocolService = getProtocolService();
         ClientCommunicator communicator = getCommunicator(session);

         if (protocolService.isSessionSubscribed(session, topic)) {
            communicator.publishMessage(topic, d);
         }
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * Same handshake as send(ServerSession, String, Element), with a Serializable payload.
    */
   public void send(ServerSession session, String topic, Serializable o) throws MessageDispatchException {
      Token t = getPerformanceMeter().start("send( ServerSession, String, Serializable )");

      try {
         checkArgs(session, topic, o);

         ClientServerProtocolService protocolService = getProtocolService();
         ClientCommunicator communicator = getCommunicator(session);

         if (!protocolService.isSessionSubscribed(session, topic)) {
            return;
         }

         PushNotificationObject notificationObj = new PushNotificationObject();
         synchronized(notificationObj) {
            communicator.addNotificationObject(notificationObj);
            if (!session.isValid()) {
               communicator.removeNotificationObject(notificationObj);
               throw new InvalidSessionException("sessionExpiredOrFailedOver", session.getSessionId());
            }
            communicator.publishMessage(topic, o);
            try {
               // Wait until the communicator notifies us.
               notificationObj.wait();
            } catch (InterruptedException e2) {
               throw new MessageDispatchException("sendFailure", new String[] {
                  session.getSessionId(), topic, "Serializable" 
               });
            }
         }

         if (notificationObj.didErrorOccur()) {
            throw new MessageDispatchException("sendFailure", new String[] {
               session.getSessionId(), topic, "Serializable"
            });
         }
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * Sends the message to the client without waiting for delivery.
    * @param session The session of the client to send the message to.
    */
   public void sendAsynchronously(ServerSession session, String topic, Serializable o) {
      Token t = getPerformanceMeter().start("sendAsynchronously( ServerSession, String, Serializable )");

      try {
         checkArgs(session, topic, o);

         ClientServerProtocolService protocolService = getProtocolService();
         ClientCommunicator communicator = getCommunicator(session);

         if (protocolService.isSessionSubscribed(session, topic)) {
            communicator.publishMessage(topic, o);
         }
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * Same handshake as send(ServerSession, String, Element), with an XmlSerializable payload.
    */
   public void send(ServerSession session, String topic, XmlSerializable o) throws MessageDispatchException {
      Token t = getPerformanceMeter().start("send( ServerSession, String, XmlSerializable )");

      try {
         checkArgs(session, topic, o);

         ClientServerProtocolService protocolService = getProtocolService();
         ClientCommunicator communicator = getCommunicator(session);

         if (!protocolService.isSessionSubscribed(session, topic)) {
            return;
         }

         PushNotificationObject notificationObj = new PushNotificationObject();
         synchronized(notificationObj) {
            communicator.addNotificationObject(notificationObj);
            if (!session.isValid()) {
               communicator.removeNotificationObject(notificationObj);
               throw new InvalidSessionException("sessionExpiredOrFailedOver", session.getSessionId());
            }
            communicator.publishMessage(topic, o);
            try {
               // Wait until the communicator notifies us.
               notificationObj.wait();
            } catch (InterruptedException e2) {
               throw new MessageDispatchException("sendFailure", new String[] {
                  session.getSessionId(), topic, "XmlSerializable" 
               });
            }
         }

         if (notificationObj.didErrorOccur()) {
            throw new MessageDispatchException("sendFailure", new String[] {
               session.getSessionId(), topic, "XmlSerializable"
            });
         }
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * Sends the message to the client without waiting for delivery.
    * @param session The session of the client to send the message to.
    */
   public void sendAsynchronously(ServerSession session, String topic, XmlSerializable o) {
      Token t = getPerformanceMeter().start("sendAsynchronously( ServerSession, String, XmlSerializable )");

      try {
         checkArgs(session, topic, o);

         ClientServerProtocolService protocolService = getProtocolService();
         ClientCommunicator communicator = getCommunicator(session);

         if (protocolService.isSessionSubscribed(session, topic)) {
            communicator.publishMessage(topic, o);
         }
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * Same handshake as send(ServerSession, String, Element), with a byte array payload.
    */
   public void send(ServerSession session, String topic, byte[] d) throws MessageDispatchException {
      Token t = getPerformanceMeter().start("send( ServerSession, String, byte[] )");

      try {
         checkArgs(session, topic, d);

         ClientServerProtocolService protocolService = getProtocolService();
         ClientCommunicator communicator = getCommunicator(session);

         if (!protocolService.isSessionSubscribed(session, topic)) {
            return;
         }

         PushNotificationObject notificationObj = new PushNotificationObject();
         synchronized(notificationObj) {
            communicator.addNotificationObject(notificationObj);
            if (!session.isValid()) {
               communicator.removeNotificationObject(notificationObj);
               throw new InvalidSessionException("sessionExpiredOrFailedOver", session.getSessionId());
            }
            communicator.publishMessage(topic, d);
            try {
               // Wait until the communicator notifies us.
               notificationObj.wait();
            } catch (InterruptedException e2) {
               throw new MessageDispatchException("sendFailure", new String[] {
                  session.getSessionId(), topic, "byte[]" 
               });
            }
         }

         if (notificationObj.didErrorOccur()) {
            throw new MessageDispatchException("sendFailure", new String[] {
               session.getSessionId(), topic, "byte[]"
            });
         }
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * Sends the message to the client without waiting for delivery.
    * @param session The session of the client to send the message to.
    */
   public void sendAsynchronously(ServerSession session, String topic, byte[] d) {
      Token t = getPerformanceMeter().start("sendAsynchronously( ServerSession, String, byte[] )");

      try {
         checkArgs(session, topic, d);

         ClientServerProtocolService protocolService = getProtocolService();
         ClientCommunicator communicator = getCommunicator(session);

         if (protocolService.isSessionSubscribed(session, topic)) {
            communicator.publishMessage(topic, d);
         }
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * Same handshake as send(ServerSession, String, Element), with a String payload.
    */
   public void send(ServerSession session, String topic, String str) throws MessageDispatchException {
      Token t = getPerformanceMeter().start("send( ServerSession, String, String )");

      try {
         checkArgs(session, topic, str);

         ClientServerProtocolService protocolService = getProtocolService();
         ClientCommunicator communicator = getCommunicator(session);

         if (!protocolService.isSessionSubscribed(session, topic)) {
            return;
         }

         PushNotificationObject notificationObj = new PushNotificationObject();
         synchronized(notificationObj) {
            communicator.addNotificationObject(notificationObj);
            if (!session.isValid()) {
               communicator.removeNotificationObject(notificationObj);
               throw new InvalidSessionException("sessionExpiredOrFailedOver", session.getSessionId());
            }
            communicator.publishMessage(topic, str);
            try {
               // Wait until the communicator notifies us.
               notificationObj.wait();
            } catch (InterruptedException e2) {
               throw new MessageDispatchException("sendFailure", new String[] {
                  session.getSessionId(), topic, "String" 
               });
            }
         }

         if (notificationObj.didErrorOccur()) {
            throw new MessageDispatchException("sendFailure", new String[] {
               session.getSessionId(), topic, "String"
            });
         }
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * Sends the message to the client without waiting for delivery.
    * @param session The session of the client to send the message to.
    */
   public void sendAsynchronously(ServerSession session, String topic, String str) {
      Token t = getPerformanceMeter().start("sendAsynchronously( ServerSession, String, String )");

      try {
         checkArgs(session, topic, str);

         ClientServerProtocolService protocolService = getProtocolService();
         ClientCommunicator communicator = getCommunicator(session);

         if (protocolService.isSessionSubscribed(session, topic)) {
            communicator.publishMessage(topic, str);
         }
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * @see MessagingService#subscribe(String, MessageListener)
    */
   public synchronized void subscribe(String topic, MessageListener listener) {
      Token t = getPerformanceMeter().start("subscribe()");
      try {

         // Only a '*' after the first character is rejected; a topic that starts with '*' passes
         // this check. A null topic fails here with a NullPointerException.
         if (topic.indexOf("*") > 0) {
            throw new InvalidTopicException("invalidChar", "*");
         }

         TopicMessageListenerPair pair = 
         new TopicMessageListenerPair(topic, listener);

         // Only subscribe if not subscribed.
         if (!_pairToSubscriber.containsKey(pair)) {
            // Create a new subscriber.
            Subscriber subscriber = 
               new MessagingServiceSubscriber(getTopic(topic), listener);

            // Subscribe to Receiver.
            _receiver.addSubscriber(subscriber);

            // Add mapping.
            _pairToSubscriber.put(pair, subscriber);
         }
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * @see MessagingService#unsubscribe(String, MessageListener)
    */
   public synchronized void unsubscribe(String topic, 
                                        MessageListener listener) {
      Token t = getPerformanceMeter().start("unsubscribe()");
      try {

         TopicMessageListenerPair pair = 
         new TopicMessageListenerPair(topic, listener);

         // Remove mapping; pairs compare by topic and listener.
         MessagingServiceSubscriber subscriber = 
            (MessagingServiceSubscriber)_pairToSubscriber.remove(pair);

         // If subscriber was actually there, then remove.
         if (subscriber != null) {
            // Remove from Receiver.
            _receiver.removeSubscriber(subscriber);
         }
      } finally {
         getPerformanceMeter().stop(t);
      }
   }


   /**
    * Determines whether the specified 'ServerSession' has subscribed to the 
    * specified 'topic'.
    * @param session The 'ServerSession' of the client that is checking 
    * subscription status 
    * @param topic The topic to check subscription status for
    * @return 'true' if the session has subscribed to the topic.
    */
   public boolean isClientSubscribed(ServerSession session, String topic) {
      // Subscription is decided by the protocol service, not by _pairToSubscriber.
      ClientServerProtocolService protocolService = getProtocolService();
      return protocolService.isSessionSubscribed(session, topic);
   }


   /**
    * Checks the specified arguments for validity.
    */
   private void checkArgs(ServerSession session, String topic, Object obj) {
      // The checks run in this order: null session, then session validity, then topic, then
      // payload. A null session is reported ahead of any other problem.
      if (session == null) {
         throw new IllegalArgumentException(NULL_SESSION);
      }
      if (!session.isValid()) {
         throw new InvalidSessionException("sessionExpiredOrFailedOver", session.getSessionId());
      }
      checkArgs(topic, obj);
   }


   /**
    * Checks the specified arguments for validity.
    */
   private void checkArgs(String topic, Object obj) {
      if (topic == null) {
         throw new IllegalArgumentException(NULL_TOPIC);
      }
      if (obj == null) {
         throw new IllegalArgumentException(NULL_PAYLOAD);
      }
   }


   /**
    * Returns the ClientCommunicator for the specified 'ServerSession'.
    */
   private ClientCommunicator getCommunicator(ServerSession session) {
      // A session with no communicator is treated the same as an expired session, so callers see a
      // single exception type.
      ClientServerProtocolService protocolService = getProtocolService();
      ClientCommunicator communicator =
         protocolService.getClientCommunicator(session);

      // No communicator is associated with the session; treat the session
      // as expired or failed over.
      if (communicator == null) {
         throw new InvalidSessionException("sessionExpiredOrFailedOver", session.getSessionId());
      }

      return communicator;
   }


   /**
    * Returns the instance of the 'ClientServerProtocolService' class.
    */
   private synchronized ClientServerProtocolService getProtocolService() {
      // Looked up lazily on first use and cached afterwards. A null lookup result is retried on
      // the next call.
      if (_protocolService == null) {
         _protocolService = (ClientServerProtocolService)
                            ServiceManager.getServiceByInterface(ClientServerProtocolService.class);
      }
      
      return _protocolService;
   }

   /**
    * Returns an appropriate <code>Topic</code>.
    * 
    * @param subTopic The logical subtopic to use.
    * @return An appropriate <code>Topic</code>.
    */
   private Topic getTopic(String subTopic) {
      // Service topics are namespaced; for example, "news" becomes "NXMS.news". onMessage strips
      // these five characters back off.
      StringBuffer buff = new StringBuffer(MESSAGING_SERVICE_TOPIC_PREFIX);
      buff.append(subTopic);
      return new Topic(buff.toString());
   }


   /**
    * Returns an appropriate <code>Destination</code>.
    * 
    * @return An appropriate <code>Destination</code>.
    */
   private Destination getDestination() {
      // Every publish goes to this application on all servers in the cluster, not only the local
      // one.
      return Application.THIS_APPLICATION_ON_ALL_SERVERS_IN_CLUSTER;
   }


   /**
    * Returns a <code>Message</code> with appropriate
    * <code>Destination</code> and <code>Topic</code> filled in.
    * 
    * @return A <code>Message</code> with appropriate
    * <code>Destination</code> and <code>Topic</code> filled in.
    */
   private Message getMessage(String topic, Element e) {
      return new Message(getDestination(), getTopic(topic), new MessageContent(e));
   }


   /**
    * Returns a <code>Message</code> with appropriate
    * <code>Destination</code> and <code>Topic</code> filled in.
    * 
    * @return A <code>Message</code> with appropriate
    * <code>Destination</code> and <code>Topic</code> filled in.
    */
   private Message getMessage(String topic, Document d) {
      return new Message(getDestination(), getTopic(topic), new MessageContent(d));
   }


   /**
    * Returns a <code>Message</code> with appropriate
    * <code>Destination</code> and <code>Topic</code> filled in.
    * 
    * @return A <code>Message</code> with appropriate
    * <code>Destination</code> and <code>Topic</code> filled in.
    */
   private Message getMessage(String topic, Serializable o) {
      return new Message(getDestination(), getTopic(topic), new MessageContent(o));
   }


   /**
    * Returns a <code>Message</code> with appropriate
    * <code>Destination</code> and <code>Topic</code> filled in.
    * 
    * @return A <code>Message</code> with appropriate
    * <code>Destination</code> and <code>Topic</code> filled in.
    */
   private Message getMessage(String topic, XmlSerializable o) {
      return new Message(getDestination(), getTopic(topic), new MessageContent(o));
   }


   /**
    * Returns a <code>Message</code> with appropriate
    * <code>Destination</code> and <code>Topic</code> filled in.
    * 
    * @return A <code>Message</code> with appropriate
    * <code>Destination</code> and <code>Topic</code> filled in.
    */
   private Message getMessage(String topic, byte[] data) {
      return new Message(getDestination(), getTopic(topic), new MessageContent(data));
   }


   private Message getMessage(String topic, String s) {
      return new Message(getDestination(), getTopic(topic), new MessageContent(s));
   }


   /**
    * Map key for _pairToSubscriber, so one listener may subscribe to several topics and one topic
    * may have several listeners.
    */
   private static final class TopicMessageListenerPair {
      private String _topic = null;
      private MessageListener _listener = null;


      /**
       * Creates a new instance of
       * <code>TopicMessageListenerPair</code>.
       * 
       * @param  topic The topic value.
       * @param  listener The <code>MessageListener</code> to be
       *         associated with the given <code>topic</code>.
       */
      public TopicMessageListenerPair(String topic, 
                                      MessageListener listener) {
         _topic = topic;
         _listener = listener;
      }


      /**
       * Returns the listener.
       * 
       * @return The listener.
       */
      public MessageListener getMessageListener() {
         return _listener;
      }

      /**
       * Indicates whether some other object is "equal to" this one.
       * 
       * @param obj The reference object with which to compare. 
       * @return true if this object is the same as the obj
       *         argument; false otherwise.
       */
      public boolean equals(Object obj) {
         // Both fields must be non-null, or equals and hashCode throw a NullPointerException.
         if (obj instanceof TopicMessageListenerPair) {
            TopicMessageListenerPair other = (TopicMessageListenerPair)obj;
            return _topic.equals(other._topic) && _listener.equals(other._listener);
         } else {
            return false;
         }
      }


      /**
       * Returns a hash code value for this object.
       * 
       * @return A hash code value for this object.
       */
      public int hashCode() {
         // Summing the two hashes keeps equal pairs hashing equally, as HashMap requires.
         return _topic.hashCode() + _listener.hashCode();
      }
   }


   /**
    * Adapts a MessageListener to the Receiver's Subscriber contract for one prefixed topic.
    */
   private static final class MessagingServiceSubscriber 
   implements Subscriber {
      private Topic _topic = null;
      private MessageListener _listener = null;

      public MessagingServiceSubscriber(Topic topic, 
                                        MessageListener listener) {
         _topic = topic;
         _listener = listener;
      }

      /**
       * @see Subscriber#getTopics()
       */
      public Topic[] getTopics() {
         return new Topic[] { _topic };
      }


      /**
       * @see Subscriber#onMessage(Message)
       */
      public void onMessage(Message msg) {
         try {
            Object obj = msg.getContent();
            if (obj instanceof MessageContent) {
               MessageContent content = (MessageContent)obj;
               // Strip the service prefix from the topic name.
               String topic = msg.getTopic().getTopicName();
               // This assumes the topic carries the prefix added by getTopic, since only
               // MessagingServiceSubscriber instances built with getTopic are registered.
               topic = topic.substring(MESSAGING_SERVICE_TOPIC_PREFIX.length());
               // The content type selects the matching listener overload. Any other type is
               // dropped without a log entry.
               switch (content.getType()) {
               case MessageContent.DOCUMENT:
                  _listener.onMessage(topic, content.getDocument());
                  break;

               case MessageContent.ELEMENT:
                  _listener.onMessage(topic, content.getElement());
                  break;

               case MessageContent.SERIALIZABLE:
                  _listener.onMessage(topic, content.getSerializable());
                  break;

               case MessageContent.XML_SERIALIZABLE:
                  _listener.onMessage(topic, content.getXmlSerializable());
                  break;

               case MessageContent.STRING:
                  _listener.onMessage(topic, content.getString());
                  break;

               case MessageContent.BYTE_ARRAY:
                  _listener.onMessage(topic, content.getByteArray());
                  break;
               }
            } else {
               // The message was not sent by this service; log it.
               s_log.error(ResourceDictionary.getMessage(MSG_NOT_SENT_BY_MESSAGING_SERVICE,
                                                         MessagingServiceImpl.class,
                                                         String.valueOf(msg.getTopic())));
            }
         } catch (IOException e) {
            // Internal...do not rethrow...just log.
            s_log.exception(e);
         } catch (ClassNotFoundException e) {
            // Internal...do not rethrow...just log.
            s_log.exception(e);
         }
      }
   }
}
