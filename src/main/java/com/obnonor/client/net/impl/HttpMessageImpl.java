/*
 * Holds one HTTP message that serves as both request and response. Headers live in a
 * HeaderCollection and the body in a ByteBuffer, which is reached both as a byte array and as
 * streams. Plain fields hold the URI, method, response code and last-modified time. clone builds a
 * fresh request from HttpFactory that carries the method, URI, body and headers.
 */
package com.obnonor.client.net.impl;

import com.obnonor.client.net.HttpResponseInternal;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.netservice.HttpRequest;

import java.io.InputStream;
import java.io.OutputStream;

public class HttpMessageImpl implements HttpRequest, HttpResponseInternal {
    private HeaderCollection _headers = null;
    private ByteBuffer _bytebuffer;
    /**
     * Stays -1 until setResponseCode is called; nothing else in this class changes it.
     */
    private int _responseCode = -1;   
    private String _uri = null;
    /**
     * -1 marks a last-modified time that was never set.
     */
    private long _lastModifiedDate = -1;
    /**
     * Null until setRequestMethod succeeds; after that it holds only "GET" or "POST".
     */
    private String _requestMethod = null;

    public HttpMessageImpl() {
        _headers = new HeaderCollection();
        _bytebuffer = ByteBuffer.instance();
    }

    public int getResponseCode() {
        return _responseCode;
    }

    public void setResponseCode(int responseCode) {
        this._responseCode = responseCode;
    }

    public String getHeader(String headerName) {
        return _headers.getHeader(headerName);
    }

    public void setHeader(String headerName, String headerValue) {
    	// Passes false as the third flag where addHeader passes true; the two methods differ only
    	// in that flag.
    	_headers.setHeader(headerName, headerValue, false);
    }

    public void addHeader(String headerName, String headerValue) {
    	_headers.setHeader(headerName, headerValue, true);
    }
    
    public void addResponseHeader(String headerName, String headerValue) {
    	_headers.setResponseHeader(headerName, headerValue, true);
    }

    public byte[] getContent() {
        return _bytebuffer.getContent();
    }

    public void setContent(byte[] contents) {
        _bytebuffer.setContent(contents);
    }

    public String getUri() {
        return _uri;
    }

    public void setUri(String uri) {
        this._uri = uri;
    }

    public String[] getHeaderNames() {
        return _headers.getHeaderNames();
    }

    public OutputStream getOutputStream() {
        return _bytebuffer.getOutputStream();
    }

    public InputStream getInputStream() {
        return _bytebuffer.getInputStream();
    }

    public long getLastModified() {
        return _lastModifiedDate;
    }

    public void setLastModified(long date) {
        _lastModifiedDate = date;
    }

    /**
     * The response code and last-modified time are not carried over. The copy comes from
     * HttpFactory, so it is an HttpRequest, not necessarily an HttpMessageImpl.
     */
    public Object clone() {
        HttpRequest request = HttpFactory.newRequestInstance();
        
        // copy request method
        if (_requestMethod != null){
            request.setRequestMethod(_requestMethod);
        }
        
        // copy uri
        request.setUri(_uri);
        
        // copy content
        request.setContent(_bytebuffer.getContent());
        
        // copy headers
        String[] headerNames = getHeaderNames();
        // Each name is copied with the value getHeader returns for it; a null names array copies
        // nothing.
        for (int i = 0;headerNames != null && i < headerNames.length;i++){
            request.setHeader(headerNames[i],getHeader(headerNames[i]));
        }        
        return request;
    }

    /**
     * Matching ignores case and stores the upper-case form, so "post" becomes "POST". Any other
     * value, including null, throws and keeps the previous method.
     */
    public void setRequestMethod(String method) throws IllegalArgumentException {
        if ("POST".equalsIgnoreCase(method)){
            _requestMethod = "POST";
        }
        else if ("GET".equalsIgnoreCase(method)){
            _requestMethod = "GET";
        }
        else{
            throw new IllegalArgumentException(
                    "Invalid request method: " + method + ". Valid options are GET or POST." );
        }
    }

    public String getRequestMethod() {
        return _requestMethod;
    }

    /**
     * The name is trimmed and compared ignoring case, so " content-type " removes a stored
     * "Content-Type", and every matching stored name goes. A null or blank name changes nothing.
     */
    public void removeHeader(String header){
    	if ( (header == null) || (header.trim().length() == 0) ){
    		return;
    	}
    	
    	String[] names = getHeaderNames();
    	String trimmedHeader = header.trim();
    	
    	if ( (names != null) && (names.length > 0) ){
    		for (int i=0;i<names.length;i++){
    			if (trimmedHeader.equalsIgnoreCase(names[i])){
    				_headers.remove(names[i]);
    			}
    		}
    	}
    }

}
