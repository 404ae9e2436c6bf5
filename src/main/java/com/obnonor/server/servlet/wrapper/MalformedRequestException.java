package com.obnonor.server.servlet.wrapper;

import com.obnonor.exceptions.ObnonorException;

/**
 * This exception will be thrown whenever a request from a client (a browser)
 * appears to be invalid.
 */
public class MalformedRequestException extends ObnonorException {

    /**
     * These are resource bundle message ids, not message text, so they must match keys in the
     * bundle.
     */
    public final static String BAD_REQUEST_NO_CONTENT_TYPE_HEADER = "badRequestNoContentTypeHeader";
    public final static String BAD_REQUEST_NO_BOUNDARY_DEFINED = "badRequestNoBoundaryDefined";



    /**
     * Creates a malformed request exception with the specified message.
     *
     * @param msgId Resource bundle message id
     */
    public MalformedRequestException(String msgId) {
        // msgId is resolved as a resource key by ObnonorException. The variants below add
        // arguments and/or a cause.
        super(msgId);
    }


    /**
     * Creates a malformed request exception with the specified message.
     *
     * @param msgId Resource bundle message id
     */
    public MalformedRequestException(String msgId, String msgArgument) {
        super(msgId, msgArgument);
    }


    /**
     * Creates a malformed request exception with the specified message.
     *
     * @param msgId Resource bundle message id
     */
    public MalformedRequestException(String msgId, Throwable t) {
        super(msgId, t);
    }


    /**
     * Creates a malformed request exception with the specified message.
     *
     * @param msgId Resource bundle message id
     */
    public MalformedRequestException(String msgId, String[] args) {
        super(msgId, args);
    }


    /**
     * Creates a malformed request exception with the specified message.
     *
     * @param msgId Resource bundle message id
     */
    public MalformedRequestException(String msgId, String arg, Throwable t) {
        super(msgId, arg, t);
    }


    /**
     * Creates a malformed request exception with the specified message.
     *
     * @param msgId Resource bundle message id
     */
    public MalformedRequestException(String msgId, String[] args, Throwable t) {
        super(msgId, args, t);
    }

}
