/*
 * Message ids for errors in the multipart output-stream wrappers, such as boundary or header
 * ordering. The constructors hand a message id and an optional root cause to ObnonorException.
 */
package com.obnonor.server.servlet.wrapper;

import com.obnonor.exceptions.ObnonorException;

public class WrapperException extends ObnonorException
{
	 public static final String PART_HEADERS_ALREADY_COMMITTED = "partHeadersAlreadyCommitted";
	 public static final String CANNOT_WRITE_BOUNDARY_BEFORE_PREVIOUS_BODY = "cannotWriteBoundaryBeforePreviousBody";
	 public static final String CANNOT_WRITE_BOUNDARY_BEFORE_PREVIOUS_HEADERS = "cannotWriteBoundaryBeforePreviousHeaders";
	 public static final String MULTIPART_SOS_WRAPPER_CONSTRUCTOR = "multipartSosWrapperConstructor";

	 public WrapperException(String msgId)
	 {
		 super(msgId);
	 } // WrapperException()

	 public WrapperException(String msgId, Throwable root)
	 {
		 super(msgId, root);
	 } // WrapperException()
} // WrapperException
