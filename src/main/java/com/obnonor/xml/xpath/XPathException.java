package com.obnonor.xml.xpath;

import com.obnonor.exceptions.ObnonorRuntimeException;

/**
 * Unchecked, so it passes through interfaces that do not declare it. Messages are keys, though
 * some callers pass plain text.
 */
public class XPathException extends ObnonorRuntimeException {

    // message keys
    public static final String MSG_UNKNOWN_AXIS_TYPE = "unknownAxisType";
    public static final String MSG_METHOD_SHOULD_NOT_BE_CALLED = "methodShouldNotBeCalled";
    public static final String MSG_UNPARSABLE_UNMATCHED_EXPRESSION = "unparsableExpressionUnmatchedParens";
    public static final String MSG_WRONG_NUMBER_OF_ARGS = "wrongNumberOfArguments";
    public static final String MSG_CANT_EVALUATE_AS_ELEMENT = "cantEvaluateAsElementWrongType";

    /**
     * Constructor for XPathException
     * @param msgKey
     */
    public XPathException(String msgKey) {
        super(msgKey);
    }

    /**
     * Constructor for XPathException
     * @param msgKey
     * @param contextData
     */
    public XPathException(String msgKey, String contextData) {
        super(msgKey, contextData);
    }

    /**
     * Constructor for XPathException
     * @param msgKey
     * @param contextData
     */
    public XPathException(String msgKey, String[] contextData) {
        super(msgKey, contextData);
    }

    /**
     * Constructor for XPathException
     * @param msgKey
     * @param t
     */
    public XPathException(String msgKey, Throwable t) {
        super(msgKey, t);
    }
}
