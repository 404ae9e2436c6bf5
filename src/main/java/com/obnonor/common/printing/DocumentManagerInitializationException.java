package com.obnonor.common.printing;

import com.obnonor.exceptions.ObnonorException;

/**
 * DocumentManagerInitializationException class extends ObnonorException.
 * 
 */

public class DocumentManagerInitializationException extends ObnonorException{

    /**
     * Message id used both when the renderer class name is missing and when instantiation fails.
     */
    public static final String RENDERER_INSTANTIATION_FAILURE_MSG_ID = "rendererInstantiationFailure";
    
    /**
	 * Constructor of the DocumentManagerInitializationException.
	 * 
	 * @param msgId(ID of the resource dictionary)
     *		  thrown(the cause)
	 */
    public DocumentManagerInitializationException (String msgId, Throwable thrown) {
    	super(msgId, thrown);
    }
    /**
	 * Constructor of the DocumentManagerInitializationException.
	 * 
	 * @param msgId(ID of the resource dictionary)
     *		  resolved(the message argument)
     *		  thrown(the cause)
	 */
    public DocumentManagerInitializationException (String msgId, String resolved, Throwable thrown) {
    	super(msgId, resolved, thrown);
    }

	
}
