/*
 * Exception for network service failures, built on ObnonorException's message-id scheme. Each
 * constructor passes an id with its arguments or cause upward. Some constructors also keep the
 * HTTP response that came with the error, so callers can inspect it.
 */
package com.obnonor.client.netservice;

import com.obnonor.exceptions.ObnonorException;

public class NetServiceException extends ObnonorException
{
    /**
     * Message ids passed up to ObnonorException; constructors without an id use
     * EXCEPTION_CAUSED_BY.
     */
    public static final String EXCEPTION_CAUSED_BY = "netServiceExceptionCausedBy";
    public static final String PUSH_CONNECTION_OPEN_FAILURE = "netServicePushConnectionFailure";
    public static final String EXPECTED_MULTIPART_RESPONSE = "netServiceExpectedMultipartResponse";
    public static final String EXPECTED_TWO_PART_RESPONSE = "netServiceExpectedTwoPartResponse";    
    public static final String REDIRECT_COUNT_LIMIT = "netServiceRedirectCountLimit";     
    public static final String NO_START_PAGE_SPECIFIED = "netServiceNoStartPage";

    public static final String ERROR_FETCHING_URL = "netServiceUrlError";
    /**
     * Stays null unless a constructor taking an HttpResponse set it, in which case
     * getErrorResponse returns that response.
     */
    private HttpResponse _errorResponse=null;
     
    public NetServiceException(Throwable cause, String url, HttpResponse errorResponse)
    {
        // Uses ERROR_FETCHING_URL with the URL as its message argument.
        super(ERROR_FETCHING_URL, url, cause);
    	this._errorResponse = errorResponse;
    }
    
    public NetServiceException(Throwable cause, HttpResponse errorResponse) {
    	super(EXCEPTION_CAUSED_BY, cause);
    	this._errorResponse = errorResponse;
    }  
    
    public NetServiceException(Throwable cause) {
        // The cause must be non-null, since its toString is called to build the message argument.
        super(EXCEPTION_CAUSED_BY, new String[]{cause.toString()}, cause);
    }
 
    public NetServiceException(String msgId, Throwable cause) {
    	super(msgId, cause);
    }
     
    public NetServiceException(String messageText) {
     	// Wraps the free text as the only argument of EXCEPTION_CAUSED_BY.
     	super(EXCEPTION_CAUSED_BY, new String[]{ messageText });
    }

    public NetServiceException(String msgId, String msgArgument) {
    	super(msgId, msgArgument);
    }
 
    public NetServiceException(String msgId, String[] args) {
 	    super(msgId, args);
    }
    
    public NetServiceException(String msgId, Throwable cause, HttpResponse errorResponse) {
    	super(msgId, cause);
    	this._errorResponse = errorResponse;
    }
    
    public HttpResponse getErrorResponse(){
    	return _errorResponse;
    }
    
}
