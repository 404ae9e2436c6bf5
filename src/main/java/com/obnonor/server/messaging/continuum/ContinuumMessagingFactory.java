package com.obnonor.server.messaging.continuum;

import com.obnonor.server.messaging.Dispatcher;
import com.obnonor.server.messaging.MessagingComponentCreationException;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.MessagingFactory;
import com.obnonor.server.messaging.Receiver;
import com.obnonor.xml.Element;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Factory for creating the Continuum implementation of the Obnonor messaging
 * system.
 */
public class ContinuumMessagingFactory extends MessagingFactory implements MessagingConstants {
	private static InetAddress s_primaryNic = null;

	/**
	 * gets the appropriate broadcast address for the given non-broadcast address.
	 * 
	 * @param addr - the address for which to produce a broadcast address
	 * @param subnetMask the subnet mask to apply to the given address
	 * @return the broadcast address for the given address and subnet mask
	 */
	public static InetAddress getBroadcastAddress( InetAddress addr, byte[] subnetMask) throws UnknownHostException {
		// The result has the same byte length as addr, so a 4-byte IPv4 address needs at least a
		// 4-byte mask.
		byte[] addrBytes = addr.getAddress();
		byte[] bcastAddr = new byte[ addrBytes.length];
		String testAddr = "";

		for ( int i = 0; i < bcastAddr.length; i++) {
			bcastAddr[ i] = (byte) (addrBytes[ i] | (~ subnetMask[ i]));

			if (i == 0)
				testAddr = testAddr + (bcastAddr[ i] & 0xFF);
			else
				testAddr = testAddr + "." + (bcastAddr[ i] & 0xFF);
		}

		return InetAddress.getByName( testAddr);
	}

	/**
	 * gets the InetAddress for the machine's primary nic, which is
	 * InetAddress.getLocalHost() cached after the first call.
	 * @return InetAddress - address of machine's primary nic.
	 */
	public final static synchronized InetAddress getPrimaryNicAddress() throws UnknownHostException {
		// The method is synchronized so the local host is looked up once and every caller sees the
		// same cached address.
		if (s_primaryNic == null) {
			s_primaryNic = InetAddress.getLocalHost();
		}

		return s_primaryNic;
	}

	private ContinuumDispatcher _dispatcher = null;
	private ContinuumReceiver _receiver = null;

	/**
	 * creates the receiver and dispatcher from the given instance element.
	 */
	protected void initialize( Element instanceElement) {
		try {
			ContinuumFactoryConfig config = new ContinuumFactoryConfig( instanceElement, getPerformanceMeter());

			// The receiver is built before the dispatcher, so a receiver failure means no
			// dispatcher is created.
			_receiver = ContinuumComponentFactory.getContinuumReceiver( config);
			_dispatcher = ContinuumComponentFactory.getContinuumDispatcher( config);					
		}
		catch (MessagingComponentCreationException mcce) {
			throw mcce;
		}
		catch (Exception e) {
			throw new MessagingComponentCreationException( "couldntInitFacotry", e);
		}
	}

	/**
	 * shuts down the receiver and the dispatcher.
	 */
	protected void shutdown() {
		// This assumes initialize succeeded, because a null receiver or dispatcher would throw
		// here; the receiver is shut down first.
		_receiver.shutdown();
		_dispatcher.shutdown();
	}

	/** returns the {@link ContinuumDispatcher} implementation.
	 *
	 * @return Dispatcher - the dispatcher
	 */
	protected Dispatcher getDispatcherInternal() {
		return _dispatcher;
	}

	/**
	 * returns the {@link ContinuumReceiver} implementation.
	 * 
	 * @return Receiver - the receiver
	 */
	protected Receiver getReceiverInternal() {
		return _receiver;
	}
}
