/*
 * Checked exception for an unsupported document format name, built from a message id and an
 * optional single substitution argument.
 */
package com.obnonor.printing;

import com.obnonor.exceptions.ObnonorException;

public class UnsupportedDocumentFormatException extends ObnonorException {
	
	public static final String UNSUPPORTED_FORMAT_MSG_ID = "unsupportedFormat";
	
	public UnsupportedDocumentFormatException (String msgId) {
		super(msgId);
	}

	public UnsupportedDocumentFormatException (String msgId, String arg) {
		super(msgId, arg);
	}
  
}
