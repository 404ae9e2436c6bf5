package com.obnonor.client.netservice;

/**
 * Encapsulates the data required to send an HTTP/S request.
 */
public interface HttpRequest extends Cloneable
{
    /**
     *    The HTTP POST method.
     */
    public static final String POST_METHOD = "POST";  //$NON-NLS-1$
    /**
     *    The HTTP GET method.
     */
    public static final String GET_METHOD  = "GET";   //$NON-NLS-1$

    /**
     * setHeader and addHeader are both offered; set is for replacing a value and add for appending
     * another under the same key, though the exact behaviour is left to the implementation.
     */
    void setHeader(String key, String value);  
    String getHeader(String key);
    void addHeader(String key, String value);

    void setContent(byte[] content);
    byte[] getContent();

    void setUri(String uri);
    String getUri();

    /**
     * Lists the keys accepted by getHeader.
     */
    String[] getHeaderNames();

    /**
     * Public override of Object.clone so callers can copy a request before changing it.
     */
    Object clone();

    /**
     * Sets the HTTP method to use for the request.
     * @param requestMethod the name of the request method to use.
     *
     *  @see #POST_METHOD
     *  @see #GET_METHOD
     *
    */
    void setRequestMethod (String requestMethod);

    /**
     * Gets the name of the HTTP method for this request.
     *
     *  @see #POST_METHOD
     *  @see #GET_METHOD
     *  @see #setRequestMethod
     *  @return the name of the HTTP method.
     */
    String getRequestMethod ();
}
