/*
 * Receives UDP datagrams on the configured port on a dedicated daemon thread and turns them into
 * messages for the enclosing ContinuumReceiver. The constructor builds a ReceiveProcessor, which
 * opens a MulticastSocket and joins the multicast group when one is configured, then logs the
 * setup and starts the thread. The thread loops: it checks out a pooled buffer, blocks in receive
 * and passes the datagram through ContinuumDeserializer to handleMessage whenever a message comes
 * back. Shutdown only raises a flag; the loop sees it after its current receive returns and then
 * closes the socket.
 */
package com.obnonor.server.messaging.continuum.oio;

import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.continuum.ContinuumComponentCreationException;
import com.obnonor.server.messaging.continuum.ContinuumConstants;
import com.obnonor.server.messaging.continuum.ContinuumFactoryConfig;
import com.obnonor.server.messaging.continuum.ContinuumReceiver;
import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class ContinuumReceiverImpl extends ContinuumReceiver implements ContinuumConstants, MessagingConstants
{
    /**
     * Owned by the receive thread; kept here only so shutdown can signal it.
     */
    private ReceiveProcessor _receiveProcessor = null;


    /**
     * Creates the receiver, listening on the port specified in the factory configuration
     * object and joining the configured multicast group, if any, on a daemon receive thread.
     * @param config Creational parameters
     */
    public ContinuumReceiverImpl(ContinuumFactoryConfig config)
    {
        super( config.getPerformanceMeter() );

        try
        {
            // Socket creation and group join happen inside this constructor call, so an
            // IOException from them aborts construction before the thread is started.
            _receiveProcessor = new ReceiveProcessor( config, this );
            Thread t = new Thread( _receiveProcessor );

            // The address resolved here is used only for the log message and the thread name; the
            // socket is bound by port alone in ReceiveProcessor.
            InetAddress receiveAddress = config.getMulticastAddress();

            if (receiveAddress == null)
            {
                receiveAddress = config.getBindAddress();

                if (receiveAddress == null)
                {
                    // getLocalHost can throw UnknownHostException, an IOException, which the catch
                    // below reports as a creation failure.
                    receiveAddress = InetAddress.getLocalHost();
                }
            }

            // Any address that is not multicast is logged as a broadcast receiver, including the
            // bind address and local host fallbacks.
            if ( receiveAddress.isMulticastAddress() )
            {
                s_log.info( ResourceDictionary.getMessage( "multicastReceiver",
                                                           continuumReceiverClass!= null ? continuumReceiverClass
                                                                                         : (continuumReceiverClass = loadClass("com.obnonor.server.messaging.continuum.ContinuumReceiver")),
                                                           new String[]
                                                               {
                                                                   receiveAddress.toString(),
                                                                   String.valueOf( config.getPort() ),
                                                                   String.valueOf( config.getReceiveThreadPriority() )
                                                               }) );
            }
            else
            {
                s_log.info( ResourceDictionary.getMessage( "broadcastReceiver",
                                                           continuumReceiverClass!= null ? continuumReceiverClass
                                                                                         : (continuumReceiverClass = loadClass("com.obnonor.server.messaging.continuum.ContinuumReceiver")),
                                                           new String[]
                                                               {
                                                                   receiveAddress.toString(),
                                                                   String.valueOf( config.getPort() ),
                                                                   String.valueOf( config.getReceiveThreadPriority() )
                                                               }) );
            }

            t.setName( "ContinuumReceiverThread(" + receiveAddress.toString() + ":" + config.getPort() + ")" );
            t.setPriority( config.getReceiveThreadPriority() );
            t.setDaemon( true );   // abort when app terminates

            t.start();
        }
        catch (IOException e)
        {
            throw new ContinuumComponentCreationException( "ioException", (continuumReceiverClass!= null ? continuumReceiverClass
                                                                                          : (continuumReceiverClass = loadClass("com.obnonor.server.messaging.continuum.ContinuumReceiver"))).getName(), e );
        }
    }


    /**
     * Shuts down the component; cleans up resources
     */
    protected void shutdown()
    {
        // Returns at once; the thread may stay blocked in receive until one more datagram arrives,
        // and that datagram is still handled before the loop ends.
        _receiveProcessor.done();
    }


    /**
     * Runs on the receive thread, which alone uses the socket, deserializer and meter; only _done
     * is written from outside, by done().
     */
    private static final class ReceiveProcessor implements Runnable
    {

        public ReceiveProcessor(ContinuumFactoryConfig config, ContinuumReceiverImpl receiver) throws IOException
        {
            _receiver = receiver;

            _port   = config.getPort();
            // MulticastSocket(port) binds to the wildcard address, so datagrams sent to this port
            // on any local address, broadcast ones included, can arrive.
            _socket = new MulticastSocket( _port );
            _socket.setReceiveBufferSize( config.getReceiveBufferSize() );
            _socket.setSoTimeout( 0 );   // block until an inbound packet is available

            InetAddress multicastAddress = config.getMulticastAddress();
            if (multicastAddress != null)   _socket.joinGroup( multicastAddress );

            _meter = config.getPerformanceMeter();
            _deserializer = new ContinuumDeserializer( config.getPerformanceMeter() );
        }


        /**
         * Indicates that the processor is to be shutdown.  Note that if the processor is blocked at
         * a receive() call, shutdown will not occur until that call has returned.
         */
        public void done()
        {
            _done = true;
        }


        public void run()
        {
            byte[]         receiveBuffer = null;
            DatagramPacket dp            = null;

            Token tok = null;
            // Each pass checks out a fresh MAX_PAYLOAD_SIZE buffer; DatagramPacket drops any bytes
            // of a larger datagram beyond that length.
            while ( ! _done )
            {
                try
                {
                    receiveBuffer = ByteBufferPool.checkout( MAX_PAYLOAD_SIZE );
                    dp            = new DatagramPacket( receiveBuffer, MAX_PAYLOAD_SIZE );

                    // The timing spans the blocking receive, so it records how long the thread
                    // waited for the next packet.
                    tok = _meter.start("Time between inbound packets");

                    _socket.receive( dp );

                    _meter.stop(tok);

                    // On success the buffer is not checked in here; handlePacket hands it on
                    // inside a ByteArrayWrapper.
                    handlePacket( dp );
                }
                catch (Throwable t)
                {
                    // Any Throwable, whether from receive, deserialization or the receiver's
                    // handler, is logged and the loop keeps running; the buffer of this pass is
                    // returned to the pool.
                    s_log.exception( t );
                    ByteBufferPool.checkin( receiveBuffer );
                }
            }

            // Reached only after done() and a final receive, so the socket is closed by the thread
            // that uses it.
            _socket.close();
        }


        private void handlePacket(DatagramPacket packet) throws UnsupportedEncodingException
        {
            // The wrapper covers exactly the received bytes, packet.getLength() of them, not the
            // whole pool buffer.
            ByteArrayWrapper cp = new ByteArrayWrapper( packet.getData(), packet.getLength() );
            Message msg = _deserializer.deserialize(cp);

            // A null result from the deserializer is dropped without notifying the receiver.
            if ( msg != null )
            {
                _receiver.handleMessage(msg);
            }

        }


        private ContinuumReceiverImpl _receiver = null;
        private MulticastSocket      _socket   = null;
        private int                  _port     = -1;
        /**
         * Written by done() from another thread and read at the top of each loop pass.
         */
        private boolean              _done     = false;
    	private ContinuumDeserializer _deserializer = null;
        private PerformanceMeter     _meter    = null;
    }

    /**
     * Resolves a class by name for log and error messages, the result being kept in
     * continuumReceiverClass; a missing class surfaces as NoClassDefFoundError.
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

    private static Class continuumReceiverClass = null;
}
