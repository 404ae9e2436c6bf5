package com.obnonor.server.messaging.continuum;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * encapsulates Continuum configuration data which is shared by Dispatcher and Receiver instances. <br>
 * <ul>
 * Supported properties are:
 * <li><code>use-old-io</code> - whether to use old IO sockets instead of NIO.
 * <li><code>bind-address</code> - defines the InetAddress to which dispatchers send messages
 * and receivers bind. If not defined, uses InetAddress.getLocalHost().
 * <li><code>multicast-address</code> - defines a multicast address which is shared by
 * receivers and dispatchers. Must be a multicast address if defined.
 * <li><code>subnet-mask</code> - defines the subnet mask used to construct the
 * broadcast address given getBindAddress().
 * <li><code>port</code> - defines the port shared by sender and receiver.
 * <li><code>receive-buffer-size</code> - defines the network buffer size for receives.
 * <li><code>send-buffer-size</code> - defines the network buffer size for sends.
 * <li><code>receive-thread-priority</code> - the thread priority of the receiver service thread.
 * @see ContinuumReceiver
 * @see ContinuumDispatcher
 * 
 */
public class ContinuumFactoryConfig {
    /**
     * Each path is read relative to the instance element, so it must contain a config child
     * holding these settings.
     */
    private static final XPath USE_OLD_IO         = XPathFactory.createXPath( "config/use-old-io/text()");
    private static final XPath SEND_NIC           = XPathFactory.createXPath( "config/bind-address/text()");
    private static final XPath MULTICAST_ADDRESS  = XPathFactory.createXPath( "config/multicast-address/text()");
    private static final XPath RECEIVE_BUFFER_SIZE= XPathFactory.createXPath( "config/receive-buffer-size/text()");
    private static final XPath SEND_BUFFER_SIZE   = XPathFactory.createXPath( "config/send-buffer-size/text()");
    private static final XPath SUBNET_MASK        = XPathFactory.createXPath( "config/subnet-mask/text()");
    private static final XPath PORT               = XPathFactory.createXPath( "config/port/text()");
    private static final XPath RECEIVE_THREAD_PRIORITY = XPathFactory.createXPath( "config/receive-thread-priority/text()");

	private InetAddress _bindAddress = null;
	private InetAddress _multicastAddress = null;
	private byte[] _subnetMask = null;
	/**
	 * This stays -1 only when construction fails; otherwise the port comes from the config.
	 */
	private int _port = -1;
	private int _receiveBufferSize = 0;
	private int _sendBufferSize = 0;
	/**
	 * This default lasts only until the constructor succeeds, because the priority is always read
	 * from the config.
	 */
	private int _receiveThreadPriority = Thread.NORM_PRIORITY;
	private PerformanceMeter _perfMeter = null;
	private boolean _useOldIO = false;

	/*
	 * creates the config object based on the instance element properties.
	 * 
	 * @param instanceElement - the element defining the nic, port, etc.
	 * @param perfMeter - the performance meter
	 */
	ContinuumFactoryConfig( Element instanceElement, PerformanceMeter perfMeter) {
		_perfMeter = perfMeter;
		_useOldIO = Configuration.parseBoolean( USE_OLD_IO.evaluateAsString( instanceElement));
		
		String nic = SEND_NIC.evaluateAsString( instanceElement);

		try {
			// A missing or blank bind-address falls back to the cached local host address of this
			// JVM.
			if ((nic == null) || (nic.trim().length() == 0))
				_bindAddress = ContinuumMessagingFactory.getPrimaryNicAddress();
			else
				_bindAddress = InetAddress.getByName( nic);
				
			String mcastAddr = MULTICAST_ADDRESS.evaluateAsString( instanceElement);
			
			if (mcastAddr != null && mcastAddr.trim().length() != 0) {
				_multicastAddress	= InetAddress.getByName( mcastAddr);
			}
			
			// A multicast address that resolves but is not multicast is rejected here, before the
			// remaining settings are read.
			if ( (_multicastAddress != null) && (!_multicastAddress.isMulticastAddress()))
				throw new ContinuumComponentCreationException(
						ContinuumComponentCreationException.INVALID_MULTICAST_ADDRESS, _multicastAddress.toString());
						
			_port = PORT.evaluateAsInteger( instanceElement);
	
			String subnet = SUBNET_MASK.evaluateAsString( instanceElement);
			StringTokenizer toker = new StringTokenizer( subnet, ".");
			_subnetMask = new byte[ toker.countTokens()];
	
			for (int i = 0; toker.hasMoreTokens(); i++) {
				String part = toker.nextToken();
	
				// Each part is cast to a byte, so 255 is stored as -1; a non-numeric part throws
				// NumberFormatException, which this catch does not handle.
				_subnetMask[ i] = (byte) Integer.parseInt( part);
			}
	
			// The parsed size is narrowed to int, so sizes of 2 GB or more would overflow.
			_receiveBufferSize = (int) Configuration.parseSize( RECEIVE_BUFFER_SIZE.evaluateAsString( instanceElement)).longValue();
			_sendBufferSize = (int) Configuration.parseSize( SEND_BUFFER_SIZE.evaluateAsString( instanceElement)).longValue();
			_receiveThreadPriority = RECEIVE_THREAD_PRIORITY.evaluateAsInteger( instanceElement);
		}
		catch ( UnknownHostException uhe) {
			throw new ContinuumComponentCreationException(
					ContinuumComponentCreationException.UNKNOWN_HOST, uhe);
		}
	}
	
	/**
	 * gets the size of the network receive buffer.
	 * 
	 * @return int - the recv buffer size
	 */
	public int getReceiveBufferSize() {
		return _receiveBufferSize;
	}
	
	/**
	 * gets the size of the network send buffer.
	 * 
	 * @return int - the send buffer size
	 */
	public int getSendBufferSize() {
		return _sendBufferSize;
	}
	
	/**
	 * gets the receive thread priority.
	 * 
	 * @return int - the receive thread priority.
	 */
	public int getReceiveThreadPriority() {
		return _receiveThreadPriority;
	}
	
	/**
	 * gets the port used for messaging.
	 * 
	 * @return int - the port
	 */
	public int getPort() {
		return _port;
	}
	
	/**
	 * gets the bind address.
	 * @return InetAddress - the bind address
	 */
	public InetAddress getBindAddress() {
		return _bindAddress;
	}

	/**
	 * gets the multicast address or <code>null</code> if there isn't one.
	 * @return InetAddress - the mcast INAddr
	 */
	public InetAddress getMulticastAddress() {
		return _multicastAddress;
	}
	
	/**
	 * gets the subnet mask used to construct a broadcast address.
	 * 
	 * @return byte[] - the broadcast subnet mask
	 */
	public byte[] getSubnetMask() {
		return _subnetMask;
	}
	
	/**
	 * returns the performance meter
	 * 
	 * @return PerformanceMeter - perf meter
	 */
	public PerformanceMeter getPerformanceMeter() {
		return _perfMeter;
	}
	/**
	 * 
	 * determines whether to use old IO type Sockets or NIO.
	 * 
	 * @return boolean 
	 */
	public boolean shouldUseOldIO() {
		return _useOldIO;
	}
	
}
