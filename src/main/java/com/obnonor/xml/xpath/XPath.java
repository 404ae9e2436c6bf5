package com.obnonor.xml.xpath;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.util.Vector;

/**
 * Every method may throw XPathException, a runtime exception, so callers need not declare it.
 */
public interface XPath {
    /**
     * Evaluates the context with this XPath.  context can be either an Element
     * or a Document.
     * @param context
     */
    public Element evaluateAsElement(Object context) throws XPathException;

    /**
     * Evaluates the context with this XPath.  context can be either an Element
     * or a Document.
     * @param context
     */
    public String evaluateAsString(Object context) throws XPathException;

    /**
     * Evaluates the context with this XPath.  context can be either an Element
     * or a Document.
     * @param context
     */
    public boolean evaluateAsBoolean(Object context) throws XPathException;

    /**
     * Evaluates the context with this XPath.  context can be either an Element
     * or a Document.
     * @param context
     */
    public double evaluateAsDouble(Object context) throws XPathException;

    /**
     * Evaluates the context with this XPath.  context can be either an Element
     * or a Document.
     * @param context
     */
    public int evaluateAsInteger(Object context) throws XPathException;

    /**
     * Evaluates the context nodes with this XPath.
     * @param context
     */
    public Vector evaluate(Vector context) throws XPathException;

    /**
     * Evaluates the context with this XPath.
     * @param context
     */
    public Vector evaluate(Element context) throws XPathException;

    /**
     * Evaluates the document with this XPath.
     * @param context
     */
    public Vector evaluate(Document context) throws XPathException;

    /**
     * Evaluates this XPath as a standalone expression.  that is, no context
     * is necessary.
     */
    public Vector evaluate() throws XPathException;


    /**
     * Presumably the expression text this XPath was built from; no implementation is shown.
     */
    public String getExpression();

    public boolean isAbsolute();
}
