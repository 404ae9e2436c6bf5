package com.obnonor.client.net;

import com.obnonor.client.netservice.HttpResponse;

/**
 * HttpMultipartReponse represents a server HTTP response which contains
 * multiple parts.  Each part is another HTTP response complete with its
 * own headers and content.  Once this delimited response is parsed into
 * each individual HTTP respones by the library, it becomes available via
 * this structure.
 *
 *
 */
public interface HttpMultipartResponse extends HttpResponse {

	/*(-*
	 * Obtain number of response parts contained in this message
	 */
	int getPartCount();

	/*(-*
	 * Obtain response part at provided index.
	 * @throw UnsupportedOperationException returned if called before the
	 *        appropriate part has been fully read/parsed
	 */
	HttpResponse getPart(int index);
}
