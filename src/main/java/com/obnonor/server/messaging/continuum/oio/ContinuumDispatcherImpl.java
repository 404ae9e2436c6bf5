/*
 * Sends messages over UDP, either to a multicast group or to a subnet broadcast address chosen
 * once in the constructor from the factory configuration. Each send hands the message to a
 * ContinuumSerializer, which returns pooled byte arrays wrapped as ByteArrayWrapper packets. Each
 * packet goes out as one datagram, and its array is returned to ByteBufferPool after its send, or
 * in the failure path when a send throws. The socket, serializer, target address and port are
 * fixed at construction and shared by every send call, and shutdown closes the socket that send
 * relies on.
 */
package com.obnonor.server.messaging.continuum.oio;

import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.continuum.ContinuumComponentCreationException;
import com.obnonor.server.messaging.continuum.ContinuumConstants;
import com.obnonor.server.messaging.continuum.ContinuumDispatcher;
import com.obnonor.server.messaging.continuum.ContinuumFactoryConfig;
import com.obnonor.server.messaging.continuum.ContinuumMessagingFactory;
import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.util.ResourceDictionary;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

public class ContinuumDispatcherImpl extends ContinuumDispatcher implements ContinuumConstants
{
	/**
	 * Unbound sending socket created in the constructor and closed by shutdown; send uses it for
	 * every datagram.
	 */
	private DatagramSocket _socket      = null;
	private ContinuumSerializer  _serializer = null;

    /**
     * Target of every datagram: the configured multicast group, or the computed broadcast address
     * when no group is configured.
     */
    private InetAddress _dispatchAddress = null;
    /**
     * Destination port taken from the configuration in the constructor, before any send can run.
     */
    private int         _port            = -1;

    /**
     * Creates a dispatcher that sends to the multicast address given in the factory
     * configuration object, or, when no multicast address is given, to the broadcast
     * address of the subnet of the configured bind address.
     * @param config Creational parameters
     */
    public ContinuumDispatcherImpl(ContinuumFactoryConfig config)
    {
        super( config.getPerformanceMeter() );

        _serializer = new ContinuumSerializer( config.getPerformanceMeter() );

        try
        {
            // The socket is never bound explicitly, so the system picks the local port; a timeout
            // of 0 means no timeout.
            _socket = new DatagramSocket();
            _socket.setSendBufferSize( config.getSendBufferSize() );
            _socket.setSoTimeout( 0 );

            _port = config.getPort();

            // The mask is fetched here only for the broadcast log message, which reads its first
            // four bytes, so in the broadcast case it must hold at least four entries.
            byte[] subnetMask = config.getSubnetMask();

            // The choice rests only on whether a multicast address is configured; the bind address
            // and mask matter only in the broadcast branch.
            if (config.getMulticastAddress() == null)
            {
                //
                // No multicast address was supplied; so this will be a broadcast...
                //
                _dispatchAddress = ContinuumMessagingFactory.getBroadcastAddress( config.getBindAddress(), config.getSubnetMask() );

                // The class passed to the message lookup is loaded on first use and kept in
                // continuumDispatcherClass; every later lookup in this class reuses it.
                MessagingConstants.s_log.info( ResourceDictionary.getMessage( "broadcastDispatcher",
                                                           continuumDispatcherClass!= null ? continuumDispatcherClass
                                                                                           : (continuumDispatcherClass = loadClass("com.obnonor.server.messaging.continuum.ContinuumDispatcher") ),
                                                           new String[]
                                                              {
                                                                  String.valueOf( config.getBindAddress() ),
                                                                  String.valueOf( subnetMask[0] ),
                                                                  String.valueOf( subnetMask[1] ),
                                                                  String.valueOf( subnetMask[2] ),
                                                                  String.valueOf( subnetMask[3] ),
                                                                  String.valueOf( _dispatchAddress ),
                                                                  String.valueOf( _port )
                                                              }) );

            }
            else
            {
                _dispatchAddress = config.getMulticastAddress();

                MessagingConstants.s_log.info( ResourceDictionary.getMessage( "multicastDispatcher",
                                                           continuumDispatcherClass!= null ? continuumDispatcherClass
                                                                                           : (continuumDispatcherClass = loadClass("com.obnonor.server.messaging.continuum.ContinuumDispatcher") ),
                                                           new String[]
                                                              {
                                                                  String.valueOf( _dispatchAddress ),
                                                                  String.valueOf( _port )
                                                              }) );
            }

        }
        catch (IOException e)
        {
            // Any IOException from creating or configuring the socket aborts construction and is
            // reported with the ContinuumDispatcher class name and the original cause.
            throw new ContinuumComponentCreationException( "ioException", (continuumDispatcherClass!= null ? continuumDispatcherClass
                                                                                           : (continuumDispatcherClass = loadClass("com.obnonor.server.messaging.continuum.ContinuumDispatcher") ) ).getName(), e );
        }
    }


    /**
     * Shuts down the component; cleans up resources
     */
    protected void shutdown()
    {
        // Once closed, DatagramSocket.send throws an IOException, which send reports as a
        // MessageDispatchException.
        _socket.close();
    }


	/**
	 * Converts the message into a collection of packets and sends each packet
     * as a separate datagram.
	 * @param msg the message to send
	 * @exception MessageDispatchException thrown if there is a problem with the dispatch
	 */
	protected void send(Message msg) throws MessageDispatchException
	{
	    // The serializer returns an empty list when serialization fails, so this call then sends
	    // nothing and returns without an exception.
	    List             packets     = _serializer.serialize(msg);
        // The iterator is shared with the catch block, so after a failure that block resumes at
        // the first packet not yet taken from the list.
        Iterator         i           = packets.iterator();
        ByteArrayWrapper wrapper     = null;

        try
        {
            while ( i.hasNext() )
            {
                wrapper = (ByteArrayWrapper) i.next();

                // The datagram length is the wrapper's limit, not the array size, so only the
                // written part of the pooled array goes out.
                DatagramPacket dp = new DatagramPacket( wrapper.getByteArray(), wrapper.getLimit(), _dispatchAddress, _port );
                _socket.send( dp );

                // The array goes back to the pool only after its own send succeeds; a failed send
                // leaves it for the catch block to return.
                ByteBufferPool.checkin( wrapper.getByteArray() );
            }
        }
        catch (IOException e)
        {
            // Return the failed packet and all packets not yet sent to the pool.
            if (wrapper != null)
                ByteBufferPool.checkin( wrapper.getByteArray() );

            while ( i.hasNext() )
            {
                wrapper = (ByteArrayWrapper) i.next();
                ByteBufferPool.checkin( wrapper.getByteArray() );
            }

            // Packets sent before the failure are not resent; the IOException is kept as the
            // cause.
            throw new MessageDispatchException( "ioFailure", e );
        }
	}

    /**
     * Resolves a class by name for log and error messages; a missing class surfaces as
     * NoClassDefFoundError, an Error that the callers here do not catch.
     */
    private static Class loadClass(String className)
    {
        try
        {
            return Class.forName( className );
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

    /**
     * Null until the first lookup through loadClass fills it.
     */
    private static Class continuumDispatcherClass = null;
}
