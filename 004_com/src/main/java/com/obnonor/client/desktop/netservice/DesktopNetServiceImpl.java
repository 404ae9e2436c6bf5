/*
 * Implements the desktop service as a thin front over a DesktopRequestServiceImpl: every retrieval
 * call and the default-policy setter forward to that request service, passing the caller's policy
 * through unchanged. Alongside it, a TimerTask polls server availability through the same request
 * service and keeps the connected flag, firing listeners only when that flag changes. The
 * constructor wires the strategy registry into the request service, starts the polling timer
 * unless told not to, and installs a JVM-wide default Authenticator; unload stops the polling.
 */
package com.obnonor.client.desktop.netservice;

import com.obnonor.client.desktop.netservice.strategies.RetrievalPolicy;
import com.obnonor.client.desktop.netservice.strategies.RetrievalStrategyRegistryImpl;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.client.netservice.impl.NetServiceInfo;

import java.net.Authenticator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class DesktopNetServiceImpl extends NetServiceImpl implements DesktopNetService {

	/**
	 * Milliseconds between availability checks; the first check runs 1000 ms after construction,
	 * so checks land at about 1 s, 6 s, 11 s and so on.
	 */
	private static final long DEFAULT_POLLING_INTERVAL = 5000;
		
	/**
	 * Written by the polling task on the timer thread and read by isConnected from any thread; it
	 * starts false, so the first successful ping fires onConnect, while a server unreachable from
	 * the start fires nothing.
	 */
	private boolean _isConnected;
	private Timer _timer;
	private ConnectionNotifierTask _connectionNotifier;
	
	public DesktopNetServiceImpl(NetServiceInfo info, RetrievalStrategyRegistryImpl retrievalStrategyRegistry) {
		this(info, retrievalStrategyRegistry, true);
	}
	
	public DesktopNetServiceImpl(NetServiceInfo info, RetrievalStrategyRegistryImpl retrievalStrategyRegistry, boolean createNotifierTimer) {
		super(info);
		// The registry must be set here before any retrieval, because the request service looks
		// every strategy up in it and has none until then.
		getDesktopRequestServiceImpl().setRetrievalStrategyRegistry(retrievalStrategyRegistry);
		_connectionNotifier = new ConnectionNotifierTask(this);
		// With false, no timer exists and no polling happens, so the connected flag changes only
		// if something in the package calls setIsConnected; listeners can still be added.
		if (createNotifierTimer) {
			_timer = new Timer();
			_timer.schedule(_connectionNotifier, 1000, DEFAULT_POLLING_INTERVAL);
		}
		// Authenticator.setDefault replaces the default for the whole JVM, so each new instance
		// overwrites the one set by any earlier instance.
		Authenticator.setDefault(new BasicAuthenticator());
	}
	
	protected void createRequestService(NetServiceInfo info) {
		setRequestService(new DesktopRequestServiceImpl(info));
	}
	
	protected DesktopRequestServiceImpl createDesktopRequestServiceImpl(NetServiceInfo info) {
		return new DesktopRequestServiceImpl(info);
	}
	
	public DesktopRequestServiceImpl getDesktopRequestServiceImpl() {
		// The cast holds only while the installed request service is a DesktopRequestServiceImpl,
		// which is what createRequestService installs.
		return (DesktopRequestServiceImpl)getRequestServiceImpl();
	}
	
	public boolean isConnected() {
		return _isConnected;
	}
	
	public void addConnectionListener(ConnectionListener connectionListener) {
		_connectionNotifier.addConnectionListener(connectionListener);
	}
	
	public boolean removeConnectionListener(ConnectionListener connectionListener) {
		return _connectionNotifier.removeConnectionListener(connectionListener);
	}
	
	/**
	 * Timer.cancel stops later polls but lets a poll already running finish; the listener list and
	 * connected flag keep their last values.
	 */
	public void unload() {
		if (_timer != null) {
			_timer.cancel();
		}
	}
	
	void setIsConnected(boolean isConnected) {
		_isConnected = isConnected;
	}
	
	private static class ConnectionNotifierTask extends TimerTask {
		
		/**
		 * Copy-on-write list: add and remove from other threads while run iterates leave the
		 * running iteration untouched. Duplicates are kept and notified once per entry.
		 */
		private List _connectionListeners;
		private final DesktopNetServiceImpl netService;
		
		private ConnectionNotifierTask(DesktopNetServiceImpl netService) {
			this.netService = netService;
			_connectionListeners = new CopyOnWriteArrayList();
		}
		
		public void addConnectionListener(ConnectionListener connectionListener) {
			_connectionListeners.add(connectionListener);
		}
		
		public boolean removeConnectionListener(ConnectionListener connectionListener) {
			return _connectionListeners.remove(connectionListener);
		}
		
		/**
		 * Runs on the timer thread; each tick makes one remote ping and maps its outcome to a
		 * connect or disconnect transition.
		 */
		public void run() {
			DesktopRequestServiceImpl impl = netService.getDesktopRequestServiceImpl();
			if (impl.isServerAvailable()) {
				notifyListenersOnConnection();
			} else {
				notifyListenersOnDisconnection();
			}
		}
		
		private void notifyListenersOnConnection() {
			// The flag is flipped before listeners run, so a listener calling isConnected already
			// sees true; repeated successful pings fire nothing.
			if (!netService.isConnected()) {
				netService.setIsConnected(true);
				Iterator itr = _connectionListeners.iterator();
				while (itr.hasNext()) {
					ConnectionListener listener = (ConnectionListener)itr.next();
					listener.onConnect();
				}
			}
		}
		
		private void notifyListenersOnDisconnection() {
			// Mirror of the connect case: only a change from true to false fires onDisconnect,
			// once per registered entry.
			if (netService.isConnected()) {
				netService.setIsConnected(false);
				Iterator itr = _connectionListeners.iterator();
				while (itr.hasNext()) {
					ConnectionListener listener = (ConnectionListener)itr.next();
					listener.onDisconnect();
				}
			}
		}
		
	}

	public HttpResponse retrieve(HttpRequest request,
			RetrievalPolicy retrievalPolicy) throws NetServiceException {
		return getDesktopRequestServiceImpl().retrieve(request, retrievalPolicy);
	}

	public HttpResponse retrieve(String url, RetrievalPolicy retrievalPolicy)
			throws NetServiceException {
		return getDesktopRequestServiceImpl().retrieve(url, retrievalPolicy);
	}

	public HttpResponse retrieveAndProcess(HttpRequest request,
			RetrievalPolicy retrievalPolicy) throws NetServiceException {
		return getDesktopRequestServiceImpl().retrieveAndProcess(request, retrievalPolicy);
	}

	public HttpResponse retrieveAndProcess(String url,
			RetrievalPolicy retrievalPolicy) throws NetServiceException {
		return getDesktopRequestServiceImpl().retrieveAndProcess(url, retrievalPolicy);
	}

	public void retrieveAndProcessAsynchronously(HttpRequest request,
			NetServiceListener listener, RetrievalPolicy retrievalPolicy) {
		getDesktopRequestServiceImpl().retrieveAndProcessAsynchronously(request, listener, retrievalPolicy);
	}

	public void retrieveAndProcessAsynchronously(String url,
			NetServiceListener listener, RetrievalPolicy retrievalPolicy) {
		getDesktopRequestServiceImpl().retrieveAndProcessAsynchronously(url, listener, retrievalPolicy);
	}

	public void retrieveAsynchronously(HttpRequest request,
			NetServiceListener listener, RetrievalPolicy retrievalPolicy) {
		getDesktopRequestServiceImpl().retrieveAsynchronously(request, listener, retrievalPolicy);
	}

	public void retrieveAsynchronously(String url,
			NetServiceListener listener, RetrievalPolicy retrievalPolicy) {
		getDesktopRequestServiceImpl().retrieveAsynchronously(url, listener, retrievalPolicy);
	}

	public void setDefaultRetrievalPolicy(RetrievalPolicy retrievalPolicy) {
		getDesktopRequestServiceImpl().setDefaultRetrievalPolicy(retrievalPolicy);
	}
	
}
