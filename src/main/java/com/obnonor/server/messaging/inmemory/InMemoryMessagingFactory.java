package com.obnonor.server.messaging.inmemory;

import com.obnonor.common.util.QueueProcessor;
import com.obnonor.server.messaging.Dispatcher;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.MessagingFactory;
import com.obnonor.server.messaging.Receiver;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.IOException;

/**
 * Messaging factory that delivers messages inside this process only, so every message goes out
 * through the dispatcher and comes back to the same receiver.
 */
public class InMemoryMessagingFactory
    extends MessagingFactory
    implements MessagingConstants
{
    private static final XPath THREAD_PRIORITY_XPATH = XPathFactory.createXPath("delivery-thread-priority/text()");
    
    private  InMemoryReceiver _receiver = null;
    private  InMemoryDispatcher _dispatcher = null;
    private InMemoryDispatchQueueProcessor _queue = null;
    
    protected void initialize(  Element e)
    {        
    	_receiver = new InMemoryReceiver();
    	
    	//Determine the delivery thread priority. If none or an invalid one is specified, assume MAX_PRIORITY-2 as default.
        int threadpriority = (int) THREAD_PRIORITY_XPATH.evaluateAsDouble(e);
        if(threadpriority<Thread.MIN_PRIORITY ||  threadpriority> Thread.MAX_PRIORITY)
        	threadpriority = Thread.MAX_PRIORITY-2;
        
        // The queue needs the receiver and the dispatcher needs the queue, so they must be built
        // in this order.
        _queue = new InMemoryDispatchQueueProcessor(_receiver, threadpriority);
	    _dispatcher = new InMemoryDispatcher(_queue,this.getPerformanceMeter());
	    //Start off the delivery thread.
	    _queue.start();
	}
    
	/**
	 * Nothing is released here, so the delivery thread keeps running after shutdown.
	 */
	protected void shutdown()
	{
//		Only a single queue is used to process all messages, so it is not stopped here.
	}
    
	protected Dispatcher getDispatcherInternal()
	{
    	return _dispatcher;
    }
    
    protected Receiver getReceiverInternal()
    {
    	return _receiver;
    }
    
    private final class InMemoryReceiver extends Receiver
    {
		public InMemoryReceiver()
        {
        	super(InMemoryMessagingFactory.this.getPerformanceMeter());
        }

        /**
         * Messages are round-tripped through bytes so that handlers get a fresh copy, not the
         * sender's object.
         */
        protected void transferInMemory(byte[] bytes)
		{
        	try
        	{
                //Create an empty Message object and pass in the byte array. This will handle the deserialization of message.
                Message message = new Message();
                message.fromByteArray(bytes);
                //Notify the client handlers
                handleMessage(message);
        	}
        	catch (IOException e )
        	{
        		// A message that cannot be read back is logged and dropped; the caller is not
        		// told.
        		InMemoryMessagingFactory.s_log.exception(e);
        	}
  		}
	}
    
    /**
     * Sending only enqueues, so send returns before any handler runs and handler errors never
     * reach the sender.
     */
    private final static class InMemoryDispatcher extends Dispatcher
    {
    	private InMemoryDispatchQueueProcessor _queue = null; 
    	
    	public InMemoryDispatcher(InMemoryDispatchQueueProcessor queue, PerformanceMeter meter)
    	{
    		super(meter);
    		_queue= queue;
    	}
    	
    	protected void send(Message msg)
    	{
    		//Delivery happens asynchronously on the queue's thread.
    		_queue.enqueue(msg);
    	}
    }
    
    /**
     * Runs on its own thread at the configured priority and hands each queued message to the
     * receiver in order.
     */
    private final static class InMemoryDispatchQueueProcessor extends QueueProcessor
    {
    	private InMemoryReceiver _receiver = null;
    	    	
    	public InMemoryDispatchQueueProcessor(InMemoryReceiver receiver, int priority)
    	{
    		super(priority);
    		_receiver= receiver;
    	}
    	
    	protected void process(Object m)
    	{
       		try
    		{
    			// Only Message objects are enqueued by the dispatcher, so this cast holds for
    			// queued items.
    			Message msg = (Message)m;
    			_receiver.transferInMemory(msg.toByteArray());
    		}
    		catch(IOException e)
    		{
    			// A failure to serialize drops the message after logging; the queue keeps
    			// processing.
    			s_log.exception(e);
    		}
    	}
    }
}
