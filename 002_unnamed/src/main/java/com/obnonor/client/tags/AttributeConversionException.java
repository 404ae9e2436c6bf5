package com.obnonor.client.tags;

import com.obnonor.exceptions.ObnonorException;

/**
 * Thrown by an AbstractTagImpl when conversion of an XML attribute value fails
 */
public class AttributeConversionException extends ObnonorException
{
    /**
     * Message key resolved by ObnonorException; its arguments are the attribute name and value.
     */
    private static final String COULD_NOT_CONVERT               = "couldNotConvert";

    /**
     *
     * @param name the attribute name
     * @param value the attribute value
     * @param cause the root exception
     */
    public AttributeConversionException(String name, String value, Exception cause)
    {
        super(COULD_NOT_CONVERT, new String[] { name, value }, cause);
	}
}
