/*
 * Declares the XPath contract: an expression is evaluated against nothing, a Document, an Element
 * or a Vector of nodes and yields a Vector, or is reduced from a source object to one int, double,
 * boolean, String or Element.
 */
package com.obnonor.xml.xpath;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.util.Vector;

public interface XPath {
	public abstract Vector evaluate();
	public abstract Vector evaluate(Document d);
	public abstract Vector evaluate(Element el);
	public abstract Vector evaluate(Vector input);
	abstract public String getExpression();
	abstract public boolean isAbsolute();
	abstract public int evaluateAsInteger(Object src);
	abstract public double evaluateAsDouble(Object src);
	abstract public boolean evaluateAsBoolean(Object src);
	abstract public String evaluateAsString(Object src);
	abstract public Element evaluateAsElement(Object src);
}
