/*
 * Exception carrying a message id and, through the second constructor, an underlying cause.
 */
package com.obnonor.common.printing;

import com.obnonor.exceptions.ObnonorException;

public class DocumentNotFoundException extends ObnonorException {
	
	/**
	 * Message id a caller can pass when a document is missing.
	 */
	public static final String DOCUMENT_MISSING_MSG_ID = "docMissing";
	
	
	public DocumentNotFoundException( String msgId ) {
		super( msgId );
	}

	public DocumentNotFoundException( String msgId, Throwable cause ) {
		super( msgId, cause );
	}
}
