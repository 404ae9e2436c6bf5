package com.obnonor.server.services;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

/**
 * Exception carrying a message id plus arguments; the id constants below are resource keys, so
 * renaming one breaks its localized text lookup.
 */
public class ServiceException extends ObnonorException
{

    /**
     * Message id: service start failure
     */
    public static final String SERVICE_START_FAILURE = "startFailure";

    /**
     * Message id: service cannot start because it needs attention
     */
    public static final String CANT_START_NEEDS_ATTENTION = "cantStartNeedsAttention";

    /**
     * Message id: service stop failure
     */
    public static final String SERVICE_STOP_FAILURE = "stopFailure";

    /**
     * Message id: class is not a service
     */
    public static final String NOT_A_SERVICE_CLASS = "notAService";

    /**
     * Message id: service class not found
     */
    public static final String SERVICE_NOT_FOUND = "notFound";

    /**
     * Message id: obtaining the service through getInstance() failed
     */
    public static final String GET_INSTANCE_FAILURE = "getInstanceFailure";

    /**
     * Message id: unable to create service instance
     */
    public static final String UNOBTAINABLE_SERVICE = "unobtainable";

    /**
     * Message id: service instantiation failure
     */
    public static final String SERVICE_INSTANTIATION_FAILURE = "instantiationFailure";

    /**
     * Message id: service initialization failure
     */
    public static final String INITIALIZATION_FAILURE = "initializationFailure";

    /**
     * Message id: service deinitialization failure
     */
    public static final String DEINITIALIZATION_FAILURE = "deinitializationFailure";

    //constructors
    public ServiceException(final String msgId, final String serviceName)
    {
        // The service name becomes the single message argument, so texts for these ids are
        // expected to take one parameter.
        super(msgId, new String[] {serviceName});
    }

    public ServiceException(final String msgId, final String serviceName,
                                final Throwable cause)
    {
        // Unlike the two-argument form, this passes Locale.getDefault() explicitly along with the
        // cause.
        super(msgId, new String[] {serviceName}, cause, Locale.getDefault());
    }

    public ServiceException(final String msgId, final String [] args, Locale locale)
    {
        super(msgId, args, null, locale);
    }

    public ServiceException(final String msgId)
    {
        // The cast selects the superclass constructor taking a Throwable, since a bare null would
        // be ambiguous among overloads.
        super(msgId, new String[]{}, (Throwable) null);
    }

    public ServiceException(final String msgId, final Throwable cause)
    {
        super(msgId, new String[]{}, cause);
    }

    public ServiceException(final String msgId, final String [] args)
    {
        super(msgId, args, (Throwable) null);
    }

    public ServiceException(final String msgId, final String [] args,
                            final Throwable cause)
    {
        super(msgId, args, cause, Locale.getDefault());
    }

    public ServiceException(final String msgId, final String [] args,
                            final Throwable cause, final Locale locale)
    {
        super(msgId, args, cause, locale);
    }

}
