/*
 * Receives messages from a JMS queue or topic on a pooled thread, converts each one to the
 * server's own message type and passes it to handleMessage. The constructor opens a connection and
 * session through the messaging factory and has init choose a queue receiver, a durable topic
 * subscriber or a plain topic subscriber from the configuration element. It then submits a
 * ReceiveProcessor to MESSAGING_THREAD_POOL and only after that starts the connection. The
 * processor blocks on the shared _consumer until shutdown or a JMS or IO error ends its loop;
 * shutdown stops the connection, ends the processor and closes the connection.
 */
package com.obnonor.server.messaging.jms;

import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.Receiver;
import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;

public class JMSReceiver extends Receiver implements MessagingConstants {
  
  /**
   * Both paths are evaluated against the JMS configuration element given to the constructor, and
   * only when the session is a TopicSession.
   */
  private static final XPath DURABLE_XPATH = XPathFactory.createXPath("subscriber/durable");
  private static final XPath SUBSCRIPTION_NAME_XPATH = XPathFactory.createXPath("subscriber/subscription-name");
  
  /**
   * Resource keys for the debug messages logged when a durable or a plain subscriber is created.
   */
  private static final String DURABLE_SUBSCRIBER = "durableSubscriber";            //NOT PART OF PUBLIC API
  private static final String NON_DURABLE_SUBSCRIBER = "nondurableSubscriber";     //NOT PART OF PUBLIC API
  
  /**
   * Set by init and then read by the processor thread.
   */
  private MessageConsumer _consumer = null;
  private ReceiveProcessor _processor = null;
  private Destination _dest = null;
  private String _subscriptionName = null;
  private boolean _durable = false;
  private JMSMessagingFactory _messagingFactory = null;
  private Connection _connection = null;
  
  
  JMSReceiver(PerformanceMeter meter, JMSMessagingFactory messagingFactory, Destination dest, Element jmsConfigElement) throws JMSException {
    super(meter);
    
    _dest = dest;
    _messagingFactory = messagingFactory;
    _connection = messagingFactory.createConnection();
    Session session = messagingFactory.createSession(_connection);
    
    // init must run before the processor is submitted, because the processor reads _consumer as
    // soon as it starts.
    init(session, dest, jmsConfigElement);
    
    _processor = new ReceiveProcessor();
    MESSAGING_THREAD_POOL.submitTask(_processor);
    
    // Starting the connection last means delivery begins only once the consumer and its processor
    // exist; a JMSException anywhere above propagates out of the constructor.
    _connection.start();
  }
  
  
  
  public void shutdown() {
    if(_connection != null) {
      try {
        // Stopping first pauses delivery before the processor loop is ended and the connection
        // closed; a failure is only logged so shutdown carries on.
        _connection.stop();
      }
      catch(JMSException jE) {
        s_log.exception(jE);
      }
    }
    
    // Sets the processor's flag and interrupts its thread, which may be blocked in receive.
    _processor.done();
    
    // Closing the connection also closes its session and consumer.
    if(_connection != null) {
      try {
        _connection.close();
      }
      catch(JMSException jE) {
        s_log.exception(jE);
      }
    }
  }
    
  
  
  private void init(Session session, Destination dest, Element jmsConfigElement) throws JMSException {
    if(session instanceof TopicSession) {
      Element el = DURABLE_XPATH.evaluateAsElement(jmsConfigElement);
      if(el != null) {
        // Boolean.valueOf yields true only for the text "true" in any letter case, so any other
        // text leaves the subscriber non-durable.
        _durable = Boolean.valueOf(el.getFirstTextChild()).booleanValue();
        
        if(_durable) {
          Element subNameEl = SUBSCRIPTION_NAME_XPATH.evaluateAsElement(jmsConfigElement); 
          if(subNameEl != null) {
            _subscriptionName = subNameEl.getFirstTextChild();
          }
          
          // A durable subscription needs a non-blank name; a missing or whitespace-only name fails
          // creation and the exception carries the configuration element.
          if(_subscriptionName == null || _subscriptionName.trim().length() == 0) {
            throw new JMSMessagingComponentCreationException("nullSubscriptionName", jmsConfigElement.toString());
          }
          
          if(s_log.isDebug()) {
            s_log.debug(ResourceDictionary.getMessage(DURABLE_SUBSCRIBER, jmsReceiverClass == null ? (jmsReceiverClass = loadClass("com.obnonor.server.messaging.jms.JMSReceiver")) : jmsReceiverClass, new String[] {dest.toString(), _subscriptionName}));
          }
          _consumer = ((TopicSession)session).createDurableSubscriber((Topic)dest, _subscriptionName);
        }
      }  
      
      // no durable subscription configured: fall back to a plain subscriber
      if(_consumer == null) {
        if(s_log.isDebug()) {
          s_log.debug(ResourceDictionary.getMessage(NON_DURABLE_SUBSCRIBER, jmsReceiverClass == null ? (jmsReceiverClass = loadClass("com.obnonor.server.messaging.jms.JMSReceiver")) : jmsReceiverClass, dest.toString()));
        }
        _consumer = ((TopicSession)session).createSubscriber((Topic)dest);
      }
    }
    else {
      // Any session that is not a TopicSession is treated as a queue session, and the destination
      // must then be a Queue.
      _consumer = ((QueueSession)session).createReceiver((Queue)dest);
    }
  }



/**
 * Runs on a messaging pool thread, converting each received message and handing it to
 * handleMessage until done is called or an error occurs.
 */
private final class ReceiveProcessor implements Runnable {
    private volatile boolean _done = false;
    /**
     * Recorded by run so that done can interrupt the thread blocked in receive.
     */
    private volatile Thread _thread = null;
    
    public void run() {
      _thread = Thread.currentThread();
      
      while(!_done) {
        try {
          // A timeout of 0 blocks until a message arrives; a null result, or a message that is
          // neither an ObjectMessage nor a BytesMessage, is skipped and the loop continues.
          Message jmsMessage = _consumer.receive(0);
          
          if(jmsMessage instanceof ObjectMessage) {
            ObjectMessage objMessage = (ObjectMessage)jmsMessage;
            
            com.obnonor.server.messaging.Message nxMessage =  new com.obnonor.server.messaging.Message();
            // The object payload is cast to a byte array and parsed as a server message.
            byte[] bytes = (byte[])objMessage.getObject();
            nxMessage.fromByteArray(bytes);
              
            handleMessage(nxMessage);
          }
          else if(jmsMessage instanceof BytesMessage) {
            BytesMessage bytesMessage = (BytesMessage)jmsMessage;
            
            com.obnonor.server.messaging.Message nxMessage =  new com.obnonor.server.messaging.Message();
            // The body is an int length followed by the message bytes; a buffer checked out for
            // that length is filled and parsed, and it goes back to the pool in finally even if
            // parsing fails.
            int length = bytesMessage.readInt();
            byte[] buffer = ByteBufferPool.checkout(length);
            try {
              bytesMessage.readBytes(buffer);
              nxMessage.fromByteArray(buffer);
            }
            finally {
              ByteBufferPool.checkin(buffer);
            }
            
            handleMessage(nxMessage);
          }
          
          
        }
        catch(javax.jms.IllegalStateException jmsIllE) {
          s_log.exception(jmsIllE);
          _done = true;
        }
        catch(JMSException jmsE) {
          s_log.exception(jmsE);
          _done = true;
        }
        catch(IOException ioE) {
          s_log.exception(ioE);
          _done = true;
        }
      }
    }
    
    
    public void done() {
      // Calls after the flag is set do nothing.
      if(!_done) {
        _done = true;
        if(_thread != null) {
          _thread.interrupt();
        }
      }
    }
  }
  /**
   * Resolves a class by name for use as the message lookup key, turning a missing class into
   * NoClassDefFoundError.
   */
  static Class loadClass(String str) {
  try {
    return Class.forName(str);
  }
  catch (ClassNotFoundException ee) {
    throw new NoClassDefFoundError (ee.getMessage());
  }

}
/**
 * Filled lazily by the first log message that needs it and reused afterwards.
 */
static Class jmsReceiverClass;
}
