/*
 * Carries a message id, one parameter and the cause to ServiceException when the client class
 * service fails to start, and defines one message id constant for archive load failures.
 */
package com.obnonor.server.clientmgmt;

import com.obnonor.server.services.ServiceException;

public class ClientClassServiceInitializationFailureException extends ServiceException
{
    public static final String ARCHIVE_LOAD_FAILURE  = "archiveLoadFailure";

    public ClientClassServiceInitializationFailureException(String messageId,
                                                            String param, Throwable cause)
    {
        super(messageId, param, cause);
    }
}
