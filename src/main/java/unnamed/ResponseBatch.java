/*
 * An HTTP response that holds a count of responses, each retrieved by index.
 */
package unnamed;

import com.obnonor.client.netservice.HttpResponse;

public interface ResponseBatch extends HttpResponse {
	public int getCount();
	public HttpResponse getResponseAt(int i);
}
