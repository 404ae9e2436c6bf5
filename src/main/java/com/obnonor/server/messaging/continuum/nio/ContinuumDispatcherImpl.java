/*
 * Sends messages as UDP datagrams. The constructor opens a non-blocking datagram channel. It
 * connects the channel either to the configured multicast address or, when none is set, to the
 * subnet broadcast address worked out from the bind address and subnet mask. Later writes
 * therefore need no target address. send has ContinuumSerializer split a message into pooled
 * buffers and writes them in list order, returning every buffer to the pool whether or not its
 * write succeeds. shutdown closes the channel.
 */
package com.obnonor.server.messaging.continuum.nio;

import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.continuum.ContinuumConstants;
import com.obnonor.server.messaging.continuum.ContinuumDispatcher;
import com.obnonor.server.messaging.continuum.ContinuumFactoryConfig;
import com.obnonor.server.messaging.continuum.ContinuumMessagingFactory;
import com.obnonor.server.resourcepool.nio.NioByteBufferPool;
import com.obnonor.util.ResourceDictionary;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Iterator;
import java.util.List;

public class ContinuumDispatcherImpl extends ContinuumDispatcher implements ContinuumConstants
{
   private DatagramChannel _channel = null;
   /**
    * Splits each message into the list of pooled packet buffers that send writes.
    */
   private ContinuumSerializer _serializer = null;
   
   /**
    *  Constructor.
    */
   public ContinuumDispatcherImpl(ContinuumFactoryConfig config)
      throws IOException
   {
      super(config.getPerformanceMeter());
      
      _serializer = new ContinuumSerializer(config.getPerformanceMeter());
      
      _channel = DatagramChannel.open();
      _channel.socket().setSendBufferSize(config.getSendBufferSize());
      // Broadcast must be enabled for writes to a broadcast address to be allowed.
      _channel.socket().setBroadcast(true);
      _channel.socket().setReuseAddress(true);
      _channel.socket().setSoTimeout(0);
      _channel.configureBlocking(false);
      
      int port = config.getPort();
      byte[] subnetMask = config.getSubnetMask();
      
      // Without a multicast address, the target is the broadcast address computed from the bind
      // address and the four-byte subnet mask, which is logged below.
      if (config.getMulticastAddress() == null)
      {
         InetAddress bindAddress = config.getBindAddress();
         InetAddress broadcastAddress = ContinuumMessagingFactory.getBroadcastAddress(bindAddress, subnetMask);
         
         MessagingConstants.s_log.info(ResourceDictionary.getMessage("broadcastDispatcher", ContinuumDispatcher.class,
                                                  new String[]{ String.valueOf(config.getBindAddress()),
                                                                String.valueOf(subnetMask[0]),
                                                                String.valueOf(subnetMask[1]),
                                                                String.valueOf(subnetMask[2]),
                                                                String.valueOf(subnetMask[3]),
                                                                String.valueOf(broadcastAddress),
                                                                String.valueOf(port)
                                                               }));
         
         // Connecting fixes the peer, so send can use write rather than passing an address for
         // each packet.
         _channel.connect(new InetSocketAddress(broadcastAddress, port));
      }
      else
      {
         InetAddress multicastAddress = config.getMulticastAddress();
         MessagingConstants.s_log.info(ResourceDictionary.getMessage("multicastDispatcher", ContinuumDispatcher.class,
                                                  new String[]{ String.valueOf(multicastAddress),
                                                                String.valueOf(port)
                                                               }));
         
         _channel.connect(new InetSocketAddress(multicastAddress, port));
      }
   }
   
   
   /**
    *  Closes down the dispatcher.
    */
   protected void shutdown()
   {
      try
      { _channel.close(); }
      catch (IOException ioe)
      { MessagingConstants.s_log.exception("Failure to close DatagramChannel.", ioe); }
   }
   
   
   /**
    *  Sends the message on the network using UDP.
    */
   protected void send(Message msg)
      throws MessageDispatchException
   {
      // Each buffer goes back to the pool right after its own write.
      List packets = _serializer.serialize(msg);
      Iterator i = packets.iterator();
      ByteBuffer buffer = null;;
      
      try
      {
         while (i.hasNext())
         {
            buffer = (ByteBuffer)i.next();
            _channel.write(buffer);
            NioByteBufferPool.checkin(buffer);
         }
      }
      catch (IOException ioe)
      {
         // buffer is the one whose write failed; it and every unwritten buffer are checked in
         // before the exception, so no buffer from the list stays out of the pool.
         if (buffer != null)
         { NioByteBufferPool.checkin(buffer); }
         
         while (i.hasNext())
         {
            buffer = (ByteBuffer)i.next();
            NioByteBufferPool.checkin(buffer);
         }
         
         // The IOException is wrapped with the "ioFailure" key for the caller.
         throw new MessageDispatchException("ioFailure", ioe);
      }
   }
}
