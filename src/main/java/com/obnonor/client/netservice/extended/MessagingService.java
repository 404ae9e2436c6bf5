package com.obnonor.client.netservice.extended;

import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.messaging.MessageListener;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.Serializable;

/**
 * Topic-based publish and subscribe; each publish overload differs only in how the payload is
 * carried.
 */
public interface MessagingService {

    /**
     * Subscribes the listener to messages published to the topic.
     * 
     * @param topic
     *            the topic to subscribe to.
     */
    public void subscribe(String topic, MessageListener listener) throws NetServiceException;

    /**
     * Array form of the single-topic subscribe; the same listener receives messages from every
     * listed topic.
     */
    public void subscribe(String[] topics, MessageListener listener) throws NetServiceException;

    /**
     * Suspend delivery of updates for this topic.
     * 
     * @param topic
     *            the topic used to subscribe.
     */
    public void unsubscribe(String topic) throws NetServiceException;

    /**
     * Removes only this listener from the topic, unlike the one-argument form which takes the
     * topic alone.
     */
    public void unsubscribe(String topic, MessageListener listener) throws NetServiceException;

    /**
     * Convenience method for disseminating an XML Document to a topic.
     * 
     * @param topic
     *            the topic to disseminate the document to.
     * @param document
     *            the XML document.
     * @see #subscribe(String, MessageListener)
     */
    public void publish(String topic, Document document) throws NetServiceException;

    /**
     * Convenience method for disseminating an XML Element to a topic.
     * 
     * @param topic
     *            the topic to disseminate the XML element to.
     * @param element
     *            the XML element.
     * @see #subscribe(String, MessageListener)
     */
    public void publish(String topic, Element element) throws NetServiceException;

    /**
     * Disseminates a serializable object to the specified topic.
     * 
     * @param topic
     *            the topic to disseminate the object to.
     * @param message
     *            the serializable object.
     * @see #subscribe(String, MessageListener)
     */
    public void publish(String topic, Serializable message) throws NetServiceException;

    /**
     * Disseminates an XMLSerializable object to the specified topic.
     * 
     * @param topic
     *            the topic to disseminate the object to.
     * @param object
     *            the XMLSerializable object.
     * @see #subscribe(String, MessageListener)
     */
    public void publish(String topic, XmlSerializable object) throws NetServiceException;

    /**
     * Disseminates raw data to all clients subscribing to the topic.
     * 
     * @param topic
     *            the topic to disseminate the data to.
     * @param data
     *            the data to disseminate.
     * @see #subscribe(String, MessageListener)
     */
    public void publish(String topic, byte[] data) throws NetServiceException;

    /**
     * Disseminates a String object to all clients subscribing to the topic.
     * 
     * @param topic
     *            the topic to disseminate the data to.
     * @param message
     *            the String to disseminate.
     * @see #subscribe(String, MessageListener)
     */
    public void publish(String topic, String message) throws NetServiceException;
    
}
