package com.obnonor.client.tags;

import com.obnonor.exceptions.ObnonorException;

/**
  * An <code>AttributeConversionException</code> is an exception thrown while
  * trying to convert a String value to some desired data type.
  */
public class AttributeConversionException extends ObnonorException {

	// MessageId Key
	private static final String COULD_NOT_CONVERT = "couldNotConvert";

	/**
	 * Constructs a conversion exception.
	 * @param value The String value that was to be converted
	 * @param datatype The string indicating which data type the value was 
	 *        supposed to be converted to
	 * @param root The root cause of the failed conversion
	 */
    public AttributeConversionException(
	    String value, String datatype, Exception root) {
		// The argument order matches the "couldNotConvert" message: the value first, then the
		// target data type.
		super(
		    COULD_NOT_CONVERT, new String[] { value,  datatype }, root );
	}
}
