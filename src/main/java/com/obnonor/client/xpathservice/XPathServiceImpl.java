/*
 * XPathServiceImpl evaluates XPath expression strings for one client session. Each call parses the
 * string into a new XPath through XPathFactory, with no caching, and evaluates it against the
 * given Element, Document or Vector. The one-argument forms use the source of the session's
 * current client event as the context instead. Node-set results go through a cast to XPathImpl,
 * while typed results go through private helpers that take any Object as context. Building the
 * service registers it in the session's system container.
 */
package com.obnonor.client.xpathservice;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;
import com.obnonor.xml.xpath.XPathImpl;

import java.util.Vector;

public class XPathServiceImpl implements XPathService 
{
	/**
	 * Kept only so discoverContext can reach the session's event handler on each call.
	 */
	private ClientSessionImpl _session;

	public XPathServiceImpl(ClientSessionImpl session)
	{
		_session = session;
		// Registration happens in the constructor, so the container holds the service under the
		// key "XPathService" as soon as it exists.
		session.getSystemContainer().put("XPathService", this);
	}

	/**
	 * If there is no current event, or its source is not an Element, a null context is passed on.
	 */
	public Vector evaluate(String xpath)
	{
		return evaluate(xpath, discoverContext());
	}

	public Vector evaluate(String xpath, Element context)
	{
		XPath path = XPathFactory.createXPath(xpath);
		// The node-set evaluate is reached through the implementation class, so if the factory
		// returns any other XPath type, this cast throws ClassCastException.
		return ((XPathImpl)path).evaluate(context);		
	}

	public Vector evaluate(String xpath, Document context)
	{
		XPath path = XPathFactory.createXPath(xpath);
		return ((XPathImpl)path).evaluate(context);		
	}
	
	public Vector evaluate(String xpath, Vector context)
	{
		XPath path = XPathFactory.createXPath(xpath);
		return ((XPathImpl)path).evaluate(context);		
	}
	
	public String evaluateAsString(String xpath)
	{
		return evalAsString(xpath, discoverContext());
	}

	public String evaluateAsString(String xpath, Element context)
	{
		return evalAsString(xpath, context);
	}

	public String evaluateAsString(String xpath, Document context)
	{
		return evalAsString(xpath, context);
	}
	
	public String evaluateAsString(String xpath, Vector context)
	{
		return evalAsString(xpath, context);
	}

	public int evaluateAsInteger(String xpath)
	{
		return evalAsInteger(xpath, discoverContext());
	}
	
	public int evaluateAsInteger(String xpath, Document context)
	{
		return evalAsInteger(xpath, context);		
	}

	public int evaluateAsInteger(String xpath, Element context)
	{
		return evalAsInteger(xpath, context);		
	}

	public int evaluateAsInteger(String xpath, Vector context)
	{
		return evalAsInteger(xpath, context);		
	}
	
	public double evaluateAsDouble(String xpath)
	{
		return evalAsDouble(xpath, discoverContext());
	}
	
	public double evaluateAsDouble(String xpath, Document context)
	{
		return evalAsDouble(xpath, context);
	}

	public double evaluateAsDouble(String xpath, Element context)
	{
		return evalAsDouble(xpath, context);
	}

	public double evaluateAsDouble(String xpath, Vector context)
	{
		return evalAsDouble(xpath, context);
	}
	
	public boolean evaluateAsBoolean(String xpath)
	{
		return evalAsBoolean(xpath, discoverContext());
	}
	
	public boolean evaluateAsBoolean(String xpath, Document context)
	{
		return evalAsBoolean(xpath, context);
	}

	public boolean evaluateAsBoolean(String xpath, Element context)
	{
		return evalAsBoolean(xpath, context);
	}

	public boolean evaluateAsBoolean(String xpath, Vector context)
	{
		return evalAsBoolean(xpath, context);
	}
	
	public Element evaluateAsElement(String xpath)
	{
		return evalAsElement(xpath, discoverContext());
	}

	public Element evaluateAsElement(String xpath, Document context)
	{
		return evalAsElement(xpath, context);
	}

	public Element evaluateAsElement(String xpath, Element context)
	{
		return evalAsElement(xpath, context);
	}

	public Element evaluateAsElement(String xpath, Vector context)
	{
		return evalAsElement(xpath, context);
	}

	// the source Element of the current client event, or null
	private Element discoverContext()
	{
		// The event is read at call time, so the context follows whichever event is current, not
		// the one at construction.
		ClientEvent e = _session.getEventHandler().getClientEvent();

		if(e == null)
			return null;
		// instanceof is also false for a null source, so that case returns null too.
		if(! (e.getSource() instanceof Element))
			return null;

		return (Element)e.getSource();
	}

	/**
	 * Taking Object lets the Element, Document and Vector overloads share one path, and XPath's
	 * own evaluateAsString decides how to handle the context type.
	 */
	private String evalAsString(String xpath, Object context)
	{
		XPath path = XPathFactory.createXPath(xpath);
		return path.evaluateAsString(context);	
	}

	private int evalAsInteger(String xpath, Object context)
	{
		XPath path = XPathFactory.createXPath(xpath);
		return path.evaluateAsInteger(context);				
	}

	private boolean evalAsBoolean(String xpath, Object context)
	{
		XPath path = XPathFactory.createXPath(xpath);
		return path.evaluateAsBoolean(context);		
	}

	private Element evalAsElement(String xpath, Object context)
	{
		XPath path = XPathFactory.createXPath(xpath);
		return path.evaluateAsElement(context);				
	}
	
	private double evalAsDouble(String xpath, Object context)
	{
		XPath path = XPathFactory.createXPath(xpath);
		return path.evaluateAsDouble(context);
	}
}
