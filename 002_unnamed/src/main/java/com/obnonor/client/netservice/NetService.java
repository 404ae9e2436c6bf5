package com.obnonor.client.netservice;

import com.obnonor.messaging.MessageListener;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Provides services which retrieve data from various sources, and also handles connectivity with the application server via
 * HTTP Push.
 *
 * Implementations of this interface handle the application's communication
 * with the server. In addition to HTTP requests, NetServices provide a
 * mechanism for Publish/Subscribe messaging between client and server.
 */
public interface NetService
{
    /**
     * Listeners are told about the push connection opened by openPushConnection.
     */
    void addPushConnectionListener( PushConnectionListener listenerIn );             
    /**
     * The return value tells whether the listener was registered.
     */
    boolean removePushConnectionListener( PushConnectionListener listenerIn );
    
    /**
     * The one-argument form leaves the target window to the implementation.
     */
    void openBrowser( String urlIn ) throws MalformedURLException;
    void openBrowser( String urlIn, String targetIn ) throws MalformedURLException;

    URL getServerUrl();   

    /**
     * Relative sources are resolved against the server URL; a source that cannot be turned into a
     * URL throws instead of returning null.
     */
    URL createFullyQualifiedUrl( String src ) throws MalformedURLException;

    /**
     * Like the one-argument form, but resolves against the given base instead of the server URL.
     */
    URL createFullyQualifiedUrl( String src, String base ) throws MalformedURLException;

    /**
     * Builds the URL from a path, file name and extension; fullUrl chooses whether the result is
     * absolute.
     */
    URL createFullyQualifiedUrl( String path, String fileName, String extension, boolean fullUrl ) throws MalformedURLException;

    /**
     * Only builds the request; nothing is sent until it is passed to retrieve or
     * retrieveAndProcess.
     */
    HttpRequest createHttpRequest(String sourceUrl);
    
    /**
     * Blocks until the response has been fetched and processed; failures are thrown as
     * NetServiceException.
     */
    HttpResponse retrieveAndProcess(String sourceUrl)  throws NetServiceException;
    /**
     * Returns at once; the result or failure goes to the handler instead of being thrown.
     */
    void         retrieveAndProcessAsynchronously(String sourceUrl, NetServiceListener handler);

    /**
     * The request forms let the caller set headers, content and method, which the URL forms
     * cannot.
     */
    HttpResponse retrieveAndProcess(HttpRequest request)  throws NetServiceException;
    void         retrieveAndProcessAsynchronously(HttpRequest request, NetServiceListener handler);

    /**
     * Fetches only; unlike retrieveAndProcess, the client does not process the response.
     */
    HttpResponse retrieve(String sourceUrl) throws NetServiceException;
    void         retrieveAsynchronously(String sourceUrl, NetServiceListener handler);

    /**
     * Same as the URL form, but sends a request built by createHttpRequest.
     */
    HttpResponse retrieve(HttpRequest request) throws NetServiceException;
    void         retrieveAsynchronously(HttpRequest request, NetServiceListener handler);


    /**
     * A blocking call; failures are thrown as NetServiceException.
     */
    void synchronize()  throws NetServiceException;
    /**
     * Throws ProtocolException as well, since opening the push connection may fail at the protocol
     * level, not only through NetService itself.
     */
    void openPushConnection() throws NetServiceException, ProtocolException;
    /**
     * Does not throw, so it can be called during shutdown without a try block.
     */
    void closePushConnection();

    /**
     *  Adds a MessageListener object to the list of objects to receive callbacks when a message is received from the server for
     *  the specified topic.
     *  
     * @param topic the topic on which this listener will receive messages
     * @param listener a message listener to handle messages on the specified topic
     * @throws NetServiceException if the subscription fails
     */
    void subscribe(String topic, MessageListener listener) throws NetServiceException;
    
    /**
     * Adds a MessageListener object to the list of objects to receive callbacks when a message is received from the server for  
     * any of the specified topics.
     * 
     * @param topics the topics to subscribe to
     * @param listener a subscribed message listener
     * @throws NetServiceException if the subscription fails
     */
    void subscribe(String[] topics, MessageListener listener) throws NetServiceException;
    
    /**
     * Unsubscribes from a topic.
     *  
     * @param topic a topic to remove
     * @throws NetServiceException if the topic can't be removed
     */
    void unsubscribe(String topic)  throws NetServiceException;
    
    /**
     * Removes a topic from the given listener's subscribed topics.
     * 
     * @param topic the topic to remove
     * @param l the subscribed message listener
     */
    void unsubscribe(String topic, MessageListener l) throws NetServiceException;

    /**
     * Publishes a message that contains an XML object, on the given topic.
     *
     * @param topic The topic this object will be published on.
     * @param publishedObject An XML object that will be published.
     * @throws NetServiceException if the message cannot be sent for some reason
     * @see Document
     */
    void publish(String topic,Document publishedObject) throws NetServiceException;
    
    /**
     * Publishes a message that contains an XML object, on the given topic.
     *
     * @param topic The topic this object will be published on.
     * @param publishedObject An XML object that will be published.
     * @throws NetServiceException if the message cannot be sent for some reason
     * @see Element
     */
    void publish(String topic,Element publishedObject) throws NetServiceException;
    
    /**
     * Publishes a message that contains a serializable object, on the given topic.
     *
     * @param topic The topic this object will be published on.
     * @param publishedObject A serializable object that will be published.
     * @throws NetServiceException if the message cannot be sent for some reason
     */
    void publish(String topic,Serializable publishedObject) throws NetServiceException;
    
    /**
     * Publishes a message that contains a serializable object, on the given topic.
     *
     * @param topic The topic this object will be published on.
     * @param publishedObject A serializable object that will be published.
     * @throws NetServiceException if the message cannot be sent for some reason
     * @see XmlSerializable
     */
    void publish(String topic,XmlSerializable publishedObject) throws NetServiceException;
    
    /**
     * Publishes a message that contains plain bytes, on the given topic.
     *
     * @param topic The topic this object will be published on.
     * @param publishedObject An array of bytes that will be published.
     * @throws NetServiceException if the message cannot be sent for some reason
     */
    void publish(String topic,byte[] publishedObject) throws NetServiceException;
    
    /**
     * Publishes a message that contains plain text, on the given topic.
     *
     * @param topic The topic this object will be published on.
     * @param publishedObject Text that will be published.
     * @throws NetServiceException if the message cannot be sent for some reason
     */
    void publish(String topic,String publishedObject) throws NetServiceException;

    /**
     * Starts polling on the push connection.
     *
     */
    void startPolling();

    /**
     * Stops polling on the push connection.
     *
     * @throws ProtocolException
     */
    void stopPolling() throws ProtocolException;
}
