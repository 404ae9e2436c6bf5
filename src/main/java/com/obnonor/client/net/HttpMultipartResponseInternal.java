package com.obnonor.client.net;

import com.obnonor.client.netservice.HttpResponse;

/**
 * Additional methods for adding HttpResponse objects to the
 * multipart response object.
 *
 *
 */
public interface HttpMultipartResponseInternal extends HttpMultipartResponse {
	/*(-*
         * Add an HttpResponse to the multipart response
	 */
	public void addPart(HttpResponse response);
}
