/*
 * Carries NetService failures as message keys with parameters or a cause, passed to
 * ObnonorException, and can also keep the HTTP response that went with the failure. Only the three
 * constructors taking an HttpResponse set that response; the others leave it null, and
 * getErrorResponse then returns null.
 */
package com.obnonor.client.netservice;

import com.obnonor.exceptions.ObnonorException;

/**
 *  Signals an Exception that has occurred in the NetService.
 */
public class NetServiceException extends ObnonorException
{
        /**
         * These constants are message keys, not message text; the formatted text comes from the
         * ObnonorException base.
         */
        public static final String EXCEPTION_CAUSED_BY = "netServiceExceptionCausedBy";
        public static final String PUSH_CONNECTION_OPEN_FAILURE = "netServicePushConnectionFailure";
        public static final String EXPECTED_MULTIPART_RESPONSE = "netServiceExpectedMultipartResponse";
        public static final String EXPECTED_TWO_PART_RESPONSE = "netServiceExpectedTwoPartResponse";
        public static final String REDIRECT_COUNT_LIMIT = "netServiceRedirectCountLimit";
        public static final String NO_START_PAGE_SPECIFIED = "netServiceNoStartPage";
        public static final String ERROR_FETCHING_URL = "netServiceUrlError";

        private HttpResponse _errorResponse = null;

        /**
         * Uses the ERROR_FETCHING_URL key with the URL as its one parameter and the given
         * throwable as cause.
         */
        public NetServiceException( Throwable IntrinsicException, String URL, HttpResponse error_response )
        {
                super( ERROR_FETCHING_URL, URL, IntrinsicException );
                _errorResponse = error_response;
        }

        /**
         * Unlike the throwable-only form below, this passes no parameters for the
         * EXCEPTION_CAUSED_BY key.
         */
        public NetServiceException( Throwable theException, HttpResponse error_response )
        {
                super( EXCEPTION_CAUSED_BY, theException );
                _errorResponse = error_response;
        }

        /**
         * The cause's toString fills the key's one parameter, so a null cause throws
         * NullPointerException here.
         */
        public NetServiceException( Throwable theException )
        {
                super( EXCEPTION_CAUSED_BY, new String[] { theException.toString() }, theException );
        }
        public NetServiceException( String messageKey, Throwable throwable )
        {
                super( messageKey, throwable );
        }

        /**
         * The text becomes a parameter of EXCEPTION_CAUSED_BY, not a key; to use a key with one
         * parameter, call the two-string constructor.
         */
        public NetServiceException( String message )
        {
                super( EXCEPTION_CAUSED_BY, new String[] { message } );
        }

        public NetServiceException( String messageKey, String parameter )
        {
                super( messageKey, parameter );
        }

        public NetServiceException( String messageKey, String parameters[]  )
        {
                super( messageKey, parameters );
        }

        /**
         * Same as the key-and-throwable form, but also keeps the response for getErrorResponse.
         */
        public NetServiceException( String messageKey, Throwable throwable, HttpResponse error_response )
        {
                super( messageKey, throwable );
                _errorResponse = error_response;
        }

        /**
         * Returns the HttpResponse attached to this exception, if any.
         * @return An HttpResponse that was the cause of this exception, or null.
         */
        public HttpResponse getErrorResponse() {
                return _errorResponse;
        }
}
