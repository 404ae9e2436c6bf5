package unnamed;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;

import java.util.EventListener;

/**
 * Receives incoming response and status callbacks.
 */
public interface NetCallback {

    /**
     * Callback method for an incoming response.
     *
     * @param request the request object.
     * @param response the response object received from the server.
     */
    public boolean dispatchResponse(HttpRequest request, HttpResponse response, long security,
        EventListener listener)
        ;

    /**
     * Callback method for an update to the status line.
     *
     * @param message the status message.
     */
    public void dispatchStatus(EntryList entryList, String message);
}
