package com.obnonor.server.messaging.continuum;

import com.obnonor.server.messaging.Dispatcher;
import com.obnonor.server.util.PerformanceMeter;

/**
 * base abstract class of all Continuum Dispatcher pluggable components.
 * 
 */
public abstract class ContinuumDispatcher extends Dispatcher {

	/**
	 * Create a new ContinuumDispatcher.
	 */
	protected ContinuumDispatcher(PerformanceMeter perfMeter) {
		// The performance meter is handed to the base Dispatcher; implementations get it from
		// ContinuumFactoryConfig.getPerformanceMeter().
		super( perfMeter);
	}
	
	/**
	 * called by ContinuumMessagingFactory to allow a dispatcher provider
	 * to shutdown.
	 */
	protected abstract void shutdown();

	/** resource message id for the broadcast dispatcher. */
	protected final static String BROADCAST_DISPATCHER_MSGID = "broadcastDispatcher";

	/** resource message id for the multicast dispatcher. */
	protected final static String MULTICAST_DISPATCHER_MSGID = "multicastDispatcher";
}
