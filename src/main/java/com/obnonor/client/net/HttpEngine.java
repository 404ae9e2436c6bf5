/*
 * Declares a fetch contract in which get fills a response the caller supplies. HttpClientBaseImpl
 * creates an engine for each request and calls setCookieManager on it before get.
 */
package com.obnonor.client.net;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.impl.CookieManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.util.EventListener;

public interface HttpEngine {
	/**
	 * HttpClientBaseImpl passes a timeout clamped to zero or more and a multipart listener, which
	 * may be null, and ignores the boolean result.
	 */
	public boolean get(HttpRequest request, HttpResponse response, long timeout, EventListener l)
		throws FileNotFoundException, ConnectException, IOException, TimeoutException, NetServiceException;

        public void setCookieManager(CookieManager manager, String context);
}
