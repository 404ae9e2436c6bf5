/*
 * Routes desktop retrievals through retrieval strategies: each call names a RetrievalPolicy or
 * falls back to the default, initially LOCAL_THEN_REMOTE, and the strategy registered for that
 * policy serves the request. The super-prefixed methods expose the inherited request-service
 * behaviour with no strategy in between. Asynchronous calls run the same strategy path on a new
 * thread and hand the response or NetServiceException to the listener through the invoker's
 * invokeLater. The class also recreates sessions for the server communicator it creates and
 * answers the availability ping used for connection polling.
 */
package com.obnonor.client.desktop.netservice;

import com.obnonor.client.desktop.netservice.strategies.RetrievalPolicy;
import com.obnonor.client.desktop.netservice.strategies.RetrievalStrategy;
import com.obnonor.client.desktop.netservice.strategies.RetrievalStrategyRegistryImpl;
import com.obnonor.client.net.Invoker;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.impl.AbstractRequestServiceImpl;
import com.obnonor.client.netservice.impl.NetServiceInfo;
import com.obnonor.client.netservice.impl.RequestServiceImpl;
import com.obnonor.client.netservice.impl.SessionIdSetter;
import com.obnonor.protocol.util.ServerCommunicator;

import java.awt.Image;

public class DesktopRequestServiceImpl extends RequestServiceImpl {
	private static final String SIMPLE_PING_REQUEST_URI = "/Nexel/Ping";

	private RetrievalPolicy _defaultRetrievalPolicy;
	private RetrievalStrategyRegistryImpl _retrievalStrategyRegistry;
	/**
	 * Null until createSessionImpl stores the caller's setter; postClientInfo reuses it, so
	 * calling postClientInfo first passes null to the inherited session code.
	 */
	private SessionIdSetter _sessionIdSetter = null;

	public DesktopRequestServiceImpl(NetServiceInfo netServiceInfo) {
		super(netServiceInfo);
		
		_defaultRetrievalPolicy = RetrievalPolicy.LOCAL_THEN_REMOTE;
	}
	
	/**
	 * Uses the policy that is the default at call time; a NetServiceException is printed and
	 * turned into null, so callers must handle a null image.
	 */
	public Image loadImage(String src) {
		RetrievalStrategy strategy = getRetrievalStrategy(_defaultRetrievalPolicy);
		try {
			return strategy.loadImage(src);
		} catch (NetServiceException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	protected final void setRetrievalStrategyRegistry(RetrievalStrategyRegistryImpl registry) {
		_retrievalStrategyRegistry = registry;
	}
	
	protected ServerCommunicator createServerCommunicator() {
		return new DesktopServerCommunicator(getNetServiceInfo(), this);
	}
	
	public HttpResponse superGetXInclude(HttpRequest request, String id) throws NetServiceException {
		return super.getXInclude(request, id);
	}
	
	public HttpResponse getXInclude(HttpRequest request, String id, RetrievalPolicy policy) throws NetServiceException {
		RetrievalStrategy strategy = getRetrievalStrategy(policy);
		return strategy.getXInclude(request, id);
	}
	
	/**
	 * create a new http session with the Nexel Http Interface, the session Id will be set in the given SessionIdSetter
	 */
	public void createSessionImpl(String startPage, final NetServiceListener listener, SessionIdSetter idSetter) {
		
		// Stored before anything else so that a later session recreation through postClientInfo
		// uses the same setter.
		_sessionIdSetter = idSetter;
		
		// create the session first, ignoring its result
		super.createSessionImpl(null, new NetServiceListener(){

			public void requestFailed(String requestKeyword, NetServiceException exception) {
				//empty
			}

			public void requestCompleted(String requestKeyword, HttpResponse response) {
				//empty
			}
			
		}, _sessionIdSetter);
		
		// now send the req to start the start page
		try {
			// Runs synchronously on the caller's thread with the default policy; only the final
			// outcome is posted to the listener, under keyword createSession, through invokeLater.
			HttpRequest request = createHttpRequest(startPage);
			HttpResponse response = getRetrievalStrategy(_defaultRetrievalPolicy).retrieveAndProcess(request);
			getNetServiceInfo().getInvoker().invokeLater(
					new NetServiceListenerTask(listener, "createSession", response));
		} catch (NetServiceException e) {
			// A NetServiceException from the start-page retrieval reaches the listener as the
			// exception, again via invokeLater, rather than being thrown.
			getNetServiceInfo().getInvoker().invokeLater(
					new NetServiceListenerTask(listener, "createSession", e));
		}
	}
	
	/**
	 * Repeats the inherited session creation with no start page and the setter stored by
	 * createSessionImpl, discarding both outcomes; DesktopServerCommunicator calls it after a
	 * session timeout.
	 */
	public void postClientInfo() {
		super.createSessionImpl(null, new NetServiceListener(){

			public void requestFailed(String requestKeyword,
					NetServiceException exception) {
				//empty
			}

			public void requestCompleted(String requestKeyword, HttpResponse response) {
				//empty
			}
			
		}, _sessionIdSetter);
	}
	
	/**
	 * Affects only calls made afterwards; asynchronous tasks already created keep the policy they
	 * were given.
	 */
	public void setDefaultRetrievalPolicy(RetrievalPolicy retrievalPolicy) {
		_defaultRetrievalPolicy = retrievalPolicy;
	}

	public HttpResponse retrieve(HttpRequest request)
			throws NetServiceException {
		// Reads the default at call time, so after setDefaultRetrievalPolicy(REMOTE), for example,
		// this overload goes through the REMOTE strategy.
		return retrieve(request, _defaultRetrievalPolicy);
	}
	
	public HttpResponse retrieve(String url, RetrievalPolicy retrievalPolicy)
			throws NetServiceException {
		// The String overloads only wrap the url with createHttpRequest and otherwise behave like
		// the request overloads.
		return retrieve(createHttpRequest(url), retrievalPolicy);
	}

	public HttpResponse retrieve(HttpRequest request,
			RetrievalPolicy retrievalPolicy) throws NetServiceException {
		RetrievalStrategy strategy = getRetrievalStrategy(retrievalPolicy);
		return strategy.retrieve(request);
	}

	/**
	 * Calls the underlying NetService bypassing the RetrievalStrategy
	 */
	public HttpResponse superRetrieve(HttpRequest request)
			throws NetServiceException {
		return super.retrieve(request);
	}
	
	public HttpResponse retrieveAndProcess(HttpRequest request)
			throws NetServiceException {
		return retrieveAndProcess(request, _defaultRetrievalPolicy);
	}
	
	public HttpResponse retrieveAndProcess(String url, RetrievalPolicy retrievalPolicy)
			throws NetServiceException {
		return retrieveAndProcess(createHttpRequest(url), retrievalPolicy);
	}

	public HttpResponse retrieveAndProcess(HttpRequest request,
			RetrievalPolicy retrievalPolicy) throws NetServiceException {
		RetrievalStrategy strategy = getRetrievalStrategy(retrievalPolicy);
		return strategy.retrieveAndProcess(request);
	}
	
	/**
	 * Same bypass as superRetrieve, for the inherited retrieve-and-process path.
	 */
	public HttpResponse superRetrieveAndProcess(HttpRequest request)
	throws NetServiceException {
		return super.retrieveAndProcess(request);
	}
	
	/**
	 * Same bypass for images; unlike loadImage, this throws instead of returning null.
	 */
	public Image superLoadImage(String url) throws NetServiceException {
		return super.loadImage(url);
	}
	
	public void retrieveAsynchronously(HttpRequest request, NetServiceListener listener) {
		retrieveAsynchronously(request, listener, _defaultRetrievalPolicy);
	}
	
	public void retrieveAsynchronously(String url, NetServiceListener listener,
			RetrievalPolicy retrievalPolicy) {
		retrieveAsynchronously(createHttpRequest(url), listener, retrievalPolicy);
	}
	
	public void retrieveAsynchronously(HttpRequest request,
			NetServiceListener listener, RetrievalPolicy retrievalPolicy) {
		// Each call starts a new, unpooled thread; the policy is fixed now, and the result comes
		// back on the invoker, not on this thread.
		new Thread(new AsynchRetrieveWithPolicyTask(request, listener, 
				getNetServiceInfo().getInvoker(),
				this,
				retrievalPolicy)).start();
	}
	
	public void retrieveAndProcessAsynchronously(HttpRequest request, NetServiceListener listener) {
		retrieveAndProcessAsynchronously(request, listener, _defaultRetrievalPolicy);
	}
	
	public void retrieveAndProcessAsynchronously(String url, NetServiceListener listener, RetrievalPolicy retrievalPolicy) {
		retrieveAndProcessAsynchronously(createHttpRequest(url), listener, retrievalPolicy);
	}
	
	public void retrieveAndProcessAsynchronously(HttpRequest request,
			NetServiceListener listener, RetrievalPolicy retrievalPolicy) {
		new Thread(new AsynchRetrieveAndProcessWithPolicyTask(request, listener, 
				getNetServiceInfo().getInvoker(), 
				this, 
				retrievalPolicy)).start();
	}
	
	/**
	 * Throws NullPointerException if no registry has been set yet, so setRetrievalStrategyRegistry
	 * must run before any retrieval.
	 */
	private RetrievalStrategy getRetrievalStrategy(RetrievalPolicy retrievalPolicy) {
		return _retrievalStrategyRegistry.getRetrievalStrategy(retrievalPolicy);
	}
	
	/**
	 * Availability means only that the REMOTE retrieve returned without throwing; the response is
	 * not examined, and any exception, checked or runtime, counts as unavailable.
	 */
	protected boolean isServerAvailable() {
		boolean isAvailable = true;
		try {
			HttpRequest request = createHttpRequest(SIMPLE_PING_REQUEST_URI);
			getRetrievalStrategy(RetrievalPolicy.REMOTE).retrieve(request);
		} catch (Exception ex) {
			isAvailable = false;
		}
		return isAvailable;
	}
	
	/**
	 * Background body for retrieveAsynchronously; the inherited fields carry the request, the
	 * listener, the invoker and the keyword retrieve.
	 */
	public static class AsynchRetrieveWithPolicyTask extends AsynchProtocolExecutor {
		private RetrievalPolicy _policy;
		
		public AsynchRetrieveWithPolicyTask(HttpRequest request,
				NetServiceListener listener, Invoker invoker, RequestServiceImpl requestService, 
				RetrievalPolicy policy) {
			super(request, listener, invoker, requestService, "retrieve");
			_policy = policy;
		}
		
		public void run() {
			try {
				// The cast requires the service passed to the constructor to be a
				// DesktopRequestServiceImpl; only NetServiceException is caught and forwarded, so
				// the listener hears of no other failure.
				HttpResponse response = ((DesktopRequestServiceImpl)_requestService).retrieve(_request, _policy);
				_invoker.invokeLater(
						new NetServiceListenerTask(_listener, _listenerMessage, response));
			} catch (NetServiceException ex) {
				_invoker.invokeLater(
						new NetServiceListenerTask(_listener, _listenerMessage, ex));
			}
		}
	}

	/**
	 * Same shape as the retrieve task, but calls retrieveAndProcess and reports under the keyword
	 * retrieveAndProcess.
	 */
	public static class AsynchRetrieveAndProcessWithPolicyTask extends AsynchProtocolExecutor {
		private RetrievalPolicy _policy;
		
		public AsynchRetrieveAndProcessWithPolicyTask(HttpRequest request,
				NetServiceListener listener, Invoker invoker, RequestServiceImpl requestService, 
				RetrievalPolicy policy) {
			super(request, listener, invoker, requestService, "retrieveAndProcess");
			_policy = policy;
		}
		
		public void run() {
			try {
				HttpResponse response = ((DesktopRequestServiceImpl)_requestService).retrieveAndProcess(_request, _policy);
				_invoker.invokeLater(
						new NetServiceListenerTask(_listener, _listenerMessage, response));
			} catch (NetServiceException ex) {
				_invoker.invokeLater(
						new NetServiceListenerTask(_listener, _listenerMessage, ex));
			}
		}
	}
		
	/**
	 * Fetches an XInclude by id under the given policy and reports under the keyword retrieve, the
	 * same keyword the plain retrieve task uses.
	 */
	public static class AsynchXIncludeWithPolicyTask extends AsynchProtocolExecutor {
		private String _id;
		private RetrievalPolicy _policy;
		
		public AsynchXIncludeWithPolicyTask(HttpRequest request,
				NetServiceListener listener, Invoker invoker, RequestServiceImpl requestService, 
				String id, RetrievalPolicy policy) {
			super(request, listener, invoker, requestService, "retrieve");
			_id = id;
			_policy = policy;
		}
		
		public void run() {
			try {
				HttpResponse response = ((DesktopRequestServiceImpl)_requestService).getXInclude(_request, _id, _policy);
				_invoker.invokeLater(
						new NetServiceListenerTask(_listener, _listenerMessage, response));
			} catch (NetServiceException ex) {
				_invoker.invokeLater(
						new NetServiceListenerTask(_listener, _listenerMessage, ex));
			}
		}
	}
}
