package com.obnonor.server.messaging;

import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;

/**
 * Instances of this class are used to send requests, and get a response to 
 * those requests through the Obnonor messaging system.
 * There are two different methods to "send" a request and receive a response.
 * First, one can send a Message to a single recipient and then begin listening 
 * via the Receiver to receive a response. 
 * Second, one can send a Message to several recipients 
 * and provide a MultipleResponseHandler that will be called once for each 
 * response that is returned.  When the MultipleResponseHandler indicates that
 * it has received the last response, or when the request times out, the method
 * will terminate.  This second method can return several responses all at once.
 * 
 * @see MultipleResponseHandler
 */
public class Requester implements MessagingConstants {
	private static final long NO_TIMEOUT = -1;
	private static final String MSG_TIMEOUT_WITH_NO_TIMEOUT_SET = "timeoutWithNoneSet";
	private static final String NULL_RESPONSE = "nullResponse";
	
	private Dispatcher _dispatcher = null;
	private Receiver _receiver = null;
	private PerformanceMeter _perfMeter = null;
	
	Requester(Dispatcher d, Receiver r, PerformanceMeter meter) {
		_dispatcher = d;
		_receiver = r;
		_perfMeter = meter;
	}
		
	/**
	 * This method is for sending a simple request where it is expected
	 * that only one response will be sent, and there is no third party 
	 * determining what is and is not a valid response.
	 * A timeout will never occur on this method.
	 * 
	 * @param request The Message containing the request.
	 * @return The single Message that was returned in response to the request.
	 * 
	 * @exception MessageDispatchException Thrown when an exception occurs in 
	 * dispatching the request.
	 */
	public Message request(Message request) throws MessageDispatchException 
	{
		Token token = _perfMeter.start( "request( Message )" );
		try
		{			
			return  performRequest( request, null, NO_TIMEOUT );
		} catch ( RequestTimedOutException e )
		{
			s_log.exception( ResourceDictionary.getMessage( 
				MSG_TIMEOUT_WITH_NO_TIMEOUT_SET, 
				requesterClass == null 
					? (requesterClass = classForName( "com.obnonor.server.messaging.Requester" ))
					: requesterClass,
				request.toString() ), e );
			return null;
		}
		finally
		{
			_perfMeter.stop( token );
		}
	}
	
	/**
	 * This method is for sending a simple request where it is expected
	 * that only one response will be sent, and there is no third party 
	 * determining what is and is not a valid response.
	 * A timeout can occur on this method.
	 * 
	 * @param request The Message containing the request.
	 * @param reqTimeout The amount of time in milliseconds to wait for 
	 * a response.
	 * 
	 * @return The single Message that was returned in response to the request.
	 * 
	 * @exception MessageDispatchException Thrown when an exception occurs in 
	 * dispatching the request.
	 * @exception RequestTimedOutException Thrown when the request times out.
	 */
	public Message request(Message request, long reqTimeout ) throws MessageDispatchException, RequestTimedOutException 
	{
		Token token = _perfMeter.start( "request( Message, long )" );
		try
		{
			return performRequest( request, null, reqTimeout );
		}
		finally
		{
			_perfMeter.stop( token );
		}
	}

	/**
	 * This method is available for implementors who know that multiple responses
	 * can occur, or who want to insure that the response they receive meets
	 * certain criteria before they sastify their requests.
	 * A timeout will never occur on this method.
	 * @param request The Message containing the request.
	 * @param handler The MultipleResponseHandler that will receive responses.
	 * 
	 * @exception MessageDispatchException Thrown when an exception occurs in 
	 * dispatching the request.
	 */
	public Message request(Message request, MultipleResponseHandler handler) throws MessageDispatchException 
	{
		Token token = _perfMeter.start( "request( Message, MultipleResponseHandler )" );
		try
		{
			return performRequest( request, handler, NO_TIMEOUT );
		} catch ( RequestTimedOutException e )
		{
			s_log.exception( ResourceDictionary.getMessage( 
				MSG_TIMEOUT_WITH_NO_TIMEOUT_SET, 
				requesterClass == null
					? (requesterClass = classForName( "com.obnonor.server.messaging.Requester" ))
					: requesterClass,
				request.toString() ), e );
			return null;
		}
		finally
		{
			_perfMeter.stop( token );
		}
	}
	
	/**
	 * This method is available for implementors who know that multiple responses
	 * can occur, or who want to insure that the response they receive meets
	 * certain criteria before they sastify their requests.
	 * A timeout can occur on this method.
	 * 
	 * @param request The Message containing the request.
	 * @param handler The MultipleResponseHandler that will receive responses.
	 * @param reqTimeout The amount of time in milliseconds to wait for 
	 * a response.
	 * 
	 * @exception MessageDispatchException Thrown when an exception occurs in 
	 * dispatching the request.
	 * @exception RequestTimedOutException Thrown when the request times out.
	 */
	public Message request(Message request, MultipleResponseHandler handler, long reqTimeout) 
		throws MessageDispatchException, RequestTimedOutException
	{
		Token token = _perfMeter.start( "request( Message, MultipleResponseHandler, long )" );
		try
		{
			return performRequest( request, handler, reqTimeout );
		}
		finally
		{
			_perfMeter.stop( token );
		}
	}
	
	private Message performRequest( Message request, MultipleResponseHandler handler, long reqTimeout )
		throws MessageDispatchException, RequestTimedOutException
	{
		// Responses always come back to the local application, on the request's topic or a fresh
		// unique one.
		request.setResponseDestination( Application.LOCAL_APPLICATION );
		if ( request.getResponseTopic() == null)
		{
			request.setResponseTopic( Topic.createUniqueTopic() );
		}
		
		ResponseSubscriber subscriber = new ResponseSubscriber( request.getResponseTopic(), handler );
		// The subscriber lock is taken before subscribing and dispatching, and onMessage needs the
		// same lock, so a response cannot notify before wait() starts and be missed; wait()
		// releases the lock.
		synchronized( subscriber )
		{
			try 
			{
				_receiver.addSubscriber( subscriber );
				
				_dispatcher.dispatch( request );
				
				try
				{
					if ( reqTimeout != NO_TIMEOUT )
					{
						// With a timeout of 0, Object.wait waits without limit, the same as
						// NO_TIMEOUT.
						subscriber.wait( reqTimeout );
					}
					else
					{
						// An interrupt ends the wait early; the result then depends only on
						// whether a response has arrived.
						subscriber.wait();
					}
				}
				catch ( InterruptedException e)
				{
					// Ignore
				}
			}
			finally
			{
				// Always unsubscribes, even when dispatch throws, so no response subscriber is
				// left registered.
				_receiver.removeSubscriber( subscriber );
			}
		}
		Message response = subscriber.getResponse();
		// A null response means the wait ended by timeout or interrupt before an accepted
		// response; the request overloads without a timeout turn this into a logged null return.
		if ( response == null )
		{	
			// If we are here, then we timed out without a valid response.
			if ( s_log.isDebug() )
			{
				s_log.debug( ResourceDictionary.getMessage( 
					NULL_RESPONSE, 
					requesterClass == null
						? (requesterClass = classForName( "com.obnonor.server.messaging.Requester" ))
						: requesterClass,
					request.getTopic().getTopicName() ) );
			}
			throw new RequestTimedOutException(request, reqTimeout);
		}
		else
		{
			return response;
		}
	}
	
			
	private static final class ResponseSubscriber implements Subscriber
	{
		private Topic[] _topics = null;
		private MultipleResponseHandler _handler = null;
		private Message _response = null;
		private boolean _foundExpectedResponse = false;
		
		public ResponseSubscriber( Topic topic, MultipleResponseHandler h )
		{
			_topics = new Topic[] { topic };
			_handler = h;
		}

		/**
		 * @see Subscriber#getTopics()
		 */
		public Topic[] getTopics() {
			return _topics;
		}

		/**
		 * @see Subscriber#onMessage(Message)
		 */
		public synchronized void onMessage( Message response ) 
		{
			if ( _handler != null )
			{		
				// The handler sees every response, but only the first one it accepts is kept and
				// returned.
				_foundExpectedResponse = _handler.onMessage( response );
				if ( _foundExpectedResponse && _response == null )
				{
					_response = response;
				}
			}
			else if ( _response == null )
			{
				_response = response;
			}
			
			// Notifies on each response once one has been kept; extra notifies after the requester
			// stopped waiting have no effect.
			if ( _response != null )
			{
				synchronized( this )
				{
					notify();
				}
			}
		}
		public Message getResponse()
		{
			return _response;			
		}
	}
	static Class requesterClass;
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
