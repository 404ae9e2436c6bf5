package unnamed;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.xpathservice.XPathService;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPathFactory;
import com.obnonor.xml.xpath.XPathImpl;

import java.util.Vector;

/**
 * Every evaluation compiles the expression anew through XPathFactory, and no compiled form is
 * cached between calls.
 */
public class SessionXPathService implements XPathService {
	private ClientSessionImpl session;

	public SessionXPathService(ClientSessionImpl session) {
		this.session = session;
		// Registers this instance in the session's system container under "XPathService", so a
		// second instance replaces the first one.
		session.getSystemContainer().put("XPathService", this);
	}

	/**
	 * Evaluates an XPath expression, returning a result vector. The element
	 * triggering the current client event, if any, is used as context.
	 * 
	 * @param xpath
	 *            the string representing the xpath
	 * @return the vector of objects representing the result of the XPath
	 */
	public Vector evaluate(String xpath) {
		// With no current client event, or one whose source is not an Element, the context handed
		// on is null.
		return this.evaluate(xpath, this.getContextElement());

	}

	/**
	 * Evaluates an XPath expression in a specific context node, returning a
	 * result vector.
	 * 
	 * @param xpath
	 *            the string representing the xpath
	 * @param contextNode
	 *            the context node to use
	 * @return the vector of objects representing the result of the XPath
	 */
	public Vector evaluate(String xpath, Element contextNode) {
		// The cast to XPathImpl is needed because the Vector-returning evaluate is reached through
		// XPathImpl here, and it fails with ClassCastException if the factory returns another
		// implementation.
		return ((XPathImpl) XPathFactory.createXPath(xpath))
				.evaluate(contextNode);
	}

	/**
	 * Evaluates an XPath expression in a document, returning a result vector.
	 * 
	 * @param xpath
	 *            the string representing the xpath
	 * @param contextNode
	 *            the context document to use
	 * @return the vector of objects representing the result of the XPath
	 */
	public Vector evaluate(String xpath, Document contextNode) {

		return ((XPathImpl) XPathFactory.createXPath(xpath))
				.evaluate(contextNode);

	}

	/**
	 * Evaluates an XPath expression, in a context node vector, returning a
	 * result vector.
	 * 
	 * @param xpath
	 *            the string representing the xpath
	 * @param contextNodes
	 *            the context Nodes to use
	 * @return the vector of objects representing the result of the XPath
	 */
	public Vector evaluate(String xpath, Vector contextNodes) {
		return ((XPathImpl) XPathFactory.createXPath(xpath))
				.evaluate(contextNodes);
	}

	/**
	 * Executes an XPath expression and returns the result as a String, using
	 * the element triggering the current client event as context.
	 * 
	 * @param xpath
	 *            the string representing the xpath
	 * @return the string version of the result
	 */
	public String evaluateAsString(String xpath) {
		// Like the other single-argument overloads, this uses getContextElement, so the result
		// depends on which event is being handled when it is called.
		return this.evaluateString(xpath, this.getContextElement());
	}

	/**
	 * Executes an XPath expression and returns the result as a string, in the
	 * context of the given element.
	 * 
	 * @param xpath
	 *            the string representing the xpath
	 * @param contextNode
	 *            the context node to use
	 * @return the string version of the result
	 */
	public String evaluateAsString(String xpath, Element contextNode) {

		// The typed overloads all reach one private helper that takes Object, so the Element,
		// Document and Vector cases are told apart by the XPath implementation, not here.
		return this.evaluateString(xpath, contextNode);
	}

	/**
	 * Executes an XPath expression and returns the result as a String, in the
	 * context of the given document.
	 * 
	 * @param xpath
	 *            the string representing the xpath
	 * @param contextNode
	 *            the context document to use
	 * @return the string version of the result
	 */
	public String evaluateAsString(String xpath, Document contextNode) {
		return this.evaluateString(xpath, contextNode);
	}

	/**
	 * Executes an XPath expression and returns the result as a String, in the
	 * context of the given nodes.
	 * 
	 * @param xpath
	 *            the string representing the xpath
	 * @param contextNodes
	 *            the context nodes to use
	 * @return the string version of the result
	 */
	public String evaluateAsString(String xpath, Vector contextNodes) {
		return this.evaluateString(xpath, contextNodes);
	}

	/**
	 * Executes an XPath expression and returns the result as an integer, using
	 * the element triggering the current client event as context.
	 * 
	 * @param xpath
	 *            the xpath string of the query to execute
	 * @return the integer for the value of the result.
	 */
	public int evaluateAsInteger(String xpath) {
		return this.evaluateInteger(xpath, this.getContextElement());
	}

	/**
	 * Executes an XPath expression and returns the result as an integer.
	 * 
	 * @param xpath
	 *            the xpath string of the query to execute.
	 * @param contextNode
	 *            the context document to use
	 * @return the integer for the value of the result.
	 */
	public int evaluateAsInteger(String xpath, Document contextNode) {

		return this.evaluateInteger(xpath, contextNode);

	}

	/**
	 * Executes an XPath expression and returns the result as an integer.
	 * 
	 * @param xpath
	 *            the xpath string of the query to execute
	 * @param contextNode
	 *            the element to use as context
	 * @return the integer for the value of the result.
	 */
	public int evaluateAsInteger(String xpath, Element contextNode) {
		return this.evaluateInteger(xpath, contextNode);
	}

	/**
	 * Executes an XPath expression and returns the result as an integer.
	 * 
	 * @param xpath
	 *            the xpath string of the query to execute.
	 * @param contextNodes
	 *            the context nodes to use
	 * @return the integer for the value of the result.
	 */
	public int evaluateAsInteger(String xpath, Vector contextNodes) {

		return this.evaluateInteger(xpath, contextNodes);
	}

	/**
	 * Executes an XPath expression and returns the result as a double, using
	 * the element triggering the current client event as context.
	 * 
	 * @param xpath
	 *            the xpath string of the query to execute
	 * @return the double for the value of the result.
	 */
	public double evaluateAsDouble(String xpath) {
		return this.evaluateDouble(xpath, this.getContextElement());
	}

	/**
	 * Executes an XPath expression and returns the result as a double.
	 * 
	 * @param xpath
	 *            the xpath string of the query to execute
	 * @param contextNode
	 *            the context document to use
	 * @return the double for the value of the result.
	 */
	public double evaluateAsDouble(String xpath, Document contextNode) {

		return this.evaluateDouble(xpath, contextNode);

	}

	/**
	 * Executes an XPath expression and returns the result as a double.
	 * 
	 * @param xpath
	 *            the xpath string of the query to execute
	 * @param contextElement
	 *            the element to use as context
	 * @return the double for the value of the result.
	 */
	public double evaluateAsDouble(String xpath, Element contextElement) {
		return this.evaluateDouble(xpath, contextElement);
	}

	/**
	 * Executes an XPath expression and returns the result as a double.
	 * 
	 * @param xpath
	 *            the xpath string of the query to execute
	 * @param contextNodes
	 *            the context nodes to use
	 * @return the double for the value of the result.
	 */
	public double evaluateAsDouble(String xpath, Vector contextNodes) {
		return this.evaluateDouble(xpath, contextNodes);
	}

	/**
	 * Executes an XPath expression and returns the result as a boolean, using
	 * the element triggering the current client event as context.
	 * 
	 * @param xpath
	 *            the xpath string of the query to execute
	 * @return the boolean for the value of the result.
	 */
	public boolean evaluateAsBoolean(String xpath) {
		return this.evaluateBoolean(xpath, this.getContextElement());
	}

	/**
	 * Executes an XPath expression and returns the result as a boolean.
	 * 
	 * @param xpath
	 *            the xpath string of the query to execute
	 * @param contextNode
	 *            the context document to use
	 * @return the boolean for the value of the result.
	 */
	public boolean evaluateAsBoolean(String xpath, Document contextNode) {
		return this.evaluateBoolean(xpath, contextNode);
	}

	/**
	 * Executes an XPath expression and returns the result as a boolean.
	 * 
	 * @param xpath
	 *            the xpath string of the query to execute
	 * @param contextNode
	 *            the element to use as context
	 * @return the boolean for the value of the result.
	 */
	public boolean evaluateAsBoolean(String xpath, Element contextNode) {
		return this.evaluateBoolean(xpath, contextNode);
	}

	/**
	 * Executes an XPath expression and returns the result as a boolean.
	 * 
	 * @param xpath
	 *            the xpath string of the query to execute
	 * @param contextNodes
	 *            the elements to use as context
	 * @return the boolean for the value of the result.
	 */
	public boolean evaluateAsBoolean(String xpath, Vector contextNodes) {
		return this.evaluateBoolean(xpath, contextNodes);
	}

	/**
	 * Returns the element that matches the given xPath, using the element
	 * triggering the current client event as context.
	 * 
	 * @param xpath
	 *            The string with a valid xPath.
	 * @return The found element.
	 */
	public Element evaluateAsElement(String xpath) {

		return this.evaluateElement(xpath, this.getContextElement());
	}

	/**
	 * Returns the element that matches the given xPath.
	 * 
	 * @param xpath
	 *            The string with a valid xPath.
	 * @param contextNode
	 *            The document to use as context of the evaluation.
	 * @return The found element.
	 */
	public Element evaluateAsElement(String xpath, Document contextNode) {

		return this.evaluateElement(xpath, contextNode);
	}

	/**
	 * Returns the element that matches the given xPath.
	 * 
	 * @param xpath
	 *            The string with a valid xPath.
	 * @param contextNode
	 *            The xml node to use as context of the evaluation.
	 * @return The found element.
	 */
	public Element evaluateAsElement(String xpath, Element contextNode) {

		return this.evaluateElement(xpath, contextNode);
	}

	/**
	 * Returns the element that matches the given xPath.
	 * 
	 * @param xpath
	 *            The string with a valid xPath.
	 * @param contextNode
	 *            The xml nodes to use as context of the evaluation.
	 * @return The found element.
	 */
	public Element evaluateAsElement(String xpath, Vector contextNode) {

		return this.evaluateElement(xpath, contextNode);
	}

	private Element getContextElement() {
		// Reads the event the session's handler is dispatching now; outside event handling this is
		// expected to be null.
		ClientEvent i = this.session.getEventHandler().getClientEvent();
		// A source that is not an Element, such as a non-XML object, gives no context rather than
		// a failed cast.
		if (i != null && i.getSource() instanceof Element) {
			return (Element) i.getSource();
		} else {
			return null;
		}
	}

	private String evaluateString(String xPath, Object contextNode) {
		return XPathFactory.createXPath(xPath).evaluateAsString(contextNode);
	}

	private int evaluateInteger(String xPath, Object contextNode) {
		return XPathFactory.createXPath(xPath).evaluateAsInteger(contextNode);

	}

	private boolean evaluateBoolean(String xPath, Object contextNode) {
		return XPathFactory.createXPath(xPath).evaluateAsBoolean(contextNode);

	}

	private Element evaluateElement(String xPath, Object contextNode) {
		return XPathFactory.createXPath(xPath).evaluateAsElement(contextNode);
	}

	private double evaluateDouble(String xPath, Object contextNode) {
		return XPathFactory.createXPath(xPath).evaluateAsDouble(contextNode);
	}

}
