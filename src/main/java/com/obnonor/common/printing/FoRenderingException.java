/*
 * Thrown by FoRenderer.renderFo; every instance carries both a message id and a cause.
 */
package com.obnonor.common.printing;

import com.obnonor.exceptions.ObnonorException;

public class FoRenderingException extends ObnonorException {

	public static final String FO_RENDERING_FAILURE_MSG_ID = "foRenderingFailure";
	
	
	public FoRenderingException( String msgId, Throwable cause ) {
		super( msgId, cause );
	}

}
