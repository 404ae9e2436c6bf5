package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;

/**
 * Passes network request failures on to the client session; successful completions are ignored.
 */
public class RequestFailureListener implements NetServiceListener
{
          ClientSessionImpl session = null;

       /**
     * Takes a session and stores it as instance variable
     * for use by requestFailed
     *
     * @param session    Session that receives request failures
     */
    public RequestFailureListener(ClientSessionImpl session)
    {
        this.session = session;
    }

       /**
     * Handler for requestCompleted event
     *
     * Does nothing, only the failure callback is needed
     *
     * @param requestId               a value of type 'String'
     * @param response                a value of type 'HttpResponse'
     */
    public  void requestCompleted(String requestId, HttpResponse response)
    {
    }

      /**
     * Handler for requestFailed event
     *
     * Tells session to dispatch exception.
     *
     * @param requestId               a value of type 'String'
     * @param exception               a value of type 'NetServiceException'
     */
public void requestFailed(String requestId, NetServiceException exception)
    {
        // 12 is the event code given to handleException for a failed request.
        session.handleException(ExceptionContext.NET_SERVICE_REQUEST_EXCEPTION, requestId, exception);
    }
      
}
