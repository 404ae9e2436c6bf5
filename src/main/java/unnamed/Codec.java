package unnamed;

import com.obnonor.client.netservice.HttpRequest;

/**
 * An HTTP request that holds a list of other requests.
 */

public interface Codec extends HttpRequest {

    void setDelegate(HttpRequest aDelegate);

    /**
     * Number of held requests, read together with getDelegate by index.
     */
    int getDelegateCount();

    HttpRequest getDelegate(int aIndex);

}
