package com.obnonor.server.messaging.continuum;

import com.obnonor.server.messaging.Receiver;
import com.obnonor.server.util.PerformanceMeter;

/**
 * base abstract class of all Continuum receiver pluggable components.
 * 
 */
public abstract class ContinuumReceiver extends Receiver {

	/**
	 * called by ContinuumMessagingFactory to allow a provider to shutdown
	 */
	protected abstract void shutdown();

	/**
	 * creates a new ContinuumReceiver.
	 * 
	 * @param perfMeter the performance meter.
	 */
	protected ContinuumReceiver(PerformanceMeter perfMeter) {
		// Implementations take the meter from ContinuumFactoryConfig.getPerformanceMeter() and
		// pass it to the base Receiver.
		super( perfMeter);
	}

	/** resource message id for the broadcast receiver. */
	protected final static String BROADCAST_RECEIVER_MSGID = "broadcastReceiver";
	/** resource message id for the multicast receiver. */
	protected final static String MULTICAST_RECEIVER_MSGID = "multicastReceiver";
}
