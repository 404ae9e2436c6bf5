/*
 * Receives structure and attribute change events from the document synchronization layer and hands
 * each accepted event to the session's client communicator. All four handlers apply the same gate
 * and are timed by one class-wide performance meter. The protocol service is resolved once per
 * class and the communicator once per instance, both on first use, so constructing a synchronizer
 * performs no service lookup. The dataset given to the constructor decides, for the life of the
 * instance, which change list receives events.
 */
package com.obnonor.server.protocol;

import com.obnonor.server.protocol.util.ClientCommunicator;
import com.obnonor.server.protocol.util.ClientServerProtocolService;
import com.obnonor.server.protocol.util.ThreadRegistry;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.sync.SynchronizationListener;

/**
 * Forwards DOM change events of a session to the client communicator.
 * 
 * Without a dataset the changes go to the ui change list, otherwise to the dom
 * change list of the dataset.
 * 
 * Changes made by a thread in the ThreadRegistry, or while synchronization is
 * disabled, are skipped.
 */
public class DomEventSynchronizer extends SynchronizationListener {
	/**
	 * This field is shared by every synchronizer. It stays null until
	 * getClientServerProtocolService first runs, and after that it is not looked up again.
	 */
	private static ClientServerProtocolService s_protocolService = null;
	// performance meter
	private static PerformanceMeter s_perfMeter = PerformanceMeterFactory.getPerformanceMeter("com.obnonor.protocol.DomEventSynchronizer");
	private static Log s_log = LogFactory.getLog("ClientServerProtocol");
	/**
	 * This field is filled lazily by getClientCommunicator for this instance's session. It is then
	 * reused for every later event.
	 */
	private ClientCommunicator _communicator = null;
	private ServerSession _session = null;
	private String _dataset = null;
	/**
	 * Events fired by a thread that is recorded in this registry are not forwarded. The check runs
	 * against the calling thread.
	 */
	private ThreadRegistry _registry = ThreadRegistry.getInstance();
	/**
	 * These fields cache Class objects on first use, so each class name goes through Class.forName
	 * at most once after it has been filled.
	 */
	static Class clientServerProtocolServiceClass;
	static Class domEventSynchronizerClass;

	/**
	 * The method is synchronized on the class, so concurrent first calls find the field null and
	 * run the ServiceManager lookup under the same lock.
	 */
	private synchronized static ClientServerProtocolService getClientServerProtocolService() {
		if (s_protocolService == null) {
			s_protocolService = (ClientServerProtocolService) ServiceManager
					.getServiceByInterface(clientServerProtocolServiceClass == null ? (clientServerProtocolServiceClass = classForName("com.obnonor.server.protocol.util.ClientServerProtocolService"))
							: clientServerProtocolServiceClass);
		}
		return s_protocolService;
	}

	public DomEventSynchronizer(ServerSession session, String dataset) {
		super();
		_session = session;
		_dataset = dataset;
	}

	public DomEventSynchronizer(ServerSession session) {
		this(session, null);
	}

	/**
	 * The communicator is fetched with this instance's session. A synchronizer built for one
	 * session therefore always reports to that session's communicator.
	 */
	private ClientCommunicator getClientCommunicator() {
		if (_communicator == null) {
			ClientServerProtocolService svc = getClientServerProtocolService();
			_communicator = svc.getClientCommunicator(_session);
		}
		return _communicator;
	}

	public void onChildAdded(StructureChangeEvent event) {
		Token token = s_perfMeter.start("onChildAdded()");
		try {
			// Both conditions must hold for the event to be forwarded. If either fails, the event
			// is dropped, and a debug message with the skippingSychFromClient key is written only
			// when debug logging is on.
			if (!_registry.containsThread(Thread.currentThread()) && isSynchronizationEnabled()) {
				if (_dataset == null)
					getClientCommunicator().getUiChangeList().onChildAdded(event);
				else
					getClientCommunicator().getDomChangeList(_dataset).onChildAdded(event);
			} else if (s_log.isDebug())
				s_log.debug(ResourceDictionary.getMessage("skippingSychFromClient", domEventSynchronizerClass == null ? (domEventSynchronizerClass = classForName("com.obnonor.server.protocol.DomEventSynchronizer")) : domEventSynchronizerClass));
		} finally {
			// Stopping the meter in finally records the timing even when the change list throws.
			s_perfMeter.stop(token);
		}
	}

	public void onChildRemoved(StructureChangeEvent event) {
		Token token = s_perfMeter.start("onChildRemoved()");
		try {
			if (!_registry.containsThread(Thread.currentThread()) && isSynchronizationEnabled()) {
				if (_dataset == null)
					getClientCommunicator().getUiChangeList().onChildRemoved(event);
				else
					getClientCommunicator().getDomChangeList(_dataset).onChildRemoved(event);
			} else if (s_log.isDebug())
				s_log.debug(ResourceDictionary.getMessage("skippingSychFromClient", domEventSynchronizerClass == null ? (domEventSynchronizerClass = classForName("com.obnonor.server.protocol.DomEventSynchronizer"))
						: domEventSynchronizerClass));
		} finally {
			s_perfMeter.stop(token);
		}
	}

	public void onAttributeSet(AttributeChangeEvent event) {
		Token token = s_perfMeter.start("onAttributeSet()");
		try {
			if (!_registry.containsThread(Thread.currentThread()) && isSynchronizationEnabled()) {
				if (_dataset == null)
					getClientCommunicator().getUiChangeList().onAttributeSet(event);
				else
					getClientCommunicator().getDomChangeList(_dataset).onAttributeSet(event);
			} else if (s_log.isDebug())
				s_log.debug(ResourceDictionary.getMessage("skippingSychFromClient", domEventSynchronizerClass == null ? (domEventSynchronizerClass = classForName("com.obnonor.server.protocol.DomEventSynchronizer"))
						: domEventSynchronizerClass));
		} finally {
			s_perfMeter.stop(token);
		}
	}

	public void onAttributeRemoved(AttributeChangeEvent event) {
		Token token = s_perfMeter.start("onAttributeRemoved()");
		try {
			if (!_registry.containsThread(Thread.currentThread()) && isSynchronizationEnabled()) {
				if (_dataset == null)
					getClientCommunicator().getUiChangeList().onAttributeRemoved(event);
				else
					getClientCommunicator().getDomChangeList(_dataset).onAttributeRemoved(event);
			} else if (s_log.isDebug())
				s_log.debug(ResourceDictionary.getMessage("skippingSychFromClient", domEventSynchronizerClass == null ? (domEventSynchronizerClass = classForName("com.obnonor.server.protocol.DomEventSynchronizer"))
						: domEventSynchronizerClass));
		} finally {
			s_perfMeter.stop(token);
		}
	}

	/**
	 * A missing class is turned into NoClassDefFoundError, which is an Error. Callers inside
	 * expressions and field initializers therefore do not have to declare or catch a checked
	 * exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
