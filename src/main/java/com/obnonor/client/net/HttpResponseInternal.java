package com.obnonor.client.net;

import com.obnonor.client.netservice.HttpResponse;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Additional methods available only to the Http Libraries, used for
 * creating and manipulating HttpResponse objects
 *
 *
 */
public interface HttpResponseInternal extends HttpResponse {

	/*(-*
	 * Set a response header
	 */
	public void setHeader(String key, String value);

	/*(-*
	 * Set a response header
	 */
	public void addResponseHeader(String key, String value);

	/*(-*
	 * Set the response
	 */
	public void setContent(byte[] response);

	/*(-*
	 * Set the uri that was polled
	 */
	public void setUri(String uri);

	/*(-*
	 * Set the response code
	 */
	public void setResponseCode(int code);

	/**
	 * Writing to this stream fills the response body directly.
	 */
	public OutputStream getOutputStream();

	/**
	 * May return null when no body bytes have been stored.
	 */
	public InputStream getInputStream();

	public void setLastModified(long value);

	public void removeHeader(String header);
}
