/*
 * Listens for datagrams and passes each complete message to handleMessage. The constructor picks
 * the receive address: the multicast address, else the bind address, else the local host.
 * ReceiveSelector binds a non-blocking channel to that address, the receiver joins the multicast
 * group when needed, the channel is registered with a selector, and a daemon thread runs the
 * select loop. Each readable datagram is read into a pooled buffer and handed to one
 * ContinuumDeserializer, which owns the buffer from then on. shutdown sets a flag and wakes the
 * selector, so the loop ends and closes the channel.
 */
package com.obnonor.server.messaging.continuum.nio;

import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.continuum.ContinuumConstants;
import com.obnonor.server.messaging.continuum.ContinuumFactoryConfig;
import com.obnonor.server.messaging.continuum.ContinuumReceiver;
import com.obnonor.server.resourcepool.nio.NioByteBufferPool;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

public class ContinuumReceiverImpl extends ContinuumReceiver 
   implements ContinuumConstants, MessagingConstants
{
   private ReceiveSelector _selector = null;
   
   /**
    *  Constructor
    */
   public ContinuumReceiverImpl(ContinuumFactoryConfig config) throws IOException
   {
      super(config.getPerformanceMeter());
      
      InetAddress receiveAddress = config.getMulticastAddress();
      if (receiveAddress == null)
      {
         receiveAddress = config.getBindAddress();
         if (receiveAddress == null)
         { receiveAddress = InetAddress.getLocalHost(); }
      }
      
      // Open the port
      _selector = new ReceiveSelector(config.getPerformanceMeter(), this,
                                      receiveAddress, config.getPort(), config.getReceiveBufferSize());
      // Group membership uses the interface of the bind address, or of the local host; when no
      // interface matches that address, no group is joined.
      if (receiveAddress.isMulticastAddress())
      {
         InetAddress ifAddress = config.getBindAddress();
         if (ifAddress == null)
         { ifAddress = InetAddress.getLocalHost(); }
         NetworkInterface ni = NetworkInterface.getByInetAddress(ifAddress);
         if (ni != null)
         { _selector._channel.join(receiveAddress, ni); }
      }
      s_log.info(ResourceDictionary.getMessage("broadcastReceiver", ContinuumReceiver.class,
                                               new String[]{ receiveAddress.toString(),
                                                             String.valueOf(config.getPort()),
                                                             String.valueOf(config.getReceiveThreadPriority())
                                                            }));
      
      Thread t = new Thread(_selector);
      t.setName(new StringBuffer().append("ContinuumReceiverThread(")
                                  .append(receiveAddress.toString())
                                  .append(":").append(config.getPort()).append(")").toString());
      t.setPriority(config.getReceiveThreadPriority());
      // A daemon thread does not keep the JVM running after other threads end.
      t.setDaemon(true);
      
      // The channel is registered before the thread starts selecting, so the first select already
      // watches it.
      _selector.start();
      t.start();
   }
   
   
   /**
    *  Signals the receive thread to stop.
    */
   protected void shutdown()
   { _selector.done(); }
   
   
   /**
    *  Thread that monitors the channel for incoming messages.
    */
   private static final class ReceiveSelector implements Runnable
   {
      private ContinuumReceiverImpl _receiver = null;
      private DatagramChannel _channel = null;
      private Object _selectLock = new Object();
      private Selector _selector;
      private int _port = -1;
      private boolean _done = false;
      /**
       * A single deserializer per receiver keeps one bucket map for all packets arriving on this
       * channel.
       */
      private ContinuumDeserializer _deserializer = null;
      private PerformanceMeter _meter = null;
      
      public ReceiveSelector(PerformanceMeter meter, ContinuumReceiverImpl receiver, InetAddress address, int port, int receiveBufferSize) throws IOException
      {
         _receiver = receiver;
         _port = port;
         _channel = DatagramChannel.open();
         _channel.configureBlocking(false);
         _channel.socket().setReceiveBufferSize(receiveBufferSize);
         
         DatagramSocket socket = _channel.socket();
         socket.setBroadcast(true);
         socket.setReuseAddress(true);
         socket.setSoTimeout(0);
         socket.bind(new InetSocketAddress(address, _port));
         
         _selector = Selector.open();
         
         _meter = meter;
         _deserializer = new ContinuumDeserializer(meter);
      }
      
      public void start() throws ClosedChannelException
      {
         synchronized (_selectLock)
         {
            // Waking the selector first makes a select already in progress return, so it does not
            // hold up the registration.
            _selector.wakeup();
            _channel.register(_selector, SelectionKey.OP_READ, null);
         }
      }
      
      public void done()
      {
         // Without the wakeup, a select with no incoming traffic would block and the flag would
         // not be seen.
         _done = true;
         _selector.wakeup();
      }
      
      public void run()
      {
         while (!_done)
         {
            try
            {
               // Measures time blocked in select, which is the wait for the next packet.
               Token token = _meter.start("Time between inbound packets");
               int readyCount = _selector.select();
               _meter.stop(token);
               
               if (readyCount > 0)
               {
                  Iterator it = _selector.selectedKeys().iterator();
                  while (it.hasNext())
                  {
                     SelectionKey key = (SelectionKey)it.next();
                     // Only readable keys are handled and removed from the selected set; an
                     // IOException from one packet is logged and the rest are still processed.
                     if (key.isReadable())
                     {
                        try
                        { handleSelectionKey(key); }
                        catch (IOException e)
                        { s_log.exception(e); }
                        
                        it.remove();
                     }
                  }
               }
            }
            catch (Throwable t)
            { s_log.exception(t); }
         }
         
         // The channel is closed on this thread once the loop ends after done.
         try
         { _channel.close(); }
         catch (IOException e)
         { s_log.exception("Failure to cleanup DatagramChannel", e); }
      }
      
      private void handleSelectionKey(SelectionKey key) throws IOException
      {
         DatagramChannel channel = (DatagramChannel)key.channel();
         // The buffer is sized for the largest payload so a full datagram fits.
         ByteBuffer buffer = NioByteBufferPool.checkout(MAX_PAYLOAD_SIZE);
         try
         {
            if (channel.receive(buffer) != null)
            {
               // Flip so the deserializer reads from zero up to the received length.
               buffer.flip();
               // From this call on the deserializer is responsible for returning the buffer to the
               // pool.
               Message msg = _deserializer.deserialize(buffer);
               if (msg != null)
               { _receiver.handleMessage(msg); }
            }
         }
         catch (IOException ioe)
         {
            // On a receive failure the buffer is returned here and the exception is rethrown for
            // run to log.
            NioByteBufferPool.checkin(buffer);
            throw ioe;
         }
      }
   }
}
