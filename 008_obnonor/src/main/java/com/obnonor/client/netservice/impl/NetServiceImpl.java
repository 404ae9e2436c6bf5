/*
 * Combines a request service, a synchronization service and a messaging service behind one object,
 * and forwards each public call to the service that owns it. The constructor builds the request
 * service first through an overridable factory, then hands that service's server communicator and
 * the service itself to the synchronization and messaging services, so all three share one
 * communicator. Session config is passed to the request service and then to the synchronization
 * service; the messaging service is not given it. Subclasses swap the request service by
 * overriding createRequestService and calling setRequestService.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.ConnectionListener;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.RequestService;
import com.obnonor.client.netservice.extended.MessagingService;
import com.obnonor.client.netservice.extended.PollingRequestListener;
import com.obnonor.client.netservice.extended.ServerSessionListener;
import com.obnonor.client.netservice.extended.SynchronizationService;
import com.obnonor.messaging.MessageListener;
import com.obnonor.protocol.util.ServerCommunicator;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.awt.Image;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class NetServiceImpl implements NetServiceInternal,
		RequestServiceInternal {

	/**
	 * Set once during construction through the protected final setters below; every delegating
	 * method reads these fields through the getters.
	 */
	private RequestServiceImpl _requestService;
	private SynchronizationServiceImpl _synchronizationService;
	private MessagingServiceImpl _messagingService;

	/**
	 * Order matters: the two later services read the request service's communicator, so
	 * createRequestService must have stored a non-null request service first, or the field access
	 * on the next lines throws a NullPointerException.
	 */
	public NetServiceImpl(NetServiceInfo info) {
		createRequestService(info);
		// The communicator is read straight from the request service's field, so this service and
		// the request service use the same instance.
		setSynchronizationService(new SynchronizationServiceImpl(
				getRequestServiceImpl()._serverCommunicator, info,
				getRequestServiceImpl()));
		// Messaging gets the same communicator and request service as synchronization, but in a
		// different argument order from that constructor.
		setMessagingService(new MessagingServiceImpl(
				getRequestServiceImpl()._serverCommunicator,
				getRequestServiceImpl(), info));
	}

	// Factory method for creating a RequestService
	protected void createRequestService(NetServiceInfo info) {
		// Called from the constructor, so an override runs before any field initializers of the
		// subclass have run; an override must call setRequestService or the constructor fails.
		setRequestService(new RequestServiceImpl(info));

	}

	/**
	 * Final, so a subclass can change which instance is stored only through the factory hook, not
	 * by overriding the setter.
	 */
	protected final void setRequestService(RequestServiceImpl requestService) {
		_requestService = requestService;
	}

	protected final void setSynchronizationService(
			SynchronizationServiceImpl synchronizationService) {
		_synchronizationService = synchronizationService;
	}

	protected final void setMessagingService(
			MessagingServiceImpl messagingService) {
		_messagingService = messagingService;
	}

	public RequestServiceImpl getRequestServiceImpl() {
		return _requestService;
	}

	public MessagingServiceImpl getMessagingServiceImpl() {
		return _messagingService;
	}

	/**
	 * Returns the same object as getSynchronizationServiceImpl, typed as the public interface
	 * rather than the implementation.
	 */
	public SynchronizationService getSynchronizationService() {
		return _synchronizationService;
	}

	public SynchronizationServiceImpl getSynchronizationServiceImpl() {
		return _synchronizationService;
	}

	public RequestService getRequestService() {
		return _requestService;
	}

	public MessagingService getMessagingService() {
		return _messagingService;
	}

	// adds a new serverSessionListener to the synchronizationService
	public void addServerSessionListener(ServerSessionListener listener) {
		// Listeners are kept by the synchronization service; this object holds no listener list of
		// its own.
		getSynchronizationService().addServerSessionListener(listener);
	}

	public void removeServerSessionListener(ServerSessionListener listener) {
		getSynchronizationService().removeServerSessionListener(listener);
	}

	// methods implementing NetServiceInternal
	public void configAvailable(SessionConfig config) {
		// The request service is configured before the synchronization service, so by the time the
		// latter sees the config the request side already has it.
		getRequestServiceImpl().configAvailable(config);
		getSynchronizationServiceImpl().configAvailable(config);
	}

	public ServerCommunicator getServerCommunicator() {
		// Exposes the communicator that the constructor handed to the synchronization and
		// messaging services, so callers get that same shared instance.
		return getRequestServiceImpl()._serverCommunicator;
	}

	// methods implementing MessagingService, delegated
	public void publish(String channelId, byte[] bytes)
			throws NetServiceException {
		// Each publish overload passes the channel id and payload through unchanged; any
		// NetServiceException comes from the messaging service and propagates to the caller.
		getMessagingServiceImpl().publish(channelId, bytes);
	}

	public void publish(String channelId, Document document)
			throws NetServiceException {
		getMessagingServiceImpl().publish(channelId, document);
	}

	public void publish(String channelId, Element element)
			throws NetServiceException {
		getMessagingServiceImpl().publish(channelId, element);
	}

	public void publish(String channelId, Serializable object)
			throws NetServiceException {
		getMessagingServiceImpl().publish(channelId, object);
	}

	public void publish(String channelId, String data) throws NetServiceException {
		getMessagingServiceImpl().publish(channelId, data);
	}

	public void publish(String channelId, XmlSerializable object)
			throws NetServiceException {
		getMessagingServiceImpl().publish(channelId, object);
	}

	public void subscribe(String channelId, MessageListener listener)
			throws NetServiceException {
		// Subscription state lives in the messaging service; the array overload passes the whole
		// array in one call rather than looping here.
		getMessagingServiceImpl().subscribe(channelId, listener);
	}

	public void subscribe(String[] channelIds, MessageListener listener)
			throws NetServiceException {
		getMessagingServiceImpl().subscribe(channelIds, listener);
	}

	public void unsubscribe(String channelId, MessageListener listener)
			throws NetServiceException {
		getMessagingServiceImpl().unsubscribe(channelId, listener);
	}

	public void unsubscribe(String channelId) throws NetServiceException {
		getMessagingServiceImpl().unsubscribe(channelId);
	}

	// methods implementing RequestService, delegated
	public URL createFullyQualifiedUrl(String server, String appContext,
			String serverPath, boolean secure) throws MalformedURLException {
		// URL building with explicit server, context, path and secure flag is done by the request
		// service; MalformedURLException propagates from there.
		return getRequestServiceImpl().createFullyQualifiedUrl(server,
				appContext, serverPath, secure);
	}

	public URL createFullyQualifiedUrl(String appContext, String serverPath)
			throws MalformedURLException {
		return getRequestServiceImpl().createFullyQualifiedUrl(appContext,
				serverPath);
	}

	public URL createFullyQualifiedUrl(String serverPath)
			throws MalformedURLException {
		return getRequestServiceImpl().createFullyQualifiedUrl(serverPath);
	}

	public HttpRequest createHttpRequest(String serverPath) {
		return getRequestServiceImpl().createHttpRequest(serverPath);
	}

	public URL getServerUrl() {
		return getRequestServiceImpl().getServerUrl();
	}

	public void openBrowser(String url, String target)
			throws MalformedURLException {
		getRequestServiceImpl().openBrowser(url, target);
	}

	public void openBrowser(String url) throws MalformedURLException {
		getRequestServiceImpl().openBrowser(url);
	}

	public void openBrowser(String url, String target, int x, int y, int w,
			int h) {
		getRequestServiceImpl().openBrowser(url, target, x, y, w, h);
	}

	/**
	 * The retrieve methods block and return the response, while the Asynchronously variants return
	 * at once and report through the supplied listener.
	 */
	public HttpResponse retrieve(HttpRequest request)
			throws NetServiceException {
		return getRequestServiceImpl().retrieve(request);
	}

	public HttpResponse retrieve(String serverPath) throws NetServiceException {
		return getRequestServiceImpl().retrieve(serverPath);
	}

	public HttpResponse retrieveAndProcess(HttpRequest request)
			throws NetServiceException {
		return getRequestServiceImpl().retrieveAndProcess(request);
	}

	public HttpResponse retrieveAndProcess(String serverPath)
			throws NetServiceException {
		return getRequestServiceImpl().retrieveAndProcess(serverPath);
	}

	public void retrieveAndProcessAsynchronously(HttpRequest request,
			NetServiceListener listener) {
		getRequestServiceImpl().retrieveAndProcessAsynchronously(request,
				listener);
	}

	public void retrieveAndProcessAsynchronously(String serverPath,
			NetServiceListener listener) {
		getRequestServiceImpl().retrieveAndProcessAsynchronously(serverPath,
				listener);
	}

	public void retrieveAsynchronously(HttpRequest request,
			NetServiceListener listener) {
		getRequestServiceImpl().retrieveAsynchronously(request, listener);
	}

	public void retrieveAsynchronously(String serverPath,
			NetServiceListener listener) {
		getRequestServiceImpl().retrieveAsynchronously(serverPath, listener);
	}

	public String createFullyQualifiedUrlAsString(String server,
			String appContext, String serverPath, boolean secure)
			throws MalformedURLException {
		// String versions of the URL builders mirror the URL versions above and go to the same
		// request service.
		return getRequestServiceImpl().createFullyQualifiedUrlAsString(server, 
				appContext, serverPath, secure);
	}

	public String createFullyQualifiedUrlAsString(String serverPath)
			throws MalformedURLException {
		return getRequestServiceImpl().createFullyQualifiedUrlAsString(serverPath);
	}

	public String createFullyQualifiedUrlAsString(String appContext,
			String serverPath) throws MalformedURLException {
		return getRequestServiceImpl().createFullyQualifiedUrlAsString(appContext,
				serverPath);
	}

	/**
	 * The path, resource name and listener are passed through as given.
	 */
	public void getXIncludeAsynchronously(String serverPath, String resourceName, 
			NetServiceListener listener) {
		getRequestServiceImpl().getXIncludeAsynchronously(serverPath, resourceName, listener);
	}

public NetServiceInfo getNetServiceInfo() {
	 // Reads the info held by the request service rather than a copy stored here.
	 return getRequestServiceImpl().getNetServiceInfo();
	} 
 
	public Image loadImage(String imagePath) {
		 return getRequestServiceImpl().loadImage(imagePath);
	}

	/**
	 * The session id setter callback is handed through so the request service can report the new
	 * id; this object keeps no session state.
	 */
	public void createSession(String appContext, NetServiceListener listener, SessionIdSetter setSessionId) throws NetServiceException {
		getRequestServiceImpl().createSession(appContext, listener, setSessionId);
	}

	// synchronization methods, delegated
	public void closePushConnection() {
		// Push connection open and close, polling and synchronize all go to the synchronization
		// service.
		getSynchronizationServiceImpl().closePushConnection();
	}

	public void openPushConnection() throws ProtocolException, NetServiceException {
		getSynchronizationServiceImpl().openPushConnection();
	}

	public void startPolling() {
		getSynchronizationServiceImpl().startPolling();
	}

	/**
	 * stopPolling can throw ProtocolException, unlike startPolling, and it propagates unchanged.
	 */
	public void stopPolling() throws ProtocolException {
		getSynchronizationServiceImpl().stopPolling();
	}

	public void synchronize() throws NetServiceException {
		getSynchronizationServiceImpl().synchronize();
	}

	/**
	 * Connection listeners are stored in the synchronization service, the same service that holds
	 * the server session listeners.
	 */
	public void addConnectionListener(ConnectionListener connectionListener) {
		getSynchronizationServiceImpl().addConnectionListener(connectionListener);
	}
	
	public void removeConnectionListener(ConnectionListener connectionListener){
	    getSynchronizationServiceImpl().removeConnectionListener(connectionListener);
	}

	public boolean isPushConnectionOpen() {
		// Reports the synchronization service's view of the push connection; nothing is cached
		// here.
		return getSynchronizationServiceImpl().isPushConnectionOpen();
	}

	public void addPollingRequestListener(PollingRequestListener pollingRequestListener) {
		getSynchronizationServiceImpl().addPollingRequestListener(pollingRequestListener);
	}
	
	public void removePollingRequestListener(PollingRequestListener pollingRequestListener){
		getSynchronizationServiceImpl().removePollingRequestListener(pollingRequestListener);
	}
}
