/*
 * An HTTP listener that treats status 200, status -1 or a null response as successful. It hands
 * each non-null delivered response to the session for dispatch on the UI thread, and its start and
 * failure callbacks do nothing.
 */
package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.impl.NetServiceImpl;

import java.lang.reflect.InvocationTargetException;

public class SessionResponseHandler implements HttpListener {
	
	private ClientSession session;
	
	public SessionResponseHandler(ClientSession session) {
		this.session = session;
	}

	public boolean isSuccessful(HttpResponse response) {
		if(response != null) {
			HttpResponse hr = response;
			if((hr.getResponseCode()==200)||
					(hr.getResponseCode()==-1)) {
				return true;
			}
			else
				return false;
		}
		else {	
			return true;
		}
	}
	
	/**
	 * The session must be a ClientSessionImpl for the cast to succeed. An invocation failure
	 * prints its target's stack trace, and true is returned in every case, null included.
	 */
	public boolean deliver(HttpResponse r){
		if(r != null) {
			try {
				((ClientSessionImpl) session).dispatchToUiThread(r,NetServiceImpl.FALSE_FLAG);
			} catch(InvocationTargetException e) {
				e.getTargetException().printStackTrace();
			}
		}
		return true;
	}

	public void onStart() {
	}

	public void onFailure(Exception ex) {
	}

}
