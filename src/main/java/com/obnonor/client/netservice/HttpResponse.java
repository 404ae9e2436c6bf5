package com.obnonor.client.netservice;

import java.io.InputStream;

/**
 * This provides interfaces to access the contents of a HttpResponse
 */
public interface HttpResponse {

	/**
	 * return the InputStream representation of HttpResponse entity
	 */
	public InputStream getInputStream();
	
	/**
	 * return the HTTP status code returned in the HTTP response
	 */
	public int getResponseCode();

	/**
	 * return the value of the specified field(header) in the HttpResponse
	 */
	public String getHeader(String headerName);
	
	/**
	 * return headers in the HttpResponse
	 */
	public String[] getHeaderNames();
	
	/**
	 * The full body as bytes; the cache engine refuses to store it when it is null or empty.
	 */
	public byte[] getContent();
	
	/**
	 * The URI this response answers.
	 */
	public String getUri();
	
	/**
	 * Last-Modified time as a long; the cache stores a response only when this is above zero.
	 */
	public long getLastModified();
}
