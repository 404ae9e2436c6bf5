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
 * This is NetService. It provides access to the server on which the application is running.
 * Applications use this service to communicate with Obnonor via HTTP like protocol.
 * In the method parameter list, the url is writen in just like "/utils/showStat.jnx"
 * without host and port part, unless it points to a different host server which is
 * generally not recommented to do in an JNX application because of security.
 * 
 * Every time making a method call, the whole url (e.g. http://localhost:8080/utils/showStat.jnx)
 * will be created for you by this service under the hood so that you can be shielded
 * from the host and port of your application. While your application is being run in
 * another server machine with different host and port, all you need to a URL is
 * just get it from <code>getServerUrl()</code> and then create a full URL from it
 * by the method of <code>createFullyQualifiedUrl</code>.
 * 
 * When posting a message to a topic, this service will create a message object with your
 * desired contents automatically. You simply pass your message contents and don't be bothered
 * by the plumbing.
 *
 */

public interface NetService{
	
	/**
	 * Returns the URL of the server on which the application is running.
	 */
	URL getServerUrl();
		
	/**
	 * Appends the given url to the server information of where the
	 * network service object is running.
	 * 
	 * @param url Url whose prefix has no host and port information, eg: "/utils/a-servlet"
	 * @return URL A full url, eg. certain http://localhost:8080/utils/a-servlet
	 * @throws MalformedURLException If the given url is not well formed
	 */
	URL createFullyQualifiedUrl(String url) throws MalformedURLException;

	/**
	 * Appends the query part(content) to the given url to the server information of where 
	 *  the network service object is running. You can use this method for posting form data.
	 * 
	 * @param url Url whose prefix has no host and port information, eg: "/test/servlet1"
	 * @param query Query which needs to be appended to url in the form of "key1=value1&key2=value2"
	 * @return URL A full url, eg. certain http://host:port/test/PostPartWriter?key=value
	 * @throws MalformedURLException If the given url is not well formed
	 */	
	URL createFullyQualifiedUrl(String url, String query) throws MalformedURLException;

	/**
	 * Appends the given relative <code>url</code> to the given <code>host</code>
	 * and <code>port</code> parts and creates a fully qualified URL.
	 *
	 * @param host      :   Host to which the url prefix has to be changed
	 * @param port   :   The port on the given host whose port number has to be set for the url prefix
	 * @param url    :   Url whose prefix has no host and port information, eg: "/utils/a-servlet"
	 * @param secure :   Selects the protocol of the created URL
	 * @return URL  : A full url, eg. certain http://localhost:8080/utils/a-servlet
	 * @throws MalformedURLException
	 *                  If given <code>host</code> and <code>port</code> arguments 
	 *                  do not construct a valid Url
	 */
	URL createFullyQualifiedUrl(String host, String port, String url, boolean secure) throws MalformedURLException;

	/**
	 * Creates a new instance of the HttpRequest. This can be set as the content
	 * to be sent
	 * Request Method is set to "GET" by default. Use "HttpRequest.setRequestMethod("POST")" to
	 * set the method to POST
	 *
	 * @see com.obnonor.client.netservice.HttpRequest
	 */
	HttpRequest createHttpRequest(String uri);
	
	/**
	 * Synchronously returns the content as an Nxwbml Document for the content present at the url specified.
	 * Null is returned if the content is not wellformed.
	 * 
	 * If any exception occurs in the middle of the processing, the exception is thrown along with the details
	 *
	 * @param url The URL String to fetch the content from, eg. "/utils/a-test-servlet"
	 * @return HttpResponse An in memory representation of the content(represented as
	 * a byte array) read from the specified location along with http specific information
	 * @throws NetServiceException If some exception occurs during the process of parsing
	 */
	HttpResponse retrieveAndProcess(String url) throws NetServiceException;
	
	/**
	 * Retrieve a registered url and process it as an Nxwbml document. As it is an asynchronous 
	 * operation the NetServiceListener object is used to notify back to the client
	 * 
	 * @param url the url of the page to load and process
	 * @param listener object representing the client to interact with on success or failure
	 */
	void retrieveAndProcessAsynchronously(String url, NetServiceListener listener);
	
	/**
	 * Synchronously returns the content as an Nxwbml Document for the content present at the url specified.
	 * Null is returned if the content is not wellformed.
	 * 
	 * If any exception occurs during the process of parsing, the exception is thrown along with the details
	 *
	 * @param nwHttpRequest request with customized headers for this get
	 * @return HttpResponse An in memory representation of the content(represented as
	 * a byte array) read from the specified location along with http specific information
	 * @throws NetServiceException If some exception occurs during the process of parsing
	 */
	HttpResponse retrieveAndProcess(HttpRequest nwHttpRequest) throws NetServiceException;
	
	/**
	 * Retrieve a registered url and process it as an Nxwbml document. As it is an asynchronous 
	 * operation the NetServiceListener object is used to notify back to the client
	 * 
	 * @param nwHttpRequest request for the page to load and process
	 * @param listener object representing the client to interact with on success or failure
	 **/

	void retrieveAndProcessAsynchronously(HttpRequest nwHttpRequest, NetServiceListener listener);
	
	/**
	 * Synchronously returns the content as a byte array for the content present at the url
	 * specified.
	 *
	 * If any exception occurs during the process of parsing, the exception is thrown along with the details
	 *
	 * @param url The URL String to fetch the content from, eg. "/utils/a-test-servlet"
	 * @return HttpResponse An in memory representation of the content(represented as
	 * a byte array) read from the specified location along with http specific information
	 * @throws NetServiceException If some exception occurs during the process of parsing
	 */
	HttpResponse retrieve(String url) throws NetServiceException;
	
	/**
	 * Retrieve a stream and pass on the result associated with that stream back to the	client registered 
	 * callback object. 
	 *
	 * @param url the url for the stream to read
	 * @param listener object whose callback methods get called upon success or failure
	 */
	void retrieveAsynchronously(String url, NetServiceListener listener);
	
	/**
	 * Synchronously returns the content as a byte array for the content present at the url
	 * specified.
	 *
	 * If any exception occurs during the process of parsing, the exception is thrown along with the details
	 *
	 * @param nwHttpRequest request with customized headers for this get
	 * @return HttpResponse An in memory representation of the content(represented as
	 * a byte array) read from the specified location along with http specific information
	 * @throws NetServiceException If some exception occurs during the process of parsing
	 */
	HttpResponse retrieve(HttpRequest nwHttpRequest) throws NetServiceException;

	/**
	 * Retrieve a stream and pass on the result associated with that stream back to the	client registered 
	 * callback object. 
	 *
	 * @param nwHttpRequest request for the stream to read
	 * @param listener object whose callback methods get called upon success or failure
	 */
	void retrieveAsynchronously(HttpRequest nwHttpRequest, NetServiceListener listener);

	
	/**
	 * (Re) Synchronizes the currently displayed page for changes done to the DOM.
	 * This method call is a synchronous one
	 * Use it on a Pagelet to sync the updates made to a pagelet. It is trimmed down version of
	 * the "load" - processing the returned Document using xplinks, injectors and loading
	 * the page into the current pagelet is not performed.
	 * 
	 * All the state available in the pagelet is passed to the server for synchronization.
	 * The results are not injected into the currently displayed page.
	 *
	 * @throws NetServiceException If some exception occurs during the process of synchronization. eg:
	 * Content retrieved is not wellformed 
	 */
	void synchronize() throws NetServiceException;
	
	/**
	 * This method can be used to set PushConnectionListener. All 
	 * the notifications are sent only to all the listeners currently 
	 * when the message is notified and if the same listener is added 
	 * after the notification it won't get notified.
	 *
	 * @param pushConnectionListener PushConnectionListener Interface object
	 * to be notified
	 */
	void addPushConnectionListener(PushConnectionListener pushConnectionListener);
	
	/**
	 * remove the PushConnectionListener from the list. Note that if this method
	 * is invoked when an event is being notified and the same listener has not been notified yet,
	 * it won't be removed. Ofcourse, the listener will be removed for the next event to 
	 * be notified.
	 *
	 * @param pushConnectionListener PushConnectionListener Interface object
	 * to be revoked
	 * @return true if the Listener was removed successfully, false otherwise
	 */
	boolean removePushConnectionListener(PushConnectionListener pushConnectionListener);
	
	//MESSAGING 
		
	/**
	 * Opens the push connection to the server.
	 */
	void openPushConnection() throws ProtocolException, NetServiceException;
	
	/**
	 * Closes the push connection that openPushConnection opened.
	 */
	void closePushConnection();

	/**
	 * Subscribes the listener to messages published on the topic.
	 *
	 * @param topic the topic to subscribe to
	 * @param messageListener the listener notified of messages on the topic
	 * @throws NetServiceException
	 */
	void subscribe(String topic, MessageListener messageListener) throws NetServiceException;

	/**
	 * Subscribes a single listener to each of the given topics.
	 */
	void subscribe(String[] topics, MessageListener messageListener) throws NetServiceException;
	
	/**
	 * Ends the subscription to the topic, whichever listeners were on it.
	 */
	void unsubscribe(String topic) throws NetServiceException;

	/**
	 * Removes only this listener from the topic and leaves the others subscribed.
	 */
	void unsubscribe(String topic, MessageListener messageListener) throws NetServiceException;

	/**
	 * Publish a message with XML content to a topic. The contents of the document are in the message body
	 *
	 * @param topic the topic to which the message is sent
	 * @param document the document to set in the body of the message
	 * @throws NetServiceException
	 */
	void publish(String topic, Document document) throws NetServiceException;

	/**
	 * Publish a message with XML content to a topic. The contents of the Element are in the message body
	 *
	 * @param topic the topic to which the message is sent
	 * @param element the element to set in the body of the message
	 * @throws NetServiceException
	 */
	void publish(String topic, Element element) throws NetServiceException;

	/**
	 * Publish a message with a Java object being the message content to a topic
	 *
	 * @param topic the topic to which the message is sent
	 * @param object the object to set in the body of the message
	 * @throws NetServiceException
	 */
	void publish(String topic, Serializable object) throws NetServiceException;

	/**
	 * Publishes an object that serializes itself to XML as the message body.
	 */
	void publish(String topic, XmlSerializable object) throws NetServiceException;

	/**
	 * Publish a message with an array of bytes being the message content to a topic
	 *
	 * @param topic the topic to which the message is sent
	 * @param bytes the bytes of data to put in the message
	 * @throws NetServiceException
	 */
	void publish(String topic, byte[] bytes) throws NetServiceException;

	/**
	 * Publishes a string as the message body.
	 */
	void publish(String topic, String string) throws NetServiceException;

	/**
	 * start polling for push messages(ONLY) from the server. It will be
	 * ignored if the call is repeated immediately
	 */
	void startPolling();

	/**
	 * Stops the polling that startPolling began.
	 */
	void stopPolling() throws ProtocolException;

	/**
	 * Opens the URL in a browser; a malformed URL throws.
	 */
	void openBrowser(String url) throws MalformedURLException;
	/**
	 * Same as the one-argument form, but names the browser target window or frame.
	 */
	void openBrowser(String url, String target) throws MalformedURLException;
}
