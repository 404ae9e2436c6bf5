/*
 * Receives a multipart HTTP response as it arrives. onResponseStart accepts the response only for
 * status 200 or -1, and onNextPart passes each non-null part to the client session's
 * processResponse with NetServiceImpl.INVOKE_LATER. The session given to the constructor must be a
 * ClientSessionImpl, because onNextPart casts it. The last-part and parser-exception callbacks do
 * nothing.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.net.MultipartResponseListener;
import com.obnonor.client.net.impl.HttpClientDebugInfo;
import com.obnonor.client.netservice.HttpResponse;

import java.lang.reflect.InvocationTargetException;

public class MultipartResponseListenerImpl implements MultipartResponseListener {
    private ClientSession _clientSession;

    private static final String ON_RESPONSE_START = "onResponseStart";
    private static final String ON_LAST_START = "onLastPart";
    private static final String PRINT_A_HEADER = "printAHeader";
    private static final String PRINT_MULTIPART_PARSER_EXCEPTION = "multipartException";
    private static final String ON_NEXT_START = "onNextPart";

    public MultipartResponseListenerImpl(ClientSession clientSession) {
        _clientSession = clientSession;
    }

    // MultipartResponseListener interface
    public boolean onResponseStart(HttpResponse response) {
        // A null response counts as accepted, so true is returned without checking any code.
        boolean returnVal = true;

        HttpResponse tmpResponse = response;

        if (tmpResponse != null) {
            // For example, a code of 404 gives false, while 200 or -1 gives true.
            returnVal = ((tmpResponse.getResponseCode() == 200) || (tmpResponse.getResponseCode() == -1));

        }

        return returnVal;
    }

    public boolean onNextPart(HttpResponse part) {
        boolean returnVal = true;

        if (part != null) {
            try {
                ((ClientSessionImpl) _clientSession).processResponse(part,
                        NetServiceImpl.INVOKE_LATER);
            } catch (InvocationTargetException e) {
                // The target's stack trace is printed and the exception is not rethrown, so
                // returnVal stays true and later parts are still handled.
                e.getTargetException().printStackTrace();
            }
        }

        return returnVal;
    }

    public void onLastPart() {
    }

    public void onParserException(Exception e) {
    }

    private void DumpResponseHeaders(HttpResponse response) {
        response.getHeaderNames();
    }

    private static void debugLog(String message) {
        debugLog(message, null);
    }

    /**
     * The Class is loaded on first use and cached in the static field, so each later call skips
     * the lookup.
     */
    private static void debugLog(String messageKey, String[] args) {
        HttpClientDebugInfo.debugLog(messageKey, 
                httpClientDebugInfoClass == null ? 
                        (httpClientDebugInfoClass = 
                            loadClass("com.obnonor.client.net.impl.HttpClientDebugInfo")) : 
                                httpClientDebugInfoClass, args);
    }
    
    static Class httpClientDebugInfoClass;
        
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            // Turns the checked ClassNotFoundException into an Error, so callers need no throws
            // clause.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

}
