/*
 * Sends server messages to one JMS topic or queue as bytes messages. The constructor reads
 * producer settings from a configuration element, gets a connection and session from the messaging
 * factory, builds a publisher or sender for the destination with those settings, and starts the
 * connection. Each send serializes a message, writes its length and bytes into a JMS bytes message
 * and hands it to the producer. Send is synchronized because every caller shares the one session
 * and producer. Shutdown closes the connection.
 */
package com.obnonor.server.messaging.jms;

import com.obnonor.server.messaging.Dispatcher;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.util.ConfigurationException;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

public class JMSDispatcher 
extends Dispatcher
implements MessagingConstants {

    /**
     * Parent element under the JMS configuration element. Each XPath below selects one of its
     * children, such as message-producer/priority, relative to the element passed to the
     * constructor.
     */
    private static final String MESSAGE_PRODUCER_XPATH = "message-producer";

    private static final XPath DISABLE_MESSAGE_ID_XPATH = 
        XPathFactory.createXPath(MESSAGE_PRODUCER_XPATH + "/" + "disable-message-id");

    private static final XPath PRIORITY_XPATH =
        XPathFactory.createXPath(MESSAGE_PRODUCER_XPATH + "/" + "priority");

    private static final XPath TIME_TO_LIVE_XPATH =
        XPathFactory.createXPath(MESSAGE_PRODUCER_XPATH + "/" + "time-to-live");

    private static final XPath DISABLE_MESSAGE_TIMESTAMP_XPATH =
        XPathFactory.createXPath(MESSAGE_PRODUCER_XPATH + "/" + "disable-message-timestamp"); 

    private static final XPath DELIVERY_MODE_XPATH =
        XPathFactory.createXPath(MESSAGE_PRODUCER_XPATH + "/" + "delivery-mode");
    /**
     * Resource key for the debug message that reports the five resolved producer settings.
     */
    private static final String DISPATCHER_CONFIG = "dispatcherConfig";

    private MessageProducer _producer = null;
    private Session   _session  = null;
    private Destination _dest     = null;
    private JMSMessagingFactory _messagingFactory = null;

    /**
     * Each of these settings keeps its starting value when the configuration omits its element.
     * Priority and time-to-live start at the javax.jms.Message defaults, while delivery mode
     * starts as non-persistent.
     */
    private boolean _disableMessageId        = false;
    private boolean _disableMessageTimestamp = false;
    private int     _priority                = javax.jms.Message.DEFAULT_PRIORITY;
    private long    _timeToLive              = javax.jms.Message.DEFAULT_TIME_TO_LIVE;
    private int     _deliveryMode            = javax.jms.DeliveryMode.NON_PERSISTENT;
    private Connection _connection = null;

    JMSDispatcher(PerformanceMeter meter,
                  JMSMessagingFactory msgingFactory,
                  Destination dest,
                  Element jmsConfigElement) 
    throws JMSException, ConfigurationException {
        super(meter);
        _dest = dest;
        _messagingFactory = msgingFactory;
        // Settings are read before the producer is built because createProducer copies them onto
        // it. The factory must already be assigned because field-name values are resolved through
        // it.
        this.initProducerSettings(jmsConfigElement);
        // A JMSException from this call or the next three leaves the constructor, so no dispatcher
        // is returned.
        _connection = _messagingFactory.createConnection();
        _session = _messagingFactory.createSession(_connection);
        _producer = createProducer(_session,dest);
        _connection.start();
    }
    
     /**
      * Closes the connection, which also closes its session and producer; a failure is logged
      * rather than thrown.
      */
     public void shutdown(){
        if (_connection != null) {
            try {
                _connection.close();
            }catch (JMSException e) {
               s_log.exception(e);
            }
        }
    }
    /**
     * Synchronized because all callers share the single session and producer, and a JMS session is
     * not meant for use by several threads at once.
     */
    public synchronized void send(Message msg) 
    throws JMSMessageDispatchException {
        try {
            byte[] bytes = msg.toByteArray();
            BytesMessage jmsMessage = _session.createBytesMessage();
            // The body is a four-byte big-endian length prefix followed by the payload. A 10-byte
            // message therefore becomes a 14-byte body, and a reader knows how many bytes follow.
            jmsMessage.writeInt(bytes.length);
            jmsMessage.writeBytes(bytes);

            // The producer type follows the session type chosen in createProducer: a topic session
            // gives a publisher, and a queue session gives a sender.
            if (_producer instanceof TopicPublisher) {
                ((TopicPublisher)_producer).publish(jmsMessage);
            } else if (_producer instanceof QueueSender) {
                ((QueueSender)_producer).send(jmsMessage);
                return;
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new JMSMessageDispatchException(JMSMessageDispatchException.SEND_FAILURE, msg.toString(), e);
        }
    }
    
    /**
     * Reads each optional producer setting from the configuration. An absent element leaves the
     * field's starting value in place.
     */
    private void initProducerSettings(Element jmsConfigElement) 
    throws ConfigurationException {
        Element el = DISABLE_MESSAGE_ID_XPATH.evaluateAsElement(jmsConfigElement);
        if (el != null) {
            // Boolean.valueOf yields true only for the text true, in any letter case, and any
            // other text turns the setting off.
            _disableMessageId = Boolean.valueOf(el.getFirstTextChild());
        }
        
        el = DISABLE_MESSAGE_TIMESTAMP_XPATH.evaluateAsElement(jmsConfigElement);
        if (el != null) {
            _disableMessageTimestamp = Boolean.valueOf(el.getFirstTextChild());
        }
        
        el = TIME_TO_LIVE_XPATH.evaluateAsElement(jmsConfigElement);
        String textValue = null;
        if (el != null) {
            textValue = el.getFirstTextChild();
            // Text such as javax.jms.Message.DEFAULT_TIME_TO_LIVE names a constant whose value the
            // factory looks up. Other text, such as 60000, is parsed directly as a long number of
            // milliseconds.
            if (textValue.startsWith("javax.jms.Message")) {  // assume field reference
                try {
                    _timeToLive = _messagingFactory.getLongFieldValue(textValue);
                } catch (Exception e) {
                    // A failed lookup becomes a configuration error that carries the rejected text
                    // and a hint of the accepted forms.
                    throw new ConfigurationException(
                        "invalidValue",
                        new String[] {
                            textValue,
                            "javax.jms.Message.DEFAULT_TIME_TO_LIVE as the fully qualified " +
                            "field name or a long."
                        }, e);
                }
            } else {
                _timeToLive = Long.valueOf(textValue).longValue();
            }
        } 
        
        el = DELIVERY_MODE_XPATH.evaluateAsElement(jmsConfigElement);
        if (el!=null) {
            textValue = el.getFirstTextChild();
            // Takes the same two forms as time-to-live, but constants must come from
            // javax.jms.DeliveryMode, for example javax.jms.DeliveryMode.PERSISTENT, and numbers
            // are parsed as int.
            if (textValue.startsWith("javax.jms.DeliveryMode")) {
                try {
                    _deliveryMode = _messagingFactory.getIntegerFieldValue(textValue);
                } catch (Exception e) {
                    throw new ConfigurationException(
                        "invalidValue",
                        new String[] {
                            textValue,
                            "javax.jms.DeliveryMode" +
                             ".<delivery-mode-constant> as " +
                             "the fully qualified field name or an int."
                        }, e);
                }
            } else {
                _deliveryMode = Integer.valueOf(textValue).intValue();
            }
        }
        
        el = PRIORITY_XPATH.evaluateAsElement(jmsConfigElement);
        if (el !=null) {
            textValue = el.getFirstTextChild();
            // Priority constants are looked up under javax.jms.Message, for example
            // javax.jms.Message.DEFAULT_PRIORITY, and plain numbers are parsed as int.
            if (textValue.startsWith("javax.jms.Message")) {
                try {
                    _priority = _messagingFactory.getIntegerFieldValue(textValue);
                } catch (Exception e) {
                    throw new ConfigurationException(
                        "invalidValue",
                        new String[] {
                            textValue,
                            "javax.jms.Message" +
                             ".DEFAULT_PRIORITY as " +
                             "the fully qualified field name or an int."
                        }, e);
                }
            } else {
                _priority = Integer.valueOf(textValue).intValue();
            }
        }
        // The debug text is built only when debug logging is on. It lists delivery mode, the two
        // disable flags, priority and time-to-live, in that order.
        if (s_log.isDebug()) {
            s_log.debug(
                ResourceDictionary.getMessage(
                    DISPATCHER_CONFIG, 
                    JMSDispatcher.class,
                    new String[] {
                        String.valueOf(_deliveryMode),
                        String.valueOf(_disableMessageId),
                        String.valueOf(_disableMessageTimestamp),
                        String.valueOf(_priority),
                        String.valueOf(_timeToLive)
                    }));
        }
    }
    
    /**
     * Builds a producer for the destination and applies the settings once, so every later send
     * uses them without setting them per message.
     */
    private MessageProducer createProducer(Session session, 
                                           Destination dest) 
    throws JMSException {
        MessageProducer producer = null;
        // Any session that is not a topic session is cast to a queue session, and the destination
        // is cast to match. The destination's kind must therefore agree with the session the
        // factory created.
        if (session instanceof TopicSession) {
            producer = ((TopicSession) session).createPublisher(
                            (Topic)dest);
        } else {
            producer = ((QueueSession) session).createSender(
                            (Queue)dest);
        }
        producer.setDeliveryMode(_deliveryMode);
        producer.setDisableMessageID(_disableMessageId);
        producer.setDisableMessageTimestamp(_disableMessageTimestamp);
        producer.setPriority(_priority);
        producer.setTimeToLive(_timeToLive);
        return producer;
    }
}
