/*
 * Exception for server protocol failures: it carries a message id, with optional arguments and
 * cause, and each constructor passes these straight to ObnonorException. The constants are the
 * message ids that callers pass as msgId.
 */
package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;

/**
 * Common base class for Obnonor server
 * protocol exceptions.
 */
public class ServerProtocolException extends ObnonorException {

    public static final String SERVLET_EXCEPTION_DURING_FORWARD = "servletExceptionOccuredDuringForward";
    public static final String IO_EXCEPTION_DURING_FORWARD = "ioExceptionOccuredDuringForward";

    /**
     * These ids are package-private and usable only within this package, unlike the two public
     * forward ids above.
     */
    static final String MISSING_ATTRIBUTE = "missingAttribute";
    static final String MALFORMED_ATTRIBUTE = "malformedAttribute";
    static final String FAILED_TO_PROXY_URL = "failedToProxyUrl";

    /**
     * The namespace handler raises this id with two arguments: the expected cookie name and the
     * request XML.
     */
    static final String SESSION_ID_COOKIE_NOT_SET = "sessionIdCookieNotSet";

    public ServerProtocolException(String msgId) {
        super(msgId);
    }

    public ServerProtocolException(String msgId, String msgArgument)
    {
        super(msgId, msgArgument);
    }

    public ServerProtocolException(String msgId, String arg, Throwable cause)
    {
        super(msgId, arg, cause);
    }

    public ServerProtocolException(String msgId, String[] args)
    {
        super(msgId, args);
    }

    public ServerProtocolException(String msgId, String[] args, Throwable cause)
    {
        super(msgId, args, cause);
    }

    public ServerProtocolException(String msgId, Throwable cause)
    {
        super(msgId, cause);
    }

}
