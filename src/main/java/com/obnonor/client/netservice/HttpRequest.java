package com.obnonor.client.netservice;

/**
 * This request is used to construct an http request for the retrieval of a URL
 * It is more useful when requests are made for Servlets and Scripts as the
 * additional information from the clients can be sent to the server side request
 * handlers to process
 *
 */
public interface HttpRequest extends Cloneable {

    /**
     * Method names that setRequestMethod accepts; GET is what new requests start with.
     */
    public final static String POST_METHOD = "POST";
    public final static String GET_METHOD = "GET";

	/**
	 * Set headers for the HttpRequest
	 */
	public void setHeader(String header, String value);
	public String getHeader(String headerName);
	public void addHeader(String header, String value);
	
	/**
	 * set the byte content for the request. Mostly used in case of servlet requests
	 */
	public void setContent(byte[] requestBody);
	public byte[] getContent();
	
	/**
	 * Set the URI for the request
	 */
	public void setUri(String uri);
	public String getUri();
	
	public String[] getHeaderNames();
	
	public Object clone();
	
	/**
	 * Throws IllegalArgumentException for methods the implementation does not accept.
	 */
	public void setRequestMethod(String method) throws IllegalArgumentException;
	
	public String getRequestMethod();
}
