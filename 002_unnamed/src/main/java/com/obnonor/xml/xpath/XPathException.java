/*
 * Unchecked exception for XPath failures, such as the unknown axis or node type errors thrown by
 * Step and the construction errors raised by XPathFactory. Each constructor forwards its arguments
 * unchanged to ObnonorRuntimeException.
 */
package com.obnonor.xml.xpath;

import com.obnonor.exceptions.ObnonorRuntimeException;

/**
* Exceptions thrown from within the XPathImpl evaluation engine.
*/
public class XPathException extends ObnonorRuntimeException{
	
    /**
     * Strings in key form, matching the messageKey parameter of the two keyed constructors below.
     */
    public static final String MSG_UNKNOWN_AXIS_TYPE="unknownAxisType";
    public static final String MSG_METHOD_SHOULD_NOT_BE_CALLED="methodShouldNotBeCalled";
    public static final String MSG_UNPARSABLE_UNMATCHED_EXPRESSION="unparsableExpressionUnmatchedParens";
    public static final String MSG_WRONG_NUMBER_OF_ARGS="wrongNumberOfArguments";
    public static final String MSG_CANT_EVALUATE_AS_ELEMENT="cantEvaluateAsElementWrongType";

    public XPathException(String message){
        super(message);
    }

    public XPathException(String messageKey, String message){
        super(messageKey, message);
    }

    public XPathException(String messageKey, String[] messageData){
        super(messageKey, messageData);
    }

    /**
     * Keeps the cause, as XPathFactory does when it wraps reflection failures.
     */
    public XPathException(String message, Throwable throwable){
        super(message, throwable);
    }
}
