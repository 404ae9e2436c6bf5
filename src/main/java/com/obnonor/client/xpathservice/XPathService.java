package com.obnonor.client.xpathservice;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.util.Vector;

/**
* used to perform various XPath operations
*/
public interface XPathService 
{
	/**
	* Evaluates the specified XPath expression.  Uses the source Element
	* of the current client event for finding nodes.
	* @param xpath The XPath expression
	*/
	public Vector evaluate(String xpath);

	/**
	* Evaluates the specified XPath expression.  Uses the specifed Element
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Element to evaluate with
	*/
	public Vector evaluate(String xpath, Element context);

	/**
	* Evaluates the specified XPath expression.  Uses the specifed Document
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Document to evaluate with
	*/
	public Vector evaluate(String xpath, Document context);

	/**
	* Evaluates the specified XPath expression.  Uses the specifed Vector
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Vector to evaluate with
	*/
	public Vector evaluate(String xpath, Vector context);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as a String value.  Uses the source Element of the current
	* client event for finding nodes.
	* @param xpath The XPath expression
	*/
	public String evaluateAsString(String xpath);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as a String value.  Uses the specifed Element
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Element to evaluate with
	*/
	public String evaluateAsString(String xpath, Element context);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as a String value.  Uses the specifed Document
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Document to evaluate with
	*/
	public String evaluateAsString(String xpath, Document context);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as a String value.  Uses the specifed Vector
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Vector to evaluate with
	*/
	public String evaluateAsString(String xpath, Vector context);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as an integer value.  Uses the source Element of the current
	* client event for finding nodes.
	* @param xpath The XPath expression
	*/
	public int evaluateAsInteger(String xpath);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as an integer value.  Uses the specifed Element
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Element to evaluate with
	*/
	public int evaluateAsInteger(String xpath, Element context);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as an integer value.  Uses the specifed Document
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Document to evaluate with
	*/
	public int evaluateAsInteger(String xpath, Document context);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as an integer value.  Uses the specifed Vector
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Vector to evaluate with
	*/
	public int evaluateAsInteger(String xpath, Vector context);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as a double value.  Uses the source Element of the current
	* client event for finding nodes.
	* @param xpath The XPath expression
	*/
	public double evaluateAsDouble(String xpath);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as a double value.  Uses the specifed Element
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Element to evaluate with
	*/
	public double evaluateAsDouble(String xpath, Element context);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as a double value.  Uses the specifed Document
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Document to evaluate with
	*/
	public double evaluateAsDouble(String xpath, Document context);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as a double value.  Uses the specifed Vector
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Vector to evaluate with
	*/
	public double evaluateAsDouble(String xpath, Vector context);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as a boolean value.  Uses the source Element of the current
	* client event for finding nodes.
	* @param xpath The XPath expression
	*/
	public boolean evaluateAsBoolean(String xpath);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as a boolean value.  Uses the specifed Element
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Element to evaluate with
	*/
	public boolean evaluateAsBoolean(String xpath, Element context);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as a boolean value.  Uses the specifed Document
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Document to evaluate with
	*/
	public boolean evaluateAsBoolean(String xpath, Document context);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as a boolean value.  Uses the specifed Vector
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Vector to evaluate with
	*/
	public boolean evaluateAsBoolean(String xpath, Vector context);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as an Element.  Uses the source Element of the current
	* client event for finding nodes.
	* @param xpath The XPath expression
	*/
	public Element evaluateAsElement(String xpath);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as an Element.  Uses the specifed Element
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Element to evaluate with
	*/
	public Element evaluateAsElement(String xpath, Element context);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as an Element.  Uses the specifed Document
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Document to evaluate with
	*/
	public Element evaluateAsElement(String xpath, Document context);

	/**
	* Evaluates the specified XPath expression and returns the result
	* as an Element.  Uses the specifed Vector
	* for finding nodes.
	* @param xpath The XPath expression
	* @param context The XML Vector to evaluate with
	*/
	public Element evaluateAsElement(String xpath, Vector context);
}
