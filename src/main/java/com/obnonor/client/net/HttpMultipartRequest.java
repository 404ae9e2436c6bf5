package com.obnonor.client.net;

import com.obnonor.client.netservice.HttpRequest;

/**
 * HttpMultipartRequest is a Request which contains multiple parts.  Each
 * part corresponds to an HTTP request which is transmitted on the
 * same TCP connection. If additional headers are to be sent to the server
 * (in addition to the ones specified in this top level HttpRequest), they
 * can be added via HttpRequest objects added via the addPart method,
 * and by calling setContent(...) on these individial objects.
 *
 */
public interface HttpMultipartRequest extends HttpRequest {

	/*(-*
	 * Add a request to this multipart request
	 */
	public void addPart(HttpRequest part);

	/*(-*
	 * Get the number of parts
	 */
	public int getPartCount();

	/*(-*
	 * Get request part at specified index
	 */
	public HttpRequest getPart(int index);
}
