/*
 * Collects HttpResponse objects in a Vector in the order they are added, and hands them back by
 * count and by zero-based index.
 */
package unnamed;

import com.obnonor.client.netservice.HttpResponse;

import java.util.Vector;

public class ResponseList extends ResponseBase implements ResponseSink {
    private Vector responses = new Vector();

    public ResponseList() {
    }

    public void addResponse(HttpResponse response) {
        responses.addElement(response);
    }

    public int getResponseCount() {
        return responses.size();
    }

    /**
     * An index outside 0 to count minus 1 makes Vector.elementAt throw.
     */
    public HttpResponse getResponse(int index) {
        return (HttpResponse) responses.elementAt(index);
    }
}
