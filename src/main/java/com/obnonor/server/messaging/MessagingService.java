package com.obnonor.server.messaging;

import com.obnonor.messaging.MessageListener;
import com.obnonor.server.services.Service;
import com.obnonor.server.session.ServerSession;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.Serializable;

/**
 * A service interface for classes that wish to publish messages
 * to topics.
 */
public interface MessagingService extends Service {

   /**
    * Sends a message to <em>all</em> connected clients that
    * have subscribed to the specified topic.
    * Each client will receive an instance of
    * <code>Element</code>.
    *
    * @param topic the topic that all clients should be subscribed
    *   to
    * @param msg the message to send
    * @throws MessageDispatchException if an error occurred while
    *             dispatching the message
    */
   void publish(String topic, Element msg) throws
      MessageDispatchException;

   /**
    * Sends a message to all clients that
    * have subscribed to the specified topic.
    * Each client will receive an instance of
    * <code>Document</code>.
    *
    * @param topic the topic that all clients should be subscribed
    *   to
    * @param msg the message to send
    * @throws MessageDispatchException if an error occurred while
    *             dispatching the message
    */   
   void publish(String topic, Document msg) throws
      MessageDispatchException;   

   /**
    * Sends a message to all clients that
    * have subscribed to the specified topic.
    * Each client will receive an instance of
    * <code>Serializable</code>.
    *
    * @param topic the topic that all clients should be subscribed
    *   to
    * @param msg the message to send
    * @throws MessageDispatchException if an error occurred while
    *             dispatching the message
    */   
   void publish(String topic, Serializable msg) throws
      MessageDispatchException;

   /**
    * Sends a message to all clients that
    * have subscribed to the specified topic.
    * Each client will receive an instance of
    * <code>XmlSerializable</code>.
    *
    * @param topic the topic that all clients should be subscribed
    *   to
    * @param msg the message to send
    * @throws MessageDispatchException if an error occurred while
    *             dispatching the message
    */   
   void publish(String topic, XmlSerializable msg) throws
      MessageDispatchException;
   
   /**
    * Sends a message to all clients that
    * have subscribed to the specified topic.
    * Each client will receive an instance of a byte array.
    *
    * @param topic the topic that all clients should be subscribed
    *   to
    * @param msg the message to send
    * @throws MessageDispatchException if an error occurred while
    *             dispatching the message
    */   
   void publish(String topic, byte[] msg) throws
      MessageDispatchException;

   /**
    * Sends a message to all clients that
    * have subscribed to the specified topic.
    * Each client will receive an instance of
    * <code>String</code>.
    *
    * @param topic the topic that all clients should be subscribed
    *   to
    * @param msg the message to send
    * @throws MessageDispatchException if an error occurred while
    *             dispatching the message
    */
   void publish(String topic, String msg) throws
      MessageDispatchException;

   /**
    * Sends a message to the specified client only for a
    * specified topic.
    * The client will receive an instance of
    * <code>Element</code>.
    *
    * @param client the client to send the message to
    * @param topic the topic that the client should be subscribed
    *    to
    * @param msg the message to send 
    * @throws MessageDispatchException if an error occurred while
    *             dispatching the message
    */
   void send(ServerSession client, String topic, Element msg) throws
      MessageDispatchException;

   /**
    * Sends a message to the specified client only for a
    * specified topic, without waiting for it to be dispatched.
    * The client will receive an instance of
    * <code>Element</code>.
    *
    * @param client the client to send the message to
    * @param topic the topic that the client should be subscribed
    *    to
    * @param msg the message to send
    */
   void sendAsynchronously(ServerSession client, String topic, Element msg);

   /**
    * Sends a message to the specified client only for a
    * specified topic.
    * The client will receive an instance of
    * <code>Document</code>.
    *
    * @param client the client to send the message to
    * @param topic the topic that the client should be subscribed
    *    to
    * @param msg the message to send 
    * @throws MessageDispatchException if an error occurred while
    *             dispatching the message
    */   
   void send(ServerSession client, String topic, Document msg) throws
      MessageDispatchException;

   /**
    * Sends a message to the specified client only for a
    * specified topic, without waiting for it to be dispatched.
    * The client will receive an instance of
    * <code>Document</code>.
    *
    * @param client the client to send the message to
    * @param topic the topic that the client should be subscribed
    *    to
    * @param msg the message to send
    */   
   void sendAsynchronously(ServerSession client, String topic,
                           Document msg);
   
   /**
    * Sends a message to the specified client only for a
    * specified topic.
    * The client will receive an instance of
    * <code>Serializable</code>.
    *
    * @param client the client to send the message to
    * @param topic the topic that the client should be subscribed
    *    to
    * @param msg the message to send  
    * @throws MessageDispatchException if an error occurred while
    *             dispatching the message
    */
   void send(ServerSession client, String topic, Serializable msg) throws
      MessageDispatchException;

   /**
    * Sends a message to the specified client only for a
    * specified topic, without waiting for it to be dispatched.
    * The client will receive an instance of
    * <code>Serializable</code>.
    *
    * @param client the client to send the message to
    * @param topic the topic that the client should be subscribed
    *    to
    * @param msg the message to send  
    */
   void sendAsynchronously(ServerSession client, String topic,
                           Serializable msg);

   /**
    * Sends a message to the specified client only for a
    * specified topic.
    * The client will receive an instance of
    * <code>XmlSerializable</code>.
    *
    * @param client the client to send the message to
    * @param topic the topic that the client should be subscribed
    *    to
    * @param msg the message to send  
    * @throws MessageDispatchException if an error occurred while
    *             dispatching the message
    */   
   void send(ServerSession client, String topic, XmlSerializable msg) throws
      MessageDispatchException;
   
   /**
    * Sends a message to the specified client only for a
    * specified topic, without waiting for it to be dispatched.
    * The client will receive an instance of
    * <code>XmlSerializable</code>.
    *
    * @param client the client to send the message to
    * @param topic the topic that the client should be subscribed
    *    to
    * @param msg the message to send  
    */
   void sendAsynchronously(ServerSession client, String topic,
                           XmlSerializable msg);
   
   /**
    * Sends a message to the specified client only for a
    * specified topic.
    * The client will receive an instance of
    * a byte array.
    *
    * @param client the client to send the message to
    * @param topic the topic that the client should be subscribed
    *    to
    * @param msg the message to send  
    * @throws MessageDispatchException if an error occurred while
    *             dispatching the message
    */   
   void send(ServerSession client, String topic, byte[] msg) throws
      MessageDispatchException;
   
   /**
    * Sends a message to the specified client only for a
    * specified topic, without waiting for it to be dispatched.
    * The client will receive an instance of
    * a byte array.
    *
    * @param client the client to send the message to
    * @param topic the topic that the client should be subscribed
    *    to
    * @param msg the message to send  
    */
   void sendAsynchronously(ServerSession client, String topic,
                           byte[] msg);
   
   /**
    * Sends a message to the specified client only for a
    * specified topic.
    * The client will receive an instance of
    * <code>String</code>.
    *
    * @param client the client to send the message to
    * @param topic the topic that the client should be subscribed
    *    to
    * @param msg the message to send  
    * @throws MessageDispatchException if an error occurred while
    *             dispatching the message
    */
   void send(ServerSession client, String topic, String msg) throws
      MessageDispatchException;

   /**
    * Sends a message to the specified client only for a
    * specified topic, without waiting for it to be dispatched.
    * The client will receive an instance of
    * <code>String</code>.
    *
    * @param client the client to send the message to
    * @param topic the topic that the client should be subscribed
    *    to
    * @param msg the message to send  
    */
   void sendAsynchronously(ServerSession client, String topic, String msg);

   /**
    * Subscribes to a message topic.
    *
    * @param topic the topic to listen to
    * @param listener the listener that should be subscribed.
    */
   void subscribe(String topic, MessageListener listener);

   /**
    * Removes a subscription for the specified topic.
    *
    * @param topic the topic to remove from
    * @param client the client that should be removed from the
    *    list of subscribers
    */
   void unsubscribe(String topic, MessageListener client);

   /**
    * Checks whether the passed in client is subscribed
    * to a topic.
    *
    * @param client the client to be checked
    * @param topic the topic to check against
    * @return <code>true</code> if the passed in client
    *             is subscribed; <code>false</code> otherwise.
    */
   boolean isClientSubscribed(ServerSession client, String topic);

}
