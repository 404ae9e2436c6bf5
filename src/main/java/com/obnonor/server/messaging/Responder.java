package com.obnonor.server.messaging;

import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;

import java.util.Iterator;

/**
 * This class handles servicing requests from other servers on the Mini Cluster, or
 * on the local server.  A Responder is instanciated with a particular RequestHandler,
 * and shutdown by calling its shutdown() method.
 * 
 * @see RequestHandler
 */
public class Responder implements MessagingConstants {
	private static final String MSG_RESPONSE_SEND_FAILED = "responseSendFail";
	private Dispatcher _dispatcher = null;
	private PerformanceMeter _perfMeter = null;
	private Receiver _receiver = null;
	private RequestHandler _handler = null;
	private ResponderSubscriber _subscriber = null;
	private String _token0Name = null;
	private String _token1Name = null;
	
	Responder(Dispatcher d, Receiver r, RequestHandler h, PerformanceMeter meter) {
		_dispatcher = d;
		_handler = h;
		_perfMeter = meter;
		_receiver = r;
		// The topics are read once here, so later changes to the handler's topics are not picked
		// up.
		_subscriber = new ResponderSubscriber( _handler.getTopics()  );
		
		_receiver.addSubscriber( _subscriber);
		
		// Timer names are built once per responder instead of per request.
		_token0Name = new StringBuffer( "Responder(" ).append( _handler.getClass().getName()).append( ").respond()" ).toString();
		_token1Name = new StringBuffer( _handler.getClass().getName() ).append( ".onRequest()" ).toString();
	}
	
	/**
	 * All Responders must be destroyed by calling shutdown() to avoid leaking
	 * listeners in the receiver.
	 */
	public void shutdown() {
		_receiver.removeSubscriber(_subscriber);
	}
	
	private void respond(Message request) {
		// Each request is handled on its own pool task so the subscriber queue is not held up by a
		// slow handler.
		MESSAGING_THREAD_POOL.submitTask(new ResponseHandler(request));
	}

	private final class ResponderSubscriber implements Subscriber {
		private Topic[] _topics = null;
		
		public ResponderSubscriber( Topic[] topics )
		{
			_topics = topics;
		}
		
		public Topic[] getTopics() {
			return _topics;
		}
		
		public void onMessage( Message request ) {
			respond(request);
		}
	}

	private final class ResponseHandler implements Runnable {
		private Message _request = null;

		public ResponseHandler(Message request) {
			_request = request;
		}

		public void run() {
			Token token = _perfMeter.start(_token0Name);
			try {
				Token onRequest = _perfMeter.start(_token1Name);
				Iterator responses = _handler.onRequest(_request);
				_perfMeter.stop(onRequest);

				while (responses.hasNext()) {
				
					// send each response back to the requester's response topic;
					// a failure is logged and ends the remaining sends.
					Message response = (Message) responses.next();
					// Each response is addressed to the requester's response topic and
					// destination; any failure is logged and ends the remaining sends.
					response.setTopic(_request.getResponseTopic());
					response.setDestination(_request.getResponseDestination());
					_dispatcher.dispatch(response);
				}
			} catch (Throwable t) {
				String msg = ResourceDictionary.getMessage( 
					MSG_RESPONSE_SEND_FAILED, 
					responderClass == null
						? (responderClass = classForName( "com.obnonor.server.messaging.Responder" ))
						: responderClass,
					_request.toString() );
				s_log.exception( msg, t);
			} finally {
				_perfMeter.stop(token);
			}
		}
	}
	static Class responderClass;
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
