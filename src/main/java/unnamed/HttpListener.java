/*
 * Callback interface for HTTP exchanges: it handles a response, decides whether to retry, and
 * reports completion or an error.
 */
package unnamed;

import com.obnonor.client.netservice.HttpResponse;

import java.util.EventListener;

public interface HttpListener extends EventListener
{
	abstract public boolean processResponse(HttpResponse response); 

	abstract public boolean shouldRetry(HttpResponse resp);

	abstract public void onFinished();

	public void onError(Exception e);
	
	
}
