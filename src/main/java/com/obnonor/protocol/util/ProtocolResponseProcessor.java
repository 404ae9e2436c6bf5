/*
 * Processes a two-part multipart response in a fixed order: the protocol part first, then the user
 * part. The public methods differ only in the Boolean they pass to
 * ClientSessionImpl.processResponse. A failure in the protocol part is printed and processing
 * continues. A failure in the user part is rethrown as a NetServiceException.
 */
package com.obnonor.protocol.util;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.net.HttpMultipartResponse;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;

import java.lang.reflect.InvocationTargetException;

/**
 * Utility class that helps process an incoming protocol multipart message
 * in the order that's dictated by the protocol.
 */
public class ProtocolResponseProcessor {
    
    /**
     * Handles 'nwvm' response.
     */
    public static void processProtocolResponse (ClientSessionImpl processor,
        HttpMultipartResponse response) throws NetServiceException {
        
        // The synchronous path passes Boolean.TRUE to processResponse.
        processProtocolResponse(processor, response, false);
    }
    
    /**
     * Handles 'nwvm' response asynchronously.
     */
    public static void processProtocolResponseAsynchronously
        	(ClientSessionImpl processor, HttpMultipartResponse response)
        	throws NetServiceException {
        // The asynchronous path passes Boolean.FALSE to processResponse.
        processProtocolResponse(processor, response, true);
    }
    
    private static void processProtocolResponse (ClientSessionImpl processor,
        HttpMultipartResponse response, boolean runAsynchronously)
            	throws NetServiceException {
        	
        // A null response, or one with any part count other than two, is skipped without
        // processing or error.
        if ((response == null) || (response.getPartCount() != 2)) {
            return;
        }
        
        // The protocol part sits at index 1, but it is still handled before the user part at index
        // 0.
        HttpResponse protocolResponse = response.getPart(1);
        HttpResponse userResponse = response.getPart(0);
        
        try {
            if (runAsynchronously) {
                processor.processResponse(protocolResponse, Boolean.FALSE);
            }
            else {
                processor.processResponse(protocolResponse, Boolean.TRUE);
            }
        }
        catch (InvocationTargetException e) {
            // if the processing of the protocol response itself fails, we
            // catch the exception and let the processing of the user
            // response continue.

            e.getTargetException().printStackTrace();
        }

        // This runs even if the protocol part failed above.
        try {
            if (runAsynchronously) {
                processor.processResponse(userResponse, Boolean.FALSE);
            }
            else {
                processor.processResponse(userResponse, Boolean.TRUE);
            }
        }
        catch (InvocationTargetException e) {
            // The response here always has two parts, so this yields part 0, which is the user
            // response itself.
            HttpResponse multipartErrorResponse = 
        		getErrorResponseFromMultipartResponse(response);
            
            throw new NetServiceException(e.getTargetException(),
                        userResponse.getUri(), multipartErrorResponse);
        }
    }

    /**
     * Escape-hole to make exception info detemination easier.
     */
    public static HttpResponse getErrorResponseFromMultipartResponse (
        HttpResponse response) {
                
        // A response that is not multipart, or a multipart response with no parts, is returned
        // unchanged.
        if (response instanceof HttpMultipartResponse) {
            if (((HttpMultipartResponse)response).getPartCount() >= 1) {
                return ((HttpMultipartResponse)response).getPart(0);
            }
        }
        
        return response;
    }
}
