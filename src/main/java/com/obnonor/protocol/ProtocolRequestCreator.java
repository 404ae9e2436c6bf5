package com.obnonor.protocol;

import com.obnonor.client.netservice.HttpRequest;

/**
 * ProtocolRequestCreator is an interface used for interactions with the ProtocolNetServiceClient.
 */
public interface ProtocolRequestCreator {
	
	/**
	 * Should be implemented by an inheriting class to create HttpRequests that are compatable
	 * with the protocol used by the ProtocolNetServiceClient.
	 */
	public abstract HttpRequest createProtocolRequest();
	/**
	 * Should return true if the inheriting class wants the ProtocolNetServiceClient to append
	 * the user created request after the initial protocol request.  Specifying that the user's
	 * request can be appended is allowed only 
	 * <ul><li>If the inheriting class has a single user request that it wants the ProtocolNetServiceClient
	 * to process after the protocol request, or</li><li>If the inheriting class has a user defined
	 * request that it wants the ProtocolNetServiceClient to process after the protocol request and
	 * knows that all other requests must be processed before this user request.
	 */	
	public abstract boolean hasUserRequestPart();
	
	/**
	 * This method is called after the ProtocolNetServiceClient obtains a successful protocol response.
	 * Immediately before the ProtocolRequestCreator calls this method, it must close the request, set
	 * the good xml to the temporary file specified in the request, and most importantly write the 
	 * redirection url provided into the ProtocolNetServiceClient's response by way of the 
	 * ProtocolNetServiceClient's setResponseUrl method.  The inheriting class should indicate 
	 * successful handling of the redirection by return true.
	 *  
	 * @pre request was already closed.
	 * @post redirection has been handled.
	 */
	public abstract boolean handleRedirect(String userResponseTempFile); 
}
