/*
 * Stores each response given to handleResponse in arrival order, for reading back by position.
 */
package unnamed;

import com.obnonor.client.netservice.HttpResponse;

import java.util.Vector;

public class ResponseList extends DefaultRenderer implements HttpResponseHandler {

	private Vector responses = new Vector();
	
    public void handleResponse(HttpResponse response) {
    	responses.addElement(response);    	    	
    }
    
    public int getCount() {
    	return responses.size();
    }
    
    /**
     * index must be between 0 and getCount() - 1.
     */
    public HttpResponse getResponseAt(int index) {
    	return (HttpResponse)responses.elementAt(index);    	
    }
}
