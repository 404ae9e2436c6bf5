/*
 * Forwards the outcome of a network request to the owning session: both callbacks run the
 * session's completion runnable, and only a failure first passes the exception to the session.
 */
package com.obnonor.client;

import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;

class ClientSessionImplClosure implements NetServiceListener {

    private final ClientSessionImpl session;

    ClientSessionImplClosure(final ClientSessionImpl session) {
        this.session = session;
    }

    /** {@inheritDoc} */
    public void requestCompleted(final String requestId,
                                 final HttpResponse response) {
        // The request id and response are ignored, so success does nothing beyond completion.
        session.getCompletionRunnable().run();
    }

    /** {@inheritDoc} */
    public void requestFailed(final String requestId,
                              final NetServiceException exception) {
        // Handling comes before completion, so the session sees the error before the completion
        // runnable runs.
        session.handleException(ExceptionContext.REQUEST_STARTPAGE_FAILURE,
                                exception);
        session.getCompletionRunnable().run();
    }
}
