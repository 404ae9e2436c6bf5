package com.obnonor.server.messaging.jgroups;

import com.obnonor.server.messaging.MessageVersionException;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.Receiver;
import com.obnonor.server.util.PerformanceMeter;

import org.jgroups.Channel;
import org.jgroups.Message;

/**
 * An implementation of the Receiver on top of a JGroups channel.
 * In order to receive messages from other nodes on the network, a client should
 * use an instance of this object.
 * 
 * Errors that occur while receiving messages are logged and an attempt is made to
 * recover the channel; the receive thread only stops if that recovery fails.
 */
public class JGReceiver
    extends Receiver
    implements MessagingConstants
{
    /**
     * The channel is shared with the dispatcher, so closing it here stops sending as well.
     */
    private Channel _channel = null;
    private ReceiveProcessor _processor = null;
    
    JGReceiver(PerformanceMeter meter, Channel channel, int receiveThreadPriority)
    {
        super(meter);
        
        _channel = channel;
        
        //Use the priority passed as a parameter as the thread priority. 
        _processor = new ReceiveProcessor();
        Thread thread = new Thread(_processor);
        thread.setName("JGReceiverThread");
        thread.setPriority(receiveThreadPriority);
        // Daemon, so a blocked receive does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }
    
    void shutdown()
    {
        // The flag is set before closing the channel so that the error from the closed channel
        // ends the loop instead of triggering recovery.
        _processor.done();
        // Disconnect and close the channel.
        _channel.disconnect();
        _channel.close();
    }
    
    private final class ReceiveProcessor
        implements Runnable
    {
        /**
         * flag to determine processor status. False is running, True is done/exit
         */
        private volatile boolean _done = false;
        /**
         * Set by the receive thread itself; done() can only interrupt once this is set.
         */
        private Thread _thread = null;
        
        public void run()
        {
            _thread = Thread.currentThread();
            
            //Loop while this processor has not been turned off
            while (!_done)
            {
                try
                {
                    //Indefinitely block to receive a message
                    Object obj = _channel.receive(0);
                    
                    if (obj instanceof org.jgroups.Message)
                    {
                        //If the message contains some other information, it may
                        //not be an error, since this will now de facto allow the 
                        //channel to be shared.
                        org.jgroups.Message jgMessage = (org.jgroups.Message) obj;
                        
                        //Create the message from the serialized byte array.
                        com.obnonor.server.messaging.Message nxMessage = new com.obnonor.server.messaging.Message();
                        
                        // An empty payload cannot be one of these messages, since those always
                        // serialize to bytes.
                        byte[] payload = jgMessage.getBuffer();
                        
                        //Assure that the byte array was directly what was sent along the wire.
                        if ((payload != null) && (payload.length > 0))
                        {
                            //De-serialize the message and notify the client handlers.
                            byte[] bytes = payload;
                            try
                            {
                                nxMessage.fromByteArray(bytes);
                                handleMessage(nxMessage);
                            }
                            catch (MessageVersionException e)
                            {
                                // Messages of another version are skipped so one bad sender does
                                // not stop the receiver.
                                s_log.error(e.getMessage() + " Continuing gracefully.");
                            }
                        }
                        else
                        {
                            s_log.info("Obnonor JGReceiver received non-Obnonor content. Please separate your messaging traffic. Continuing gracefully");
                        }
                    }
                }
                catch (Throwable t)
                {
                    // Any error, including handler errors, leads to a recovery attempt unless the
                    // processor is done; otherwise the thread ends only if recovery fails.
                    s_log.exception(t);
                    
                    //If there were any problems receiving the message, then try to recover the
                    //underlying JavaGroups channel, and continue trying to process messages.
                    if (!_done && !JGMessagingFactory.recoverChannel(_channel))
                    {
                        _done = true; // give up trying
                    }
                }
            }
        }
        
        /**
         * Stops the processor and interrupts the receive thread.
         */
        public void done()
        {
            // Calling done twice has no further effect.
            if (!_done)
            {
                // move status to done
                _done = true;
                
                // interrupt the receive thread (it might be waiting)
                if (_thread != null)
                {
                    _thread.interrupt();
                }
            }
        }
    }
}
