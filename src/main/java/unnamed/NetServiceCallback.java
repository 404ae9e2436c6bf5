package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;

import java.lang.reflect.Method;
import com.obnonor.client.util.ThreadHelperListener;

/**
 * This bridge class is used in generating asynchronous stub method calls that implement
 * the Callback interface.  It delivers the result to the listener through the UI update
 * queue of the session.
 */
public class NetServiceCallback implements ThreadHelperListener
{
    private NetServiceListener listener = null;
    private ClientSessionImpl session = null;

    /**
     * constructs a NetServiceCallback.
     *
     * @param listener is the listener to inform of pass/fail
     * @param session is the session whose UI update queue delivers the notification
     */
    public NetServiceCallback(final NetServiceListener listener,
        ClientSessionImpl session) {
        this.listener = listener;
        this.session = session;
    }

//---------------------------------------------------------------------------------------------------------------------
//     Public methods
//---------------------------------------------------------------------------------------------------------------------
    /**
     * notifies the listener that the response has arrived.
     *
     * @param method is the method invoked
     * @param args are the arguments passed to the method
     * @param response is the response delivered
     */

    public void invocationCompleted(Method method, Object[] args, final Object response) {
        if (listener != null) {
            try {
                // The listener method is looked up by name so the UI update queue can invoke it
                // later on the UI thread.
                Method m = NetServiceListener.class.getMethod("requestCompleted",
                    new Class[] { String.class, HttpResponse.class });
                // Delivery is queued rather than direct, so the listener runs after this callback
                // returns.
                session.getUiUpdateQueue().invokeLater(
                    listener,
                    m,
                    new Object[] { callbackName(method, args), response });
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * notifies the listener that the response has failed.
     *
     * @param method is the method invoked
     * @param args are the arguments passed to the method
     * @param throwable is the throwable that caused the call to fail
     */
    public void invocationFailed(Method method, Object[] args, Throwable throwable) {
        // With no listener, the failure is dropped without notice.
        if (listener != null) {
            try {
                Method m = NetServiceListener.class.getMethod("requestFailed", new Class[] { String.class,
                    NetServiceException.class});
                // Other throwables are wrapped so the listener always receives a
                // NetServiceException.
                if (throwable instanceof NetServiceException) {
                    session.getUiUpdateQueue().invokeLater(
                        listener,
                        m,
                        new Object[] { callbackName(method, args), (NetServiceException) throwable });
                } else {
                    session.getUiUpdateQueue().invokeLater(
                        listener,
                        m,
                        new Object[] { callbackName(method, args), new NetServiceException(throwable)});
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

        }
    }

//---------------------------------------------------------------------------------------------------------------------
//     Internal methods
//---------------------------------------------------------------------------------------------------------------------
    /**
     * generates a callback name that contains the method name and the url, if the url was the first parameter.
     *
     * @param method is the method invoked
     * @param args are the arguments passed to the remote call
     *
     * @return the name to pass to the call
     */
    private String callbackName(Method method, Object[] args) {
        String name = method.getName();
        // Only the first argument is inspected; a missing or empty argument array leaves the bare
        // method name.
        Object uri = ((args == null) || (args.length <= 0)) ? null : args[0];
        if (uri != null) {
            if (uri instanceof String) {
                // A String first argument is taken as the URL, e.g. "get" with "/a" gives
                // "get:/a".
                name = name + ":" + (String) uri;
            } else if (uri instanceof HttpRequest) {
                // An HttpRequest first argument contributes its URI instead.
                name = name + ":" + ((HttpRequest) uri).getUri();
            }
        }
        return name;
    }
}
