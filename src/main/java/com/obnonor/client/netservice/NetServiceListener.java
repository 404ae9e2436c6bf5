package com.obnonor.client.netservice;

/**
 * This interface can be used to allow errors to be reported back to the client.
 *
 * @see com.obnonor.client.netservice.NetService
 */

public interface NetServiceListener {

	/**
	 * Called with the response once the request succeeds.
	 */
	void requestCompleted(String url, HttpResponse response);

	/**
	 * Called with the exception when the request fails.
	 */
	void requestFailed(String url, NetServiceException nnse);

}
