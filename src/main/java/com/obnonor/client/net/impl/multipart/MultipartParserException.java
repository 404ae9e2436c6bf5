/*
 * Exception with an optional message, for the multipart package.
 */
package com.obnonor.client.net.impl.multipart;

public class MultipartParserException extends Exception {

	public MultipartParserException() {
		super();
	}
	
	public MultipartParserException(String msg) {
		super(msg);
	}
	
}
