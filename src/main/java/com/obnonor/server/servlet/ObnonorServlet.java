package com.obnonor.server.servlet;

import com.obnonor.common.util.Configuration;
import com.obnonor.protocol.util.MessageCollector;
import com.obnonor.server.protocol.util.ClientCommunicator;
import com.obnonor.server.protocol.util.ClientServerProtocolService;
import com.obnonor.server.protocol.util.ParserListenerRegistry;
import com.obnonor.server.protocol.util.ProtocolContent;
import com.obnonor.server.protocol.util.RequestResponseRegistry;
import com.obnonor.server.pushconnection.PushConnection;
import com.obnonor.server.pushconnection.PushConnectionManager;
import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.wrapper.BoundedServletInputStream;
import com.obnonor.server.servlet.wrapper.MalformedRequestException;
import com.obnonor.server.servlet.wrapper.MultipartRequestReader;
import com.obnonor.server.servlet.wrapper.MultipartServletOutputStreamWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.servlet.wrapper.WrapperException;
import com.obnonor.server.session.InvalidSessionException;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.EncodingConstants;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.ExtendedParser;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the Obnonor servlet. It accepts GET and POST requests whose body is a
 * multipart message: the first part carries the protocol, the second part the
 * application content. The protocol response is written as the second part of
 * a multipart response. Requests ending in "/Nexel/Ping" are answered immediately.
 */
public class ObnonorServlet extends HttpServlet implements EncodingConstants
{
    
    /**
     * HTTP Method constants.
     */
    private static final String HTTP_GET_METHOD = "GET";
    private static final String HTTP_POST_METHOD = "POST";
    
    /**
     * Strings used for logging.
     */
    private static final String MSG_GET_AND_POST_ONLY = "getAndPostOnly";
    
    /**
     * Strings used for looking up request URIs.
     */
    private static final String PING_REQUEST_URI = "/Nexel/Ping";
    
	/**
	 * Cached reflective handle to the session's checkValid() method.
	 */
    private static Method s_CHECK_VALID_METHOD = null;

	/**
	 * Whether sessions are checked for validity on each request, read from client.xml.
	 */
	private static final boolean TRACK_SESSION_TIMEOUTS =
		Configuration.getBoolean(
			"/client-app/track-session-timeouts",
			"client.xml",
			false
		);
    
    /**
     * We will maintain a reference to our logger, so that the shutdown methods don't create log files, etc., that
     * need to be removed.
     */
    private Log _log = null;
    
    /**
     * We will maintaing a reference to our PerformanceMeter 
     */
    private PerformanceMeter _perfMeter = null;
    
    /**
     * We will maintain a reference to the ClientServerProtocolService so it
     * doesn't have to be looked up on every request.
     */
    private ClientServerProtocolService _cspService = null;
    
    /**
     * We will maintain a reference to the PushConnectionManager so push connections
     * can be looked up by session ID.
     */
    private PushConnectionManager _pushManager = null;
    
    
    /*
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    public void init(ServletConfig config) throws ServletException
    {
        // initObnonorServer returns at once if the context listener already ran, so the servlet
        // and the listener may start in either order.
        try
        {
        	// Get the context
	        ServletContext context = config.getServletContext();
        	
            // Initialize the server in case the context listener hasn't already done so
            ObnonorServerLifecycleController.initObnonorServer( context );
            
            
            // Get the ClientServerProtocolService
            _cspService = (ClientServerProtocolService) ServiceManager
                    .getServiceByInterface(
                        clientServerProtocolServiceClass == null
                            ? (clientServerProtocolServiceClass = classForName(
                                "com.obnonor.server.protocol.util.ClientServerProtocolService"))
                            : clientServerProtocolServiceClass);
            
            
            // Grab the PushConnection manager
            _pushManager = ServiceManager.getPushConnectionManager();
            
            
            // Get the performance meter so we can measure the performance of the service
            _perfMeter = PerformanceMeterFactory.getPerformanceMeter( "ObnonorServlet" );
            
            // Grab a reference to our logger
            _log = LogFactory.getLog( "ObnonorServlet" );
    
            // Invoke the next method
            super.init( config );
        }
		catch(RuntimeException e)
		{
			LogFactory.getLog( "ObnonorServlet" ).exception( e );
			// Runtime exceptions are rethrown as they are; others are wrapped in a
			// ServletException.
			throw e;
		}
        catch(Exception e)
        {
			LogFactory.getLog( "ObnonorServlet" ).exception( e );
            throw new ServletException("Couldn't init ObnonorServlet", e);
        }
    }

    /*
     * @see javax.servlet.Servlet#destroy()
     */
    public void destroy()
    {
        // Record performance for operation
        _perfMeter.stop( _perfMeter.start("ObnonorServlet.destroy()") );
    }

    
    /*
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */ 
    public void service( HttpServletRequest request, HttpServletResponse response ) 
        throws ServletException, IOException
    {
        Token token = _perfMeter.start("ObnonorServlet.service()");
        
        if(!isMethodSupported(request))
        {
            // Status 405. The message is looked up under a key in the servlet's resource
            // dictionary.
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                ResourceDictionary.getMessage( MSG_GET_AND_POST_ONLY, servletClass == null ? (servletClass = classForName("com.obnonor.server.servlet.ObnonorServlet")) : servletClass) );
                
            // The token is renamed so the refused method shows up in the performance data.
            token.setName("ObnonorServlet.service() - HTTP METHOD NOT SUPPORTED: \"" + request.getMethod() + "\"");
            _perfMeter.stop(token);
            return;
        }

        /*
         * If the request is of the variety that's just a ping to see if the session hasn't timed out,
         * just reply immediately.
         */
        if(isSimplePingRequest(request))
        {
            // Checked before the session lookup and before any body is read. Nothing is written,
            // so the container sends an empty response with the default status.
            return;
        }

        /*
         * If the session manager can find the session for this request, check it for validity
         * by firing the checkValid() method.
         */
        ServerSession session = ServiceManager.getSessionManager().findByRequest(request);
        // The session is looked up on every request, but it is only checked when tracking is
        // enabled in client.xml.
        if (session != null && TRACK_SESSION_TIMEOUTS)
        {
            try
            {
				// The handle is taken from the first session's class and reused for every later
				// session.
				if (s_CHECK_VALID_METHOD == null) {
					// Use reflection so there is no compile time dependency
					// on the session implementation
					s_CHECK_VALID_METHOD =
						session.getClass().getMethod("checkValid", null);
				}
                s_CHECK_VALID_METHOD.invoke(session, null);
            }
            catch (Exception e)
            {
        		// Failures, including an exception thrown by checkValid itself (which
        		// Method.invoke wraps), are only logged, and the request carries on.
        		_log.exception(e);
            }
        }

        RequestResponseRegistry registry = RequestResponseRegistry.getInstance();
        // The parser is the registry key for this request's wrappers, so it must be unregistered
        // with the same instance in finally.
        ExtendedParser parser = (ExtendedParser) ParserFactory.getParser();
        try
        {
            /*
             * Set up the wrappers necessary to take the multipart request and output
             * multipart responses.  For this to happen correctly, we'll need to:
             *  1. Get the first part of the request and read it as protocol, and then
             *  2. Get the second part of the request and feed this to the protocol.
             * 
             * We'll setup the protocol response like so:
             *  1. Create a response wrapper for our real response, then
             *  2. Write the protocol response to the second part of the multipart output.
             */
            
            // First, get a multipart request reader
            MultipartRequestReader mist = new MultipartRequestReader( request );
            
            // Get the first part of the multipart form
            BoundedServletInputStream is = mist.getStreamForNextPart();
            
            // If for whatever reason the first part does not exist, then this is a very
            // bad thing.
            //
            if(is == null)
            {
                // The message is looked up under a key in the servlet's resource dictionary.
                throw new ServletException(
                        ResourceDictionary.getMessage(
                            "firstPartNonExistant", servletClass == null
                                                    ? (servletClass = classForName(
                                                        "com.obnonor.server.servlet.ObnonorServlet"))
                                                    : servletClass));
            }
            
            // Read the protocol from the first part
            String protocol = readProtocolFromInputStream(is);

            
            // Now, create both a request and response wrapper
            ObnonorServletRequestWrapper reqWrapper = createRequestWrapper(mist, request);
            // The request wrapper consumes the second part, so it must be created after the
            // protocol part has been read to its end.
            ObnonorServletResponseWrapper resWrapper = createResponseWrapper(response);

            // ... register these so everyone in our dispatch and asset servicing
            // hierarchy can see 'em
            registry.registerRequestAndResponse(  parser, reqWrapper, resWrapper );
            
            // This one stream receives the output the protocol writes. After a boundary, it also
            // receives the protocol response.
            MultipartServletOutputStreamWrapper msosw = (MultipartServletOutputStreamWrapper) resWrapper.getOutputStream();
            
            // Execute the protocol
            executeProtocol(reqWrapper, protocol, parser);
            
            // Checked only after the protocol has run, since running it is what can turn this
            // response into a push connection.
            if( resWrapper.isThisResponseAPushConnection() )
            {
                token.setName( "PushConnection Service" );
            }
            
            // Write state and assets to the second part of the mime
            // response
            writeOurProtocolResponseToSecondPart(msosw, reqWrapper, resWrapper);
        }
        catch(ParserException e)
        {
        	// A parse error is logged with a shortened stack trace.
        	e.enableShortStackTrace();
            _log.exception(e);
            throw new ServletException(e);
        }
        catch(MalformedRequestException e)
        {
            _log.exception(e);
            throw new ServletException(e);
        }
        catch(Throwable e)
        {
            // Everything else, Errors included, is logged and wrapped in a ServletException.
            _log.exception(e);
            throw new ServletException(e);
        }
        finally
        {
            // Runs on every outcome, so the registry never keeps this request's wrappers after it
            // ends.
            registry.unregisterRequestAndResponse( parser );
            _perfMeter.stop(token);
        }
    }

    private boolean isMethodSupported(HttpServletRequest request) 
    {
        // The method name is compared ignoring case; HEAD, PUT and all others are refused.
        return HTTP_GET_METHOD.equalsIgnoreCase(request.getMethod()) || HTTP_POST_METHOD.equalsIgnoreCase(request.getMethod());        
    }
    
    private boolean isSimplePingRequest(HttpServletRequest request)
    {
        // Any prefix matches, e.g. "/ctx/obnonor/Nexel/Ping". The query string is not part of the
        // URI.
        return request.getRequestURI().endsWith(PING_REQUEST_URI);
    }
    
    private String readProtocolFromInputStream( BoundedServletInputStream is ) throws IOException
    {
        Token token = _perfMeter.start("readProtocolFromInputStream()");
        try
        {
	        // Just read the body of the protocol from the stream and be done with it
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// The pooled buffer must be checked back in even when reading throws.
			byte[] buf = ByteBufferPool.checkout(16384);
			try
			{
				int read = 0;
				// The bounded stream returns -1 at the end of the first part, not at the end of
				// the body.
				while( (read = is.read( buf, 0, buf.length )) != -1 )
				{
					baos.write( buf, 0, read );
				}
			}
			finally
			{
				ByteBufferPool.checkin( buf );
			}
	
	        // The protocol is always decoded as UTF-8, whatever charset the request declares.
	        return new String( baos.toByteArray(), "UTF-8" );
        }
        finally
        {
            _perfMeter.stop(token);
        }
    }
    private ObnonorServletRequestWrapper createRequestWrapper( MultipartRequestReader multipartReader, HttpServletRequest request )
    {
        Token token = _perfMeter.start("createRequestWrapper()");
        try
        {
	        // Wrap the request around the stream of the next multipart part
			BoundedServletInputStream applicationInputStream = multipartReader.getStreamForNextPart();
			ObnonorServletRequestWrapper reqWrapper = new ObnonorServletRequestWrapper( request, applicationInputStream ); 
			// The multipart content type is cleared first, so a Content-Type header on the part
			// itself still replaces it in the loop.
			reqWrapper.overrideHeader("content-type", null);  // Don't want the inner stream to reflect the multipart content type
			// Copy each header name and value from the multipart part
			for( Iterator headerNames = multipartReader.headerNameIterator(); headerNames.hasNext(); )
			{
				String name = (String) headerNames.next();
				Vector values = multipartReader.getHeaderValues( name );
				// The header names come from the part just opened, so this loop must follow
				// getStreamForNextPart.
				reqWrapper.overrideHeader( name, values );
			}
			return reqWrapper;
        }
        finally
        {
            _perfMeter.stop(token);
        }
    }

    private ObnonorServletResponseWrapper createResponseWrapper(HttpServletResponse response)
    {
        Token token = _perfMeter.start("createResponseWrapper()");
        try
        {
            return new ObnonorServletResponseWrapper(response);
        }
        finally
        {
            _perfMeter.stop(token);
        }
    }
    
    private void executeProtocol( ObnonorServletRequestWrapper reqWrapper, String protocol, ExtendedParser parser ) throws ParserException
    {
        Token token = _perfMeter.start("executeProtocol()");
        try
        {
            // Now, execute our protocol, with the session's parser listeners if there is a session
            //
            Vector parserListeners = null;
            // The session is looked up through the wrapper, so headers from the part are taken
            // into account.
            ServerSession session = ServiceManager.getSessionManager().findByRequest( reqWrapper );
            if ( session != null ) {
                parserListeners = ParserListenerRegistry.getParserListenersForSession(session.getSessionId());
            }
            // parserListeners is null when the request has no session.
            parser.parseXmlWithProcessing(protocol, null, null, parserListeners);
        }
        finally
        {
        	_perfMeter.stop(token);
        }
    }
    
    private void writeOurProtocolResponseToSecondPart(  MultipartServletOutputStreamWrapper msosw, ObnonorServletRequestWrapper request, ObnonorServletResponseWrapper response ) throws IOException,WrapperException
    {
        Token token = _perfMeter.start("writeOurProtocolResponseToSecondPart()");
        ProtocolContent protocolContent = null;
        try
        {
        	/*
        	 * If this response is actually going to a push connection then we don't
        	 * want to flush out anything to the client, so we just return and do nothing.
        	 */
        	if( response.isThisResponseAPushConnection() )
        	{
        		// Nothing is flushed or closed here; the push connection keeps the output.
        		return;
        	}
        	// Nor after a forwarded page's sendError: the container sends its error page, and the
        	// page's absorption ends with the error.
        	if( response.getStatusCode() >= 400 && response.isCommitted() )
        	{
        		// The error is handed to the absorber instead of being thrown, and no protocol
        		// part is written.
        		response.propogateExceptionToDomAbsorber(new IOException(response.getStatusMessage()));
        		return;
        	}
        	
            // First, flush the provided streams to the client
            msosw.flush();
            
            // Next, write a boundary
            msosw.writeBoundary();
            
            // Get the client communicator so we can write this session's state
            String sessionId = request.getObnonorSessionId();
            // A null communicator is handled below in the same way as a timed-out session.
            ClientCommunicator clientCommunicator = _cspService.getClientCommunicator( sessionId );
            
            // A rejected session takes precedence over the timeout and push checks.
            if(response.isSessionRejected()) 
            {
                String content = ClientCommunicator.constructSessionRejectedProtocol();
                msosw.write(content.getBytes("UTF-8"));   
            }
            else
            {
                if( response.isSessionTimedOut() || clientCommunicator == null)
                {
            		// If the session has timed out or expired or whatever, then do this work
                	if(!response.isClientSideInvalidation())
                	{
                		String content = ClientCommunicator.constructSessionTimeoutProtocol( sessionId );
                		msosw.write(content.getBytes("UTF-8"));
                	}
                	else
                	{
                		// We'll write an empty protocol message so that messages can get back to our listeners on the client side
                		msosw.write( MessageCollector.constructEmptyProtocol( sessionId ).getBytes("UTF-8") );
                	}
            	}
	        	else
	        	{
	        		/*
	        		 * If the session has a push connection, only an empty protocol is written here;
	        		 * otherwise the pending protocol content is returned with this response.
	        		 */
	        		PushConnection pushConnection = null;
	        		try
					{
	        			pushConnection = _pushManager.findById( sessionId );
					}
	        		catch( InvalidSessionException e )
					{
						// No push connection for this session
					}
	        		if( pushConnection != null )
	        		{
	        			// Only an empty protocol is sent; pending content is left for the push
	        			// connection to deliver.
	        			msosw.write( clientCommunicator.constructEmptyProtocol().getBytes("UTF-8") );
	        		}
	        		else
	        		{
	        			protocolContent = clientCommunicator.constructProtocolForServer();
	        			msosw.write( protocolContent.getContent().getBytes("UTF-8") );
	        			// We will notify the objects that the content they provided has been returned
	        			// to the client
	        			protocolContent.notifyObjects();
	        			// Cleared once delivery is reported, so the finally block does not also
	        			// report an error.
	        			protocolContent = null;
	        		}
	        	}
        	}
        	
        	
            // Finally, flush and really close the output stream
            msosw.flush();
            // flush alone leaves the stream open; reallyClose is needed to end the multipart
            // response.
            msosw.reallyClose();
        }
        finally
        {
        	/*
        	 * If we had an exception on the operation in which case the client won't have the content we tried to
        	 * write, then we notify the objects that the content couldn't be written to the client
        	 */
        	if( protocolContent != null )
        	{
        		// Reached only when content was built but its write or notifyObjects threw.
        		protocolContent.notifyObjectsOnError();
        	}
        	_perfMeter.stop(token);
        }
    }


    // - class related methods
    // - - -
    static Class clientServerProtocolServiceClass;
    static Class servletClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // A missing class becomes an Error, so callers need not declare
            // ClassNotFoundException.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
