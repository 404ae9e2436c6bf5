/*
 * Callback that receives an HttpResponse; it also extends NullObject.
 */
package unnamed;

import com.obnonor.client.netservice.HttpResponse;

public interface HttpResponseHandler extends NullObject

{

    public abstract void handleResponse(HttpResponse httpresponse);

}
